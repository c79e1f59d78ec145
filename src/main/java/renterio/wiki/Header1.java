/*
 * Marks a header interval drawn four points larger than the base font. Text typed at its
 * boundaries joins the header only up to the first newline.
 */
package renterio.wiki;

import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.FontData;

public class Header1 extends WikiObject {

	private Wiki wiki;
	
	private Header1(IntervalMarker interval) {
		super(Priorities.text, interval);
	}
	
	public Header1(Wiki wiki, int start, int end) {
		this(new IntervalMarker(wiki));
		this.wiki = wiki;
		interval.setInterval(this, start, end);
	}
		
	@Override
	public int stringEnd(String string) {
		// Typing "ab\ncd" at the end moves the end marker by 2, so only "ab" joins the header.
		if(string.contains("\n"))
			return string.indexOf('\n');
		return string.length();
	}

	@Override
	public boolean stringInternal(int index, String string) {
		return true;
	}

	@Override
	public int stringStart(String string) {
		// The start marker moves by steps minus this value. For "ab\ncd" that is 5 - 3 = 2,
		// leaving the start on the newline.
		if(string.contains("\n"))
			return string.length() - string.indexOf('\n');
		return string.length();
	}

	@Override
	public boolean modifyStyleRange(StyleRange style) {
		FontData[] fd = style.font.getFontData();
		// Only the first FontData entry is enlarged.
		fd[0].setHeight(fd[0].getHeight() + 4);
		style.font = wiki.getFont(fd);
		return true;
	}

}
