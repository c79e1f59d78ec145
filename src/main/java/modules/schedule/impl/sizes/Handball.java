/*
 * Handball court size loaded from a data row mapped to public.capabilities; it matches only
 * Handball sizes, and its line drawing uses the same coordinates as Floorball's, a 20 by 40
 * outline with curved areas at each end.
 */
package modules.schedule.impl.sizes;

import common.T;

import db.DataSet;

import java.awt.Color;
import java.awt.geom.GeneralPath;

import modules.common.EntityTable;
import modules.schedule.iface.Size;
import modules.schedule.impl.SizeImpl;

@EntityTable("public.capabilities")
public class Handball extends SizeImpl {

    private static final long serialVersionUID = -7654707069648477157L;

    public Handball(DataSet rs) {
	super(rs);
    }

    public Color getColor() {
	return Color.YELLOW;
    }

    public GeneralPath getLineShape() {
	GeneralPath path = new GeneralPath();
	path.moveTo(0, 0);
	path.lineTo(20, 0);
	path.lineTo(20, 40);
	path.lineTo(0, 40);
	path.closePath();
	// Inner end curve starts at x 2.5, flattens between x 8.5 and 11.5 at depth 6, and ends at x
	// 17.5; the far copy sits at 34.
	path.moveTo(2.5f, 0);
	path.quadTo(2.5f, 6, 8.5f, 6);
	path.lineTo(11.5f, 6);
	path.quadTo(17.5f, 6, 17.5f, 0);
	path.moveTo(2.5f, 40);
	path.quadTo(2.5f, 34, 8.5f, 34);
	path.lineTo(11.5f, 34);
	path.quadTo(17.5f, 34, 17.5f, 40);
	path.moveTo(0, 2.95f);
	path.quadTo(1, 9, 8.5f, 9);
	path.lineTo(11.5f, 9);
	path.quadTo(19, 9, 20, 2.95f);
	path.moveTo(0, 37.05f);
	path.quadTo(1, 31, 8.5f, 31);
	path.lineTo(11.5f, 31);
	path.quadTo(19, 31, 20, 37.050f);
	// Halfway line at 40 / 2 = 20.
	path.moveTo(0, 20);
	path.lineTo(20, 20);

	return path;
    }

    public boolean supports(Size size) {
	return size instanceof Handball;
    }

    protected String getNameString() {
	return T.T("Handbollsplan");
    }

    protected String getShortNameString() {
	return "Hp";
    }

}
