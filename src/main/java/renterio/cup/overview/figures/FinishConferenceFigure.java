/*
 * Paints a 50x50 tile with a square outline, the public size value centered in 25-point bold, and
 * a fixed T.T label in 6-point text below. Unlike ConferenceFigure it takes no constructor
 * arguments: color and size are public fields set before the figure is painted, as main does.
 */
package renterio.cup.overview.figures;

import common.T;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.LightweightSystem;
import org.eclipse.draw2d.Panel;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.LineAttributes;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import renterio.util.GUI;

public class FinishConferenceFigure extends Figure {
    /**
     * Read on each paint for both the outline and the text.
     */
    public Color color;
    public int size;
    public static int TEAM_SIZE = 4;
    public static int SIZE = 50;
    
    @Override
    public Dimension getPreferredSize(int wHint, int hHint) {
	// Fixed 50x50, matching the outline at offset 3 with width 44.
	return new Dimension(50,50);
    }
    public void paint(Graphics graphics) {
	graphics.setAntialias(SWT.ON);
	graphics.translate(getLocation());

	graphics.setForegroundColor(color);
	    graphics.setLineWidth(Math.round(2.5f));
	graphics.drawRectangle(3, 3, 44, 44);
	
	FontData fontData = new FontData( "san-serif", 25, SWT.BOLD );
	graphics.setFont(GUI.createFont(fontData));
	// Measures the number with the same font so it can be centered on SIZE/2, e.g. a 28-pixel
	// number starts at 11.
	GC gc = new GC( Display.getDefault() );
	gc.setFont(graphics.getFont());
	int w = gc.stringExtent(""+size).x;
	gc.dispose();

        // Always the same color as the outline, since this tile has no hidden-team check.
        graphics.setForegroundColor(color);

	graphics.drawText(""+size, (int) ((SIZE/2.0) - (w/2.0)), 1);
	
	fontData = new FontData( "san-serif", 6, SWT.BOLD );
	graphics.setFont(GUI.createFont(fontData));
	// The small label sits at y 35, below the number and inside the outline.
	graphics.drawText(T.T("avslutning"), 5, 35);


    }
    
    /**
     * Shows one sample figure with size 15 in a window and runs the SWT event loop until the shell
     * closes.
     */
    public static void main(String[] args) {
	        Display display = new Display();
	        Shell shell = new Shell(display);
	        shell.setSize(300, 200);
	        shell.setText("Button Example");
	        shell.setLayout(new FillLayout());
	        // create Canvas
	        Canvas canvas = new Canvas(shell, SWT.DOUBLE_BUFFERED);
                GUI.highlight(canvas);
	        LightweightSystem lws = new LightweightSystem(canvas);
	        Panel contents = new Panel();
	        GridLayout gl = new GridLayout();
	        contents.setLayoutManager(gl);
	     
	          FinishConferenceFigure fcf = new FinishConferenceFigure();
	          fcf.color = GUI.SWTColor(new RGB(41, 171, 226));
	          fcf.size = 15;
	           lws.setContents(contents);
	           contents.add(fcf);

	           

	        shell.open();
	        while (!shell.isDisposed()) {
	            if (!display.readAndDispatch())
	                display.sleep();
	        }
	        display.dispose();
	
    }

}
