/*
 * Draws a reserve-team box: the team count in large 22 pt digits, prefixed with a plus sign unless
 * first is set, above a 9 pt caption that also carries the count. Both lines are centred and drawn
 * in the given colour. The preferred width is the wider of the two texts plus 10 px; it is
 * measured once and cached, while paint measures each text again to centre it.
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

public class ReserveTeamsFigure extends Figure {

  private Color c;
  private int teams;
  private boolean first;

  public ReserveTeamsFigure(Color c, int teams, boolean first) {
    super();
    this.c = c;
    this.teams = teams;
    this.first = first;
  }

  public ReserveTeamsFigure() {
    super();
  }

  /**
   * Stays -1 until first computed and is never reset, so later changes to teams or first do not
   * resize the figure.
   */
  int preferredSize = -1;

  @Override
  public Dimension getPreferredSize(int wHint, int hHint) {
    if (preferredSize == -1) {
      FontData data = new FontData("san-serif", 9, SWT.BOLD);
      GC gc = new GC(Display.getDefault());
      gc.setFont(GUI.createFont(new FontData[] { data }));
      int width = gc.stringExtent(T.T("(reservlag|reservlag):X", teams)).x;
      gc.dispose();

      data = new FontData("san-serif", 22, SWT.BOLD);
      gc = new GC(Display.getDefault());
      gc.setFont(GUI.createFont(new FontData[] { data }));
      // Example: a number 40 px wide and a caption 55 px wide give preferredSize 55 and a 65 by 50
      // box.
      preferredSize = Math.max(gc.stringExtent((first ? "" : "+") + teams).x, width);
      gc.dispose();
    }
    return new Dimension(preferredSize + 10, 50);
  }

  public void paint(Graphics graphics) {
    graphics.setAntialias(SWT.ON);

    graphics.translate(getLocation());

    FontData data = new FontData("san-serif", 22, SWT.BOLD);
    graphics.setFont(GUI.createFont(new FontData[] { data }));

    String name = (first ? "" : "+") + teams;

    int width;
    GC gc = new GC(Display.getDefault());
    gc.setFont(graphics.getFont());
    width = gc.stringExtent(name).x;
    gc.dispose();

    graphics.setForegroundColor(c);

    // The number's top is at y 6, and the caption is drawn below it at y 32.
    graphics.drawText(name, getSize().width / 2 - width / 2, 6);

    data = new FontData("san-serif", 9, SWT.BOLD);
    graphics.setFont(GUI.createFont(new FontData[] { data }));
    String text = T.T("(reservlag|reservlag):X", teams);
    gc = new GC(Display.getDefault());
    gc.setFont(graphics.getFont());
    width = gc.stringExtent(text).x;
    gc.dispose();

    graphics.drawText(text, getSize().width / 2 - width / 2, 32);
  }
}
