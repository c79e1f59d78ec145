/*
 * Paints a conference tile in one of two modes chosen by single. The default mode is a 50x50 tile
 * like ConferenceFigure with a small T.T label under the size. Single mode is 100 wide and drops
 * the outline. It adds text after the size and prints two detail lines: the match count and a
 * per-team range from minMatches and maxMatches. The size is red when there are fewer real teams
 * than size.
 */
package renterio.cup.overview.figures;

import common.T;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.LineAttributes;
import org.eclipse.swt.widgets.Display;

import renterio.util.GUI;

public class NoResultsConferenceFigure extends ConferenceFigure {

    public static int TEAM_SIZE = 4;
    public static int SIZE = 50;
    /**
     * Width used in single mode, so that text centers on 50 instead of 25.
     */
    public static int SINGLE_SIZE = 100;
    private Color c;
    private boolean single;
    private int matches;
    private boolean missingMatches;
    private int minMatches;
    private int maxMatches;

    public NoResultsConferenceFigure(
	    int size, int teams, int matches, boolean single, Color c,
	    boolean missingMatches, int minMatches, int maxMatches) {
	super(size, teams, c);
	this.c = c;
	this.single = single;
	this.matches = matches;
	this.missingMatches = missingMatches;
	this.minMatches = minMatches;
	this.maxMatches = maxMatches;
    }
    
    @Override
    public Dimension getPreferredSize(int wHint, int hHint) {
       // The literal 100 equals SINGLE_SIZE, which paint uses for centering.
       if (single)
	   return new Dimension(100,50);
       else
	   return new Dimension(SIZE,50);
    }

    @Override
    public void paint(Graphics graphics) {
	graphics.setAntialias(SWT.ON);
	graphics.translate(getLocation());

        if (!single) {
           graphics.setForegroundColor(c);
           graphics.setLineWidth(Math.round(2.5f));
           graphics.drawRectangle(3, 3, 44, 44);
        }

	FontData fontData;
	if (single) {
	    fontData = new FontData( "san-serif", 18, SWT.BOLD );
            graphics.setFont(GUI.createFont(fontData));
	} else {
	    fontData = new FontData( "san-serif", 25, SWT.BOLD );
            graphics.setFont(GUI.createFont(fontData));
	}

	String countString;
	countString = ""+size;
	// In single mode the number and suffix are measured together, so the combined string is
	// centered.
	if (single)
            countString += T.T(" lag");
	GC gc = new GC( Display.getDefault() );
	gc.setFont(graphics.getFont());
	int w = gc.stringExtent(countString).x;
	gc.dispose();

        if (hasHidden())
            graphics.setForegroundColor(GUI.SWTColor(SWT.COLOR_RED));
        else
            graphics.setForegroundColor(c);

	if (single)
	    graphics.drawText(countString, (int) ((SINGLE_SIZE/2.0) - (w/2.0)), 1);
	else
	    graphics.drawText(countString, (int) ((SIZE/2.0) - (w/2.0)), 1);
	
	// Resets to c so a red size does not carry into the lines below.
	graphics.setForegroundColor(c);
	if (single) {
	    fontData = new FontData( "san-serif", 7, SWT.BOLD );
            graphics.setFont(GUI.createFont(fontData));
            // The red also applies to the range line, since the color is not reset before it.
            if(missingMatches)
        	graphics.setForegroundColor(GUI.SWTColor(SWT.COLOR_RED));
	    graphics.drawText(T.T("X matcher", matches), 25, 27);
	    String range;
	    // Equal bounds print one number such as 3; otherwise a span such as 2-4.
	    if (minMatches == maxMatches)
        	range = "" + minMatches;
	    else
        	range = minMatches + "-" + maxMatches;
	    graphics.drawText(T.T("X per lag", range), 28, 38);
	} else {
	    fontData = new FontData( "san-serif", 6, SWT.BOLD );
	    graphics.setFont(GUI.createFont(fontData));
	    // The default mode's label sits at y 35, under the 25-point number.
	    graphics.drawText(T.T("ej resultat"),         6, 35);
	}
    }
    
    public static void main(String[] args) {
	
	
    }

}
