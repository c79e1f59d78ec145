/*
 * Paints a team count as a large number, prefixed with "+" unless first is set, above a smaller
 * T.T line built from the same count. Both lines are centered horizontally in the figure's current
 * width.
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

public class FreeTeamsFigure extends Figure {
    private Color c;
    private int teams;
    private boolean first;
    /**
     * Cached width of the wider text line, -1 until the first size query.
     */
    int preferredSize = -1;
    public FreeTeamsFigure(Color c, int teams, boolean first) {
	this.c = c;
	this.teams = teams;
	this.first = first;
    }
    
    /**
     * Leaves c null, teams 0 and first false.
     */
    public FreeTeamsFigure() {
        
    }
    
    @Override
    public Dimension getPreferredSize(int wHint, int hHint) {
	if (preferredSize == -1) {
	    FontData fontData = new FontData( "san-serif", 9, SWT.BOLD );
	    GC g = new GC( Display.getDefault() );
	    g.setFont(GUI.createFont(fontData));
	    int secondPart = g.stringExtent(T.T("(fritt|fria):X lag", teams)).x;
	    g.dispose();
	    
	    fontData = new FontData( "san-serif", 22, SWT.BOLD );
	    g = new GC( Display.getDefault() );
	    g.setFont(GUI.createFont(fontData));
	    // The wider of the two lines sets the width, plus 10 for margins, so lines of 40 and 55
	    // pixels give 65.
	    preferredSize = Math.max(g.stringExtent((first?"":"+") + teams).x,
		    secondPart);
	    g.dispose();
	}
	return new Dimension(preferredSize + 10, 50);
    }
    
    public void paint(Graphics graphics) {
	graphics.setAntialias(SWT.ON);
	graphics.translate(getLocation());

	FontData fontData = new FontData( "san-serif", 22, SWT.BOLD );
	graphics.setFont(GUI.createFont(fontData));
	
	
	String s = (first?"":"+") + teams;
	GC g = new GC( Display.getDefault() );
	g.setFont(graphics.getFont());
	int w = g.stringExtent(s).x;
	g.dispose();

	graphics.setForegroundColor(c);
	// Integer centering on the laid-out width: a 30-pixel string in a 65-wide figure starts at 32
	// - 15 = 17.
	graphics.drawText(s, getSize().width/2 - w/2, 6);

	fontData = new FontData( "san-serif", 9, SWT.BOLD );
	graphics.setFont(GUI.createFont(fontData));

	
	s = T.T("(fritt|fria):X lag", teams);
	g = new GC( Display.getDefault() );
	g.setFont(graphics.getFont());
	w = g.stringExtent(s).x;
	g.dispose();
	
	// The second line sits at y 32, below the 22-point number drawn at y 6.
	graphics.drawText(s, getSize().width/2 - w/2, 32);

	
    }
}
