/*
 * Represents the soccer pitch size labelled "9": white lines drawn on a 70 by 100 grid, a name run
 * through common.T.T, and a supports test that accepts only SoccerMedium instances.
 */
package modules.schedule.impl.sizes;

import db.DataSet;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

import modules.common.EntityTable;
import modules.schedule.iface.Size;
import modules.schedule.impl.SizeImpl;

@EntityTable("public.capabilities")
public class SoccerMedium extends SizeImpl {

	private static final long serialVersionUID = -8967438852130802355L;

	public SoccerMedium (DataSet rs) {
		super (rs);
	}

	@Override
	public boolean supports (Size size) {
		// Returns false for null and for every other size class, SoccerLarge included, since
		// neither class extends the other.
		return size instanceof SoccerMedium;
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
        
        // The goal area is 18 wide, from x 26 to 44, again centred on 35, and 5.5 deep.
        s = new Rectangle2D.Double (26.0, 0.0, 18.0, 5.5);
		path.append (s, false);
		
        s = new Rectangle2D.Double (15.0, 83.5, 40.0, 16.5);
        path.append (s, false);
        
        s = new Rectangle2D.Double (26.0, 94.5, 18.0, 5.5);
		path.append (s, false);
		
		// The circle's bounds of 26..44 by 41..59 put its centre at (35, 50) with radius 9; the
		// halfway line below starts with moveTo so it is not joined to the circle.
		s = new Ellipse2D.Double (26.0, 41.0, 18.0, 18.0);
		path.append (s, false);

        path.moveTo (0f, 50f);
        path.lineTo (70f, 50f);

        return path;
	}
	
	@Override
	protected String getNameString () {
		return common.T.T("Fotbollsplan 9");
	}
	
	@Override
	protected String getShortNameString () {
		return "9";
	}
}
