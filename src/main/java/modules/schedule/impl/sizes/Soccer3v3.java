/*
 * Soccer pitch size loaded from a data row mapped to public.capabilities; it matches only
 * Soccer3v3 sizes and draws a 70 by 100 pitch with boxes, centre circle and halfway line, then
 * halves it.
 */
package modules.schedule.impl.sizes;

import common.T;

import db.DataSet;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

import modules.common.EntityTable;
import modules.schedule.iface.Size;
import modules.schedule.impl.SizeImpl;

@EntityTable("public.capabilities")
public class Soccer3v3 extends SizeImpl {

    private static final long serialVersionUID = 7369762903809838L;


    public Soccer3v3(DataSet rs) {
	super(rs);
    }

    public boolean supports(Size size) {
	return size instanceof Soccer3v3;
    }

    public Color getColor() {
	return Color.WHITE;
    }

    public GeneralPath getLineShape() {
	GeneralPath path = new GeneralPath();
	path.moveTo(0,0);
	path.lineTo(70, 0);
	path.lineTo(70, 100);
	path.lineTo(0, 100);
	path.closePath();
	Shape s;
	// boxarna
	s = new Rectangle2D.Double(15, 0, 40, 16.5);
	path.append(s, false);
	s = new Rectangle2D.Double(26, 0, 18, 5.5);
	path.append(s, false);
	s = new Rectangle2D.Double(15, 83.5, 40, 16.5);
	path.append(s, false);
	s = new Rectangle2D.Double(26, 94.5, 18, 5.5);
	path.append(s, false);

	// Mittcirkeln
	s = new Ellipse2D.Double(26,41,18,18);
	path.append(s,false);
	// Mittlinjen
	path.moveTo(0,50);
	path.lineTo(70,50);

	AffineTransform at = new AffineTransform();
	// Halving both axes makes the returned outline 35 by 50.
	at.scale(0.5, 0.5);
	// createTransformedShape returns a Shape, so it is wrapped in a new GeneralPath to fit the
	// return type.
	return new GeneralPath(path.createTransformedShape(at));

    }

    protected String getNameString() {
	return T.T("Fotbollsplan 3v3");
    }

    protected String getShortNameString() {
	return "3v3";
    }



}
