/*
 * Bubble.toPlainText strips the ''' marks and collects one bold StyleRange per marked span.
 */
package renterio.swtbling.widgets.notifications;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.junit.Test;

/**
 * Help bubbles show their title between ''' marks in bold.
 */
public class BubbleTest {

	@Test
	public void titleMarksBecomeBoldRanges() {
		List<StyleRange> bold = new ArrayList<StyleRange>();
		String plain = Bubble.toPlainText("'''Stad'''\nVar ligger '''platsen'''?", bold);
		assertEquals("Stad\nVar ligger platsen?", plain);
		assertEquals(2, bold.size());
		// Ranges index into the plain text: "platsen" starts at 16 and is 7 long.
		assertEquals("Stad", plain.substring(bold.get(0).start, bold.get(0).start + bold.get(0).length));
		assertEquals("platsen", plain.substring(bold.get(1).start, bold.get(1).start + bold.get(1).length));
		assertEquals(SWT.BOLD, bold.get(1).fontStyle);
	}
}
