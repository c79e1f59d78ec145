/*
 * Represents the soccer pitch size labelled "7". It builds the same 70 by 100 line drawing as the
 * two larger pitch classes, then scales it by 0.7 so the white outline covers 49 by 70 units. It
 * also supplies a name through common.T.T and a supports test limited to SoccerSmall.
 */
package modules.schedule.impl.sizes;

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
public class SoccerSmall extends SizeImpl {

	private static final long serialVersionUID = -5270044146193437006L;

	public SoccerSmall (DataSet rs) {
		super (rs);
	}

	@Override
	public boolean supports (Size size) {
		return size instanceof SoccerSmall;
	}

	@Override
	public Color getColor () {
		return Color.WHITE;
	}
	
	@Override
	public GeneralPath getLineShape () {
        GeneralPath path = new GeneralPath ();
        path.moveTo (0f, 0f);
        path.lineTo (70f, 0f);
        path.lineTo (70f, 100f);
        path.lineTo (0f, 100f);
        path.closePath ();
        
        Shape s = new Rectangle2D.Double (15.0, 0.0, 40.0, 16.5);
        path.append (s, false);
        
        s = new Rectangle2D.Double (26.0, 0.0, 18.0, 5.5);
		path.append (s, false);
		
        s = new Rectangle2D.Double (15.0, 83.5, 40.0, 16.5);
        path.append (s, false);
        
        s = new Rectangle2D.Double (26.0, 94.5, 18.0, 5.5);
		path.append (s, false);
		
		s = new Ellipse2D.Double (26.0, 41.0, 18.0, 18.0);
		path.append (s, false);

        path.moveTo (0f, 50f);
        path.lineTo (70f, 50f);
        
        // Scaling is about the origin, so the top-left corner stays at (0, 0) and every coordinate
        // shrinks; the centre circle moves from (35, 50) to (24.5, 35).
        AffineTransform at = new AffineTransform ();
        at.scale (0.7, 0.7);
        // createTransformedShape returns a plain Shape, so it is wrapped in a new GeneralPath to
        // match the return type.
        return new GeneralPath (path.createTransformedShape (at));
	}
	
	@Override
	protected String getNameString () {
		return common.T.T("Fotbollsplan 7");
	}
	
	@Override
	protected String getShortNameString () {
		return "7";
	}
}
