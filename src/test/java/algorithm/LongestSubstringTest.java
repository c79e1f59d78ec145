/*
 * Tests LongestSubstring.cut: the cut keeps the requested length around the shared phrase, or
 * takes the start of the text when nothing is shared.
 */
package algorithm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LongestSubstringTest {

	private static String text() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 40; i++) {
			sb.append("lorem ipsum ");
		}
		return sb.append("The Final Match is played on Sunday ").append(sb).toString();
	}

	@Test
	public void theCutIsCentredOnTheLongestPartSharedWithTheQuery() {
		String cut = LongestSubstring.cut(text(), "final match sunday", 60);
		assertEquals(60, cut.length());
		assertTrue(cut, cut.contains("The Final Match is played on"));
	}

	@Test
	public void withNothingSharedTheTextIsCutFromItsStart() {
		// "qqq" occurs nowhere in the text, so the expected result is its first 50 characters.
		assertEquals(text().substring(0, 50), LongestSubstring.cut(text(), "qqq", 50));
	}
}
