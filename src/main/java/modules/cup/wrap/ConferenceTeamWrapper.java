/*
 * Holds one team's row from a conference result set as a map from lower-cased column names to
 * integers, with typed accessors for played, won, goals, points, periods and their im_ variants.
 * The display methods pick one of three forms: a per-match average after setScorePerMatch(true),
 * an "adjusted (raw)" pair once excluded results are loaded through setExcludedResults, and
 * otherwise the raw value. DivisionWrapper builds these wrappers and chooses which mode applies.
 */
package modules.cup.wrap;

import common.Util;

import db.DataSet;
import db.Query;

import java.util.HashMap;
import java.util.Map;

import modules.cup.iface.BaseTeam;
import modules.cup.iface.Stage;
import modules.cup.iface.Team;
import modules.cup.impl.BaseTeamImpl;

/**
 * Wrapper for a team's conference result row
 *
 *
 */
public class ConferenceTeamWrapper{

	private static final Query getConferenceTeam = 
		new Query(ConferenceTeamWrapper.class,0,"SELECT * FROM cash.conferenceResults AS cr WHERE cr.conferenceId = %d AND teamId = %d");
	
	private int teamId;
	private int rank;
	private boolean exists;
	private Stage target;
	private Map<String,Integer> row = 
		new HashMap<String,Integer>();
	private Map<String,Integer> exclude = 
		new HashMap<String,Integer>();
	private boolean scorePerMatch;
	
	public ConferenceTeamWrapper(DataSet ds,Stage target){
		setDataSet(ds);
		this.target = target;
	}
	
	private void setDataSet(DataSet ds){
		teamId = ds.getInt("teamId");
		rank = ds.getInt("rank");
		// True when the data set has at least one row.
		exists = ds.getSize()>0;
		// Keys are lower-cased, so get() is case-insensitive: get("goalsWon") reads the column
		// goalswon.
		for(String col : ds.getColumns())
			row.put(col.toLowerCase(),ds.getInt(col));
	}
	
	public int played(){
		return get("played");
	}
	
	public int won(){
		return get("won");
	}
	
	public int tied(){
		return get("tied");
	}
	
	public int lost(){
		return get("lost");
	}
	
	public int goalsWon(){
		return get("goalsWon");
	}

	public int goalsLost(){
		return get("goalsLost");
	}

	public int points(){
		return get("points");
	}
	
	public int im(){
		return get("im");
	}
	
	public int periodsWon(){
		return get("periodsWon");
	}
	
	public int periodsLost(){
		return get("periodsLost");
	}
	
	public int im_played() {
		return get("im_played");
	}

	public int im_won() {
		return get("im_won");
	}

	public int im_tied() {
		return get("im_tied");
	}

	public int im_lost() {
		return get("im_lost");
	}

	public int im_goalsWon() {
		return get("im_goalsWon");
	}

	public int im_goalsLost() {
		return get("im_goalsLost");
	}

	public int im_points() {
		return get("im_points");
	}

	public int im_periodsWon() {
		return get("im_periodsWon");
	}

	public int im_periodsLost() {
		return get("im_periodsLost");
	}
	
	/**
	 * The excluded values come in negated, so adding them gives the adjusted total. For example,
	 * 10 goals with egoalswon of -2 prints "8 (10)".
	 */
	public String goalsWonString(){
		if(scorePerMatch){
			// For example, 7 goals in 3 matches played gives 7/3, rounded to two places by
			// Util.round.
			return ""+Util.round(1d*get("goalsWon")/get("played"),2);
		}
		else if (!exclude.isEmpty())
			return ""+(get("goalsWon")+exclude("goalsWon"))+" ("+get("goalsWon")+")";
		return ""+get("goalsWon");
	}

	public String goalsLostString(){
		if(scorePerMatch)
			return ""+Util.round(1d*get("goalsLost")/get("played"),2);
		else if (!exclude.isEmpty())
			return ""+(get("goalsLost")+exclude("goalsLost"))+" ("+get("goalsLost")+")";
		return ""+get("goalsLost");
	}

	public String pointsString(){
		if(scorePerMatch)
			return ""+Util.round(1d*get("points")/get("played"),2);
		else if (!exclude.isEmpty())
			return ""+(get("points")+exclude("points"))+" ("+get("points")+")";
		return ""+get("points");
	}

	public String goalDiffString(){
		if(scorePerMatch)
			return ""+Util.round(1d*(goalsWon()+goalsLost())/get("played"),2);			
		else if (!exclude.isEmpty())
			return ""+(get("goalsWon")+exclude("goalsWon")+get("goalsLost")+exclude("goalsLost"))+" ("+(goalsWon()+goalsLost())+")";
		return ""+(goalsWon()+goalsLost());
	}

	/**
	 * Asking for a column the row lacks throws NullPointerException, because the missing Integer
	 * is unboxed.
	 */
	public int get(String what){
		return row.get(what.toLowerCase());
	}
	/**
	 * Exclusion columns carry an "e" prefix, such as egoalswon. Calling this before
	 * setExcludedResults, or for a name without such a column, throws NullPointerException on
	 * unboxing.
	 */
	public int exclude(String what){
		return exclude.get("e"+what.toLowerCase());
	}
	
	/**
	 * True only when the row has both a positive im value and a positive played count.
	 */
	public boolean isIm(){
		return row.get("im")>0 && row.get("played")>0;
	}
	
	public String getString(String what){
		return row.get(what.toLowerCase())+""; 
	}
	
	public int getTeamId(){
		return teamId;
	}
	
	public BaseTeam getTeam(){
		return (BaseTeam)BaseTeamImpl.SQL.getEntity(teamId);
	}
	
	public TeamResultWrapper getTeamResultWrapper(){
		return new TeamResultWrapper((Team)getTeam());
	}
	
	public int getRank(){
		return rank;
	}
	
	public boolean exists(){
		return exists;
	}

	public Stage getTarget() {
		return target;
	}
		
	/**
	 * Compares the team id and every value in the row, so two rows for the same team with
	 * different figures are unequal. hashCode uses the same two parts.
	 */
	@Override
	public boolean equals(Object object){
		if(object instanceof ConferenceTeamWrapper){
			ConferenceTeamWrapper ctw = (ConferenceTeamWrapper)object;
			return ctw.teamId == teamId && ctw.row.equals(row);
		}
		return false;
	}
	
	@Override
	public int hashCode(){
		return teamId+row.hashCode();
	}

	public void setScorePerMatch(boolean b){
		this.scorePerMatch = b;
	}

	/**
	 * Every column is stored, including teamid. A repeated call overwrites entries that have the
	 * same name.
	 */
	public void setExcludedResults(DataSet ds){
		for(String col : ds.getColumns())
			exclude.put(col.toLowerCase(),ds.getInt(col));
	}
	
}
