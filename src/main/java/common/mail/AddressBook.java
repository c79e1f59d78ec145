/*
 * A per-cup address book backed by the addressBook table, with one instance per cup id cached by
 * get(Cup). Each instance counts and reads its cup's rows into entries, adds rows through a stored
 * function and deletes all of them with clear. As an Observable, clear marks the book changed and
 * notifies observers, while add only marks it changed, so observers learn of additions at the next
 * notifyObservers call.
 */
package common.mail;

import common.cache.Taint;
import common.mail.util.Receiver;

import db.DataSet;
import db.Query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import modules.EntityFactory;
import modules.common.iface.Language;
import modules.common.impl.LanguageImpl;
import modules.cup.iface.Cup;

import org.apache.commons.lang.StringUtils;

public class AddressBook extends Observable {

	/**
	 * One row of the table; the fields are final, but categories is the list reference passed in.
	 */
	public static class AddressBookEntry {
		public final int cupId;
		public final String name;
		public final String email;
		public final int languageId;
		public final String clubName;
		public final List<String> categories;
		public final int importedInEditionId;
		public final long importedDate;

		public AddressBookEntry(int cupId, String clubName, String name, String email, int languageId, List<String> categories, int importedInEditionId, long importedDate) {
			this.cupId = cupId;
			this.clubName = clubName;
			this.name = name;
			this.email = email;
			this.languageId = languageId;
			this.categories = categories;
			this.importedInEditionId = importedInEditionId;
			this.importedDate = importedDate;
		}

		public Receiver getReceiver() {
			// Builds the receiver from name and email and resolves the language by id on every
			// call.
			return Receiver.fromEmail(null, name, email, getLanguage());
		}

		public Language getLanguage() {
			return EntityFactory.get(languageId, LanguageImpl.class);
		}

	}

	/**
	 * Cache of books keyed by cup id, filled lazily under the class lock; no entry is removed
	 * anywhere in this class.
	 */
	private static Map<Integer, AddressBook> map = new HashMap<Integer, AddressBook>();

	public static synchronized AddressBook get(Cup cup) {
		if (!map.containsKey(cup.getId())) map.put(cup.getId(), new AddressBook(cup.getId()));
		return map.get(cup.getId());
	}

	private static final Query query_fetchByCup = new Query(AddressBook.class, 0,
			"SELECT * FROM addressBook WHERE cupId = %d"
	);

	private static final Query query_countByCup = new Query(AddressBook.class, 1,
			"SELECT count(*) FROM addressBook WHERE cupId = %d"
	);

	@Taint
	private static final Query query_add = new Query(AddressBook.class, 2,
			"SELECT addressBook_add(0, %d, '%s', '%s', '%s', %d, ARRAY[%s], %d, %d)"
	);

	@Taint
	private static final Query query_clear = new Query(AddressBook.class, 3,
			"DELETE FROM addressBook WHERE cupId = %d"
	);

	@Taint
	private static final Query query_remove = new Query(AddressBook.class, 4,
			"DELETE FROM addressBook WHERE cupId = %d AND email = '%s'"
	);

	private int cupId;

	private AddressBook(int cupId) {
		this.cupId = cupId;
	}

	public int count() {
		return query_countByCup.getIntValue(cupId);
	}

	public List<AddressBookEntry> get() {
		DataSet ds = query_fetchByCup.runQuery(cupId);

		List<AddressBookEntry> entries = new ArrayList<AddressBookEntry>();

		while (ds.next()) {
			AddressBookEntry entry = new AddressBookEntry(
					ds.getInt("cupId"),
					ds.getString("clubName"),
					ds.getString("name"),
					ds.getString("email"),
					ds.getInt("languageId"),
					ds.getTextArray("categories"),
					ds.getInt("importedInEditionId"),
					ds.getLong("importedDate")
			);
			entries.add(entry);
		}

		return entries;
	}

	public void add(String name, String email, String clubName, Language language, List<String> categories, int importedInEditionId) {
		// A blank or null email is rejected before any query runs.
		if (StringUtils.isBlank(email)) throw new IllegalArgumentException("Not valid email");
		long s = System.currentTimeMillis();
		query_add.runQuery(cupId, clubName, name, email, language.getId(), categories, importedInEditionId, System.currentTimeMillis());
		setChanged();
		long e = System.currentTimeMillis();
		System.out.println("NEW " + (e - s));
	}

	@Override
	public void setChanged() {
		super.setChanged();
	}

	public void clear() {
		query_clear.executeQuery(cupId);
		setChanged();
		notifyObservers();
	}

	public synchronized void addObserver(Observer o, boolean immediate) {
		super.addObserver(o);
		// With immediate set, the observer is called synchronously with a null argument right
		// after registering.
		if (immediate) {
			o.update(this, null);
		}
	}

}
