/*
 * League stored in cm.leagues that extends the conference entity with a time-alternative link and
 * a lock flag, both written straight to their columns. Its matches come from cash.matches through
 * the match cache.
 */
package modules.cup.impl;

import common.cache.Cached;
import common.cache.Taints;

import db.DataSet;
import db.Query;

import java.util.List;

import modules.common.EntityTable;
import modules.cup.iface.League;
import modules.cup.iface.TimeAlternative;
import modules.cup.wrap.CachedMatch;
import modules.cup.wrap.MatchCache;

@EntityTable("cm.leagues")
public class LeagueImpl extends ConferenceImpl implements League {
	
	
	/**
	 * Sorting by date, arena and start time gives getCachedMatches a chronological, arena-grouped
	 * list.
	 */
	@Cached(Taints.match)
	private static final Query getDivisionMatches   = new Query(LeagueImpl.class, 0,  "SELECT * FROM cash.matches WHERE divisionId = %d ORDER BY year,month,day,arenaId,startTime");
		

	private int timeAlternativeId;
	private boolean locked;
	
	public LeagueImpl(DataSet rs) {
		super(rs);
		this.timeAlternativeId = rs.getInt("timeAlternativeId"); 
		this.locked = rs.isTrue("locked");         

	}

	@Override
	public TimeAlternative getTimeAlternative() {
		
		return (TimeAlternative) TimeAlternativeImpl.SQL.getEntity(timeAlternativeId);
	}
	
	
	@Override
	public void setTimeAlternative(TimeAlternative timeAlternative){
		Integer id;
		if(timeAlternative == null){
			this.timeAlternativeId = 0;
			id = null;
		}
		else{
			this.timeAlternativeId = timeAlternative.getId();
			id = timeAlternativeId;
		}
		set("cm.leagues","timeAlternativeId",id);
		
	}

	
	@Override
	public void lock(boolean selection){
		this.locked = selection;
		set("cm.leagues","locked",locked);
		
	}
	
	@Override
	public boolean isLocked(){
		return locked;
	}
	
	
	@Override
	public List<CachedMatch> getCachedMatches(){
		return MatchCache.me().readMatches(getDivisionMatches.runQuery(this));
	}
	

}
