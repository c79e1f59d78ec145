/*
 * Paints one conference as a fixed 50x50 tile: a colored square outline, the size value as a
 * centered number, and a small grid of team markers along the bottom. The caller fills the public
 * teams list before painting. paint then places one 4-pixel marker per team, filled for visible
 * teams and outlined for hidden ones. The number turns red through hasHidden, which the subclasses
 * here reuse.
 */
package renterio.cup.overview.figures;

import common.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.LightweightSystem;
import org.eclipse.draw2d.Panel;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.LineAttributes;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import renterio.util.GUI;

public class ConferenceFigure extends Figure {
    public Font font;
    /**
     * Value printed in the tile; hasHidden compares realTeamCount against it.
     */
    public int size;
    public int realTeamCount;
    /**
     * Non-final statics; the subclasses declare their own copies, which hide these rather than
     * change them.
     */
    public static int TEAM_SIZE = 4;
    public static int SIZE = 50;
    /**
     * Markers are drawn in list order, and only each entry's color and hidden flag are read.
     */
    public List<TeamTemplate> teams = new ArrayList<TeamTemplate>();

    private Color c;
    public ConferenceFigure(int size, int teams, Color c) {
	this.size = size;
	realTeamCount = teams;
	this.c = c;
    }
    /**
     * True when there are fewer real teams than the size, e.g. size 8 with 6 teams, and the number
     * is then drawn red.
     */
    protected boolean hasHidden() {
        return realTeamCount < size;
    }
    @Override
    public Dimension getPreferredSize(int wHint, int hHint) {
        // Fixed size that ignores the hints: the 44-pixel outline at offset 3 leaves 3 pixels on
        // each side of 50.
        return new Dimension(50,50);
    }
    
    public void paint(Graphics graphics) {
	graphics.setAntialias(SWT.ON);
	// Shifts the origin to the figure's top-left, so every coordinate below is local to the tile.
	graphics.translate(getLocation());

	graphics.setForegroundColor(c);
        graphics.setLineWidth(Math.round(2.5f));
	graphics.drawRectangle(3, 3, 44, 44);
	
	FontData fontData = new FontData( "san-serif", 25, SWT.BOLD );
	graphics.setFont(GUI.createFont(fontData));
	// A temporary GC with the same font measures the number's width for centering and is disposed
	// right after.
	GC gc = new GC( Display.getDefault() );
	gc.setFont(graphics.getFont());
	int w = gc.stringExtent(""+size).x;
	gc.dispose();

	if (hasHidden())
	    graphics.setForegroundColor(GUI.SWTColor(SWT.COLOR_RED));

	// Centers about SIZE/2, so a 30-pixel-wide number starts at 25 - 15 = 10.
	graphics.drawText(""+size, (int) ((SIZE/2.0) - (w/2.0)), 1);
		
	// The mapper keys each team by its color, and the number of keys in the result picks one of
	// the three layouts below.
	Map<Color, Set<TeamTemplate> > map = Util.map(teams,
		new Util.Mapper<Color, TeamTemplate>() {
		    @Override
		    public Color map(TeamTemplate thing) {
			return thing.color;
		    }
		});
	
	
	// The marker area starts at x 6 and y 34, which leaves two 6-pixel rows above the bottom edge
	// of the outline.
	int x = 6;
	int y = SIZE - 16;
        graphics.setLineWidth(Math.round(1f));
        // Array order follows the key set's iteration order, which decides which color takes the
        // top row in the two-color layout.
        Color[] colors = map.keySet().toArray(new Color[2]);
        // With one color, pairs fill columns left to right, odd indices on the top row and even
        // ones below, e.g. team 2 at (12, 40) and team 3 at (12, 34).
        if (map.size() == 1) {
            for (int i = 0; i < teams.size(); i++) {
        	if (teams.get(i).hidden) {
        	    graphics.setForegroundColor(teams.get(i).color);
        	    // The outline is one pixel narrower than the fill because SWT outlines span width
        	    // plus one pixel, so both kinds of marker cover 4 pixels.
        	    graphics.drawRectangle(x + (i/2)*6, y  + (((i + 1)%2) * 6), TEAM_SIZE-1, TEAM_SIZE-1);
        	    
        	} else {
        	    graphics.setBackgroundColor(teams.get(i).color);
        	    graphics.fillRectangle(x + ((i/2)*6), y  + (((i + 1)%2) * 6), TEAM_SIZE, TEAM_SIZE);
        	}
	    }
        } else if (map.size() == 2 && 
        	map.get(colors[0]).size() < 6 &&
        	map.get(colors[1]).size() < 6) {
            // With two colors of under six teams each, the first color fills the top row and the
            // second the row below, so a row ends by x 30 inside the outline; this local list
            // hides the field of the same name.
            List<TeamTemplate> teams = new ArrayList<TeamTemplate>(
        	    map.get(colors[0]));
            for (int i = 0; i < teams.size(); i++) {
        	if (teams.get(i).hidden) {
        	    graphics.setForegroundColor(colors[0]);
        	    graphics.drawRectangle(x + i*6, y, TEAM_SIZE-1, TEAM_SIZE-1);
        	    
        	} else {
        	    graphics.setBackgroundColor(colors[0]);
        	    graphics.fillRectangle(x + i*6, y, TEAM_SIZE, TEAM_SIZE);
        	}
            }
            teams = new ArrayList<TeamTemplate>(
        	    map.get(colors[1]));
            for (int i = 0; i < teams.size(); i++) {
        	if (teams.get(i).hidden) {
        	    graphics.setForegroundColor(colors[1]);
        	    graphics.drawRectangle(x + i*6, y + 6, TEAM_SIZE-1, TEAM_SIZE-1);
        	    
        	} else {
        	    graphics.setBackgroundColor(colors[1]);
        	    graphics.fillRectangle(x + i*6, y + 6, TEAM_SIZE, TEAM_SIZE);
        	}
            }

        } else {
            // Every other case (three or more colors, a color with six or more teams, or no teams)
            // colors each team with the first entry of its list in the inverted map.
            Map<TeamTemplate, List<Color>> turned = Util.turnSetMap(map);
            for (int i = 0; i < teams.size(); i++) {
        	Color setColor = turned.get(teams.get(i)).get(0);
        	if (teams.get(i).hidden) {
        	    graphics.setForegroundColor(setColor);
        	    // The first teams.size()/2 teams fill the top row and the rest wrap to the lower
        	    // row at x 6; with 5 teams, team 2 starts that row at (6, 40).
        	    graphics.drawRectangle(x + i*6 -
        			(((i + 1) > teams.size()/2)?(6*(teams.size()/2)):0),
        			y + (((i + 1) > teams.size()/2)?(6):0),
        			TEAM_SIZE - 1, TEAM_SIZE - 1);
        	    
        	} else {
        	    graphics.setBackgroundColor(setColor);
        	    graphics.fillRectangle(x + i*6 
        			- (((i + 1) > teams.size()/2)?(6*(teams.size()/2)):0), 
        			y + (((i + 1) > teams.size()/2)?(6):0),
        			TEAM_SIZE, TEAM_SIZE);
        	}
	    }
        }
		
    }

    /**
     * Opens a window holding an empty Panel with a grid layout and runs the SWT event loop until
     * the shell closes, then frees the display.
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
        lws.setContents(contents);

        shell.open();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch())
                display.sleep();
        }
        display.dispose();
    }

}
