/*
 * Marks a text interval italic and grows it with text typed at either boundary, in the same way as
 * the bold style. On each refresh it adds SWT.ITALIC to the first FontData and swaps in a font
 * made by the Wiki.
 */
package renterio.wiki;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.FontData;

public class Italic extends WikiObject {
	
	private Wiki wiki;

	public Italic(IntervalMarker interval) {
		super(Priorities.text, interval);
	}
	
	public Italic(Wiki wiki, int start, int end) {
		this(new IntervalMarker(wiki));
		this.wiki = wiki;
		interval.setInterval(this, start, end);
	}

	@Override
	public int stringEnd(String string) {
		// With stringStart, returning the full length keeps the start marker in place and pushes
		// the end marker past the inserted text.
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
		FontData[] fd = style.font.getFontData();
		fd[0].setStyle(fd[0].getStyle() | SWT.ITALIC);
		style.font = wiki.getFont(fd);
		return true;
	}

}
