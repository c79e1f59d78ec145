/*
 * Paints a conference tile like ConferenceFigure, but instead of team markers it shows a fixed T.T
 * label in 6-point text under the size number. The number is red when the inherited hasHidden
 * reports fewer real teams than size, and color c otherwise.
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

public class LastMatchConferenceFigure extends ConferenceFigure {

    /**
     * These hide the parent's statics of the same name and hold the same values.
     */
    public static int TEAM_SIZE = 4;
    public static int SIZE = 50;
    /**
     * The parent's field is private, so the constructor stores the outline color again here for
     * paint.
     */
    private Color c;

    public LastMatchConferenceFigure(int size, int teams, Color c) {
	super(size, teams, c);
	this.c = c;
    }
    
    @Override
    public Dimension getPreferredSize(int wHint, int hHint) {
       return new Dimension(50,50);
    }

    @Override
    public void paint(Graphics graphics) {
	graphics.setAntialias(SWT.ON);
	graphics.translate(getLocation());

	graphics.setForegroundColor(c);
	graphics.setLineWidth(Math.round(2.5f));
	graphics.drawRectangle(3, 3, 44, 44);
	
	FontData fontData = new FontData( "san-serif", 25, SWT.BOLD );
	graphics.setFont(GUI.createFont(fontData));
	GC gc = new GC( Display.getDefault() );
	gc.setFont(graphics.getFont());
	int w = gc.stringExtent(""+size).x;
	gc.dispose();

        if (hasHidden())
            graphics.setForegroundColor(GUI.SWTColor(SWT.COLOR_RED));
        else
            graphics.setForegroundColor(c);

	graphics.drawText(""+size, (int) ((SIZE/2.0) - (w/2.0)), 1);
	
	fontData = new FontData( "san-serif", 6, SWT.BOLD );
	graphics.setFont(GUI.createFont(fontData));
	// The label keeps whichever color the number used, red or c, since the foreground is not reset
	// before it.
	graphics.drawText(T.T("avslutning"), 6, 35);

    }

    
    public static void main(String[] args) {
	
	
    }
}
