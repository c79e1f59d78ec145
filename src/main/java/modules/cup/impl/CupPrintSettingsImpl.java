/*
 * Holds per-cup print settings: a background image and a corner image, stored as strings in
 * cm.cupPrintSettings and tied to one cup by cupId. The static lookup byCup reads the stored row
 * for a cup. When no row exists, it constructs a new entity for that cup through EntityFactory, so
 * callers do not have to create one first.
 */
package modules.cup.impl;

import db.DataSet;
import db.Query;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.impl.EntityImpl;
import modules.cup.iface.Cup;
import modules.cup.iface.CupPrintSettings;

import org.apache.commons.lang.StringUtils;

@EntityTable("cm.cupPrintSettings")
public class CupPrintSettingsImpl extends EntityImpl implements CupPrintSettings {
	private static final long serialVersionUID = 8380137855481346478L;

	private static final Query byCup = new Query(CupPrintSettingsImpl.class, 0, "SELECT * FROM cm.cupPrintSettings WHERE cupId = %d");

	private int cupId;
	private String backgroundImage;
	private String cornerImage;

	/**
	 * Returnerar ett cup-settings för angiven cup
	 */
	public static CupPrintSettingsImpl byCup(Cup cup) {
		CupPrintSettingsImpl cis = byCup.getEntity(cup);
		if (cis != null)
			return cis;
		// Reached only when no stored row matched; the new entity is built from the cup passed in.
		cis = EntityFactory.construct(CupPrintSettingsImpl.class, cup);
		return cis;
	}

	/**
	 * Konstruerar en instans av Cupsettings från en DataSet
	 */
	public CupPrintSettingsImpl(DataSet rs) {
		super(rs);
		cupId = rs.getInt("cupId");
		backgroundImage = rs.getString("backgroundImage");
		cornerImage = rs.getString("cornerImage");
	}

	@Override
	public Cup getCup() {
		return EntityFactory.get(cupId, CupImpl.class);
	}

	@Override
	public void setBackgroundImage(String url) {
		easySet("backgroundImage", url);
	}

	@Override
	public boolean hasBackgroundImage() {
		// isNotBlank treats null, the empty string and whitespace-only values such as "  " the
		// same way, so each of them reports no background image.
		return StringUtils.isNotBlank(backgroundImage);
	}

	@Override
	public String getBackgroundImage() {
		return backgroundImage;
	}

	@Override
	public void setCornerImage(String url) {
		easySet("cornerImage", url);
	}

	@Override
	public boolean hasCornerImage() {
		return StringUtils.isNotBlank(cornerImage);
	}

	@Override
	public String getCornerImage() {
		return cornerImage;
	}
}
