/*
 * Draws one small square per team in a column-major grid, filled for visible teams and outlined
 * for hidden ones. getColorMap yields a colour-keyed map whose size picks the layout. With exactly
 * two colours, each colour's teams get their own half-height block, one above the other; otherwise
 * all teams share one grid. getPreferredSize caches a width from the same grid arithmetic that
 * paint uses, and setWidth can impose a larger minimum. Square size, pitch and column height all
 * shrink once the list holds more than 64 teams.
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
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import renterio.util.GUI;

public class TeamsFigure extends Figure {

  /**
   * Public and mutable; fill it before the first size request, because the computed width is
   * cached.
   */
  public List<TeamTemplate> teams = new ArrayList<TeamTemplate>();
  public boolean leftAlign;
  /**
   * Minimum width set by setWidth; at the default of -1, the computed width always wins.
   */
  private int width = -1;

  public void setWidth(int width) {
    this.width = width;
  }

  public TeamsFigure() {
    super();
  }

  public TeamsFigure(List<TeamTemplate> teams) {
    super();
    this.teams.addAll(teams);
  }

  private int preferredSize = -1;

  @Override
  public Dimension getPreferredSize(int wHint, int hHint) {
    if (preferredSize == -1) {
      Map<Color, Set<TeamTemplate>> map = getColorMap();
      preferredSize = 0;
      if (map.size() == 1) {
        // Width is columns times pitch: 30 teams at 8 per column need ceil(30 / 8) = 4 columns, so
        // 4 * 6 = 24 px.
        preferredSize = (int) Math.ceil((double) teams.size() / getTeamsPerRow()) * getSizePerTeamWidthPadding();
      }
      else if (map.size() == 2) {
        // two colours are drawn as two half-height blocks; the wider one decides
        for (Set<TeamTemplate> teams : map.values()) {
          // Each block has half the rows, so 14 and 16 teams give ceil(14 / 4) = 4 and ceil(16 /
          // 4) = 4 columns, both 24 px wide.
          int w = (int) Math.ceil(teams.size() / (getTeamsPerRow() / 2.0)) * getSizePerTeamWidthPadding();
          preferredSize = Math.max(preferredSize, w);
        }
      }
      else {
        preferredSize = (int) Math.ceil((double) teams.size() / getTeamsPerRow()) * getSizePerTeamWidthPadding();
      }
    }
    return new Dimension(Math.max(width, preferredSize), 50);
  }

  /**
   * Above 64 teams, squares are 2 px on a 3 px pitch with 16 per column; otherwise they are 4 px
   * on a 6 px pitch with 8 per column. Both fill 48 px, which fits from y 2 inside the 50 px
   * height.
   */
  private int getSizePerTeam() {
    if (teams.size() > 64) {
      return 2;
    }
    return 4;
  }

  private int getSizePerTeamWidthPadding() {
    if (teams.size() > 64) {
      return 3;
    }
    return 6;
  }

  private int getTeamsPerRow() {
    if (teams.size() > 64) {
      return 16;
    }
    return 8;
  }

  /**
   * Returns a map from each colour the mapper yields to a set of teams; its size is used as the
   * number of distinct colours.
   */
  private Map<Color, Set<TeamTemplate>> getColorMap() {
    return Util.map(teams, new Util.Mapper<Color, TeamTemplate>() {

      @Override
      public Color map(TeamTemplate thing) {
        return thing.color;
      }

    });
  }

  public void paint(Graphics graphics) {
    graphics.setAntialias(SWT.ON);

    graphics.translate(getLocation());

    Map<Color, Set<TeamTemplate>> map = getColorMap();

    // Left-aligned grids grow rightward from x 0; otherwise the first column is the rightmost one
    // and later columns step left.
    int x = leftAlign ? 0 : getSize().width - getSizePerTeamWidthPadding();
    int y = 2;
    if (map.size() == 1) {
      for (int i = 0; i < teams.size(); ++i) {
        if (teams.get(i).hidden) {
          graphics.setForegroundColor(teams.get(i).color);
          // The column is sign * i / perRow, truncated toward zero, so team 9 with 8 per column
          // sits one column over in either direction; the row is i % perRow. Right-aligned at
          // width 24: x = 18 - 6 = 12 and y = 2 + 6 = 8. The outline is drawn one pixel smaller so
          // that it covers the same pixels as a filled square.
          graphics.drawRectangle(x + (leftAlign ? 1 : -1) * i / getTeamsPerRow() * getSizePerTeamWidthPadding(),
            y + i % getTeamsPerRow() * getSizePerTeamWidthPadding(), getSizePerTeam() - 1, getSizePerTeam() - 1);
        }
        else {
          graphics.setBackgroundColor(teams.get(i).color);
          graphics.fillRectangle(x + (leftAlign ? 1 : -1) * i / getTeamsPerRow() * getSizePerTeamWidthPadding(),
            y + i % getTeamsPerRow() * getSizePerTeamWidthPadding(), getSizePerTeam(), getSizePerTeam());
        }
      }
    }
    else if (map.size() == 2) {
      final Color[] c = map.keySet().toArray(new Color[2]);
      // This local list shadows the field, but the size helpers still read the field, so the
      // thresholds depend on the total team count.
      List<TeamTemplate> teams = new ArrayList<TeamTemplate>(map.get(c[0]));
      for (int i = 0; i < teams.size(); ++i) {
        if (teams.get(i).hidden) {
          graphics.setForegroundColor(teams.get(i).color);
          // In a half-height block each column holds perRow / 2 teams: 4 rows of 6 px starting at
          // y 2, ending at y 26, where the second block begins.
          graphics.drawRectangle(x + (leftAlign ? 1 : -1) * i / (getTeamsPerRow() / 2) * getSizePerTeamWidthPadding(),
            y + i % (getTeamsPerRow() / 2) * getSizePerTeamWidthPadding(), getSizePerTeam() - 1, getSizePerTeam() - 1);
        }
        else {
          graphics.setBackgroundColor(teams.get(i).color);
          graphics.fillRectangle(x + (leftAlign ? 1 : -1) * i / (getTeamsPerRow() / 2) * getSizePerTeamWidthPadding(),
            y + i % (getTeamsPerRow() / 2) * getSizePerTeamWidthPadding(), getSizePerTeam(), getSizePerTeam());
        }
      }

      // The second colour's block starts just below the first one.
      y = 26;
      teams = new ArrayList<TeamTemplate>(map.get(c[1]));
      for (int i = 0; i < teams.size(); ++i) {
        if (teams.get(i).hidden) {
          graphics.setForegroundColor(teams.get(i).color);
          graphics.drawRectangle(x + (leftAlign ? 1 : -1) * i / (getTeamsPerRow() / 2) * getSizePerTeamWidthPadding(),
            y + i % (getTeamsPerRow() / 2) * getSizePerTeamWidthPadding(), getSizePerTeam() - 1, getSizePerTeam() - 1);
        }
        else {
          graphics.setBackgroundColor(teams.get(i).color);
          graphics.fillRectangle(x + (leftAlign ? 1 : -1) * i / (getTeamsPerRow() / 2) * getSizePerTeamWidthPadding(),
            y + i % (getTeamsPerRow() / 2) * getSizePerTeamWidthPadding(), getSizePerTeam(), getSizePerTeam());
        }
      }
    }
    else {
      // With zero colours or three or more, each team's colour is the first entry in the list that
      // the inverted map gives for that team. With no teams, nothing is drawn.
      Map<TeamTemplate, List<Color>> turned = Util.turnSetMap(map);
      for (int i = 0; i < teams.size(); ++i) {
        final Color c = turned.get(teams.get(i)).get(0);
        if (teams.get(i).hidden) {
          graphics.setForegroundColor(c);
          graphics.drawRectangle(x + (leftAlign ? 1 : -1) * i / getTeamsPerRow() * getSizePerTeamWidthPadding(),
            y + i % getTeamsPerRow() * getSizePerTeamWidthPadding(), getSizePerTeam() - 1, getSizePerTeam() - 1);
        }
        else {
          graphics.setBackgroundColor(c);
          graphics.fillRectangle(x + (leftAlign ? 1 : -1) * i / getTeamsPerRow() * getSizePerTeamWidthPadding(),
            y + i % getTeamsPerRow() * getSizePerTeamWidthPadding(), getSizePerTeam(), getSizePerTeam());
        }
      }
    }
  }

  /**
   * Demo with 14 teams of one colour and 16 of another, which exercises the two-block layout,
   * placed next to a stage marker.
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
    panel.setLayoutManager(new GridLayout(2, false));

    TeamsFigure figure = new TeamsFigure();
    figure.leftAlign = false;
    for (int i = 0; i < 14; ++i) {
      figure.teams.add(new TeamTemplate(GUI.SWTColor(new RGB(41, 171, 226)), false));
    }
    for (int i = 0; i < 16; ++i) {
      figure.teams.add(new TeamTemplate(GUI.SWTColor(new RGB(171, 41, 226)), false));
    }
    lws.setContents(panel);

    panel.add(figure);

    StageTeamsFigure stf = new StageTeamsFigure(GUI.SWTColor(new RGB(41, 171, 226)));
    panel.add(stf);

    shell.open();
    while (!shell.isDisposed()) {
      if (!display.readAndDispatch()) {
        display.sleep();
      }
    }
    display.dispose();
  }
}
