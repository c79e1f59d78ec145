/*
 * Draws a narrow coloured marker, 8 by 50 px: a vertical bar 3 px wide with a triangular tip that
 * reaches right to x 8 at mid-height. The outline is one static Path built on the first paint and
 * shared by every instance, so each figure only sets its own fill colour and fills that shared
 * shape.
 */
package renterio.cup.overview.figures;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.LightweightSystem;
import org.eclipse.draw2d.Panel;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Path;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import renterio.util.GUI;

public class StageTeamsFigure extends Figure {

  public Color color;

  /**
   * Stays null until the first paint, then is created on the default display and kept for the life
   * of the class.
   */
  public static Path path = null;

  public StageTeamsFigure(Color color) {
    super();
    this.color = color;
  }

  @Override
  public Dimension getPreferredSize(int wHint, int hHint) {
    // Width 8 matches the tip at x 8 and height 50 matches the bar, so the shape spans the whole
    // box.
    return new Dimension(8, 50);
  }

  public void paint(Graphics graphics) {

    // shared bar outline with an arrow tip pointing right at mid-height
    if (path == null) {
      path = new Path(Display.getDefault());
      path.moveTo(0, 0);
      path.lineTo(0, 50);
      path.lineTo(3, 50);
      path.lineTo(3, 30);
      path.lineTo(8, 25);
      path.lineTo(3, 20);
      path.lineTo(3, 0);
      path.lineTo(0, 0);
    }

    graphics.setAntialias(SWT.ON);

    // The path is in local coordinates starting at 0,0, so it is shifted to the figure's location
    // before filling.
    graphics.translate(getLocation());

    graphics.setBackgroundColor(color);
    graphics.fillPath(path);
  }

  /**
   * Demo window that fills one marker inside a grid panel.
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

    StageTeamsFigure figure = new StageTeamsFigure(GUI.SWTColor(new RGB(41, 171, 226)));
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
