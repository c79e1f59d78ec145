/*
 * Marks a text interval bold and grows it with text typed at either boundary. On each refresh,
 * modifyStyleRange adds SWT.BOLD to the range's font and swaps in a font created by the Wiki.
 */
package renterio.wiki;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.FontData;

public class Bold extends WikiObject {

	private Wiki wiki;

	private Bold(IntervalMarker interval) {
		super(Priorities.text, interval);
	}
	
	public Bold(Wiki wiki, int start, int end) {
		this(new IntervalMarker(wiki));
		this.wiki = wiki;
		interval.setInterval(this, start, end);
	}
	
	@Override
	public int stringEnd(String string) {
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

	@Override
	public boolean modifyStyleRange(StyleRange style) {
		// Only the first FontData entry is changed.
		FontData[] fd = style.font.getFontData();
		fd[0].setStyle(fd[0].getStyle() | SWT.BOLD);
		style.font = wiki.getFont(fd);
		return true;
	}

}
