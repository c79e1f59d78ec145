/*
 * Represents a full soccer pitch size: white lines drawn on a 70 by 100 grid, a name run through
 * common.T.T, the short label "11", and a supports test that matches only SoccerLarge instances.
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
public class SoccerLarge extends SizeImpl {

	private static final long serialVersionUID = -4005952508493071511L;

	public SoccerLarge (DataSet rs) {
		super (rs);
	}

	@Override
	public boolean supports (Size size) {
		// instanceof yields false for null, so a null size is never supported.
		return size instanceof SoccerLarge;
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
        
        // append with false keeps each marking as its own subpath rather than joining it to the
        // previous point; this box spans x 15..55, centred on 35, and runs 16.5 deep.
        Shape s = new Rectangle2D.Double (15.0, 0.0, 40.0, 16.5);
        path.append (s, false);
        
        s = new Rectangle2D.Double (26.0, 0.0, 18.0, 5.5);
		path.append (s, false);
		
        // The bottom box mirrors the top one: 100 - 16.5 gives y 83.5, and the goal area below it
        // uses 100 - 5.5 = 94.5.
        s = new Rectangle2D.Double (15.0, 83.5, 40.0, 16.5);
        path.append (s, false);
        
        s = new Rectangle2D.Double (26.0, 94.5, 18.0, 5.5);
		path.append (s, false);
		
		s = new Ellipse2D.Double (26.0, 41.0, 18.0, 18.0);
		path.append (s, false);

        path.moveTo (0f, 50f);
        path.lineTo (70f, 50f);

        return path;
	}
	
	@Override
	protected String getNameString () {
		return common.T.T("Fotbollsplan 11");
	}
	
	@Override
	protected String getShortNameString () {
		return "11";
	}
}
