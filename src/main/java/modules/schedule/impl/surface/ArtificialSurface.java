/*
 * Describes an outdoor surface drawn in RGB (115, 190, 50), with a name run through common.T.T and
 * a supports test that accepts only ArtificialSurface instances.
 */
package modules.schedule.impl.surface;

import db.DataSet;

import java.awt.Color;

import modules.common.EntityTable;
import modules.schedule.impl.Surface;

@EntityTable("public.capabilities")
public class ArtificialSurface extends Surface {
	
	private static final long serialVersionUID = -737851009233978L;

	public ArtificialSurface (DataSet rs) {
		super (rs);
	}

	@Override
	public Color getColor () {
		// A new Color object is returned on each call.
		return new Color (115, 190, 50);
	}

	@Override
	public boolean supports (Surface surface) {
		return surface instanceof ArtificialSurface;
	}

	@Override
	protected String getNameString () {
		return common.T.T("Konstgräs");
	}

	@Override
	protected boolean isIndoors () {
		return false;
	}
}
