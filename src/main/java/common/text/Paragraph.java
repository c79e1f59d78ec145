/*
 * Holds a paragraph's sentences and joins them, in order, until the next sentence would exceed the
 * given length; later sentences are then dropped.
 */
package common.text;

import java.util.ArrayList;
import java.util.List;

import modules.web.tools.WebTool;

public class Paragraph {

	public List<CharSequence> content = new ArrayList<CharSequence>();

	public void add(CharSequence sentence) {
		content.add(sentence);
	}

	public CharSequence generate(int length) {

		StringBuilder sb = new StringBuilder();
		for (CharSequence sentence:content) {
			String strippedSentence = WebTool.stripWiki(sentence.toString());
			// Stops at the first sentence that does not fit, even if a shorter one follows.
			if (sb.length()+strippedSentence.length()>length)
				return sb;
			sb.append(sentence);
		}
		return sb;

	}

}
