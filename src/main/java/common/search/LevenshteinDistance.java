package common.search;

import org.apache.commons.lang.StringUtils;

/**
 * The edit distance between two strings: the fewest single-character insertions, deletions and
 * substitutions that turn one into the other.
 */
public class LevenshteinDistance {

	public static int distance(String a, String b) {
		return StringUtils.getLevenshteinDistance(a, b);
	}

}
