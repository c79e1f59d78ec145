/*
 * Describes an indoor surface coloured RGB (200, 170, 100), named through common.T.T, with a
 * supports test limited to ParquetSurface.
 */
package modules.schedule.impl.surface;

import db.DataSet;

import java.awt.Color;

import modules.common.EntityTable;
import modules.schedule.impl.Surface;

@EntityTable("public.capabilities")
public class ParquetSurface extends Surface {

	private static final long serialVersionUID = -7747569459719978934L;

	public ParquetSurface (DataSet rs) {
		super (rs);
	}

	@Override
	public Color getColor () {
		return new Color (200, 170, 100);
	}

	@Override
	public boolean supports (Surface surface) {
		return surface instanceof ParquetSurface;
	}

	@Override
	protected String getNameString () {
		return common.T.T("Parkett");
	}

	@Override
	protected boolean isIndoors () {
		// true marks parquet as indoors; PlasticSurface is the only other class in this package
		// that returns true.
		return true;
	}
}
