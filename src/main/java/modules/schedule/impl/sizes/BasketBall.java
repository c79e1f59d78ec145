/*
 * Basketball court size loaded from a data row mapped to public.capabilities; it matches only
 * BasketBall sizes and draws a 15 by 28 outline with halfway line, centre circle and end markings.
 */
package modules.schedule.impl.sizes;

import common.T;

import db.DataSet;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;

import modules.common.EntityTable;
import modules.schedule.iface.Size;
import modules.schedule.impl.SizeImpl;

@EntityTable("public.capabilities")
public class BasketBall extends SizeImpl {

    private static final long serialVersionUID = -477533876145134851L;

    public BasketBall(DataSet rs) {
	super(rs);
    }

    public boolean supports(Size size) {
	return size instanceof BasketBall;
    }

    public Color getColor() {
	return Color.RED;
    }

    public GeneralPath getLineShape() {
	GeneralPath path = new GeneralPath();
	path.moveTo(0, 0);
	path.lineTo(15, 0);
	path.lineTo(15, 28);
	path.lineTo(0, 28);
	path.closePath();
	Shape s;
	s = new Ellipse2D.Double(5.7, 12.2, 3.6, 3.6);
	// false keeps each circle a separate subpath instead of joining it to the last point.
	path.append(s, false);
	path.moveTo(0, 14);
	path.lineTo(15, 14);
	// Trapezoid from x 4.5–10.5 on the end line narrowing to 5.7–9.3 at depth 5.8; the next circle
	// is centred on that edge at (7.5, 5.8).
	path.moveTo(4.5f, 0);
	path.lineTo(5.7f, 5.8f);
	path.lineTo(9.3f, 5.8f);
	path.lineTo(10.5f, 0);
	s = new Ellipse2D.Double(5.7f, 4f, 3.6, 3.6);
	path.append(s, false);
	path.moveTo(4.5f, 28f);
	path.lineTo(5.7f, 22.2f);
	path.lineTo(9.3f, 22.2f);
	path.lineTo(10.5f, 28f);
	s = new Ellipse2D.Double(5.7, 20.4, 3.6, 3.6);
	path.append(s, false);
	path.moveTo(1.6f, 0);
	path.lineTo(1.6f, 1.8f);
	// Two quadratic curves bow from 1.6 in from each side to a peak at (7.5, 7.7), forming one
	// rounded arc.
	path.quadTo(1.6f, 7.7f, 7.5f, 7.7f);
	path.quadTo(13.4f, 7.7f, 13.4f, 1.8f);
	path.lineTo(13.4f, 0);
	path.moveTo(1.6f, 28f);
	path.lineTo(1.6f, 26.2f);
	path.quadTo(1.6f, 20.3f, 7.5f, 20.3f);
	path.quadTo(13.4f, 20.3f, 13.4f, 26.2f);
	path.lineTo(13.4f, 28f);

	return path;
    }

    protected String getNameString() {
	return T.T("Basketplan");
    }

    protected String getShortNameString() {
	return "Bp";
    }

}
