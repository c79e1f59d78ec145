/*
 * Maps a row of the sub-cup entity view to a SubCup that links one cup with one sport. The Query
 * constants find sub-cups by id, by edition, by edition plus sport name, or by cup plus sport.
 * getCup and getSport load the linked entities by their stored ids on each call, and setSport
 * changes both the field and the cm.subCups column.
 */
package modules.cup.impl;

import common.name.Name;

import db.DataSet;
import db.Query;

import modules.common.EntityTable;
import modules.common.impl.EntityImpl;
import modules.cup.iface.Cup;
import modules.cup.iface.Sport;
import modules.cup.iface.SubCup;

@EntityTable("cm.subCups")
public class SubCupImpl extends EntityImpl implements SubCup {
	private static final long serialVersionUID = 1468715634220155433L;

	public static final Query SQL = new Query(SubCupImpl.class, 0, 
			"SELECT * FROM cm.entityView_subCups AS sc \n"+
			"   WHERE sc.id = %d\n");
	/**
	 * The edition fills the %d placeholder and the sport name is pasted into the quoted '%s';
	 * sports.name must match it exactly.
	 */
	public static final Query getByEditionAndName = new Query(SubCupImpl.class, 1, "SELECT sc.* FROM cm.entityView_subCups AS sc, cm.sports WHERE EXISTS (SELECT * FROM cm.rel_editionSubCups WHERE subCupId = sc.id AND editionId = %d)AND sports.id = sc.sportId AND sports.name = '%s'");

	/**
	 * All subCups related to an edition.
	 */
	public static final Query getByEdition = new Query(SubCupImpl.class, 2, 
			"SELECT sc.* FROM cm.entityView_subCups AS sc WHERE EXISTS (SELECT * FROM cm.rel_editionSubCups WHERE subCupId = sc.id AND editionId = %d)");
	/**
	 * When several sub-cups share the cup and sport, the query orders them by id descending, so
	 * the highest id comes first.
	 */
	public static SubCup getByCupAndSport(Cup cup, Sport sport) {return (SubCup) getByCupAndSport.getEntity(cup, sport);}
	private static final Query getByCupAndSport = new Query(SubCupImpl.class, 4, 
			"SELECT * FROM cm.entityView_subcups WHERE cupId = %d AND sportId = %d ORDER BY id DESC");

	private int cupId;
	private int sportId;

	public SubCupImpl(DataSet rs) {
		super(rs);
		cupId   = rs.getInt("cupId");
		sportId = rs.getInt("sportId");
	}

	@Override public Cup getCup() { return (Cup) CupImpl.SQL.getEntity(cupId); }

	@Override public Sport getSport() { return (Sport) SportImpl.SQL.getEntity(sportId); }
	@Override public void setSport(Sport sport) { sportId = sport.getId(); set("cm.subCups", "sportId", sport.getId()); }

	/**
	 * A sub-cup has no name of its own; it shows its sport's name.
	 */
	@Override public Name getName() { return getSport().getName(); }
}
