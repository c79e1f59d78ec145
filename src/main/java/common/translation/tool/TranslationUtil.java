/*
 * Splits a string into leading punctuation, a core text and trailing punctuation, where spaces,
 * tabs, newlines and - _ , ; . : = count as punctuation. TrimmedString.make does the split,
 * trimSpecialCharacters keeps only the core, and withString wraps another text in the same prefix
 * and suffix. modifyFormatEntry and trimFormatEntry apply this to a FormatEntry's base and each
 * exception string, returning new entries.
 */
package common.translation.tool;

import common.Util;
import common.translation.TranslationManager.FormatEntry;
import common.translation.TranslationManager.FormatExceptionRule;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class TranslationUtil {
	
	private static Set<Character> tabuCharacters = new HashSet();
	
	static {
		String alphabet =" -_,;.:=\n\t";
		for(int i = 0; i < alphabet.length(); ++i) {
			tabuCharacters.add(alphabet.charAt(i));
		}
	}
	
	public static class TrimmedString {
		public final String prefix, string, suffix;
		
		public static TrimmedString make(String str) {
			String prefix, string, suffix;
			// start stops at the first non-punctuation index and end at the last; for ", Hejsan:"
			// that is start 2 and end 7, giving prefix ", ", string "Hejsan", suffix ":".
			int start = 0, end = str.length() - 1;
			String collected = "";
			for(int i = 0; i < str.length(); ++i) {
				char c = str.charAt(i);
				collected += c;
				start = i;
				boolean foundTabu = c == '(' || c == '[';
				if(!tabuCharacters.contains(c)) {
					break;
				}
			}
			
			for(int i = str.length() - 1; i >= 0; --i) {
				char c = str.charAt(i);
				end = i;
				boolean foundTabu = (c == ')' && collected.contains("("))
									|| (c == ']' && collected.contains("["));
				if(!tabuCharacters.contains(c)) {
					break;
				}
			}
			
			// An empty string gives start 0 and end -1, and " - " gives start 2 and end 0, so all
			// of it becomes prefix; a lone "-" gives start = end = 0 and stays as the core.
			if(end < start) {
				prefix = str;
				string = "";
				suffix = "";
			}
			else {
				prefix = str.substring(0, start);
				string = str.substring(start, end + 1);
				suffix = str.substring(end + 1);
			}
			
			// Outer parentheses move into prefix and suffix, so "(abc)" gives "(", "abc", ")".
			if(string.startsWith("(") && string.endsWith(")")) {
				prefix += "(";
				suffix = ")" + suffix;
				string = string.substring(1, string.length() - 1);
			}
			
			return new TrimmedString(prefix, string, suffix);
		}
		
		public TrimmedString(String prefix, String string, String suffix) {
			this.prefix = prefix;
			this.string = string;
			this.suffix = suffix;
		}
		
		public String withString(String s) {
			// Empty or null text gets no prefix or suffix.
			if(Util.isNullOrEmpty(s)) {
				return s;
			}
			return prefix + s + suffix;
		}
	}
	
	public static String trimSpecialCharacters(String str) {
		return TrimmedString.make(str).string;
	}
	
	public static void main(String[] args) {
		System.out.println(trimSpecialCharacters("Hejsan"));
		System.out.println(trimSpecialCharacters("Hejsan:"));
		System.out.println(trimSpecialCharacters(", Hejsan:"));
		System.out.println(trimSpecialCharacters(" - "));
	}
	
	/**
	 * Returns null for a null format or empty string; otherwise texts take string's punctuation,
	 * so string ", Hejsan:" with base "Hello" gives ", Hello:".
	 */
	public static FormatEntry modifyFormatEntry(String string, FormatEntry format) {
		if(format == null) {
			return null;
		}
		
		if(Util.isNullOrEmpty(string)) {
			return null;
		}
		
		TrimmedString trimmed = TrimmedString.make(string);
		
		FormatEntry e = new FormatEntry(trimmed.withString(format.base));
		
		e.ignore = format.ignore;
		
		if(format.exceptions != null) {
			e.exceptions = new ArrayList();
			for(FormatExceptionRule r : format.exceptions) {
				FormatExceptionRule newRule = new FormatExceptionRule();
				newRule.conditions = new ArrayList(r.conditions);
				newRule.string = trimmed.withString(r.string);
				e.exceptions.add(newRule);
			}
		}
		return e;
	}

	public static FormatEntry trimFormatEntry(FormatEntry format) {
		if(format == null) {
			return null;
		}
		
		FormatEntry e = new FormatEntry(trimSpecialCharacters(format.base));
		
		e.ignore = format.ignore;
		
		if(format.exceptions != null) {
			e.exceptions = new ArrayList();
			for(FormatExceptionRule r : format.exceptions) {
				FormatExceptionRule newRule = new FormatExceptionRule();
				newRule.conditions = new ArrayList(r.conditions);
				newRule.string = trimSpecialCharacters(r.string);
				e.exceptions.add(newRule);
			}
		}
		return e;
	}
}
