/*
 * Floorball court size loaded from a data row mapped to public.capabilities; it matches only
 * Floorball sizes and draws a 20 by 40 outline with a halfway line and two nested curves at each
 * end.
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
public class Floorball extends SizeImpl {

    private static final long serialVersionUID = -2639694807187124451L;

    public Floorball(DataSet rs) {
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
	// Inner curve: rounded from (2.5, 0) to a flat stretch at depth 6, then back to (17.5, 0); the
	// far end repeats it at 40 − 6 = 34.
	path.moveTo(2.5f, 0);
	path.quadTo(2.5f, 6, 8.5f, 6);
	path.lineTo(11.5f, 6);
	path.quadTo(17.5f, 6, 17.5f, 0);
	path.moveTo(2.5f, 40);
	path.quadTo(2.5f, 34, 8.5f, 34);
	path.lineTo(11.5f, 34);
	path.quadTo(17.5f, 34, 17.5f, 40);
	// Outer curve starts 2.95 down each sideline and flattens at depth 9; mirrored at 40 − 2.95 =
	// 37.05 and 40 − 9 = 31.
	path.moveTo(0, 2.95f);
	path.quadTo(1, 9, 8.5f, 9);
	path.lineTo(11.5f, 9);
	path.quadTo(19, 9, 20, 2.95f);
	path.moveTo(0, 37.05f);
	path.quadTo(1, 31, 8.5f, 31);
	path.lineTo(11.5f, 31);
	path.quadTo(19, 31, 20, 37.050f);
	path.moveTo(0, 20);
	path.lineTo(20, 20);

	return path;
    }

    public boolean supports(Size size) {
	return size instanceof Floorball;
    }

    @Override
    protected String getNameString() {
	return T.T("Innebandyplan");
    }

    @Override
    protected String getShortNameString() {
	return "Ip";
    }

}
