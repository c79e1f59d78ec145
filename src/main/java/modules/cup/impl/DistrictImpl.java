/*
 * Reads and edits districts, each belonging to an edition and a nation and carrying a code, a
 * display name and a private flag. Lookups go through the cm.entityView_districts view, either
 * listing every district of an edition or finding one by edition id and code. New districts are
 * created through EntityFactory. Setters write single columns through easySet.
 */
package modules.cup.impl;

import common.name.Name;
import common.name.composite.CompositeName;

import db.DataSet;
import db.Query;

import java.util.List;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.iface.Nation;
import modules.common.impl.EntityImpl;
import modules.common.impl.NationImpl;
import modules.cup.iface.District;
import modules.cup.iface.Edition;

@EntityTable("cm.districts")
public class DistrictImpl extends EntityImpl implements District {
	private static final long serialVersionUID = 5749227124793875815L;

	/** Konstruerar nytt distrikt */
	public static District construct(Edition edition, Nation nation, String code, String name) {
		District d = EntityFactory.construct(DistrictImpl.class, edition, nation, code, name);
		return d;
	}

	private static final Query byEdition = new Query(DistrictImpl.class, 1, "SELECT * FROM cm.entityView_districts WHERE editionId = %d");
	/** Läser distrikten för en edition */
	public static List<District> getByEdition(Edition ed) {
		return byEdition.getEntities(District.class, ed);
	}

	private static final Query byEditionCode = new Query(DistrictImpl.class, 2, "SELECT * FROM cm.entityView_districts WHERE editionId = %d AND code = '%s'");
	/** Hämtar distrikt utifrån editionId + distriktkod */
	public static District getByEditionCode(int editionId, String districtCode) {
		// Koden sätts in inom apostrofer i SQL:en, så apostrofer i den dubbleras
		String safeCode = districtCode == null ? null : districtCode.replace("'", "''");
		// A null code passes through as null; a code such as O'Neil reaches the query as O''Neil.
		return byEditionCode.getEntity(editionId, safeCode);
	}

	private int nationId;
	private String code;
	private String name;
	private boolean isPrivate;

	public DistrictImpl(DataSet rs) {
		super(rs);
		nationId = rs.getInt("nationId");
		code = rs.getString("code");
		name = rs.getString("name");
		isPrivate = rs.isTrue("isPrivate");
	}

	@Override
	public Nation getNation() {
		return EntityFactory.get(nationId, NationImpl.class);
	}

	@Override
	public void setNation(Nation nation) {
		// Only the nation's id is stored, matching the nationId read in the constructor; a null
		// nation throws a NullPointerException here.
		easySet("nationId", nation.getId());
	}

	@Override
	public Name getName() {
		// The composite exposes the name and the code under separate keys, whereas getNameString
		// returns the bare name alone.
		CompositeName name = new CompositeName();
		name.add("name", this.name);
		name.add("code", code);
		return name;
	}

	@Override
	public String getNameString() {
		return name;
	}

	@Override
	public void setName(String name) {
		easySet("name", name);
	}

	@Override
	public String getCode() {
		return code;
	}

	@Override
	public void setCode(String code) {
		easySet("code", code);
	}

	@Override
	public boolean isPrivate() {
		return isPrivate;
	}

	@Override
	public void setIsPrivate(boolean isPrivate) {
		easySet("isPrivate", isPrivate);
	}
}
