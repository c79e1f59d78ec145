/*
 * Screens user text against a list of blocked word patterns and swaps a blocked name for a fixed
 * replacement name. The patterns are joined into one regex when the class loads, each alternative
 * bounded by start, end or whitespace, and matched against the lowercased text.
 */
package modules.web.app;

import common.Util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FilterCommentUtil {

	private static String[] words = new String[] { "kuk.*", ".*kuk", ".*röv",
			"röv[^a]*", ".*anus", "anus.*", ".*fitta", "fitt.*", ".*neger.*",
			".*nigger.*", ".*blatte.*", ".*hora", "horunge", ".*slampa",
			"slamp.*", ".*slyna", "slyn.*", ".*luder", ".*mongo", "cp.*",
			".*bög.*", "gay", ".*homo.*", "fikus", "våldta.*", "döda", "gipsy",
			".*turk", "turk.*", "zigenare", "rom", "romer", "svartskalle",
			".*pung", "pung.*", "flatlus", "pedofil", ".*peddo", "peddo.*",
			".*fetto", "pucko", ".*idiot.*", ".*fjolla", ".*bitch.*",
			".*jävel", "tomte", ".*äckel.*", "missfoster", "knull.*", "ollon",
			".*tattare", "tattar.*", "piss.*", "sug min", ".*sugare", "bajs.*",
			"runk.*", ".*runkare", "pundhuvud", ".*pundare", ".*fanskap", };

	private static Pattern pattern;

	private static String[] replacementNames = new String[] { "Kalle", "Kajsa",
			"Peter", "Ola", "Sven", "Olof", "Anna", "Karin", "Leif", "Lennart",
			"Peter", "Magnus", "Tina", };
	static {
		// Example: for "kukhora!" the alternative kuk.* consumes the rest of the text and $ then
		// holds, so a match is found; a blocked word inside a longer token without a matching
		// wildcard side is not caught.
		String regex = "(^|\\s)(" + Util.join(words, "|") + ")($|\\s)";
		System.err.println(regex);
		pattern = Pattern.compile(regex);
	}

	public static boolean allow(String comment) {
		// Lowercases with the default locale before matching; a null comment throws
		// NullPointerException.
		Matcher m = pattern.matcher(comment.toLowerCase());
		if (m.find())
			return false;
		else
			return true;
	}

	public static String filterName(String name) {
		if (!allow(name)) {
			// The index comes from the string's hash modulo the 13 replacement names, so the same
			// blocked name always gets the same replacement.
			int index = Math.abs(name.hashCode()) % replacementNames.length;
			return replacementNames[index];
		} else
			return name;
	}

	/**
	 * Runs both checks on a sample the kuk.* pattern blocks, printing false and then the chosen
	 * replacement name.
	 */
	public static void main(String[] args) {
		System.err.println(allow("Kukhora!"));
		System.err.println(filterName("Kukhora!"));
	}
}
