package algorithm;

/**
 * Cuts a text down around the longest part it shares with a search query.
 */
public class LongestSubstring {

	/**
	 * The maxLength characters of text centred on the longest substring (ignoring case) that text
	 * and query share; the start of the text when they share nothing.
	 */
	public static String cut(String text, String query, int maxLength) {
		if (text.length() <= maxLength) {
			return text;
		}
		String t = text.toLowerCase();
		String q = query == null ? "" : query.toLowerCase();
		// lengths[j] is the length of the common substring ending at t[i - 1] and q[j - 1].
		int[] lengths = new int[q.length() + 1];
		int bestLength = 0;
		int bestEnd = 0;
		for (int i = 1; i <= t.length(); i++) {
			for (int j = q.length(); j >= 1; j--) {
				lengths[j] = t.charAt(i - 1) == q.charAt(j - 1) ? lengths[j - 1] + 1 : 0;
				if (lengths[j] > bestLength) {
					bestLength = lengths[j];
					bestEnd = i;
				}
			}
		}
		int middle = bestEnd - bestLength / 2;
		int start = Math.max(0, Math.min(middle - maxLength / 2, text.length() - maxLength));
		return text.substring(start, start + maxLength);
	}
}
