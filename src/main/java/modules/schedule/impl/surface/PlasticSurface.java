/*
 * Describes an indoor surface coloured RGB (100, 180, 100), named through common.T.T.
 */
package modules.schedule.impl.surface;

import db.DataSet;

import java.awt.Color;

import modules.common.EntityTable;
import modules.schedule.impl.Surface;

@EntityTable("public.capabilities")
public class PlasticSurface extends Surface {
	
	private static final long serialVersionUID = -4787884931330422578L;

	public PlasticSurface (DataSet rs) {
		super (rs);
	}

	@Override
	public Color getColor () {
		return new Color (100, 180, 100);
	}

	@Override
	public boolean supports (Surface surface) {
		// Only PlasticSurface instances match; a ParquetSurface is rejected even though it is also
		// indoors.
		return surface instanceof PlasticSurface;
	}

	@Override
	protected String getNameString () {
		return common.T.T("Plastmatta");
	}

	@Override
	protected boolean isIndoors () {
		return true;
	}
}
