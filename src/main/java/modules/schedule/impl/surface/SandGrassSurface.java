/*
 * Describes an outdoor surface named through common.T.T whose colour, RGB (50, 50, 50), is the
 * same value that AsfaltSurface returns.
 */
package modules.schedule.impl.surface;

import db.DataSet;

import java.awt.Color;

import modules.common.EntityTable;
import modules.schedule.impl.Surface;

@EntityTable("public.capabilities")
public class SandGrassSurface extends Surface {
	
	private static final long serialVersionUID = -7524825124041579210L;

	public SandGrassSurface (DataSet rs) {
		super (rs);
	}

	@Override
	public Color getColor () {
		return new Color (50, 50, 50);
	}

	@Override
	public boolean supports (Surface surface) {
		// supports checks the class, not the colour, so an AsfaltSurface is still rejected.
		return surface instanceof SandGrassSurface;
	}

	@Override
	protected String getNameString () {
		return common.T.T("Sandgräs");
	}

	@Override
	protected boolean isIndoors () {
		return false;
	}
}
