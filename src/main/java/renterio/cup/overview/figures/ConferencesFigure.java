/*
 * Paints a summary tile whose text joins one valuexkey term per entry that Util.count returns for
 * the figures' size values, such as "3x4 + 2x5", inside three stacked outlines. The text is
 * rebuilt from figures on every paint, but the first getPreferredSize call caches its measured
 * width.
 */
package renterio.cup.overview.figures;

import com.google.common.base.Function;

import common.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.LineAttributes;
import org.eclipse.swt.widgets.Display;

import renterio.util.GUI;

public class ConferencesFigure extends Figure {
    
    public List<ConferenceFigure> figures = new ArrayList<ConferenceFigure>();
    private Color c;
    private int preferredSize = -1;
    
    public ConferencesFigure(Color c) {
	this.c = c;
    }
    
    /**
     * Each entry prints as valuexkey, e.g. key 4 with value 3 gives "3x4 + "; the trailing " + "
     * is cut off, and if there are no entries, s stays empty and substring(0, -3) throws.
     */
    private String getString() {
	Map<Integer, Integer> count = Util.count(figures, new Function<ConferenceFigure, Integer>() {
	    @Override
	    public Integer apply(ConferenceFigure figure) {
		return figure.size;
	    }});
	
	String s = "";
	for (Map.Entry<Integer, Integer> entry : count.entrySet()) {
	    s += String.format("%dx%d + ", entry.getValue(), entry.getKey());
	}
	
	return s.substring(0, s.length()-3);
	
    }
    
    @Override
    public Dimension getPreferredSize(int wHint, int hHint) {
	// Measured only once, so figures added after the first call do not change the width.
	if (preferredSize == -1) {
	    String s = getString();
	    FontData fontData = new FontData( "san-serif", 18, SWT.BOLD );
	    GC g = new GC( Display.getDefault() );
	    g.setFont(GUI.createFont(fontData));
	    preferredSize = g.stringExtent("" + s).x;
	    g.dispose();
	}
	// At least 60 wide; the 25 pixels beyond the text cover its 16-pixel inset plus a margin, so
	// 100-pixel text gives 125.
	return new Dimension(Math.max(2 * 30, preferredSize + 25), 50);
    }
    
    public void paint(Graphics graphics) {
	graphics.setAntialias(SWT.ON);
	graphics.translate(getLocation());

	int sz = getSize().width;
	graphics.setForegroundColor(c);
	    graphics.setLineWidth(Math.round(2.5f));
	// All three outlines end at x sz-3 while their left edges step in by 4, giving a stacked look
	// on the left.
	graphics.drawRectangle(3, 3, sz-6, 44);
	graphics.drawRectangle(3+4, 3, sz-10, 44);
	graphics.drawRectangle(3+4*2, 3, sz-14, 44);

	FontData fontData = new FontData( "san-serif", 18, SWT.BOLD );
	graphics.setFont(GUI.createFont(fontData));

        if (hasHidden())
            graphics.setForegroundColor(GUI.SWTColor(SWT.COLOR_RED));

	graphics.drawText(getString(), 16, 10);
	
    }

    /**
     * Always false here, so the text keeps color c.
     */
    private boolean hasHidden() {
        return false;
    }

    public static void main(String[] args) {
	
	
    }

}
