/*
 * Holds only a reference to the original team's id and looks that team up through getOriginal
 * whenever its name, rank or registration club is needed. getName builds a composite name whose
 * division, hidden marker and rank parts are holders, evaluated when read. Hidden state comes from
 * a cash.hidden query scoped by stage, edition and subcup.
 */
package modules.cup.impl;

import common.name.Name;
import common.name.composite.CompositeName;
import common.name.composite.NameHolder;
import common.name.composite.NameValueHolder;

import db.DataSet;
import db.Filter;
import db.Query;

import modules.common.EntityTable;
import modules.cup.iface.BaseTeam;
import modules.cup.iface.CloneTeam;
import modules.cup.iface.Division;
import modules.cup.iface.RegistrationClub;
import modules.cup.iface.Team;

/**
 * A team can be registered in an edition/subcup and then be cloned to another edition/subcup.
 * Name, rank and registration club of a clone come from the original team.
 */
@EntityTable("cm.cloneTeams")
public class CloneTeamImpl extends BaseTeamImpl implements CloneTeam {

	private static final long serialVersionUID = 7533113190340769581L;

	/**
	 * The SQL lists hidden team ids for one stage, edition and subcup. Callers pass this team's id
	 * first, matching the teamId=%d filter, then the three scope ids.
	 */
	@Filter("teamId=%d")
	private static final Query isHidden = new Query( CloneTeamImpl.class, 4, 
			"SELECT id AS teamId FROM cash.hidden AS h, cm.baseTeams AS bt \n"+
			"\t\tWHERE entityId = bt.id AND\n" +
			"\t\t\tbt.stageId = %d AND\n" +
			"\t\t\tbt.editionId = %d AND\n" +
			"\t\t\tbt.subcupId = %d\n");	

	
	private int originalId;
	
	public CloneTeamImpl(DataSet rs) {
		super(rs);
		originalId = rs.getInt("originalId");
	}

	
	@Override
	public boolean isPseudo() {
		return true;
	}

	
	@Override
	public Name getName() {
		CompositeName name = null;
		
		// The base parts come from the original team's entity name through TeamImpl.SQL.
		name = new CompositeName(NameHolder.entity(TeamImpl.SQL,originalId));
		name.add("type","team");
		name.add("division", new NameHolder(){
			@Override 
			public Name get(){
				Division d = getDivision();
				if( d == null ){
					return null;
				}
				return d.getName();
			}
		});

		// Yields "-h-" when the team is hidden and null otherwise, checked at the moment the part
		// is read.
		name.add("hidden", new NameValueHolder(){
			@Override
			public String get(){
				if( isHidden.exist(id, stageId, editionId, subCupId) ){
					return "-h-";
				}
				return null;
			}
		});
		
		name.add("rank", new NameValueHolder(){
			@Override
			public String get(){
				return "" + getRank();
			}
		});
		
		return name;
	}
	
	
	@Override
	public int getRank(){
		// Returns 0 when the original team isn't found; when it is found, the lookup runs twice.
		if( getOriginal() != null ){
			return getOriginal().getRank();
		}
		return 0;
	}
	
	@Override
	public Team getOriginal() {
		return (Team)TeamImpl.SQL.getEntity( originalId );
	}

	@Override
	public RegistrationClub getRegClub() {
		BaseTeam t = getOriginal();
		if( t == null ){
			return null;
		}
		return t.getRegClub();
	}
	
	@Override
	public Team getRealTeam(){
		return getOriginal();
	}
	
	@Override
	public boolean isHidden() {
		return isHidden.exist(id, stageId, editionId, subCupId);
	}

	
}
