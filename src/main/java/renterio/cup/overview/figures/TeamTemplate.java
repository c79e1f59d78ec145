/*
 * Fixed colour and hidden flag for one team square; TeamsFigure draws hidden ones outlined.
 */
package renterio.cup.overview.figures;

import org.eclipse.swt.graphics.Color;

public class TeamTemplate {
  final public Color color;
  final public boolean hidden;

  public TeamTemplate(Color color, boolean hidden) {
    super();
    this.color = color;
    this.hidden = hidden;
  }
}
