/*
 * Static helpers shared across the application: number and radix conversion, string padding,
 * cutting and joining, grouping and inverting collections, date and time arithmetic, XML parsing
 * and transformation, turning values into query-parameter text, HTTP and cache headers, password
 * generation, and a few domain checks. The XML helpers share one DocumentBuilder and one identity
 * Transformer, which the static initializer builds once at class load. The methods that use them
 * are synchronized so that concurrent callers take turns on those shared instances. getDataType,
 * toSafeObject and wrap together turn Java values into typed query parameters and their text form.
 * Besides the XML objects, the other shared state is the tick/tack start time and the password
 * alphabet.
 */
package common;

import com.google.common.base.Function;
import com.google.common.base.Predicate;

import common.context.Context;
import common.context.StatisticsDatabaseWrapper;
import common.ftp.FileDataImpl;
import common.ftp.FileManager;
import common.ftp.FilePath;
import common.log.Logga;
import common.mail.Mailer;
import common.name.Name;
import common.name.Nameable;
import common.stripe.StripeManagedAccountStatus;
import common.stripe.StripeManager;
import common.stripe.StripeMode;
import common.tree.TreeNode;

import db.DataSet;
import db.QueryParameter;
import db.QueryParameter.DataTypes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import modules.EntityFactory;
import modules.common.iface.Entity;
import modules.common.iface.Language;
import modules.common.iface.Nation;
import modules.common.impl.EntityImpl;
import modules.cup.iface.Category;
import modules.cup.iface.Cup;
import modules.cup.iface.CupAdmin;
import modules.cup.iface.Organizer;
import modules.regman.iface.economy.OrganizerStripeSettings;
import modules.regman.impl.economy.OrganizerStripeSettingsImpl;

import org.apache.commons.lang.StringUtils;
import org.postgresql.util.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Util {

	/**
	 * The quotient of natural logs. Zero gives negative infinity and negative input gives NaN.
	 */
	public static double log2(double i) {
		return Math.log(i) / Math.log(2);
	}

	/**
	 * Takes log2 rounded down and raises 2 to it again, so the two are equal only for powers of
	 * two. For 8 that gives 3 and then 8, but for 6 it gives 2 and then 4. For 0 the log is
	 * negative infinity and 2 to that power is 0, so 0 also returns true; negative input gives NaN
	 * and returns false.
	 */
	public static boolean is2Pow(int i) {
		return Math.pow(2, Math.floor(log2(i))) == i;
	}

	/**
	 * Decimal rounding through roundWith with a multiplier of 10^places. round(3.14159, 2) scales
	 * to 314.159, rounds to 314 and divides back to 3.14. The result is still a double, so it may
	 * not print as exactly that decimal.
	 */
	public static double round(double d, int places) {
		double mult = Math.pow(10, places);
		return roundWith(d, mult);
	}

	/**
	 * Rounds to the nearest 1/mult step. roundWith(2.3, 2) computes 4.6, rounds it to 5 and
	 * returns 2.5; Math.round sends halves upward.
	 */
	public static double roundWith(double d, double mult) {
		return Math.round(d * mult) / mult;
	}

	/**
	 * Compares the value with itself truncated toward zero. The threshold is so small that only
	 * exact whole numbers within int range pass; larger doubles are cut by the int cast and fail.
	 */
	public static boolean isInt(double number) {
		double diff = number - ((int) number);
		return Math.abs(diff) < 1e-20;
	}

	/**
	 * Equality that tolerates null: two nulls are equal, and a single null is not equal to
	 * anything.
	 */
	public static boolean equals(Object adam, Object eve) {
		if (adam == null)
			return eve == null;
		if (eve == null)
			return adam == null;
		return adam.equals(eve);
	}

	public static boolean equalsIgnoreCase(String adam, String eve) {
		if (adam == null)
			return eve == null;
		if (eve == null)
			return adam == null;
		return adam.equalsIgnoreCase(eve);
	}

	/**
	 * Unlike equals, two nulls give false here; a match needs both values present and equal.
	 */
	public static boolean equalsIfNotNull(Object adam, Object eve) {
		if (adam == null || eve == null)
			return false;
		return adam.equals(eve);
	}

	/**
	 * Zero becomes null and any other value is boxed unchanged.
	 */
	public static Long nullIfZero(long l) {
		if (l == 0)
			return null;
		return l;
	}

	// Greatest common divisor
	public static int GCD(int a, int b) {
		// Euclid's algorithm by recursion. GCD(12, 18) goes to GCD(18, 12), then GCD(12, 6), then
		// GCD(6, 0), which returns 6. Because % keeps the sign of the dividend, negative inputs
		// can give a negative result.
		if (b == 0)
			return a;
		return GCD(b, a % b);
	}

	/**
	 * Folds pairwise GCD over the values. The start value 0 lets the first nonzero element seed
	 * the result, later zeros leave it unchanged, and an empty collection returns 0.
	 */
	public static int GCD(Collection<Integer> collection) {
		int gcd = 0;
		for (int i : collection) {
			if (gcd == 0)
				gcd = i;
			else
				gcd = GCD(gcd, i);
		}
		return gcd;
	}

	/**
	 * Digit table for to16Radix and from16Radix; the digit value d is written as the letter at
	 * index d. The letters are in ascending order, which from16Radix relies on because it finds
	 * digit values by binary search.
	 */
	private static final char[] BASE16_CHARACTERS = "ABCDEFGHJKLNPQRX"
			.toCharArray();

	/**
	 * Emits four bits per letter, starting with the least significant and prepending each new
	 * letter. For 20, 20&15 is 4, written 'E'; the shift leaves 1, written 'B'; the result is
	 * "BE". Zero and negative input give an empty string.
	 */
	public static String to16Radix(int i) {
		String s = "";
		while (i > 0) {
			s = BASE16_CHARACTERS[i & 15] + s;
			i = i >> 4;
		}
		return s;
	}

	/**
	 * Inverse of to16Radix: for each letter it shifts the total left four bits and adds the
	 * letter's index. "BE" gives 1, then 16 + 4 = 20.
	 */
	public static int from16Radix(String s) {
		char[] characters = s.toCharArray();
		int value = 0;
		for (int i = 0; i < characters.length; i++) {
			char c = characters[i];
			value = (value << 4) + Arrays.binarySearch(BASE16_CHARACTERS, c);
		}
		return value;
	}

	/**
	 * Digit table for to64Radix. '0'-'9' stand for 0-9, 'A'-'Z' for 10-35, 'a'-'z' for 36-61, '_'
	 * for 62 and '-' for 63. from64Radix hard-codes the same mapping, so the two must change
	 * together.
	 */
	private static final char[] CHARACTERS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz_-"
			.toCharArray();
	/**
	 * The factory behind the default transformer and behind each per-call XSLT transformer made in
	 * transformXSLT.
	 */
	private static TransformerFactory transformerFactory;
	/**
	 * Identity transformer shared by transform and printXML; it is only used inside the
	 * synchronized transform method.
	 */
	private static Transformer transformer;
	/**
	 * The single parser shared by both parse overloads and newDocument, which is why those three
	 * methods are synchronized.
	 */
	private static DocumentBuilder builder;
	/**
	 * Start time written by tick and read by the no-time tack overloads. There is one value for
	 * the whole process, so a second tick overwrites a measurement already in progress.
	 */
	private static long time;
	/**
	 * Alphabet for generatePassword and for the temporary-password check characters. Changing it
	 * breaks isTemporaryPassword for passwords already issued.
	 */
	private static String password_chars;
	static {
		DocumentBuilderFactory dbf;
		try {
			dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			dbf.setValidating(false);
			// Never resolve external entities
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// The builder is created after the features are set; features set on the factory later
			// would not affect this instance.
			builder = dbf.newDocumentBuilder();
			transformerFactory = TransformerFactory.newInstance();

			// newTransformer() without a stylesheet gives an identity transform, so transform
			// copies its input to its output, here as indented XML.
			transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");

		} catch (ParserConfigurationException e) {
			// A parser configuration failure aborts class initialisation. Transformer setup
			// failures are only printed, which leaves transformerFactory or transformer unset.
			throw new RuntimeException(e);
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerFactoryConfigurationError e) {
			e.printStackTrace();
		}

		password_chars = "abcdefghjkmnpqrstuvwxyzABCDEFGHJKMNPQRSTUVWXYZ3456789";
	}

	/**
	 * Six bits per character, with the most significant on the left. For 100, 100&63 is 36,
	 * written 'a'; the shift leaves 1, written '1'; the result is "1a". Zero gives "", which the
	 * padded overload turns into zeros.
	 */
	public static String to64Radix(int i) {
		String s = "";
		while (i > 0) {
			s = CHARACTERS[i & 63] + s;
			i = i >> 6;
		}
		return s;
	}

	/**
	 * Holds either a relative term in days or a fixed due date; the factory method used decides
	 * which one is set, and calculateDueDate turns either into a Date.
	 */
	public static class DueDate {
		private Date fromDate;
		private Integer dueDays;
		private Date dueDate;

		/**
		 * Relative mode. The start is moved back to the start of its day, so the computed due date
		 * always falls on a day boundary.
		 */
		public static DueDate dueDays(Date fromDate, int dueDays) {
			DueDate dd = new DueDate();
			dd.dueDays = dueDays;
			dd.fromDate = Util.midnightPast(fromDate);
			return dd;
		}

		/**
		 * Fixed mode; fromDate and dueDays stay null.
		 */
		public static DueDate dueDate(Date dueDate) {
			DueDate dd = new DueDate();
			dd.dueDate = dueDate;
			return dd;
		}

		public boolean isDueDays() {
			return dueDays != null;
		}

		public boolean isDueDate() {
			return dueDate != null;
		}

		public Integer getDueDays() {
			return dueDays;
		}

		public Date getDueDate() {
			return dueDate;
		}

		/**
		 * A fixed date is returned as is. Otherwise dueDays calendar days are added to the
		 * truncated start, so 10 days from a start at 14:30 gives midnight ten days later. A
		 * DueDate with neither field set fails here on the null start.
		 */
		public Date calculateDueDate() {
			if (dueDate != null)
				return dueDate;
			Calendar dueCalendar = Calendar.getInstance();
			dueCalendar.setTime(fromDate);
			dueCalendar.add(Calendar.DAY_OF_MONTH, dueDays);
			return dueCalendar.getTime();
		}
	}

	/**
	 * Keeps whichever of the two ends later. If today plus dueDays is on or before dueDate, the
	 * fixed date is kept; otherwise a relative term counted from today is returned. With dueDays
	 * 30 and dueDate 60 days away, the date is kept; with dueDate 10 days away, the result is 30
	 * days from the start of today. The comparison uses the current time of day, while the
	 * relative result is truncated to midnight.
	 */
	public static DueDate calculateDueDate(int dueDays, Date dueDate) {
		Calendar dueCalendar = Calendar.getInstance();
		dueCalendar.add(Calendar.DAY_OF_MONTH, dueDays);
		if (dueDate != null && dueCalendar.getTimeInMillis() <= dueDate.getTime()) {
			return DueDate.dueDate(dueDate);
		}
		return DueDate.dueDays(new Date(), dueDays);
	}

	/**
	 * Same choice as above, but the relative term is measured from fromDate instead of from now.
	 */
	public static DueDate calculateDueDate(Date fromDate, int dueDays, Date dueDate) {
		Calendar dueCalendar = Calendar.getInstance();
		dueCalendar.setTime(fromDate);
		dueCalendar.add(Calendar.DAY_OF_MONTH, dueDays);
		if (dueDate != null && dueCalendar.getTimeInMillis() <= dueDate.getTime()) {
			return DueDate.dueDate(dueDate);
		}
		return DueDate.dueDays(fromDate, dueDays);
	}

	/**
	 * Compares the collection's size with the size of a HashSet copy. [1, 2, 2] gives a set of 2
	 * against a size of 3, so it returns false.
	 */
	public static <T> boolean isUnique(Collection<T> collection) {
		return new HashSet<T>(collection).size() == collection.size();
	}

	/**
	 * Left-pads with '0', the digit for zero, so the value still decodes unchanged. to64Radix(100,
	 * 4) gives "001a"; a longer result is not cut.
	 */
	public static String to64Radix(int i, int minLength) {
		String s = to64Radix(i);
		return pad(s, "0", minLength);
	}

	/**
	 * Adds six bits per character using the same mapping as CHARACTERS. "1a" gives 1, then 1*64 +
	 * 36 = 100. Any other character throws IllegalArgumentException.
	 */
	public static int from64Radix(String string) {
		char[] characters = string.toCharArray();
		int value = 0;
		for (int i = 0; i < characters.length; i++) {
			char c = characters[i];
			int tmp = 0;
			if (c >= 'A' && c <= 'Z')
				tmp = c - 'A' + 10;
			else if (c >= 'a' && c <= 'z')
				tmp = c - 'a' + 36;
			else if (c >= '0' && c <= '9')
				tmp = c - '0';
			else if (c == '_')
				tmp = 62;
			else if (c == '-')
				tmp = 63;
			else
				throw new IllegalArgumentException("Illegal Radix64 character found: " + c);
			value = (value << 6) + tmp;
		}
		return value;
	}

	/**
	 * Called on names before they are shown; its plainest form hands the value on as given.
	 */
	public static String Ullllll(String s) {
		return s;
	}

	/**
	 * Lower case, for the later pieces of an auto-lowercased composite text.
	 */
	public static String l(String s) {
		return s == null ? null : s.toLowerCase();
	}

	/**
	 * Appends whole copies of padString until the length is reached, so a multi-character pad can
	 * overshoot: padRight("ab", "xy", 5) gives "abxyxy". A null victim throws.
	 */
	public static String padRight(String victim, String padString, int desiredLength) {
		String tmpString = victim;
		while (tmpString.length() < desiredLength) {
			tmpString = tmpString + padString;
		}
		return tmpString;
	}

	/**
	 * Always returns a new list; when n is at least the size, that is the whole copy. Otherwise it
	 * shuffles a second copy, takes n elements and filters the first copy by them, so the chosen
	 * elements keep their original order. retainAll keeps every element equal to a chosen one, so
	 * with duplicates the result can hold more than n elements.
	 */
	public static <T> List<T> selectRandom(List<T> list, int n) {
		list = new ArrayList<>(list);
		if (n >= list.size())
			return list;
		List<T> randomList = new ArrayList<>(list);
		Collections.shuffle(randomList);
		randomList = randomList.subList(0, n);
		list.retainAll(randomList);
		return list;
	}

	/**
	 * Prepends copies of padString, treating null as "": pad("7", "0", 3) gives "007".
	 * Multi-character pads can overshoot the length.
	 */
	public static String pad(String victim, String padString, int desiredLength) {
		String tmpString = coalesceString(victim, "");
		while (tmpString.length() < desiredLength) {
			tmpString = padString + tmpString;
		}
		return tmpString;
	}

	public static String pad(int victim, String padString, int desiredLength) {
		return pad(victim + "", padString, desiredLength);
	}

	public static String pad(long victim, String padString, int desiredLength) {
		return pad(victim + "", padString, desiredLength);
	}

	/**
	 * Keeps length-4 characters plus "...", so the result has length-1 characters:
	 * cutString("abcdefghijkl", 8) gives "abcd...". A string shorter than length, or any length of
	 * 3 or less, comes back unchanged; a string of exactly length characters is still cut.
	 */
	public static String cutString(String s, int length) {
		if (s.length() < length || length <= 3)
			return s;
		return s.substring(0, length - 4) + "...";
	}

	/**
	 * Cuts at the last sentence end that fits. It first trims and joins ": \n" into ":\n". A
	 * heading before the first ":\n" is split off, and the last '.' is searched in the first
	 * length characters of the rest. The heading is put back only if heading + ": " + sentence
	 * stays under length; if no period is found, it falls back to cutString on the rest without
	 * the heading. "Note:\nFirst one. Second one." with length 15 splits off "Note", finds the
	 * period at index 9, and because 9 + 4 + 2 is not below 15 it returns "First one.".
	 */
	public static String cutStringAtPeriod(String s, int length) {
		s = s.trim();
		s = s.replace(": \n", ":\n");
		if (s.length() < length || length <= 3)
			return s;
		int indexOfColon = s.indexOf(":\n");
		String colonString = "";
		if (indexOfColon > -1) {
			colonString = s.substring(0, indexOfColon).trim();
			s = s.substring(indexOfColon + 1).trim();
		}
		int index = s.substring(0, Math.min(length, s.length())).lastIndexOf('.');
		if (index > 0) {
			if (index + colonString.length() + 2 < length) {
				if (colonString.isEmpty())
					return s.substring(0, index + 1);
				return colonString + ": " + s.substring(0, index + 1);
			} else
				return s.substring(0, index + 1);
		} else
			return cutString(s, length);
	}

	/**
	 * Keeps (length-3)/2 characters from each end around "...". cutStringMiddle("abcdefghijklmn",
	 * 11) gives "abcd...klmn". When length-3 is odd, the result is one character shorter than
	 * length.
	 */
	public static String cutStringMiddle(String s, int length) {
		if (s.length() < length || length <= 3)
			return s;
		return s.substring(0, (length - 3) / 2) + "..." + s.substring(s.length() - (length - 3) / 2);
	}

	/**
	 * Concatenates the collections in argument order and keeps duplicates.
	 */
	public static <T> List<T> join(Collection<? extends T>... collections) {
		List<T> list = new ArrayList<T>();
		for (Collection<? extends T> collection : collections) {
			list.addAll(collection);
		}
		return list;
	}

	public static <T> List<T> join(Collection<? extends Collection<? extends T>> collections) {
		List<T> list = new ArrayList<T>();
		for (Collection<? extends T> collection : collections) {
			list.addAll(collection);
		}
		return list;
	}

	/**
	 * Null elements are written as "", and no delimiter goes before an empty value. ["a", null,
	 * "b"] with "," gives "a,b". An empty first element still lets the next one take its
	 * delimiter: ["", "b"] gives ",b".
	 */
	public static String join(Object[] array, String delim) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < array.length; i++) {
			String value = array[i] == null ? "" : array[i].toString();
			if (i != 0 && !value.isEmpty())
				sb.append(delim);
			sb.append(value);
		}
		return sb.toString();
	}

	/**
	 * With includeEmpty true, every element after the first gets a delimiter, so ["a", null, "b"]
	 * gives "a,,b". With false it behaves like the two-argument join.
	 */
	public static String join(Object[] array, String delim, boolean includeEmpty) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < array.length; i++) {
			String value = array[i] == null ? "" : array[i].toString();
			if (i != 0 && (!value.isEmpty() || includeEmpty))
				sb.append(delim);
			sb.append(value);
		}
		return sb.toString();
	}

	/**
	 * Returns the key with the smallest value by the comparator, because the best is replaced only
	 * when it compares greater. Ties keep the earliest key in map iteration order, and an empty
	 * map gives null. The comparator must accept null values if the map holds any.
	 */
	public static <Key, Value> Key getFirstByValue(Map<Key, Value> map, Comparator<Value> comparator) {
		Key bestKey = null;
		Value bestValue = null;
		for (Key key : map.keySet()) {
			if (bestKey == null) {
				bestKey = key;
				bestValue = map.get(key);
			} else {
				Value value = map.get(key);
				if (comparator.compare(bestValue, value) > 0) {
					bestKey = key;
					bestValue = value;
				}
			}
		}
		return bestKey;
	}

	/**
	 * Same search over the keys themselves: it returns the smallest key by the comparator, with
	 * the earliest kept on ties.
	 */
	public static <Key, Value> Key getFirstByKey(Map<Key, Value> map, Comparator<Key> comparator) {
		Key bestKey = null;
		Value bestValue = null;
		for (Key key : map.keySet()) {
			if (bestKey == null) {
				bestKey = key;
				bestValue = map.get(key);
			} else if (comparator.compare(bestKey, key) > 0) {
				bestKey = key;
				bestValue = map.get(key);
			}
		}
		return bestKey;
	}

	/**
	 * Counts occurrences in a LinkedHashMap ordered by first appearance. Null elements are counted
	 * under a null key.
	 */
	public static <S> Map<S, Integer> count(S[] array) {
		Map<S, Integer> counts = new LinkedHashMap<S, Integer>();
		for (S s : array) {
			if (!counts.containsKey(s))
				counts.put(s, 1);
			else
				counts.put(s, counts.get(s) + 1);
		}
		return counts;
	}

	/**
	 * Counts by mapped key, in the order keys first appear; for example, mapping words to their
	 * length counts words per length.
	 */
	public static <S, T> Map<T, Integer> count(Collection<S> items, Function<S, T> mapper) {
		Map<T, Integer> counts = new LinkedHashMap<T, Integer>();
		for (S s : items) {
			T t = mapper.apply(s);
			if (!counts.containsKey(t))
				counts.put(t, 1);
			else
				counts.put(t, counts.get(t) + 1);
		}
		return counts;
	}

	/**
	 * Formats each entity's name through Nameable with the given format, then joins with delim and
	 * uses last before the final name, e.g. "A, B and C".
	 */
	public static String join(List<? extends Entity> entities, String format, String delim, String last) {
		List<String> names = new ArrayList<>();
		for (Entity e : entities) {
			names.add(new Nameable(e).getName().format(format));
		}
		return join(names.toArray(), delim, last);
	}

	/**
	 * Like the entity version, but any element type is accepted through getNamedList.
	 */
	public static String join(Collection<?> collection, String format, String delim, String last) {
		List<String> names = getNamedList(collection, format);
		return join(names.toArray(), delim, last);
	}

	/**
	 * Groups by mapper key, with keys in first-seen order. Each group is written as "key:
	 * members", with the members joined by delim and last, and the groups are separated by delim;
	 * the trailing delim is cut. With ", " and " and " this gives "K1: a, b and c, K2: d".
	 */
	public static <P> String mapJoin(Collection<P> collection, String formatKey, String formatValue, String delim,
			String last, Mapper<?, P> mapper) {
		Map<?, Set<P>> map = map(collection, mapper);
		String string = "";
		for (Object o : map.keySet()) {
			string += getNamedList(Collections.singleton(o), formatKey).get(0) + ": ";
			string += join(map.get(o), formatValue, delim, last) + delim;
		}
		if (!string.isEmpty())
			string = string.substring(0, string.length() - delim.length());
		return string;
	}

	/**
	 * Entities and EntityWrappers get formatted names; other values use string concatenation, so
	 * null shows as "null".
	 */
	public static List<String> getNamedList(Collection<?> collection, String format) {
		List<String> names = new ArrayList<>();
		for (Object o : collection) {
			if (o instanceof Entity)
				names.add(new Nameable((Entity) o).getName().format(format));
			else if (o instanceof EntityWrapper)
				names.add(new Nameable((EntityWrapper<?>) o).getName().format(format));
			else
				names.add(o + "");
		}
		return names;
	}

	/**
	 * Writes each key as "<count>x <name>" using the map's value as the count, e.g. "3x name".
	 */
	public static List<String> joinToStringArray(Map<?, Integer> map, String format) {
		List<String> names = new ArrayList<>();
		for (Object o : map.keySet()) {
			if (o instanceof Entity)
				names.add(map.get(o) + "x " + new Nameable((Entity) o).getName().format(format));
			else
				names.add(map.get(o) + "x " + o);
		}
		return names;
	}

	/**
	 * Builds the same "<count>x <name>" entries as joinToStringArray, then joins them with delim
	 * and last.
	 */
	public static String join(Map<?, Integer> map, String format, String delim, String last) {
		List<String> names = new ArrayList<>();
		for (Object o : map.keySet()) {
			if (o instanceof Entity)
				names.add(map.get(o) + "x " + new Nameable((Entity) o).getName().format(format));
			else
				names.add(map.get(o) + "x " + o);
		}
		return join(names.toArray(), delim, last);
	}

	/**
	 * Uses last instead of delim before the final element: ["a", "b", "c"] with ", " and " and "
	 * gives "a, b and c". Empty values get no separator, and a null element throws on toString.
	 */
	public static String join(Object[] array, String delim, String last) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < array.length; i++) {
			String value = array[i].toString();
			if (i != 0 && !value.isEmpty()) {
				if (i == array.length - 1)
					sb.append(last);
				else
					sb.append(delim);
			}
			sb.append(value);
		}
		return sb.toString();
	}

	public static boolean isNullOrEmpty(Collection<?> collection) {
		if (collection == null)
			return true;
		return collection.isEmpty();
	}

	/**
	 * Every element after the first gets a delimiter, empty or not; null elements are appended as
	 * "null".
	 */
	public static <T> String join(Iterable<T> array, String delim) {
		StringBuffer sb = new StringBuffer();
		boolean first = true;
		for (T t : array) {
			if (!first)
				sb.append(delim);
			sb.append(t);
			first = false;
		}
		return sb.toString();
	}

	/**
	 * Uses the constant's name() rather than toString.
	 */
	public static <T extends Enum<T>> String joinEnums(Iterable<T> array, String delim) {
		StringBuffer sb = new StringBuffer();
		boolean first = true;
		for (T t : array) {
			if (!first)
				sb.append(delim);
			sb.append(t.name());
			first = false;
		}
		return sb.toString();
	}

	/**
	 * Copies into a list so it can tell which element is last. One element gets no separator, and
	 * two give "a and b"; null elements are appended as "null".
	 */
	public static <T> String join(Collection<T> array, String delim, String last) {
		StringBuffer sb = new StringBuffer();
		List<T> list = new ArrayList<>(array);
		for (int i = 0; i < list.size(); i++) {
			boolean isfirst = i == 0;
			boolean islast = i == list.size() - 1;
			T t = list.get(i);
			if (!isfirst) {
				if (islast)
					sb.append(last);
				else
					sb.append(delim);
			}
			sb.append(t);
		}
		return sb.toString();
	}

	/**
	 * The first element in iteration order, or null when the collection is empty.
	 */
	public static <T> T first(Collection<T> list) {
		Iterator<T> it = list.iterator();
		if (it.hasNext()) {
			return list.iterator().next();
		} else {
			return null;
		}
	}

	/**
	 * Null for an empty list, and also when the last element is itself null.
	 */
	public static <T> T last(List<T> list) {
		if (list.size() > 0)
			return list.get(list.size() - 1);
		return null;
	}

	/**
	 * Stops at the first element of content found in list; an empty content gives false.
	 */
	public static boolean containsAny(Collection<?> list, Collection<?> content) {
		for (Object c : content) {
			if (list.contains(c))
				return true;
		}
		return false;
	}

	/**
	 * Parses "H:MM" into minutes: "1:30" gives 90. Input without a colon throws; anything after a
	 * second colon is ignored.
	 */
	public static int strToMins(String str) {
		String[] parts = str.split(":");
		int h = Integer.parseInt(parts[0]);
		int m = Integer.parseInt(parts[1]);
		return h * 60 + m;
	}

	/**
	 * Copies with an unchecked cast, so a wrong target type only fails later, when an element is
	 * used as T.
	 */
	public static <S, T> List<T> convertList(Collection<S> list) {
		List<T> newList = new ArrayList<>();
		for (S s : list)
			newList.add((T) s);
		return newList;
	}

	/**
	 * Read-only live view: get casts on each read, so later changes to list show through. set and
	 * add throw UnsupportedOperationException, inherited from AbstractList.
	 */
	public static <S, T> List<T> castList(final List<S> list) {
		return new AbstractList<T>() {
			@Override
			public T get(int index) {
				return (T) list.get(index);
			}

			@Override
			public int size() {
				return list.size();
			}
		};
	}

	/**
	 * Backed by toEnumStrict, so unknown or null names convert to null instead of throwing.
	 */
	public static <T extends Enum> Converter<String, T> toEnumConverter(final Class<T> c) {
		return new Converter<String, T>() {
			@Override
			public T convert(String o) {
				return Util.toEnumStrict(o, c);
			}
		};
	}

	public interface Mapper<To, From> {
		public To map(From thing);
	}

	public interface Converter<S, T> {
		public T convert(S value);

		/**
		 * Shared converter that uses Util.toInt: null, "null", "NaN" and blank give 0, and
		 * non-numeric text throws NumberFormatException.
		 */
		public static final Converter<String, Integer> toInt = new Converter<String, Integer>() {
			@Override
			public Integer convert(String o) {
				return Util.toInt(o);
			}
		};
	}

	/**
	 * Converts in iteration order and keeps null results.
	 */
	public static <S, T> List<T> convertList(Collection<? extends S> list, Converter<S, T> converter) {
		List<T> newList = new ArrayList<T>();
		for (S s : list)
			newList.add(converter.convert(s));
		return newList;
	}

	/**
	 * Copy without nulls, keeping order.
	 */
	public static <T extends Object> List<T> notNull(Collection<? extends T> list) {
		List<T> newList = new ArrayList<T>();
		for (T s : list) {
			if (s != null)
				newList.add(s);
		}
		return newList;
	}

	/**
	 * A null list gives an empty list. Null conversion results are dropped, so a converter can
	 * filter by returning null.
	 */
	public static <S, T> List<T> filterList(Collection<S> list, Converter<S, T> converter) {
		if (list == null) {
			return new ArrayList<T>();
		}
		List<T> newList = new ArrayList<T>();
		for (S s : list) {
			T newItem = converter.convert(s);
			if (newItem != null)
				newList.add(newItem);
		}
		return newList;
	}

	/**
	 * Keeps the elements the Guava predicate accepts, in their original order.
	 */
	public static <T> List<T> filter(Collection<T> list, Predicate<? super T> predicate) {
		List<T> newList = new ArrayList<T>();
		for (T t : list) {
			if (predicate.apply(t))
				newList.add(t);
		}
		return newList;
	}

	/**
	 * Parses each string as is, without trimming, so " 1" throws NumberFormatException.
	 */
	public static List<Integer> toIntList(List<String> strings) {
		List<Integer> ints = new ArrayList<>();
		for (String s : strings)
			ints.add(new Integer(s));
		return ints;
	}

	/**
	 * Splits on commas and passes each part through toInt, which trims and maps blank to 0. "1,,2"
	 * gives [1, 0, 2]; a trailing comma adds nothing because split drops trailing empty parts.
	 * Null or empty input gives an empty list.
	 */
	public static List<Integer> toIntList(String string) {
		if (StringUtils.isEmpty(string))
			return new ArrayList<Integer>();
		List<Integer> ints = new ArrayList<>();
		for (String s : string.split(",")) {
			ints.add(toInt(s));
		}
		return ints;
	}

	/**
	 * Returns the start of the day after date, in the default time zone: any time on one day maps
	 * to 00:00:00.000 of the next.
	 */
	public static Date midnight(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		cal.add(Calendar.DAY_OF_MONTH, 1);
		return cal.getTime();
	}

	/**
	 * Start of the same day; adding 0 days leaves the date where it is.
	 */
	public static Date midnightPast(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		cal.add(Calendar.DAY_OF_MONTH, 0);
		return cal.getTime();
	}

	public static Calendar createFromDate(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar;
	}

	/**
	 * month is 1-based here and converted to Calendar's 0-based field; the time of day is zeroed.
	 * createFromYMD(y, 1, 15) gives January 15 of year y.
	 */
	public static Calendar createFromYMD(int year, int month, int day) {
		Calendar calendar = Calendar.getInstance();
		cleanSmallTimes(calendar);
		calendar.set(Calendar.DAY_OF_MONTH, day);
		calendar.set(Calendar.MONTH, month - 1);
		calendar.set(Calendar.YEAR, year);
		return calendar;
	}

	public static Calendar createFromMillis(long millis) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis);
		return calendar;
	}

	public static void cleanSmallTimes(Calendar calendar) {
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
	}

	/**
	 * Starts from the epoch in the local zone, moves to the Monday of that week as the default
	 * locale's Calendar defines weeks, and sets the hour to 0. The minute and second fields keep
	 * the epoch's local values.
	 */
	public static long firstMonday() {
		Calendar cal = Util.createFromMillis(0);
		cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		return cal.getTimeInMillis();
	}

	/**
	 * Writes two hex digits per channel: (255, 0, 16) gives "#ff0010". Values above 255 produce
	 * extra digits.
	 */
	public static String rgb2hex(int r, int g, int b) {
		String hex = "#" + pad(Integer.toHexString(r), "0", 2) + pad(Integer.toHexString(g), "0", 2)
				+ pad(Integer.toHexString(b), "0", 2);
		return hex;
	}

	/**
	 * Anything other than '#' followed by six letters or digits returns white. "#ff0010" gives
	 * [255, 0, 16].
	 */
	public static int[] hex2rgb(String hex) {
		if (!hex.matches("#[a-zA-Z0-9]{6}"))
			return new int[] { 255, 255, 255 };
		int red = Integer.parseInt(hex.substring(1, 3), 16);
		int green = Integer.parseInt(hex.substring(3, 5), 16);
		int blue = Integer.parseInt(hex.substring(5, 7), 16);
		return new int[] { red, green, blue };
	}

	/**
	 * Returns the same collection so calls can be chained.
	 */
	public static <S extends Collection<T>, T> S append(S collection, T object) {
		collection.add(object);
		return collection;
	}

	/**
	 * Zeroes seconds and milliseconds; hours and minutes stay.
	 */
	public static void cleanMinimalTimes(Calendar calendar) {
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
	}

	/**
	 * Accepts exactly "HH:mm dd/MM/yyyy" and returns null otherwise. It starts from the epoch, so
	 * seconds and milliseconds are zero. Fields are set without range checks on a lenient
	 * Calendar, so an hour of 25 rolls into the next day.
	 */
	public static Calendar parseDate(String string) {
		if (string.matches("^\\d\\d:\\d\\d \\d\\d/\\d\\d/\\d\\d\\d\\d$")) {
			int hour = Integer.parseInt(string.substring(0, 2));
			int min = Integer.parseInt(string.substring(3, 5));
			int day = Integer.parseInt(string.substring(6, 8));
			int month = Integer.parseInt(string.substring(9, 11));
			int year = Integer.parseInt(string.substring(12, 16));
			Calendar cal = Util.createFromMillis(0);
			cal.set(Calendar.YEAR, year);
			cal.set(Calendar.MONTH, month - 1);
			cal.set(Calendar.DAY_OF_MONTH, day);
			cal.set(Calendar.HOUR_OF_DAY, hour);
			cal.set(Calendar.MINUTE, min);

			return cal;
		}
		return null;
	}

	/**
	 * Splits at the last dot: "a.tar.gz" gives ["a.tar", "gz"] and ".env" gives ["", "env"]. With
	 * no dot the array has a single element.
	 */
	public static String[] splitFilename(String filename) {
		int dotIndex = filename.lastIndexOf(".");
		if (dotIndex == -1)
			return new String[] { filename };
		return new String[] { filename.substring(0, dotIndex), filename.substring(dotIndex + 1) };
	}

	/**
	 * Copies through copyStream and closes both streams afterwards; an existing target file is
	 * overwritten.
	 */
	public static void copyFile(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		OutputStream out = new FileOutputStream(dst);

		copyStream(in, out);

		in.close();
		out.close();
	}

	/**
	 * Copies in 1 KB chunks until read signals end of stream; it closes neither stream.
	 */
	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
	}

	/**
	 * Reads to the end and decodes as UTF-8; the caller still owns and closes the stream.
	 */
	public static String readStream(InputStream is) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		copyStream(is, baos);
		return baos.toString("UTF-8");
	}

	/**
	 * Sets a DefaultHandler as the shared builder's entity resolver before each parse. That
	 * setting stays on the builder and also applies to later parse(InputStream) calls.
	 */
	public static synchronized Document parse(InputSource stream) throws ParserConfigurationException, SAXException,
			IOException {
		builder.setEntityResolver(new DefaultHandler());
		Document doc = builder.parse(stream);
		return doc;
	}

	/**
	 * Closes the stream only after a successful parse; if parsing throws, the stream stays open.
	 */
	public static synchronized Document parse(InputStream stream) throws ParserConfigurationException, SAXException,
			IOException {
		Document doc = builder.parse(stream);
		stream.close();
		return doc;
	}

	/**
	 * Synchronized because it uses the shared builder.
	 */
	public static synchronized Document newDocument() {
		return builder.newDocument();
	}

	/**
	 * Inserts an xml-stylesheet processing instruction before the first node, so it precedes the
	 * root element.
	 */
	public static void addStylesheet(Document doc, String xsltPath) {
		ProcessingInstruction pi = doc.createProcessingInstruction(
				"xml-stylesheet", "type=\"text/xsl\" href=\"" + xsltPath + "\"");
		doc.insertBefore(pi, doc.getFirstChild());
	}

	/**
	 * Runs the shared identity transformer under the class lock. Failures are printed and
	 * swallowed, so the result may be partly written.
	 */
	public static synchronized void transform(Source source, Result result) {
		try {
			transformer.transform(source, result);
		} catch (TransformerException e) {
			e.printStackTrace();
		}
	}

	public static void transformXSLT(Document xml, Document xslt, Result result) {
		transformXSLT(new DOMSource(xml), xslt, result);
	}

	/**
	 * Compiles the stylesheet into a new Transformer on every call, so no lock is needed. Errors
	 * are logged through Logga.Crash and not rethrown.
	 */
	public static void transformXSLT(Source source, Document xslt, Result result) {

		try {
			Transformer trans = transformerFactory.newTransformer(new DOMSource(xslt));

			trans.setOutputProperty(OutputKeys.INDENT, "yes");
			trans.setOutputProperty(OutputKeys.METHOD, "xml");
			trans.transform(source, result);
		} catch (TransformerConfigurationException e) {
			Logga.Crash(e);
		} catch (TransformerException e) {
			Logga.Debug("Print", "Exception. Location: " + e.getLocationAsString());
			Logga.Crash(e);
		}
	}

	/**
	 * Prints the document as indented XML on standard output.
	 */
	public static void printXML(Document d) {
		Util.transform(new DOMSource(d), new StreamResult(System.out));
	}

	/**
	 * Builds a Result element with a rowCount attribute and one Row per row, each column a
	 * lowercase-named element holding its string value. It advances the dataset with next(), so
	 * the dataset must be positioned before the first row and is used up afterwards. Column names
	 * must be valid XML element names.
	 */
	public static Document datasetToDocument(DataSet ds) {
		Document doc = newDocument();
		Element rows = doc.createElement("Result");
		rows.setAttribute("rowCount", ds.getSize() + "");
		doc.appendChild(rows);
		while (ds.next()) {
			Element row = doc.createElement("Row");
			for (String col : ds.getColumns()) {
				Element value = doc.createElement(col.toLowerCase());
				value.setTextContent(ds.getString(col));
				row.appendChild(value);
			}
			rows.appendChild(row);
		}
		return doc;
	}

	/**
	 * Adds one child element per key of the name under a Name root, holding that key's value.
	 */
	public static Document nameToDocument(Name name) {
		Document doc = newDocument();
		Element nameEl = doc.createElement("Name");
		doc.appendChild(nameEl);
		for (String key : name) {
			Element el = doc.createElement(key);
			el.setTextContent(name.get(key));
			nameEl.appendChild(el);
		}
		return doc;
	}

	/**
	 * Copies into a list, since a NodeList can change as the document changes.
	 */
	public static List<Node> nodesToList(NodeList nodeList) {
		List<Node> nodes = new ArrayList<Node>();
		for (int i = 0; i < nodeList.getLength(); i++) {
			nodes.add(nodeList.item(i));
		}
		return nodes;
	}

	/**
	 * Escapes '&' first, so the "&lt;" and "&gt;" added next are not escaped again, then turns
	 * each newline into <br/>. The text is wrapped in a Markup root, parsed with the shared parser
	 * and loaded into the TreeNode. "a<b\nc" becomes "<Markup>a&lt;b<br/>c</Markup>". Parse
	 * failures are rethrown as RuntimeException.
	 */
	public static TreeNode textToMarkup(String text) {
		text = text.replaceAll("&", "&amp;");
		text = text.replaceAll("<", "&lt;");
		text = text.replaceAll(">", "&gt;");
		text = text.replaceAll("\\n", "<br/>");
		TreeNode treeNode = new TreeNode("Markup");
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Markup>";
		xml += text;
		xml += "</Markup>";
		try {
			Document doc = Util.parse(new InputSource(new StringReader(xml)));
			Node root = doc.getFirstChild();
			treeNode.fromDOM(root);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return treeNode;
	}

	/**
	 * Builds the same shape without parsing: one Span per line with a br between lines and none
	 * after the last. Trailing empty lines are dropped by split.
	 */
	public static void textToMarkup(String text, TreeNode node) {
		String[] parts = text.split("\n");
		for (int i = 0; i < parts.length; i++) {
			String s = parts[i];
			node.addChild("Span").setContent(s);
			if (i < parts.length - 1)
				node.addChild("br");
		}
	}

	public static <T extends Object> List<Class<? extends T>> toClassList(Class<?>... classList) {
		List<Class<? extends T>> list = new ArrayList<Class<? extends T>>();
		for (Class<?> c : classList) {
			// TODO: Only do this if T is assignable from c.
			list.add((Class<? extends T>) c);
		}
		return list;
	}

	/**
	 * Accepts numbers separated by '-' or ',' with optional spaces: "1-3, 5" passes, while "" and
	 * "1-" do not.
	 */
	public static boolean isRange(String range) {
		return range.matches("(\\s*\\d+\\s*)([-,]\\s*\\d+\\s*)*");
	}

	/**
	 * Walks the separators left to right and emits each number once the next one is known. After
	 * ',' only the number itself is added; after '-' every value from it up to, but not including,
	 * the next number is added; the final number is added after the loop. "1-3,5" gives 1, 2 from
	 * the dash, then 3 before the comma, then 5, so [1, 2, 3, 5]. Parts go through toInt, which
	 * trims spaces. Because of the number > 0 test, a 0 before a separator is dropped: "0,2" gives
	 * [2].
	 */
	public static List<Integer> toRange(String range) {
		List<Integer> values = new ArrayList<Integer>();
		int index = -1;
		char divisor = ' ';
		int number = -1;
		do {
			int newIndex = range.indexOf(',', index + 1);
			if (newIndex < 0)
				newIndex = range.indexOf('-', index + 1);
			else if (range.indexOf('-', index + 1) > 0)
				newIndex = Math.min(newIndex, range.indexOf('-', index + 1));
			char newDivisor = ' ';
			if (newIndex < 0)
				newIndex = range.length();
			else
				newDivisor = range.charAt(newIndex);
			int newNumber = Util.toInt(range.substring(index + 1, newIndex));
			if (number > 0) {
				if (divisor == ',')
					values.add(number);
				else if (divisor == '-') {
					for (int i = number; i < newNumber; i++) {
						values.add(i);
					}
				}
			}
			index = newIndex;
			divisor = newDivisor;
			number = newNumber;

		} while (index < range.length());
		values.add(number);
		return values;
	}

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.isEmpty();
	}

	/**
	 * True for a signed integer, a run of I, V and X, or a single ASCII letter.
	 */
	public static boolean isMetaNumeric(String s) {
		return isNumeric(s) || isRoman(s) || isAlpha(s);
	}

	/**
	 * Only upper-case I, V and X are accepted, in any order, so "IV" and "VVI" pass and "iv" does
	 * not.
	 */
	public static boolean isRoman(String s) {
		if (s == null || s.isEmpty())
			return false;
		return s.matches("[IVX]+");
	}

	/**
	 * Exactly one ASCII letter.
	 */
	public static boolean isAlpha(String s) {
		if (s == null || s.isEmpty() || s.length() > 1)
			return false;
		return s.matches("[A-Za-z]");
	}

	/**
	 * An optional leading minus followed only by ASCII digits 48-57. "-", "", "1.5" and "+1" are
	 * false. There is no length limit, so a true result does not mean toInt will succeed.
	 */
	public static boolean isNumeric(String s) {
		if (s == null || s.isEmpty())
			return false;
		if (s.equals("-"))
			return false;
		for (int i = s.charAt(0) == '-' ? 1 : 0; i < s.length(); i++) {
			char c = s.charAt(i);
			int n = c;
			if (n > 57 || n < 48)
				return false;
		}
		return true;
	}

	/**
	 * Case-insensitive; null gives false.
	 */
	public static boolean isBoolean(String s) {
		return "true".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s);
	}

	/**
	 * Logs and stores the start time in the shared time field.
	 */
	public static long tick() {
		Logga.Log("Tick!");
		time = System.currentTimeMillis();
		return time;
	}

	/**
	 * Time elapsed since the last tick, which is logged and returned.
	 */
	public static long tack() {
		return tack(time);
	}

	public static long tack(long time) {
		long diff = System.currentTimeMillis() - time;
		Logga.Log("Tack: " + diff);
		return diff;
	}

	public static long tack(String s) {
		return tack(s, time);
	}

	/**
	 * Same as tack(long), with a label added to the log line.
	 */
	public static long tack(String s, long time) {
		long diff = System.currentTimeMillis() - time;
		Logga.Log("Tack: " + diff + " \t " + s);
		return diff;
	}

	public static String generatePassword() {
		return generatePassword(8);
	}

	/**
	 * Draws each character independently from password_chars with SecureRandom; a length of 0 or
	 * less gives "".
	 */
	public static String generatePassword(int length) {
		String password = "";
		Random r = new SecureRandom();
		while (password.length() < length)
			password += password_chars.charAt(r.nextInt(password_chars.length()));
		return password;
	}

	/**
	 * Appends three check characters. Each is picked from password_chars by the hash of the string
	 * so far, including the check characters already added. The result is deterministic, so
	 * isTemporaryPassword can recompute it.
	 */
	private static String addTemporaryPassword_check(String pwd) {
		pwd += password_chars.charAt(Math.abs(pwd.hashCode()) % password_chars.length());
		pwd += password_chars.charAt(Math.abs(pwd.hashCode()) % password_chars.length());
		pwd += password_chars.charAt(Math.abs(pwd.hashCode()) % password_chars.length());
		return pwd;
	}

	/**
	 * Five random characters plus three check characters, eight in total.
	 */
	public static String generateTemporaryPassword() {
		String pwd = generatePassword(5);
		pwd = addTemporaryPassword_check(pwd);
		return pwd;
	}

	/**
	 * Drops the last three characters, recomputes them and compares. A random password passes only
	 * if its last three characters happen to match; inputs of three characters or fewer give
	 * false.
	 */
	public static boolean isTemporaryPassword(String pwd) {
		if (pwd.length() > 3) {
			String test = pwd.substring(0, pwd.length() - 3);
			test = addTemporaryPassword_check(test);
			return pwd.equals(test);
		} else
			return false;
	}

	/**
	 * Splits on spaces. "%d" takes the next argument as an Integer and writes it, while "%_" takes
	 * it and writes nothing. A word "a|b" becomes a when the last number taken is 1 and b
	 * otherwise (empty if there is no b). Before any number is taken the count is 0, so the plural
	 * form is used. Other %-words advance the argument index but are left for String.format.
	 * Numbers taken here and any null arguments are removed, so String.format sees only the rest,
	 * in order. plural("%d file|files in %s", 3, "dir") gives "3 files in dir". The caller's
	 * arguments array is changed in place.
	 */
	public static String plural(String str, Object... objects) {

		int newObjectsLength = objects.length;
		int objectIndex = -1;

		String[] words = str.split(" ");
		int number = 0;
		for (int i = 0; i < words.length; i++) {
			String word = words[i];
			if (word.contains("|")) {
				String[] alts = word.split("\\|");
				if (number == 1)
					words[i] = alts[0];
				else
					words[i] = alts.length == 1 ? "" : alts[1];
			}
			if (word.startsWith("%")) {
				objectIndex++;
				if (word.equals("%d")) {
					number = (Integer) objects[objectIndex];
					objects[objectIndex] = null;
					newObjectsLength--;
					words[i] = number + "";
				}
				if (word.equals("%_")) {
					number = (Integer) objects[objectIndex];
					objects[objectIndex] = null;
					newObjectsLength--;
					words[i] = "";
				}
			}
		}
		// The Object[] join adds no space before an empty word, so a removed "%_" or an empty
		// alternative leaves no double space.
		str = join(words, " ");

		Object[] newObjects = new Object[newObjectsLength];

		objectIndex = 0;
		for (int i = 0; i < objects.length; i++) {
			Object o = objects[i];
			if (o != null) {
				newObjects[objectIndex] = o;
				objectIndex++;
			}
		}
		return String.format(str, newObjects);
	}

	/**
	 * Delegates to capitalize: only the first letter becomes upper case and the rest lower case,
	 * so "hELLO" gives "Hello".
	 */
	public static String toUpperCase(String string) {
		return capitalize(string);
	}

	public static String capitalize(String string) {
		if (string == null)
			return null;
		if (string.length() <= 1)
			return string.toUpperCase();
		return string.substring(0, 1).toUpperCase() + string.substring(1).toLowerCase();
	}

	/**
	 * Lowers only the first character and leaves the rest as is; null throws.
	 */
	public static String uncapitalize(String string) {
		if (string.isEmpty())
			return "";
		return string.substring(0, 1).toLowerCase() + (string.length() > 1 ? string.substring(1) : "");
	}

	/**
	 * Groups into lists keyed by mapper, keeping first-seen key order and duplicate values.
	 */
	public static <K, V> Map<K, List<V>> mapList(List<V> things, Mapper<K, V> mapper) {
		Map<K, List<V>> map = new LinkedHashMap<>();
		for (V value : things) {
			K key = mapper.map(value);
			if (!map.containsKey(key))
				map.put(key, new ArrayList<V>());
			map.get(key).add(value);
		}
		return map;
	}

	/**
	 * Groups into LinkedHashSets keyed by mapper: keys keep first-seen order, members keep
	 * encounter order, and equal members collapse into one. With allowNullKeys false, items that
	 * map to null are skipped.
	 */
	public static <T, P> Map<T, Set<P>> map(Collection<P> things, Mapper<T, P> mapper, boolean allowNullKeys) {

		Map<T, Set<P>> map = new LinkedHashMap<>();
		for (P thing : things) {
			T key = mapper.map(thing);
			if (!allowNullKeys && key == null)
				continue;
			if (!map.containsKey(key))
				map.put(key, new LinkedHashSet<P>());
			map.get(key).add(thing);
		}
		return map;
	}

	public static <T, P> Map<T, Set<P>> map(Collection<P> things, Mapper<T, P> mapper) {
		return map(things, mapper, true);
	}

	/**
	 * Keeps one item per key: a later item replaces an earlier one, while the key keeps its
	 * first-seen position.
	 */
	public static <T, P> Map<T, P> mapDistinct(Collection<P> things, Mapper<T, P> mapper) {
		Map<T, P> map = new LinkedHashMap<>();
		for (P thing : things) {
			T key = mapper.map(thing);
			map.put(key, thing);
		}
		return map;
	}

	/**
	 * Keeps the first item per key, taken from the group's ordered set; the resulting HashMap has
	 * no defined order.
	 */
	public static <T, P> Map<T, P> mapUnique(Collection<P> things, Mapper<T, P> mapper) {
		Map<T, Set<P>> map = map(things, mapper, true);
		HashMap<T, P> result = new HashMap<>();
		for (Map.Entry<T, Set<P>> entry : map.entrySet()) {
			result.put(entry.getKey(), entry.getValue().iterator().next());
		}

		return result;
	}

	/**
	 * Entities by id, with the first one kept when ids repeat.
	 */
	public static <T extends Entity> Map<Integer, T> idMap(Collection<T> entities) {
		return Util.mapUnique(entities, new Mapper<Integer, T>() {
			@Override
			public Integer map(T thing) {
				return thing.getId();
			}
		});
	}

	/**
	 * Inverts a map so that each value maps to the set of keys that had it: {a=1, b=1, c=2} gives
	 * {1=[a, b], 2=[c]}.
	 */
	public static <T, P> Map<T, Set<P>> turn(final Map<P, T> things) {
		return map(things.keySet(), new Mapper<T, P>() {
			@Override
			public T map(P thing) {
				return things.get(thing);
			}
		});
	}

	/**
	 * Keeps one key per value; when several keys share a value, the one visited last in the
	 * source's iteration order wins.
	 */
	public static <T, P> Map<T, P> turnDistinct(final Map<P, T> things) {
		Map<T, P> turned = new HashMap<>();
		for (P key : things.keySet()) {
			turned.put(things.get(key), key);
		}
		return turned;
	}

	/**
	 * Inverts a list-valued map: each element collects the keys whose lists contain it. A key
	 * listed twice in one list is added twice.
	 */
	public static <S, T extends List<S>, P> Map<S, List<P>> turnListMap(final Map<P, T> things) {
		HashListMap<S, P> map = new HashListMap<>();
		for (P key : things.keySet()) {
			for (S value : things.get(key)) {
				map.add(value, key);
			}
		}
		return map;
	}

	/**
	 * Same inversion for set-valued maps.
	 */
	public static <S, T extends Set<S>, P> Map<S, List<P>> turnSetMap(final Map<P, T> things) {
		HashListMap<S, P> map = new HashListMap<>();
		for (P key : things.keySet()) {
			for (S value : things.get(key)) {
				map.add(value, key);
			}
		}
		return map;
	}

	/**
	 * Unzips the pairs into two lists with matching indexes.
	 */
	public static <T, P> Tuple<List<T>, List<P>> split(Collection<Tuple<T, P>> things) {
		List<T> ts = new ArrayList<>();
		List<P> ps = new ArrayList<>();
		for (Tuple<T, P> tp : things) {
			ts.add(tp.getFirst());
			ps.add(tp.getSecond());
		}
		return Tuple.create(ts, ps);
	}

	/**
	 * The same unzip, for pairs whose types are subtypes of T and P.
	 */
	public static <T, P> Tuple<List<T>, List<P>> split2(Collection<Tuple<? extends T, ? extends P>> things) {
		List<T> ts = new ArrayList<>();
		List<P> ps = new ArrayList<>();
		for (Tuple<? extends T, ? extends P> tp : things) {
			ts.add(tp.getFirst());
			ps.add(tp.getSecond());
		}
		return Tuple.create(ts, ps);
	}

	public static String coalesceString2(String t1, String t2) {
		return coalesceString(t1, t2);
	}

	public static String coalesceString3(String t1, String t2, String t3) {
		return coalesceString(t1, t2, t3);
	}

	/**
	 * 1 for true, 0 for false.
	 */
	public static int number(boolean o) {
		return o ? 1 : 0;
	}

	/**
	 * First non-null argument, or null if there is none or no arguments.
	 */
	public static <T> T coalesce(T... t) {
		for (int i = 0; i < t.length; i++) {
			if (t[i] != null)
				return t[i];
		}
		return null;
	}

	/**
	 * Nulls sort after non-null values, and two nulls compare equal.
	 */
	public static <T extends Comparable<T>> int compare(T o1, T o2) {
		if (o1 == null && o2 == null)
			return 0;
		if (o1 == null)
			return 1;
		if (o2 == null)
			return -1;
		return o1.compareTo(o2);
	}

	/**
	 * First argument that is neither null nor ""; whitespace-only strings count as non-empty.
	 * Returns "" when none qualifies.
	 */
	public static String coalesceString(String... t) {
		for (int i = 0; i < t.length; i++) {
			if (!StringUtils.isEmpty(t[i]))
				return t[i];
		}
		return "";
	}

	/**
	 * Parses "a=1&b&c=x%20y" into {a=1, b="", c="x y"}. For "k=a=b" only "a" is kept as the value,
	 * because only the second split part is used. A later duplicate key overwrites an earlier one,
	 * '+' decodes to a space, and null input gives an empty map.
	 */
	public static Map<String, String> decodeQueryString(String q) {
		Map<String, String> map = new HashMap<>();
		if (q != null) {
			String[] parts = q.split("&");
			for (String p : parts) {
				try {
					String key, value;
					if (p.contains("=")) {
						String[] parts2 = p.split("=");
						key = parts2[0];
						value = "";
						if (parts2.length >= 2)
							value = parts2[1];
					} else {
						key = p;
						value = "";
					}
					// A malformed escape in a key throws IllegalArgumentException out of the
					// method; only value decoding failures are swallowed below, keeping the raw
					// value.
					key = URLDecoder.decode(key, "UTF-8");
					try {
						value = URLDecoder.decode(value, "UTF-8");
					} catch (Exception e) {
						// Probably some crazy % or & without hex code after.
					}
					map.put(key, value);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

			}
		}
		return map;
	}

	/**
	 * Debug text in which every entry is followed by ", " and a newline.
	 */
	public static String mapToString(Map m) {
		String out = "[";
		for (Object key : m.keySet()) {
			Object value = m.get(key);
			out += key + "=" + value + ", \n";
		}
		out += "]";
		return out;
	}

	/**
	 * Form-encodes keys and values as UTF-8, so spaces become '+'. Order follows map iteration,
	 * and a null value throws NullPointerException.
	 */
	public static String mapToQueryString(Map<String, String> params) throws UnsupportedEncodingException {
		StringBuffer query = new StringBuffer();
		for (String key : params.keySet()) {
			if (query.length() > 0)
				query.append("&");
			query.append(URLEncoder.encode(key, "UTF-8")).
			append("=").
			append(URLEncoder.encode(params.get(key), "UTF-8"));
		}

		return query.toString();
	}

	/**
	 * Builds a new HashSet; neither input is changed.
	 */
	public static <T> Set<T> unionSet(Set<T> set1, Set<T> set2) {
		Set<T> s = new HashSet<>(set1);
		s.addAll(set2);
		return s;
	}

	public static String normalizePhone(String phone) {
		return phone;
	}

	/**
	 * OR-ing with 0x100 forces three hex digits, and dropping the first keeps exactly two,
	 * including a leading zero: 0x0A becomes 0x10A, written "10a" and cut to "0a".
	 */
	public static String hex(byte[] array) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < array.length; ++i) {
			sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1, 3));
		}
		return sb.toString();
	}

	/**
	 * Encodes the string with the platform default charset, so non-ASCII text may hash differently
	 * under other JVM settings. The result is always 32 lowercase hex digits.
	 */
	public static String md5(String str) {
		try {
			MessageDigest m = MessageDigest.getInstance("MD5");
			m.update(str.getBytes());
			return hex(m.digest());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reads the file in 8 KB chunks. The digest is printed through BigInteger, which drops leading
	 * zero digits, so the result can be shorter than 32 characters, unlike md5(String). Any
	 * failure becomes a RuntimeException, and the stream is closed in finally.
	 */
	public static String md5(File file) {
		InputStream is = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			is = new FileInputStream(file);
			byte[] buffer = new byte[8192];
			int read = 0;

			while ((read = is.read(buffer)) > 0) {
				digest.update(buffer, 0, read);
			}
			byte[] md5sum = digest.digest();

			BigInteger bigInt = new BigInteger(1, md5sum);
			String output = bigInt.toString(16);
			return output;
		} catch (Exception e) {
			throw new RuntimeException("Unable to process file for MD5", e);
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (IOException e) {
				throw new RuntimeException("Unable to close input stream for MD5 calculation", e);
			}
		}
	}

	@SuppressWarnings("unchecked")
	public static <E extends Enum> E toEnum(String s, E def) {
		// The enum class comes from def, so def must not be null. Names match case-insensitively;
		// null or unknown names return def.
		Class<E> c = (Class<E>) def.getClass();
		for (E e : c.getEnumConstants()) {
			if (e.name().equalsIgnoreCase(s))
				return e;
		}
		return def;
	}

	/**
	 * Exact, case-sensitive name match; unknown or null names give null.
	 */
	public static <E extends Enum> E toEnumStrict(String s, Class<E> c) {
		try {
			return (E) Enum.valueOf(c, s);
		} catch (IllegalArgumentException e) {
			return null;
		} catch (NullPointerException e) {
			return null;
		}
	}

	/**
	 * Accepts forms such as "{'a','b'}" or "a, b": braces and single quotes are removed, the text
	 * is split on commas, and each part is trimmed. Unknown parts become def. Null gives an empty
	 * list, but "" gives [def], because split yields one empty part.
	 */
	public static <E extends Enum> List<E> toEnumList(String s, E def) {
		List<E> enums = new ArrayList<E>();
		if (s != null) {
			s = s.replaceAll("[\\{\\}]", "");
			s = s.replaceAll("'", "");
			String[] parts = s.split(",");
			for (String part : parts) {
				enums.add(toEnum(part.trim(), def));
			}
		}
		return enums;
	}

	/**
	 * Strict variant: an unknown name throws IllegalArgumentException; null or empty input gives
	 * an empty list.
	 */
	public static <E extends Enum> List<E> toEnumListStrict(String s, Class<E> c) {
		List<E> enums = new ArrayList<E>();
		if (!StringUtils.isEmpty(s)) {
			s = s.replaceAll("[\\{\\}]", "");
			s = s.replaceAll("'", "");
			String[] parts = s.split(",");
			for (String part : parts) {
				enums.add((E) Enum.valueOf(c, part.trim()));
			}
		}
		return enums;
	}

	@SuppressWarnings("unchecked")
	public static <T extends Serializable> T toObject(String string) {
		// Reverses fromObject: Base64-decodes, then reads a Java-serialized object. Any failure is
		// logged and null is returned. The type T is not checked here, so a mismatch surfaces as
		// ClassCastException at the caller.
		if (string == null)
			return null;
		try {
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(string)));
			return (T) ois.readObject();
		} catch (Exception e) {
			Logga.Crash(e);
			return null;
		}
	}

	/**
	 * Java serialization followed by Base64 text; null stays null, and I/O failures are logged and
	 * give null.
	 */
	public static String fromObject(Serializable object) {
		if (object == null)
			return null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(object);
			return Base64.encodeBytes(baos.toByteArray());
		} catch (IOException e) {
			Logga.Crash(e);
			return null;
		}
	}

	/**
	 * Null, "NULL", "null", "NaN" and blank text give 0; anything else is trimmed and parsed. "12
	 * " gives 12, while "1.5" throws NumberFormatException.
	 */
	public static int toInt(String s) {
		if (s == null || "NULL".equals(s) || "null".equals(s) || "NaN".equals(s)) {
			return 0;
		} else {
			s = s.trim();
			// If string only contained spaces.
			if (s.length() == 0)
				return 0;
			else
				return Integer.parseInt(s);
		}
	}

	/**
	 * Any failure gives 0.
	 */
	public static int toIntSafe(String s) {
		try {
			return toInt(s);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * A parse failure gives null, but null input still gives 0 through toInt.
	 */
	public static Integer toInteger(String s) {
		try {
			return toInt(s);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Comma-separated constant names with blank parts skipped; unknown names add defaultValue.
	 * Matching is case-sensitive here, unlike toEnum.
	 */
	public static <T extends Enum<?>> List<T> toList(String string, T defaultValue) {
		List<T> list = new ArrayList<>();
		for (String s : string.split(",")) {
			if (s.trim().isEmpty())
				continue;
			try {
				@SuppressWarnings("unchecked")
				T t = (T) Enum.valueOf(defaultValue.getClass(), s.trim());
				list.add(t);
			} catch (IllegalArgumentException e) {
				list.add(defaultValue);
			}
		}
		return list;
	}

	/**
	 * convertList copies into a new ArrayList, so the result does not track the array.
	 */
	public static <T> List<T> toList(Object[] objects) {
		return convertList(Arrays.asList(objects));
	}

	/**
	 * Strings are parsed strictly with Integer.parseInt, without trimming. Entities give their id,
	 * Longs are cut to int, and other types give 0.
	 */
	public static int toIntFromObject(Object o) {
		if (o == null)
			return 0;
		else if (o instanceof String)
			return Integer.parseInt((String) o);
		else if (o instanceof Entity)
			return ((Entity) o).getId();
		else if (o instanceof Integer)
			return (Integer) o;
		else if (o instanceof Long)
			return (int) ((Long) o).longValue();
		else
			return 0;
	}

	/**
	 * Reads PostgreSQL array text such as "{1,2,3}" by dropping the first and last characters and
	 * splitting on commas. "{}" gives [0], because the single empty part maps to 0 through toInt.
	 * Quoted or nested elements are not handled.
	 */
	public static int[] psql_toIntArray(String s) {
		String[] strs = s.substring(1, s.length() - 1).split(",");
		int[] ints = new int[strs.length];
		for (int i = 0; i < ints.length; i++)
			ints[i] = toInt(strs[i]);
		return ints;
	}

	/**
	 * Same parsing as psql_toIntArray, returning a list; "{}" also gives [0].
	 */
	public static List<Integer> psql_toIntList(String s) {
		String[] strs = s.substring(1, s.length() - 1).split(",");
		List<Integer> ints = new ArrayList<>(strs.length);
		for (int i = 0; i < strs.length; i++)
			ints.add(toInt(strs[i]));
		return ints;
	}

	/**
	 * Same stripping and splitting without conversion; "{}" gives [""].
	 */
	public static String[] psql_toStringArray(String s) {
		return s.substring(1, s.length() - 1).split(",");
	}

	/**
	 * Accepts a comma as the decimal separator, so "3,5" gives 3.5, but "1,234.5" becomes
	 * "1.234.5" and throws. Null or blank gives 0.
	 */
	public static double toDouble(String s) {
		if (s == null)
			return 0;
		s = s.trim().replace(",", ".");
		if (s.length() == 0)
			return 0;
		else
			return Double.parseDouble(s);

	}

	/**
	 * Null or blank gives 0; other text is trimmed and parsed strictly.
	 */
	public static long toLong(String s) {
		if (s == null)
			return 0;
		else {
			s = s.trim();
			if (s.length() == 0)
				return 0;
			else
				return Long.parseLong(s);
		}
	}

	/**
	 * Numeric text is true when it is above 0, so "2" is true and "0" and "-1" are false. Other
	 * text falls through to a case-insensitive "t" or "true". Null reaches toInt as 0 and gives
	 * false.
	 */
	public static boolean toBoolean(String s) {
		try {
			return toInt(s) > 0;
		} catch (NumberFormatException e) {
		}
		return "t".equalsIgnoreCase(s) || "true".equalsIgnoreCase(s);
	}

	/**
	 * Same rules as toBoolean, except that null stays null.
	 */
	public static Boolean toBooleanObject(String s) {
		if (s == null)
			return null;
		try {
			return toInt(s) > 0;
		} catch (NumberFormatException e) {
		}
		return "t".equalsIgnoreCase(s) || "true".equalsIgnoreCase(s);
	}

	/**
	 * The type comes from getDataType and the value from toSafeObject with quote doubling.
	 */
	public static QueryParameter toParameter(Object object) {
		return new QueryParameter(getDataType(object), toSafeObject(object));
	}

	/**
	 * intarray values become "{'x'}", text values "'x'", and other types are returned unchanged.
	 */
	public static String wrap(String string, DataTypes type) {
		switch (type) {
			case intarray:
				return "{'" + string + "'}";
			case text:
				return "'" + string + "'";
			default:
				return string;
		}

	}

	/**
	 * Builds a comma list of elements wrapped per type, so [1, "a"] gives "1,'a'". Null elements
	 * are written as null, and an empty collection gives the text "null". Each element is typed
	 * through getDataType, so an unsupported element type throws.
	 */
	private static String toStringList(Collection<?> c) {
		if (c.isEmpty())
			return "null";
		String s = "";
		for (Object o : c) {
			if (o == null) {
				s += "null,";
			} else {
				s += wrap("" + toSafeObject(o), getDataType(o)) + ",";
			}
		}
		s = s.substring(0, s.lastIndexOf(','));
		return s;
	}

	/**
	 * Comma-joined integers, e.g. "1,2,3"; an empty collection gives "".
	 */
	private static String toIntListString(Collection<Integer> ints) {
		String s = "";
		for (Integer i : ints) {
			s += "" + i + ",";
		}
		if (s.length() > 0)
			s = s.substring(0, s.lastIndexOf(','));
		return s;
	}

	/**
	 * Prepares a string for use as Alphaname (i.e. part of a URL)
	 */
	public static String toAlphaName(String string) {
		// "Café Été!" becomes "cafe-ete" through toUnlimitedAlphaName, before the 50-character cut
		// below.
		string = toUnlimitedAlphaName(string);
		// This number should be matched whereever the alphaname is used.
		if (string.length() > 50)
			string = string.substring(0, 50);
		return string;
	}

	/**
	 * Strips accents, lowercases, drops everything except a-z, 0-9, '-', '_', '.' and spaces, then
	 * turns each space into '-'. Consecutive spaces give consecutive dashes.
	 */
	public static String toUnlimitedAlphaName(String string) {
		string = stripAccents(string);
		string = string.toLowerCase();
		string = string.replaceAll("[^a-z0-9-_ .]", "");
		string = string.replace(" ", "-");

		return string;
	}

	/**
	 * Moves accents to un-accented letter, and deletes all other characters
	 * except space and underscore.
	 * 
	 * @param string
	 *            String to prepare for use as e-mail address (before @)
	 */
	public static String toEmailName(String string) {
		// Only the listed accented vowels are mapped. Other letters such as ñ or ø are removed by
		// the next step, and runs of whitespace become one underscore. "Café Équipe" gives
		// "cafe_equipe", capped at 50 characters.
		string = string.toLowerCase();
		string = string.replaceAll("[áàäâãåÁÀÄÂÃÅ]", "a");
		string = string.replaceAll("[óòöôõÓÒÖÔÕ]", "o");
		string = string.replaceAll("[éèëêÉÈËÊ]", "e");
		string = string.replaceAll("[úùüûÚÙÜÛ]", "u");
		string = string.replaceAll("[íìïîÍÌÏÎ]", "i");

		string = string.replaceAll("[^a-z0-9_ ]", "");
		string = string.replaceAll("\\s+", "_");
		if (string.length() > 50)
			string = string.substring(0, 50);
		return string;
	}

	public static Object toSafeObject(Object object) {
		return toSafeObject(object, true);
	}

	/**
	 * Entities and wrappers become their ids, Class objects the id from EntityFactory, collections
	 * and arrays a list from toStringList, and booleans "TRUE" or "FALSE". Dates, calendars,
	 * numbers and enums pass through, and null becomes the text "null". Other objects become their
	 * string. With quoteStrings, runs of two or more single quotes are first collapsed to one and
	 * each quote is then doubled, so "it's" and "it''s" both give "it''s".
	 */
	public static Object toSafeObject(Object object, boolean quoteStrings) {
		if (object == null) {
			return "null";
		} else if (object instanceof Entity) {
			Entity e = (Entity) object;
			return e.getId();
		} else if (object instanceof EntityWrapper) {
			EntityWrapper<?> p = (EntityWrapper<?>) object;
			return p.getEntity().getId();
		} else if (object instanceof Class) {
			return EntityFactory.lookupClassId((Class<? extends EntityImpl>) object);
		} else if (object instanceof Enum) {
			return object;
		} else if (object instanceof Collection) {
			return toStringList((Collection<?>) object);
		} else if (object instanceof Object[]) {
			return toStringList(Arrays.asList((Object[]) object));
		} else if (object instanceof int[]) {
			return toIntListString(arrayToList((int[]) object));
		} else if (object instanceof java.util.Date || object instanceof Calendar) {
			return object;
		} else if (object instanceof Number) {
			return object;
		} else if (object instanceof Boolean) {
			return ((Boolean) object) ? "TRUE" : "FALSE";
		} else {
			String string = object.toString();
			if (quoteStrings) {
				string = string.replaceAll("''+", "'");
				string = string.replaceAll("'", "''");
			}
			return string;
		}
	}

	/**
	 * Boxes the ints in order.
	 */
	private static Collection<Integer> arrayToList(int[] object) {
		List<Integer> list = new ArrayList<>();
		for (int i : object)
			list.add(i);
		return list;
	}

	/**
	 * Long, Date and Calendar map to bigint, and any Collection or array maps to intarray whatever
	 * its elements. Null, strings and enums map to text. Types not listed, such as Float or Short,
	 * throw RuntimeException.
	 */
	public static DataTypes getDataType(Object object) {
		if (object == null) {
			return DataTypes.text;
		} else if (object instanceof Integer) {
			return DataTypes.integer;
		} else if (object instanceof Entity) {
			return DataTypes.integer;
		} else if (object instanceof EntityWrapper) {
			return DataTypes.integer;
		} else if (object instanceof Double) {
			return DataTypes.decimal;
		} else if (object instanceof Boolean) {
			return DataTypes.bool;
		} else if (object instanceof String) {
			return DataTypes.text;
		} else if (object instanceof java.util.Calendar || object instanceof Long || object instanceof java.util.Date) {
			return DataTypes.bigint;
		} else if (object instanceof Enum) {
			return DataTypes.text;
		} else if (object instanceof Collection) {
			return DataTypes.intarray;
		} else if (object instanceof Object[] || object instanceof int[]) {
			return DataTypes.intarray;
		} else if (object instanceof Class) {
			return DataTypes.integer;
		} else {
			throw new RuntimeException("Illegal argument: " + object.getClass());
		}
	}

	/**
	 * HTTP date text in GMT, with English day and month names.
	 */
	public static String formatHttpDate(Date date) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.ENGLISH);
		c.setTime(date);
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(c.getTime());
	}

	/**
	 * UTC timestamp in the form yyyy-MM-ddTHH:mm:ss followed by a literal Z.
	 */
	public static String formatFacebookDate(Date date) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.ENGLISH);
		c.setTime(date);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		String result = format.format(c.getTime());
		return result;
	}

	public static long moveToUTC(long time) {
		return moveToTimeZone(time, "UTC");
	}

	public static long moveFromUTC(long time) {
		return moveFromTimeZone(time, "UTC");
	}

	/**
	 * Keeps the wall-clock reading and changes its zone: fields are read in the default zone and
	 * set on a calendar in timezone. With a default zone of UTC+1 and 12:00 local, the result is
	 * 12:00 UTC, one hour later as an instant. TimeZone.getTimeZone falls back to GMT for unknown
	 * ids.
	 */
	public static long moveToTimeZone(long time, String timezone) {
		Calendar source = Calendar.getInstance();
		source.setTimeInMillis(time);
		Calendar target = Calendar.getInstance(TimeZone.getTimeZone(timezone));
		target.set(Calendar.YEAR, source.get(Calendar.YEAR));
		target.set(Calendar.MONTH, source.get(Calendar.MONTH));
		target.set(Calendar.DAY_OF_MONTH, source.get(Calendar.DAY_OF_MONTH));
		target.set(Calendar.HOUR_OF_DAY, source.get(Calendar.HOUR_OF_DAY));
		target.set(Calendar.MINUTE, source.get(Calendar.MINUTE));
		target.set(Calendar.SECOND, source.get(Calendar.SECOND));
		target.set(Calendar.MILLISECOND, source.get(Calendar.MILLISECOND));
		return target.getTimeInMillis();

	}

	/**
	 * Inverse of moveToTimeZone: reads the fields in timezone and applies them in the default
	 * zone.
	 */
	public static long moveFromTimeZone(long time, String timezone) {

		Calendar source = Calendar.getInstance(TimeZone.getTimeZone(timezone));
		source.setTimeInMillis(time);

		Calendar target = Calendar.getInstance();
		target.set(Calendar.YEAR, source.get(Calendar.YEAR));
		target.set(Calendar.MONTH, source.get(Calendar.MONTH));
		target.set(Calendar.DAY_OF_MONTH, source.get(Calendar.DAY_OF_MONTH));
		target.set(Calendar.HOUR_OF_DAY, source.get(Calendar.HOUR_OF_DAY));
		target.set(Calendar.MINUTE, source.get(Calendar.MINUTE));
		target.set(Calendar.SECOND, source.get(Calendar.SECOND));
		target.set(Calendar.MILLISECOND, source.get(Calendar.MILLISECOND));
		return target.getTimeInMillis();
	}

	/**
	 * Uses the cup's time zone id.
	 */
	public static long moveToCupTimeZone(long time, Cup cup) {
		return moveToTimeZone(time, cup.getTimeZone().getID());
	}

	/**
	 * Prefixes are tested in order on the lowercased text, so the multi-letter rules run before
	 * the single-letter fallbacks. A word starting "gutt" gives men before the 'g' rule could give
	 * women. Anything unmatched gives none, and null throws.
	 */
	public static Category.Gender toGender(String string) {
		string = string.toLowerCase();
		if (string.startsWith("ki") || string.startsWith("he") || string.startsWith("men") || string.startsWith("män")
				|| string.startsWith("gutt") || string.startsWith("dreng"))
			return Category.Gender.men;
		if (string.startsWith("jent") || string.startsWith("pig"))
			return Category.Gender.women;
		if (string.startsWith("mix") || string.startsWith("hand") || string.startsWith("so") || string.startsWith("sc")
				|| string.startsWith("special"))
			return Category.Gender.mixed;
		if (string.startsWith("p") || string.startsWith("b"))
			return Category.Gender.men;
		if (string.startsWith("t") || string.startsWith("f") || string.startsWith("g") || string.startsWith("d")
				|| string.startsWith("w") || string.startsWith("l"))
			return Category.Gender.women;

		return Category.Gender.none;
	}

	/**
	 * An instance method, so it needs a Util object. It sums over the union of keys, counting a
	 * missing entry as 0: {a=1} + {a=2, b=3} gives {a=3, b=3}.
	 */
	public <T> Map<T, Integer> sum(Map<T, Integer> one, Map<T, Integer> two) {
		Map<T, Integer> sum = new HashMap<>();
		Set<T> keys = new HashSet<>(one.keySet());
		keys.addAll(two.keySet());

		for (T key : keys) {
			Integer boxed1 = one.get(key);
			Integer boxed2 = two.get(key);
			int value1 = boxed1 == null ? 0 : boxed1;
			int value2 = boxed2 == null ? 0 : boxed2;
			int value = value1 + value2;
			sum.put(key, value);
		}
		return sum;
	}

	/**
	 * A null element throws on unboxing.
	 */
	public static int sum(Collection<Integer> values) {
		int sum = 0;
		for (int i : values)
			sum += i;
		return sum;
	}

	/**
	 * Both sides are trimmed and compared case-insensitively; null on either side gives false.
	 */
	public static boolean emailMatches(String email1, String email2) {
		if (email1 == null)
			return false;
		if (email2 == null)
			return false;
		return email1.trim().equalsIgnoreCase(email2.trim().toLowerCase());
	}

	/**
	 * Null values are skipped.
	 */
	public static int sum(Map<?, Integer> map) {
		int sum = 0;
		for (Integer value : map.values()) {
			if (value != null)
				sum += value;
		}
		return sum;
	}

	/**
	 * Accepts "HH:MM" or "HH.MM", and four-character "H:MM" after a leading 0 is added. It returns
	 * milliseconds since midnight: "8:45" becomes "08:45", giving 60000 × 525 = 31,500,000. Hours
	 * and minutes are not range-checked, and invalid input gives 0.
	 */
	public static long parseTime(String s) {
		if (s != null && s.length() == "8:45".length())
			s = "0" + s;
		if (s == null || !s.matches("\\d\\d[.:]\\d\\d"))
			return 0;
		int hour = Integer.parseInt(s.substring(0, 2));
		int minute = Integer.parseInt(s.substring(3, 5));
		return 60000 * (60 * hour + minute);
	}

	/**
	 * Same parsing as parseTime, returning (hour, minute) or null.
	 */
	public static Tuple<Integer, Integer> parseTimeToTuple(String s) {
		if (s != null && s.length() == "8:45".length())
			s = "0" + s;
		if (s == null || !s.matches("\\d\\d[.:]\\d\\d"))
			return null;
		int hour = Integer.parseInt(s.substring(0, 2));
		int minute = Integer.parseInt(s.substring(3, 5));
		return Tuple.create(hour, minute);
	}

	/**
	 * Milliseconds to "HH:MM", with the hours taken mod 24. 31,500,000 gives "08:45", and
	 * 90,000,000 (25 hours) gives "01:00".
	 */
	public static String formatTime(long time) {
		int hour = (int) (time / (60 * 60 * 1000));
		int minute = (int) (time / (60 * 1000) % 60);
		return pad(hour % 24, "0", 2) + ":" + pad(minute, "0", 2);
	}

	/**
	 * Same as formatTime but without padding the hour, e.g. "8:45".
	 */
	public static String formatTimeShort(long time) {
		int hour = ((int) (time / (60 * 60 * 1000))) % 24;
		int minute = (int) (time / (60 * 1000) % 60);
		return hour + ":" + pad(minute, "0", 2);
	}

	/**
	 * Formats the calendar's own hour and minute fields as "HH:MM".
	 */
	public static String formatTime(Calendar calendar) {
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		return pad(hour % 24, "0", 2) + ":" + pad(minute, "0", 2);
	}

	/**
	 * Prints sample temporary passwords, each with its isTemporaryPassword result.
	 */
	public static void main(String[] args) {
		for (int i = 0; i < 100; i++) {
			String pwd = generateTemporaryPassword();
			System.err.println(pwd + " " + isTemporaryPassword(pwd));
		}
	}

	/**
	 * Removes duplicates and keeps first-occurrence order.
	 */
	public static <T> List<T> unique(List<T> objects) {
		Set<T> set = new LinkedHashSet<T>(objects);
		return new ArrayList<T>(set);
	}

	/**
	 * Keeps the first item for each key, in encounter order; the result is the values view of a
	 * LinkedHashMap.
	 */
	public static <T, K> Collection<T> unique(Collection<T> objects, Function<T, K> f) {
		Map<K, T> map = new LinkedHashMap<>();
		for (T t : objects) {
			K key = f.apply(t);
			if (!map.containsKey(key))
				map.put(key, t);
		}
		return map.values();
	}

	/**
	 * Collects every match: group 1 if the pattern has groups, else the whole match. A group that
	 * did not take part adds null.
	 */
	public static List<String> grab(CharSequence string, String pattern) {
		List<String> strings = new ArrayList<>();
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(string);
		while (m.find()) {
			if (m.groupCount() > 0)
				strings.add(m.group(1));
			else
				strings.add(m.group());
		}
		return strings;
	}

	/**
	 * First grabbed value, or null when nothing matched.
	 */
	public static String grabOne(CharSequence string, String pattern) {
		List<String> strings = grab(string, pattern);
		if (strings.isEmpty())
			return null;
		else
			return strings.get(0);
	}

	/**
	 * First whole match, or "" when nothing matched.
	 */
	public static String extract(String regexp, String input) {
		Pattern p = Pattern.compile(regexp);
		Matcher m = p.matcher(input);
		if (m.find())
			return m.group();
		return "";
	}

	/**
	 * Vary is always set. With doCache true the response still carries "no-cache,
	 * must-revalidate", so clients may store it but must revalidate; false adds no-store and the
	 * post-check/pre-check directives. Both branches set Expires to a past time, so the response
	 * counts as stale at once.
	 */
	public static void setCacheHeaders(HttpServletResponse resp, boolean doCache) {
		resp.setHeader("Vary", "X-Forwarded-Proto");
		if (doCache) {
			resp.setDateHeader("Last-modified", new Date().getTime());
			resp.setDateHeader("Date", new Date().getTime());
			resp.setHeader("Cache-Control", "no-cache, must-revalidate");
			resp.setHeader("Pragma", "no-cache");
			resp.setHeader("Expires", "Sat, 06 May 1995 12:00:00 GMT");
		} else {
			resp.setHeader("Expires", "Sat, 06 May 1995 12:00:00 GMT");
			resp.setHeader("Cache-Control", "no-store, no-cache, must-revalidate");
			resp.addHeader("Cache-Control", "post-check=0, pre-check=0");
			resp.setHeader("Pragma", "no-cache");
		}
	}

	public static void setCacheHeaders(HttpServletResponse resp, long seconds) {
		if (seconds == 0)
			setCacheHeaders(resp, false);
		else {
			resp.setHeader("Pragma", null);
			resp.setHeader("Cache-Control", "max-age=" + seconds);
			resp.setDateHeader("Expires", System.currentTimeMillis() + seconds * 1000);
		}
	}

	/**
	 * Only Unicode space separators become %20; every other character is copied unchanged.
	 */
	public static String escapeURI(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (Character.isSpaceChar(c))
				sb.append("%20");
			else
				sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Request URL with "?query" appended when a query string exists.
	 */
	public static String getUrl(HttpServletRequest req) {
		String reqUrl = req.getRequestURL().toString();
		String queryString = req.getQueryString();
		if (queryString != null)
			reqUrl += "?" + queryString;
		return reqUrl;
	}

	/**
	 * Needs both: less than 24 hours apart, and the same year and day of year, each field read in
	 * that calendar's own zone.
	 */
	public static boolean isSameDay(Calendar otherDay, Calendar cal) {

		// If they have the same "time" in milliseconds, or if it only differs
		// less than 24h
		if (Math.abs(cal.getTimeInMillis() - otherDay.getTimeInMillis()) < 86400000L) {
			// and they are the same year and day of year in the year
			if (cal.get(Calendar.YEAR) == otherDay.get(Calendar.YEAR)
					&& cal.get(Calendar.DAY_OF_YEAR) == otherDay.get(Calendar.DAY_OF_YEAR)) {
				// then they are the same day

				return true;
			}
		}
		return false;
	}

	/**
	 * Result of diff: elements only in the new collection and elements only in the old one.
	 */
	public static class ListDiff<T> {
		public List<T> added = new ArrayList<>();
		public List<T> deleted = new ArrayList<>();
	}

	/**
	 * Membership uses contains, so counts are ignored: old [a, a] and new [a] give no change. With
	 * lists the cost grows with the product of the two sizes.
	 */
	public static <T> ListDiff<T> diff(Collection<T> olds, Collection<T> news) {
		ListDiff<T> diff = new ListDiff<T>();
		for (T t : olds) {
			if (!news.contains(t))
				diff.deleted.add(t);
		}
		for (T t : news) {
			if (!olds.contains(t))
				diff.added.add(t);
		}
		return diff;
	}

	/**
	 * Flattens a map of collections into a set.
	 */
	public static <T> Set<T> flattenValues(Map<?, ? extends Collection<T>> map) {
		// A LinkedHashSet: duplicates across groups collapse, and first-seen order is kept.
		Set<T> set = new LinkedHashSet<>();
		for (Collection<T> ts : map.values())
			set.addAll(ts);
		return set;
	}

	/**
	 * Checks the os.name system property for "mac".
	 */
	public static boolean isMac() {
		String osName = System.getProperty("os.name").toLowerCase();
		return osName.contains("mac");
	}

	/**
	 * On Mac it checks os.arch for "64"; elsewhere it reports whether the ProgramFiles(x86)
	 * environment variable is set.
	 */
	public static boolean is64() {
		if (Util.isMac()) {
			// Mac OS X
			return (System.getProperty("os.arch").indexOf("64") != -1);
		} else
			return System.getenv("ProgramFiles(x86)") != null;

	}

	/**
	 * Any HTTP response counts as connected; only a malformed URL or an I/O failure gives false.
	 * Connect timeout is 10 s and read timeout 60 s.
	 */
	public static boolean checkInternetConnectivity() {
		try {
			URL url = new URL("http://google.com/");
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(60000);
			long start = System.currentTimeMillis();
			int code = connection.getResponseCode();
			long end = System.currentTimeMillis();
			
			return true;
		} catch (MalformedURLException e) {
			return false;
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Returns the status code and the body decoded with encoding, and prints the timing to stderr.
	 * HttpURLConnection.getInputStream throws IOException for status 400 and above, so such
	 * responses end in an exception, not a tuple.
	 */
	public static Tuple<Integer, String> fetchUrl(String urlString, String encoding) throws IOException {
		URL url = new URL(urlString);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(60000);
		long start = System.currentTimeMillis();
		int code = connection.getResponseCode();
		long end = System.currentTimeMillis();
		System.err.println("External request: " + (end - start) + " ms. URL: " + urlString);
		InputStream stream = connection.getInputStream();

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		Util.copyStream(stream, baos);
		stream.close();
		String data = baos.toString(encoding);
		return Tuple.create(code, data);
	}

	/**
	 * A non-2xx status throws IOException. The caller owns the returned stream and must close it.
	 */
	public static InputStream fetchUrlStream(String urlString, String encoding) throws IOException {
		URL url = new URL(urlString);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(60000);
		long start = System.currentTimeMillis();
		int code = connection.getResponseCode();
		if (code < 200 || code >= 300)
			throw new IOException("Return code was: " + code);
		long end = System.currentTimeMillis();
		System.err.println("External request: " + (end - start) + " ms. URL: " + urlString);
		InputStream stream = connection.getInputStream();
		return stream;
	}

	/**
	 * Same as the String overload, for an existing URL.
	 */
	public static InputStream fetchUrlStream(URL url, String encoding) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(60000);
		long start = System.currentTimeMillis();
		int code = connection.getResponseCode();
		if (code < 200 || code >= 300)
			throw new IOException("Return code was: " + code);
		long end = System.currentTimeMillis();
		System.err.println("External request: " + (end - start) + " ms. URL: " + url.toString());
		InputStream stream = connection.getInputStream();
		return stream;
	}

	/**
	 * With no arguments it returns Long.MIN_VALUE.
	 */
	public static long max(long... longs) {
		long value = Long.MIN_VALUE;
		for (Long l : longs) {
			if (l > value)
				value = l;
		}
		return value;
	}

	/**
	 * With no arguments it returns Integer.MIN_VALUE.
	 */
	public static int max(int... ints) {
		int value = Integer.MIN_VALUE;
		for (Integer l : ints) {
			if (l > value)
				value = l;
		}
		return value;
	}

	/**
	 * Writes the files that exist into a temporary zip named after the first file, so at least one
	 * file is required. Entries use the bare file name, so two files with the same name from
	 * different folders collide. An I/O failure is logged and gives null.
	 */
	public static File zipFile(File... files) {

		byte[] buffer = new byte[1024];
		try {
			File tempFile = File.createTempFile(files[0].getName(), ".zip");
			FileOutputStream fos = new FileOutputStream(tempFile);
			ZipOutputStream zos = new ZipOutputStream(fos);

			for (File file : files) {
				if (file.exists()) {
					ZipEntry ze = new ZipEntry(file.getName());
					zos.putNextEntry(ze);
					FileInputStream in = new FileInputStream(file);
					int len;
					while ((len = in.read(buffer)) > 0) {
						zos.write(buffer, 0, len);
					}
					in.close();
					zos.closeEntry();
				}
			}
			zos.close();
			return tempFile;
		} catch (IOException ex) {
			Logga.Crash(ex);
		}
		return null;
	}

	public static final int serverPort = 8080;
	public static final int webPort = 9002;

	/**
	 * An amount paired with its TimeUnit.
	 */
	public static class Duration {
		public final long duration;
		public final TimeUnit unit;

		public Duration(long duration, TimeUnit unit) {
			this.duration = duration;
			this.unit = unit;
		}
	}

	public static Duration duration(long duration, TimeUnit unit) {
		return new Duration(duration, unit);
	}

	/**
	 * Arrays.asList gives a fixed-size view backed by the argument array.
	 */
	public static <T> List<T> list(T... objects) {
		return Arrays.asList(objects);
	}

	/**
	 * Changes the list in place: it removes from the end, or pads with copies of the last element
	 * (defaultValue when empty). [a, b] with 4 gives [a, b, b, b].
	 */
	public static <T> void makeListToLength(List<T> list, int targetSize, T defaultValue) {
		while (list.size() > targetSize)
			list.remove(list.size() - 1);
		T lastValue = list.isEmpty() ? defaultValue : list.get(list.size() - 1);
		while (targetSize > list.size())
			list.add(lastValue);
	}

	/**
	 * Calls test.equals(value), so a null in equals throws NullPointerException.
	 */
	public static <T> boolean equalsAny(T value, T... equals) {
		for (T test : equals) {
			if (test.equals(value))
				return true;
		}
		return false;
	}

	/**
	 * Locks on the list itself, the same lock Collections.synchronizedList uses, so writers going
	 * through such a wrapper wait while the copy is made.
	 */
	public static <T> List<T> copyList(List<T> locations) {
		synchronized (locations) {
			return new ArrayList<>(locations);
		}
	}

	/**
	 * month is 0-based. The day is set to 1 first, so a current day such as the 31st does not roll
	 * into the next month when a shorter month is set.
	 */
	public static String getMonthName(int month, Locale locale) {
		Calendar calendar = Calendar.getInstance(locale);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.MONTH, month);
		return new SimpleDateFormat("MMMM", locale).format(calendar.getTime());
	}

	/**
	 * Same test as isUnique: no two values are equal.
	 */
	public static boolean isDistinct(Collection<?> values) {
		return new HashSet<Object>(values).size() == values.size();
	}

	/**
	 * String should be on format dd/MM
	 */
	public static Tuple<Integer, Integer> parseDaySlashMonth(String dayString) {
		// "5/3" gives (5, 3). There is no range check, and input without a slash throws.
		String[] parts = dayString.trim().split("\\/");
		int day = Integer.parseInt(parts[0]);
		int month = Integer.parseInt(parts[1]);
		return Tuple.create(day, month);
	}

	/**
	 * Prints the slowest queries, zips the two log files and saves the zip under logs. The file
	 * name comes from the current admin's name and the current time through toEmailName. Then a
	 * report with the file's URL is mailed. It needs a current admin and context. I/O failures are
	 * swallowed, while runtime exceptions propagate.
	 */
	public static void sendLogToCupManager(String subject, String description) {

		try {
			StatisticsDatabaseWrapper.INSTANCE.printWorstQueries();
			Logga.Debug("Log", "Going to send log. Zipping and sending");
			File zipFile = Util.zipFile(new File("log.txt"), new File("log.txt.old"));
			CupAdmin admin = CupAdmin.getCurrent();
			String personName = admin.getNameString();
			personName = Util.toEmailName(personName + " " + new Date());
			FilePath path = new FilePath("logs").getFile(personName + ".txt.zip");
			FileManager.me().save(new FileDataImpl(zipFile), path);

			// Placeholder label used when the context has no language.
			String langcode = "Inget !?!";
			if (Context.getContext().getLanguage().isPresent())
				langcode = Context.getContext().getLanguage().orNull().getCode();

			Mailer.me().sendMail(subject,
					String.format("Avsändare: %s %s \n", admin.getNameString(), admin.getEmail()) +
							String.format("Cup: %s \n", Context.getContext().getCup().getNameString()) +
							String.format("Klientspråk: %s \n", langcode) +
							String.format("Beskrivning: '%s' \n", description) +
							String.format("Loggen finns här: %s \n", path.getUrl()),
					"helpdesk@tournament-office.example", "Tournament Office Helpdesk",
					admin.getEmail(), admin.getNameString());

		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}

	}

	/**
	 * Sorts a copy and takes the first element; null or empty input gives null.
	 */
	public static <T extends Comparable> T min(Collection<T> items) {
		if (items == null || items.isEmpty())
			return null;
		List<T> list = new ArrayList<>(items);
		Collections.sort(list);
		return list.get(0);
	}

	/**
	 * Sorts a copy in reverse and takes the first element, i.e. the largest.
	 */
	public static <T extends Comparable> T max(Collection<T> items) {
		if (items == null || items.isEmpty())
			return null;
		List<T> list = new ArrayList<>(items);
		Collections.sort(list);
		Collections.reverse(list);
		return list.get(0);
	}

	/**
	 * Trimmed and lowercased; null stays null.
	 */
	public static String normalizeEmail(String email) {
		if (email == null)
			return null;
		return email.trim().toLowerCase();
	}

	/**
	 * Keeps digits only: "55-12 34" gives "551234".
	 */
	public static String normalizeOrganisationNr(String orgnr) {
		if (orgnr == null)
			return null;
		return orgnr.replaceAll("[^0-9]", "");
	}

	/**
	 * Whole years between the dates: the year difference, minus one when last falls earlier in its
	 * year than first by month and day. So a span one day short of the anniversary counts one year
	 * less.
	 */
	public static int getDiffYears(Date first, Date last) {
		Calendar a = getCalendar(first);
		Calendar b = getCalendar(last);
		int diff = b.get(Calendar.YEAR) - a.get(Calendar.YEAR);
		if (a.get(Calendar.MONTH) > b.get(Calendar.MONTH) ||
				(a.get(Calendar.MONTH) == b.get(Calendar.MONTH) && a.get(Calendar.DATE) > b.get(Calendar.DATE))) {
			diff--;
		}
		return diff;
	}

	/**
	 * Both dates are moved to the following midnight first, so the times of day do not matter.
	 * Rounding the quotient absorbs days of 23 or 25 hours.
	 */
	public static int getDiffDays(Date first, Date last) {
		Calendar a = getCalendar(midnight(first));
		Calendar b = getCalendar(midnight(last));
		long diffMs = b.getTimeInMillis() - a.getTimeInMillis();
		double diffDays = diffMs / (1000.0 * 60 * 60 * 24);
		// Rounded, since days are not always 24h long.
		return (int) Math.round(diffDays);
	}

	/**
	 * Null gives null.
	 */
	public static Calendar getCalendar(Date date) {
		if (date == null)
			return null;
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal;
	}

	/**
	 * An index out of range gives null instead of throwing.
	 */
	public static <I> I listGet(List<I> list, int i) {
		if (i >= 0 && i < list.size())
			return list.get(i);
		return null;
	}

	/**
	 * Splits on single whitespace characters. The first half of the words becomes the first name
	 * and the rest the last name, so an odd count puts the extra word last: "a b c" gives ("a", "b
	 * c"). Double spaces produce empty words that still count.
	 */
	public static Tuple<String, String> getFirstLastName(String name) {
		String[] parts = name.split("\\s");
		String first = "";
		String last = "";
		for (int i = 0; i < parts.length / 2; i++) {
			first += parts[i] + " ";
		}
		for (int i = parts.length / 2; i < parts.length; i++) {
			last += parts[i] + " ";
		}
		return Tuple.create(first.trim(), last.trim());
	}

	/**
	 * 
	 * @param column
	 *            SHOULD BE SANITIZED BY YOU!
	 * @param values
	 *            dollar signs are removed so a value cannot end the quoting
	 */
	public static String generateOrderBySQL(String column, Object[] values) {
		// Writes "col=$$v$$ DESC" per value, using PostgreSQL dollar quoting, and joins them with
		// ", ". Each term is a boolean, and true sorts after false, so DESC puts rows matching
		// earlier values first. status with [open, closed] gives "status=$$open$$ DESC,
		// status=$$closed$$ DESC".
		String[] parts = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			parts[i] = String.format("%s=$$%s$$ DESC", column, ("" + values[i]).replace("$", ""));
		}
		return Util.join(parts, ", ");
	}

	public static enum AccountNumberType {
		Account, BG, PG
	};

	/**
	 * Blank input gives Account. For nation code "se", whitespace is removed and the part before
	 * the first dash is measured: "12345-6" gives PG and "123-4567" gives BG. Every other nation
	 * gives Account.
	 */
	public static AccountNumberType detectAccountNumberType(Nation nation, String accountNr) {
		// Only Sweden really supported now.
		// TODO: Fill this out.
		if (StringUtils.isBlank(accountNr))
			return AccountNumberType.Account;
		if (nation.getCode().equalsIgnoreCase("se")) {
			String[] parts = accountNr.replaceAll("\\s", "").split("-");
			// Plusgiro numbers can be shorter. Bankgiro numbers cannot.
			if (parts[0].length() > 4)
				return AccountNumberType.PG;
			else
				return AccountNumberType.BG;
		} else
			return AccountNumberType.Account;
	}

	/**
	 * Copies into a list to read the final element, or null when empty.
	 */
	public static <Value> Value last(Collection<Value> values) {
		return last(new ArrayList<>(values));
	}
	
	/**
	 * The first run is today at hour:minute:00 local time (milliseconds left as now), or the next
	 * day if that has passed. At 15:00 with hour 3, 03:00 minus 15:00 is -12 h, plus 24 h gives 12
	 * h. Runs then repeat every 24 hours of elapsed time, so across a daylight-saving change the
	 * wall-clock run time shifts by an hour.
	 */
	public static ScheduledFuture scheduleDaily(ScheduledExecutorService executorService, Runnable command, int hour, int minute) {
		long msInADay = 1000 * 60 * 60 * 24;
		Calendar atNight = Calendar.getInstance();
		atNight.set(Calendar.HOUR_OF_DAY, hour);
		atNight.set(Calendar.MINUTE, minute);
		atNight.set(Calendar.SECOND, 0);
		long firstRun = atNight.getTime().getTime();
		long msUntilThen = firstRun - System.currentTimeMillis();
		if (msUntilThen < 0)
			msUntilThen += msInADay;
		return executorService.scheduleAtFixedRate(command, msUntilThen, msInADay, TimeUnit.MILLISECONDS);
	}

	/**
	 * A time in the past gives null and nothing is scheduled; otherwise it is a single run after
	 * the remaining delay.
	 */
	public static ScheduledFuture scheduleAt(ScheduledExecutorService executorService, Runnable command, long time) {
		if (time < System.currentTimeMillis()) {
			return null;
		}
		long delay = time - System.currentTimeMillis();
		return executorService.schedule(command, delay, TimeUnit.MILLISECONDS);
	}

	/**
	 * Returns ifNull for null, otherwise toString.
	 */
	public static String toString(Object o, String ifNull) {
		if (o == null)
			return ifNull;
		return o.toString();
	}
	
	/**
	 * Result of getTosStatus.
	 */
	public static class OrganizerTosStatus {
		public boolean inviteTosAccepted;
		public boolean stripeTosAccepted;
		public boolean needsToAcceptTos;
	}
	
	/**
	 * Demo edition, no organizer, or external settings set all three flags to false; a null
	 * forDemoEdition counts as not demo. With internal live settings, the Stripe flag comes from
	 * the managed account's live status, and acceptance is needed if either flag is false. Without
	 * settings the Stripe flag is false, and acceptance is needed only when the organizer has not
	 * accepted the invite terms.
	 */
	public static OrganizerTosStatus getTosStatus(Organizer organizer, Boolean forDemoEdition) {
		OrganizerTosStatus status = new OrganizerTosStatus();
		if (forDemoEdition != null && forDemoEdition) {
			status.inviteTosAccepted = false;
			status.stripeTosAccepted = false;
			status.needsToAcceptTos = false; // doesn't matter, it's a demo
		} else {
			if (organizer != null) {
				OrganizerStripeSettings oss = OrganizerStripeSettingsImpl.byOrganizer(organizer, StripeMode.live);
				if (oss != null) {
					if (oss.isExternal()) {
						status.inviteTosAccepted = false;
						status.stripeTosAccepted = false;
						status.needsToAcceptTos = false; // doesn't matter, it's external
					} else {
						StripeManagedAccountStatus stripeStatus = StripeManager.me().getManagedAccountStatus(
							oss.getManagedAccountId(), StripeMode.live, oss.getStripeOwner());
						status.stripeTosAccepted = stripeStatus.acceptedTos;
						status.inviteTosAccepted = organizer.hasAcceptedTos();
						status.needsToAcceptTos = !status.stripeTosAccepted || !status.inviteTosAccepted;
					}
				} else {
					status.inviteTosAccepted = organizer.hasAcceptedTos();
					status.stripeTosAccepted = false; // No managed-account exists
					status.needsToAcceptTos = !organizer.hasAcceptedTos();
				}
			} else {
				status.inviteTosAccepted = false;
				status.stripeTosAccepted = false;
				status.needsToAcceptTos = false;
			}
		}
		return status;
	}
	
	/**
	 * Only checks for an '@'.
	 */
	public static boolean isEmail(String email) {
		if (email == null)
			return false;
		return email.contains("@");
	}

	/**
	 * NFD splits accented letters into a base letter plus combining marks, and the marks are
	 * removed: "é" becomes "e". Letters with no decomposition, such as 'ø', stay.
	 */
	public static String stripAccents(String input) {
        return input == null ? null :
            Normalizer.normalize(input, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }

	/**
	 * Uppercases, drops a leading "BK ", removes spaces and keeps at most three characters: "bk
	 * north star" gives "NOR". Null throws.
	 */
	public static String scoreboard_name3(String name) {
		name = name.toUpperCase();
		
		if(name.startsWith("BK ")) name = name.substring(3);
				
		name = name.replaceAll(" ", "");
		
		int endIndex=Math.min(3, name.length());
		 
		return name.substring(0,endIndex); // Cut to 3 characters
	}
}
