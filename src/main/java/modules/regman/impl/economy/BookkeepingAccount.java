/*
 * Holds a bookkeeping account as a number plus an optional name, and offers predefined constants
 * for specific accounts. read turns a stored setting value into an account, accepting either JSON
 * or a bare string. Equality and hashing use both the number and the name, while ordering uses the
 * number only.
 */
package modules.regman.impl.economy;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

import common.Util;

import java.io.Serializable;

/**
 * Example:
 * "pattern": "{\n  \"account\": \"1930\",\n  \"name\": \"Bankkonto\"\n}"
 *
 */
public class BookkeepingAccount implements Serializable, Comparable<BookkeepingAccount> {

	private static final long serialVersionUID = -159113356180768990L;

	// Special accounts
	public static final BookkeepingAccount _0000 = new BookkeepingAccount("0000", "Okänt konto");
	public static final BookkeepingAccount _1511 = new BookkeepingAccount("1511", "Kundfodringar");
	public static final BookkeepingAccount _3010 = new BookkeepingAccount("3010",
	        "Försäljning tjänster");
	public static final BookkeepingAccount _6570 = new BookkeepingAccount("6570", "Bankkostnader");
	public static final BookkeepingAccount _1934 = new BookkeepingAccount("1934", "Stripekonto");
	public static final BookkeepingAccount _2899 = new BookkeepingAccount("2899",
	        "Övriga kortfristiga skulder");
	public static final BookkeepingAccount _1689 = new BookkeepingAccount("1689",
	        "Övriga kortfristiga fodringar");
	public static final BookkeepingAccount _2897 = new BookkeepingAccount("2897",
	        "Mottagna depositioner, kortfristiga");
	public static final BookkeepingAccount _1930 = new BookkeepingAccount("1930", "Bankkonto");
	public static final BookkeepingAccount _2611 = new BookkeepingAccount("2611",
	        "Utgående moms på försäljning inom Sverige, 25 %");
	public static final BookkeepingAccount _2621 = new BookkeepingAccount("2621",
	        "Utgående moms på försäljning inom Sverige, 12 %");
	public static final BookkeepingAccount _2631 = new BookkeepingAccount("2631",
	        "Utgående moms på försäljning inom Sverige, 6 % ");

	/**
	 * Account number as text; it is final, so an instance never changes its number.
	 */
	public final String account;
	/**
	 * May be null, as for accounts that read builds from a bare string.
	 */
	public String name;

	/**
	 * Null or empty input gives null, and JSON such as {"account":"1930","name":"Bankkonto"} fills
	 * both fields. Anything Gson rejects becomes an account whose number is the whole string and
	 * whose name is null.
	 */
	public static BookkeepingAccount read(String value) {
		if (Util.isNullOrEmpty(value))
			return null;

		try {
			// Try looking for the old "number-name" format only (no json),
			// this will throw a parse error
			BookkeepingAccount result = new Gson().fromJson(value, BookkeepingAccount.class);
			// Gson can return null instead of throwing, so that case also falls back to the raw
			// string.
			if (result != null)
				return result;
			return new BookkeepingAccount(value);
		} catch (JsonSyntaxException e) {
			return new BookkeepingAccount(value);
		} catch (JsonParseException e) {
			return new BookkeepingAccount(value);
		}
	}

	public BookkeepingAccount(String account) {
		this.account = account;
	}

	public BookkeepingAccount(String account, String name) {
		this.account = account;
		this.name = name;

	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof BookkeepingAccount) {
			return Util.equals(((BookkeepingAccount) obj).account, account)
			        && Util.equals(((BookkeepingAccount) obj).name, name);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Null fields hash as the empty string, which keeps the hash in line with the null-aware
		// equals.
		return Util.coalesceString(account, "").hashCode()
		        + (Util.coalesceString(name, "").hashCode() * 17);
	}

	@Override
	public String toString() {
		return account + " - " + name;
	}

	@Override
	public int compareTo(BookkeepingAccount o) {
		// Sorts by the account number as text, so "1930" comes before "2611"; names do not affect
		// the order.
		return account.compareTo(o.account);
	}

}
