/*
 * Per-edition schedule settings backed by cm.editionSettings. Arrival delay and arrival-use flags
 * are kept as hstore maps keyed by ArrivalMethod name, and every setter updates the in-memory
 * value and then writes it to the database. The three team-dependency kinds (player, leader,
 * other) each have an on/off flag and a rest value. isTeamDependenciesUsedInSchedule and
 * getTeamDependencyRest combine those per kind for a given TeamDependence.
 */
package modules.cup.impl;

import common.Util;
import common.cache.Taint;
import common.cache.Taints;

import db.DataSet;
import db.Query;

import java.util.Map;

import modules.common.EntityTable;
import modules.common.impl.EntityImpl;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionSettings;
import modules.regman.iface.TeamDependence;
import modules.regman.impl.ArrivalMethod;

@EntityTable("cm.editionSettings")
public class EditionSettingsImpl extends EntityImpl implements EditionSettings {

	private static final long serialVersionUID = 234651233L;

	/**
	 * Looks up the settings row for an edition id.
	 */
	public static final Query byEdition  = new Query(EditionSettingsImpl.class, 9,"SELECT * FROM cm.editionSettings WHERE editionId = %d");

	/**
	 * PostgreSQL's hstore || merges the single pair into the existing map and overwrites an
	 * existing key. COALESCE turns a NULL column into an empty hstore first, so the merge still
	 * works on a new row.
	 */
	@Taint(Taints.general)
	private static final Query query_setArrivalDelay = new Query(EditionSettingsImpl.class, 1,  
			"UPDATE cm.editionSettings SET arrivalDelay = COALESCE(arrivalDelay, hstore('')) || hstore('%s=>%s') WHERE id = %d");
	@Taint(Taints.general)
	private static final Query query_setUseArrivalDelay = new Query(EditionSettingsImpl.class, 2,  
			"UPDATE cm.editionSettings SET useArrivalInformationInSchedule = COALESCE(useArrivalInformationInSchedule, hstore('')) || hstore('%s=>%s') WHERE id = %d");

	/**
	 * String maps straight from the hstore columns, so values are parsed on each read.
	 */
	Map<String,String> arrivalDelay;

	private Map<String,String> useArrivalInformationInSchedule;
	private boolean usePlayerTeamDependenciesInSchedule;
	private boolean useLeaderTeamDependenciesInSchedule;
	private boolean useOtherTeamDependenciesInSchedule;

	private int playerTeamDependencyRest;
	private int leaderTeamDependencyRest;
	private int otherTeamDependencyRest;

	private int editionId;

	public EditionSettingsImpl(DataSet rs){
		super(rs);
		this.editionId   = rs.getInt("editionId"); 
		arrivalDelay           = rs.getHstoreValues("arrivalDelay"); 
		useArrivalInformationInSchedule = rs.getHstoreValues("useArrivalInformationInSchedule"); 
		usePlayerTeamDependenciesInSchedule = rs.isTrue("usePlayerTeamDependenciesInSchedule");
		useLeaderTeamDependenciesInSchedule = rs.isTrue("useLeaderTeamDependenciesInSchedule");
		useOtherTeamDependenciesInSchedule  = rs.isTrue("useOtherTeamDependenciesInSchedule");
		playerTeamDependencyRest = rs.getInt("playerTeamDependencyRest");
		leaderTeamDependencyRest = rs.getInt("leaderTeamDependencyRest");
		otherTeamDependencyRest = rs.getInt("otherTeamDependencyRest");
	}

	@Override
	public Edition getEdition() {
		return (Edition) EditionImpl.SQL.getEntity(editionId);
	}

	/**
	 * Writes one delay query and one flag query for each ArrivalMethod value, so every method ends
	 * up with its default delay and arrival info switched on.
	 */
	public void setDefaultValues() {
		for(ArrivalMethod method : ArrivalMethod.values()) {
			setArrivalDelay(method,method.defaultDelay());
			setArrivalInfoUsedInSchedule(method, true);
		}
	}


	@Override
	public int getArrivalDelay(ArrivalMethod method) {
		String key = method.name();
		if(arrivalDelay.containsKey(key))
			return Util.toInt(arrivalDelay.get(key));
		else return 0;
	}

	@Override
	public void setArrivalDelay(ArrivalMethod method, int delay) {
		this.arrivalDelay.put(method.name(), "" + delay);
		this.query_setArrivalDelay.executeQuery(method.name(),"" + delay, this);
	}

	@Override
	public boolean isArrivalInfoUsedInSchedule(ArrivalMethod method) {
		String key = method.name();
		if(useArrivalInformationInSchedule.containsKey(key))
			return Util.toBoolean(useArrivalInformationInSchedule.get(key));
		else return false;
	}

	@Override
	public void setArrivalInfoUsedInSchedule(ArrivalMethod method, boolean use) {
		this.useArrivalInformationInSchedule.put(method.name(), "" + use);
		this.query_setUseArrivalDelay.executeQuery(method.name(),"" + use, this);
	}

	@Override
	public boolean isPlayerTeamDependenciesUsedInSchedule() {
		return usePlayerTeamDependenciesInSchedule;
	}

	@Override
	public boolean isLeaderTeamDependenciesUsedInSchedule() {
		return useLeaderTeamDependenciesInSchedule;	
	}

	@Override
	public boolean isOtherTeamDependenciesUsedInSchedule() {
		return useOtherTeamDependenciesInSchedule;
	}

	@Override
	public void setPlayerTeamDependenciesUsedInSchedule(boolean use) {
		this.usePlayerTeamDependenciesInSchedule = use;
		set("cm.editionSettings", "usePlayerTeamDependenciesInSchedule", usePlayerTeamDependenciesInSchedule);
	}


	@Override
	public void setLeaderTeamDependenciesUsedInSchedule(boolean use) {
		this.useLeaderTeamDependenciesInSchedule = use;	
		set("cm.editionSettings", "useLeaderTeamDependenciesInSchedule", useLeaderTeamDependenciesInSchedule);
	}

	@Override
	public void setOtherTeamDependenciesUsedInSchedule(boolean use) {
		this.useOtherTeamDependenciesInSchedule = use;
		set("cm.editionSettings", "useOtherTeamDependenciesInSchedule", useOtherTeamDependenciesInSchedule);
	}

	@Override
	public int getPlayerTeamDependencyRest() {
		return this.playerTeamDependencyRest;
	}

	@Override
	public int getLeaderTeamDependencyRest() {
		return this.leaderTeamDependencyRest;
	}

	@Override
	public int getOtherTeamDependencyRest() {
		return this.otherTeamDependencyRest;
	}

	@Override
	public void setPlayerTeamDependencyRest(int rest) {
		this.playerTeamDependencyRest = rest;
		set("cm.editionSettings", "playerTeamDependencyRest", playerTeamDependencyRest);
	}

	@Override
	public void setLeaderTeamDependencyRest(int rest) {
		this.leaderTeamDependencyRest = rest;
		set("cm.editionSettings", "leaderTeamDependencyRest", leaderTeamDependencyRest);
	}

	@Override
	public void setOtherTeamDependencyRest(int rest) {
		this.otherTeamDependencyRest = rest;
		set("cm.editionSettings", "otherTeamDependencyRest", otherTeamDependencyRest);
	}

	@Override
	public boolean isTeamDependenciesUsedInSchedule(TeamDependence td) {
		return
		(td.hasCommonLeaders() && useLeaderTeamDependenciesInSchedule ) ||
		(td.hasCommonPlayers() && usePlayerTeamDependenciesInSchedule ) ||
		(td.hasCommonOthers()  && useOtherTeamDependenciesInSchedule )  ;
	}

	@Override
	public int getTeamDependencyRest(TeamDependence td) {
		return Math.max(
				td.hasCommonLeaders() && useLeaderTeamDependenciesInSchedule ? leaderTeamDependencyRest : 0,
						Math.max(
								td.hasCommonPlayers() && usePlayerTeamDependenciesInSchedule ? playerTeamDependencyRest : 0,
										td.hasCommonOthers()  && useOtherTeamDependenciesInSchedule  ? otherTeamDependencyRest  : 0  
								));
	}

}
