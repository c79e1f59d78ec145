/*
 * Represents a green volleyball court size: a 9 by 18 outline crossed by three full-width lines, a
 * name through common.T.T, and the short label "Vb".
 */
package modules.schedule.impl.sizes;

import db.DataSet;

import java.awt.Color;
import java.awt.geom.GeneralPath;

import modules.common.EntityTable;
import modules.schedule.iface.Size;
import modules.schedule.impl.SizeImpl;

@EntityTable("public.capabilities")
public class VolleyBall extends SizeImpl {

	private static final long serialVersionUID = 7096023686067542938L;

	public VolleyBall (DataSet rs) {
		super (rs);
	}

	@Override
	public boolean supports (Size size) {
		return size instanceof VolleyBall;
	}

	@Override
	public Color getColor () {
		return Color.GREEN;
	}
	
	@Override
	public GeneralPath getLineShape () {
        GeneralPath path = new GeneralPath ();
        path.moveTo (0f, 0f);
        path.lineTo (9f, 0f);
        path.lineTo (9f, 18f);
        path.lineTo (0f, 18f);
        path.closePath ();
        // Each cross line starts with moveTo so it stays a separate segment; y 9 halves the
        // 18-unit length, and y 6 and 12 lie 3 units to either side of it.
        path.moveTo (0f, 6f);
        path.lineTo (9f, 6f);
        path.moveTo (0f, 9f);
        path.lineTo (9f, 9f);
        path.moveTo (0f, 12f);
        path.lineTo (9f, 12f);
        return path;
	}
	
	@Override
	protected String getNameString () {
		return common.T.T("Volleybollplan");
	}
	
	@Override
	protected String getShortNameString () {
		return "Vb";
	}
}
