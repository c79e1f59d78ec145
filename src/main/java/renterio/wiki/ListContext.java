/*
 * Spans a run of list lines found by the wiki parser and underlines them. Its end boundary decides
 * whether a new line typed after the list still belongs to it.
 */
package renterio.wiki;

import org.eclipse.swt.custom.StyleRange;

public class ListContext extends WikiObject {

	private Wiki wiki;

	public ListContext(Wiki wiki, int start, int end) {
		super(Priorities.none, new IntervalMarker(wiki));
		interval.setInterval(this, start, end);
		this.wiki = wiki;
	}

	@Override
	public boolean modifyStyleRange(StyleRange style) {
		style.underline = true;
		return true;
	}

	@Override
	public int stringEnd(String string) {
		String text = interval.getText();
		// If the list text ends with an empty item (CRLF, the "$" placeholder, CRLF) and the
		// inserted text starts with a line break, the end stays put, so the new line is left
		// outside the list.
		if (	text.endsWith("\r\n$\r\n") && 
				string.startsWith("\r\n")) {
			return 0;
		}
		return string.length();
	}

	@Override
	public boolean stringInternal(int index, String string) {
		return true;
	}

	@Override
	public int stringStart(String string) {
		return string.length();
	}
}
