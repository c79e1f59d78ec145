/*
 * Describes an outdoor surface drawn mid grey at RGB (140, 140, 140) and named through common.T.T.
 */
package modules.schedule.impl.surface;

import db.DataSet;

import java.awt.Color;

import modules.common.EntityTable;
import modules.schedule.impl.Surface;

@EntityTable("public.capabilities")
public class GravelSurface extends Surface {
	
	private static final long serialVersionUID = 4455610398691125530L;

	public GravelSurface (DataSet rs) {
		super (rs);
	}

	@Override
	public Color getColor () {
		// Equal red, green and blue values give a neutral grey.
		return new Color (140, 140, 140);
	}

	@Override
	public boolean supports (Surface surface) {
		// Accepts only GravelSurface instances; null gives false.
		return surface instanceof GravelSurface;
	}

	@Override
	protected String getNameString () {
		return common.T.T("Grusplan");
	}

	@Override
	protected boolean isIndoors () {
		return false;
	}
}
