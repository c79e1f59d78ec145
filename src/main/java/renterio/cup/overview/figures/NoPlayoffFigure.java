/*
 * Paints a single semi-transparent T.T label in 12-point bold, with a preferred width measured
 * once from the same text.
 */
package renterio.cup.overview.figures;

import common.T;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Display;

import renterio.util.GUI;

public class NoPlayoffFigure extends Figure {
    private Color c;
    /**
     * -1 until the first size query measures the label.
     */
    private int preferredSize = -1;
    public NoPlayoffFigure(Color c) {
	this.c = c;
    }
    public NoPlayoffFigure() {

    }

    @Override
    public Dimension getPreferredSize(int wHint, int hHint) {
	if (preferredSize == -1) {
	    FontData fontData = new FontData( "san-serif", 12, SWT.BOLD );
	    GC g = new GC( Display.getDefault() );
	    g.setFont(GUI.createFont(fontData));
	    preferredSize = g.stringExtent(T.T("Inget slutspel")).x;
	    g.dispose();
	}
	// Text width plus 20, since paint starts the text at x 10, which leaves 10 pixels on each
	// side.
	return new Dimension(preferredSize + 20,50);
    }
    
    public void paint(Graphics graphics) {
	graphics.setAntialias(SWT.ON);
	graphics.translate(getLocation());

	FontData fontData = new FontData( "san-serif", 12, SWT.BOLD );
	graphics.setFont(GUI.createFont(fontData));
	
	
	GC g = new GC( Display.getDefault() );
	g.setFont(graphics.getFont());
	int w = g.stringExtent(T.T("Inget slutspel")).x;
	g.dispose();
	
	graphics.setForegroundColor(c);
	// An alpha of 100 out of 255 draws the label at about 40% opacity.
	graphics.setAlpha(100);
	graphics.drawText(T.T("Inget slutspel"), 10,13);
    }
}
