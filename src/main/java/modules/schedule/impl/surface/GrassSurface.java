/*
 * Describes an outdoor surface coloured RGB (115, 160, 50), named through common.T.T.
 */
package modules.schedule.impl.surface;

import db.DataSet;

import java.awt.Color;

import modules.common.EntityTable;
import modules.schedule.impl.Surface;

@EntityTable("public.capabilities")
public class GrassSurface extends Surface {
	
	private static final long serialVersionUID = -7411403169665274243L;

	public GrassSurface (DataSet rs) {
		super (rs);
	}

	@Override
	public Color getColor () {
		return new Color (115, 160, 50);
	}

	@Override
	public boolean supports (Surface surface) {
		// instanceof makes this true only for GrassSurface objects; ArtificialSurface, a sibling
		// class, and null give false.
		return surface instanceof GrassSurface;
	}

	@Override
	protected String getNameString () {
		return common.T.T("Gräsplan");
	}

	@Override
	protected boolean isIndoors () {
		return false;
	}
}
