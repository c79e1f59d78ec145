/*
 * Draws one playoff-stage box: a large centred name, a small header above it and a team-count line
 * below it, all in the colour passed to the constructor. getPreferredSize measures the name once
 * and caches that width, and paint then centres each line inside whatever width the layout
 * assigns. Each text line is measured with a short-lived GC on the default display, which is
 * disposed right after the measurement. The bronze flag switches the header between one line and
 * two smaller lines, and it moves the name down three pixels.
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
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import renterio.util.GUI;

public class PlayoffFigure extends Figure {

  public String name;
  private Color c;
  private int teams;

  /**
   * Cached name width in pixels, -1 until first measured; it is never reset, so a name changed
   * after the first layout keeps the old size.
   */
  private int preferredSize = -1;
  private boolean bronze;

  /**
   * c becomes the foreground colour for all text, and teams is the number passed into the bottom
   * line.
   */
  public PlayoffFigure(String name, Color c, int teams, boolean bronze) {
    super();
    this.name = name;
    this.c = c;
    this.teams = teams;
    this.bronze = bronze;
  }

  /**
   * Leaves the colour null and teams at zero; the demo in main sets only name.
   */
  public PlayoffFigure() {
    super();
  }

  @Override
  public Dimension getPreferredSize(int wHint, int hHint) {
    // The name is measured at 18 pt bold while paint draws it at 17 pt, so the box is sized on the
    // larger font. Example: an 18 pt extent of 60 px gives a 70 by 50 box.
    if (preferredSize == -1) {
      FontData data = new FontData("san-serif", 18, SWT.BOLD);
      GC gc = new GC(Display.getDefault());
      gc.setFont(GUI.createFont(new FontData[] { data }));
      preferredSize = gc.stringExtent(name).x;
      gc.dispose();
    }
    return new Dimension(preferredSize + 10, 50);
  }

  public void paint(Graphics graphics) {
    graphics.setAntialias(SWT.ON);

    // After this translation, all drawing coordinates below are relative to the figure's top-left
    // corner.
    graphics.translate(getLocation());

    FontData data = new FontData("san-serif", 17, SWT.BOLD);
    graphics.setFont(GUI.createFont(new FontData[] { data }));

    int width;
    GC gc = new GC(Display.getDefault());
    gc.setFont(graphics.getFont());
    width = gc.stringExtent(name).x;
    gc.dispose();

    graphics.setForegroundColor(c);

    // The name is centred horizontally: in a 70 px wide figure, a 60 px name starts at x = 35 - 30
    // = 5. Its top is at y 15 with the bronze header and at y 12 without it.
    graphics.drawText(name, getSize().width / 2 - width / 2, 15 - (bronze ? 0 : 3));

    String text;
    // With bronze, the header is two lines, 8 pt at y 0 and 6 pt at y 11; otherwise it is a single
    // 9 pt line at y 0.
    if (bronze) {
      data = new FontData("san-serif", 8, SWT.BOLD);
      graphics.setFont(GUI.createFont(new FontData[] { data }));
      text = T.T("stege");
      gc = new GC(Display.getDefault());
      gc.setFont(graphics.getFont());
      width = gc.stringExtent(text).x;
      gc.dispose();

      graphics.drawText(T.T("stege"), getSize().width / 2 - width / 2, 0);

      data = new FontData("san-serif", 6, SWT.BOLD);
      graphics.setFont(GUI.createFont(new FontData[] { data }));
      text = T.T("+brons");
      gc = new GC(Display.getDefault());
      gc.setFont(graphics.getFont());
      width = gc.stringExtent(text).x;
      gc.dispose();

      graphics.drawText(T.T("+brons "), getSize().width / 2 - width / 2, 11);
    }
    else {
      data = new FontData("san-serif", 9, SWT.BOLD);
      graphics.setFont(GUI.createFont(new FontData[] { data }));
      text = T.T("stege");
      gc = new GC(Display.getDefault());
      gc.setFont(graphics.getFont());
      width = gc.stringExtent(text).x;
      gc.dispose();

      graphics.drawText(T.T("stege"), getSize().width / 2 - width / 2, 0);
    }

    data = new FontData("san-serif", 9, SWT.BOLD);
    graphics.setFont(GUI.createFont(new FontData[] { data }));
    // The team count goes in as an argument, and the line sits at y 36, near the bottom of the 50
    // px height.
    text = T.T("X lag", teams);
    gc = new GC(Display.getDefault());
    gc.setFont(graphics.getFont());
    width = gc.stringExtent(text).x;
    gc.dispose();

    graphics.drawText(text, getSize().width / 2 - width / 2, 36);
  }


  /**
   * Stand-alone demo window that shows a single figure in a grid panel and runs the SWT event loop
   * until the shell is closed.
   */
  public static void main(String[] args) {
    Display display = new Display();
    final Shell shell = new Shell(display);
    shell.setSize(300, 200);
    shell.setText("Button Example");
    shell.setLayout(new FillLayout());

    Canvas canvas = new Canvas(shell, SWT.DOUBLE_BUFFERED);
    GUI.highlight(canvas);

    LightweightSystem lws = new LightweightSystem(canvas);
    Panel panel = new Panel();
    panel.setLayoutManager(new GridLayout());

    PlayoffFigure figure = new PlayoffFigure();
    figure.name = "1/164";
    lws.setContents(panel);

    panel.add(figure);

    shell.open();
    while (!shell.isDisposed()) {
      if (!display.readAndDispatch()) {
        display.sleep();
      }
    }
    display.dispose();
  }
}
