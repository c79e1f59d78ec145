/*
 * Describes an outdoor surface drawn dark grey at RGB (50, 50, 50), named through common.T.T, with
 * isIndoors returning false.
 */
package modules.schedule.impl.surface;

import db.DataSet;

import java.awt.Color;

import modules.common.EntityTable;
import modules.schedule.impl.Surface;

@EntityTable("public.capabilities")
public class AsfaltSurface extends Surface {
	
	private static final long serialVersionUID = -7378510430923361978L;

	public AsfaltSurface (DataSet rs) {
		super (rs);
	}

	@Override
	public Color getColor () {
		return new Color (50, 50, 50);
	}

	@Override
	public boolean supports (Surface surface) {
		// Matches only AsfaltSurface or a subclass of it; null and other surface classes give
		// false.
		return surface instanceof AsfaltSurface;
	}

	@Override
	protected String getNameString () {
		return common.T.T("Asfaltsplan");
	}

	@Override
	protected boolean isIndoors () {
		return false;
	}
}
