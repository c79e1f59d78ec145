package renterio.wiki;

import org.eclipse.swt.custom.PaintObjectEvent;
import org.eclipse.swt.custom.PaintObjectListener;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.GlyphMetrics;
import org.eclipse.swt.graphics.Rectangle;

/**
 * One-character object drawn by hand through StyledText's paint-object callback.
 */
public abstract class CustomSymbol extends WikiObject {

	public CustomSymbol(final Wiki wiki) {
		super(Priorities.none, new IntervalMarker(wiki));
		// Every instance adds its own listener and paints only when the range starts at its own
		// index.
		wiki.addPaintObjectListener(new PaintObjectListener() {
			
			@Override
			public void paintObject(PaintObjectEvent event) {
				StyleRange sr = event.style;
				if(sr.start == getIndex()) {
					int width = sr.metrics.width;
					// Selected when the symbol's character lies in the half-open selection range
					// [x, y).
					boolean selected = wiki.getSelection().x <= sr.start && wiki.getSelection().y > sr.start;
					drawGlyph(event.gc, new Rectangle(event.x, event.y, width, 0), selected);
				}
			}
		});
	}
	
	public void setIndex(int index) {
		// The symbol always covers exactly one character, the placeholder.
		interval.setInterval(this, index, index+1);
	}
	
	public int getIndex() {
		return interval.getStart().getIndex();
	}
	
	public abstract void drawGlyph(GC gc, Rectangle point, boolean selected);

	@Override
	public boolean modifyStyleRange(StyleRange style) {
		// Reserving glyph metrics makes StyledText leave room and hand painting to paintObject.
		style.metrics = getMetrics(style.font);
		return true;
	}

	public abstract GlyphMetrics getMetrics(Font font);
	
	@Override
	public int stringEnd(String string) {
		return 0;
	}

	@Override
	public boolean stringInternal(int index, String string) {
		return false;
	}

	@Override
	public int stringStart(String string) {
		// Returning 0 moves a start marker at the insertion point past the typed text.
		return 0;
	}

}
