/*
 * Builds and reads a single-elimination playoff stored as a binary heap of ranks, where rank 1 is
 * the final and the children of rank k are 2k and 2k+1. createMatches must run first: it fills
 * roundMap with one round id per tree depth, and createTree then walks the heap to reuse or create
 * matches and record team seed positions. The ladder readers rebuild the same rank-to-match map
 * from the database views, and the final, winner, runner-up and name holders all read that map.
 * Rank 0 and the round ranked -1 hold the optional bronze match, which rebuilding the tree leaves
 * in place.
 */
package modules.cup.impl;

import common.Tuple;
import common.Util;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;
import common.log.Logga;
import common.name.Name;
import common.name.composite.CompositeName;
import common.name.composite.NameHolder;
import common.name.composite.NameValueHolder;

import db.DataSet;
import db.Filter;
import db.Query;
import db.QueryFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.cup.iface.BaseTeam;
import modules.cup.iface.Category;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.Match;
import modules.cup.iface.Playoff;
import modules.cup.iface.PlayoffStage;
import modules.cup.iface.Round;
import modules.cup.iface.SubCup;
import modules.cup.iface.Team;
import modules.cup.wrap.CachedMatch;
import modules.cup.wrap.MatchCache;
import modules.cup.wrap.MatchTimeWrapper;

@EntityTable("cm.playoffs")
public class PlayoffImpl extends DivisionImpl implements Playoff {
	private static final long serialVersionUID = -939551882034891346L;
	
	@Taint private static final Query insertTeam = new Query(PlayoffImpl.class,1,"SELECT cm.insert_playoffTeams(0,%d,%d,%d)");
	public static final Query getCategoryPlayoffs = new Query(PlayoffImpl.class,2,"SELECT * FROM cm.entityView_playoffs WHERE categoryId = %d AND editionId = %d AND subCupId = %d ORDER BY stageId");
	/**
	 * The trailing %s receives a raw ORDER BY fragment chosen in getCachedMatches, not a value.
	 */
	@Cached(Taints.match) private static final Query getPlayoffMatches = new Query(PlayoffImpl.class,3,"SELECT * FROM cash.matches,cm.rounds WHERE matches.divisionId = %d AND matches.roundId = rounds.id ORDER BY year,month,day,rounds.rank DESC, %s");
	
	private static final Query getVisibleLadder = new Query(PlayoffImpl.class,4,
		"SELECT m.*, p.rank FROM cm.view_playoff AS p, cm.entityView_matches AS m\n"+
		"	WHERE p.id = m.id \n"+
		"		AND m.id NOT IN (SELECT entityId FROM cash.hidden WHERE m.id = entityId)\n"+
		"		AND p.playoffId = %d ORDER BY rank\n");
	private static final Query getCompleteLadder = new Query(PlayoffImpl.class,49956,
		"SELECT m.*, p.rank FROM cm.view_playoff AS p, cm.entityView_matches AS m\n"+
		"	WHERE p.id = m.id \n"+
		"		AND p.playoffId = %d ORDER BY rank\n");
	private static final Query getPlayoff = new Query(PlayoffImpl.class,5,
		"SELECT DISTINCT * FROM public.entities, cm.divisions, cm.playoffs \n"+
		"	WHERE cm.divisions.id = cm.playoffs.id \n"+
		"		AND cm.divisions.categoryId    = %d \n"+
		"		AND cm.divisions.subcupId  = %d \n"+
		"		AND cm.divisions.editionId   = %d  \n"+
		"		AND public.entities.id = cm.divisions.id \n"+
		"		AND cm.divisions.stageId = %d\n");
	
	private static final Query getTeamsLeft = new Query(PlayoffImpl.class,6,
		"SELECT * FROM cm.entityView_teams AS t, cash.matches AS m \t\tWHERE m.finished = 0 AND\t\t\t  m.divisionId = %d AND\t\t\t  (m.homeId = t.id OR m.awayId = t.id)  ");
	/**
	 * The rank argument is passed first in getTeamAt, and the filter pattern takes it; the playoff
	 * id fills the query itself.
	 */
	@Filter("playoffRank=%d")
	private static final Query getTeamAt = new Query(PlayoffImpl.class,7,
		"SELECT playoffRank, teams.* FROM cm.view_teams AS teams, cm.rel_playoffTeams AS rel \tWHERE teams.id = rel.teamId\tAND rel.playoffId = %d AND rel.teamId NOT IN (SELECT entityId FROM cash.hidden WHERE entityId = rel.teamId)");
	
	@Taint private static final Query refresh = new Query(PlayoffImpl.class,8,"SELECT cash.refresh_playoff(%d)");
	private static final Query getRankings = new Query(PlayoffImpl.class,9,
		"SELECT max(er.rank) AS max, min(er.rank) AS min FROM cm.entityView_matches AS m, "+
		"						cm.rel_editionRanking AS er,"+
		"						cm.rounds AS r"+
		"		WHERE m.roundId = r.id AND"+
		"			r.divisionId = %d AND"+
		"			er.matchId = m.id");
	
	private static final Query getAllDivisionMatches = new Query(PlayoffImpl.class,10,
		"SELECT m.* FROM cm.entityView_matches AS m, cm.rounds AS r "+
		"		WHERE r.divisionId = %d AND r.id = m.roundId"+
		"		ORDER BY r.rank DESC, m.roundRank ASC");
	
	@Taint private static final Query deleteBronzeMatch = new Query(PlayoffImpl.class,11,"SELECT cm.delete_bronzeMatch(0,%d)\n");
	
	private static final Query getAllTeams = new Query(PlayoffImpl.class,998456,
		"SELECT playoffRank, teams.* FROM cm.view_teams AS teams, cm.rel_playoffTeams AS rel \tWHERE teams.id = rel.teamId\tAND rel.playoffId = %d ORDER BY playoffRank");
	
	/**
	 * Round ids indexed by tree depth, where 0 is the final and depth d covers heap indices 2^d to
	 * 2^(d+1)-1. Only createMatches sets it, so getRound and createTree fail before that call.
	 */
	private int[] roundMap;
	/**
	 * Custom playoff name; empty means fall back to the stage's name (see setName and getName).
	 */
	private String name;
	
	public static List<Playoff> getPlayoffs(Category c, SubCup sc, Edition e, PlayoffStage s) {
		return getPlayoff.getEntities(Playoff.class,c,sc,e,s);
	}
	
	public PlayoffImpl(DataSet rs) {
		super(rs);
		name = rs.getString("name");
	}
	
	/**
	 * Team count must be a power of two, so 4 teams give 2 rounds and 8 give 3. A round ranked -1
	 * at the head of the list is the bronze round; it is taken out so it is not reused as a tree
	 * round. Its matches are also spared from removal.
	 */
	public void createMatches(List<BaseTeam> teams) {
		if(!Util.is2Pow(teams.size()))
			throw new RuntimeException("bl\u00e4");
		int roundCount = (int)Util.log2(teams.size());
		roundMap = new int[roundCount];
		List<Round> oldRounds = getRounds();
		Round bronzeRound = null;
		if (!oldRounds.isEmpty() && oldRounds.get(0).rank() == -1){
			bronzeRound = oldRounds.remove(0);
		}
		
		// Existing rounds are reused by position and missing ones are created with rank i, so
		// roundMap[i] always holds a valid id before createTree reads it.
		for(int i=0;i<roundCount;i++) {
			Round r = null;
			if (i < oldRounds.size()){
				r = oldRounds.get(i);
			}
			else {
				r = EntityFactory.construct(RoundImpl.class,this,i);
			}
			roundMap[i] = r.getId();
		}
	
		// Rounds beyond the new depth are dropped, e.g. shrinking from 8 to 4 teams removes the
		// third round.
		for (int i=roundCount;i<oldRounds.size();i++){
			oldRounds.get(i).remove();
		}
		
		List<Match> oldMatches = getMatches();
		List<Match> newMatches = new ArrayList<Match>();
		List<Match> reusedMatches = new ArrayList<Match>(oldMatches);
		
		createTree(teams,1, newMatches);
		
		// Relies on Match equality. Old matches that are also in the rebuilt tree are kept and
		// refreshed, and the rest are removed unless they belong to the bronze round.
		reusedMatches.retainAll(newMatches);
		oldMatches.removeAll(newMatches);
		
		for(Match m : oldMatches) {
			if((bronzeRound != null) && (m.getRound().equals(bronzeRound)))
				continue;
			else
				m.remove();		
		}
		
		for (Match m: reusedMatches){
			Logga.Debug("Playoff", "Refreshing old match: "+m.getId());
			MatchTimeWrapper wr = new MatchTimeWrapper(m);
			wr.update();
		}
	}
	
	/**
	 * Depth of a heap index is floor(log2 index), so index 5 maps to roundMap[2].
	 */
	private int getRound(int index) {
		return roundMap[(int)Util.log2(index)];
	}
	
	/**
	 * Recursive split of the seeded list: a single team is recorded at its heap index as its
	 * playoff rank. A pair holding a team with id -1 is a bye, so the real team is recorded at the
	 * pair's own index and no match is created. With [A,B,C,bye], the final sits at 1, A-B at 2, A
	 * at 4, B at 5 and C at 3.
	 */
	private void createTree(List<BaseTeam> teams,int index,List<Match> matches) {
		if(teams.size() == 1) {
			insertTeam.runQuery(this,index,teams.get(0));
			return;
		}
		if(teams.size() == 2) {
			if(teams.get(0).getId() == -1) {
				insertTeam.runQuery(this,index,teams.get(1));
				return;
			}
			if(teams.get(1).getId() == -1) {
				insertTeam.runQuery(this,index,teams.get(0));
				return;
			}
		}
		
		Round r = (Round)RoundImpl.SQL.getEntity(getRound(index));
		Match m = null;
		// Position within the round, e.g. index 6 gives 6 - 4 = 2. An existing match at that slot
		// is reused, so rebuilding keeps match ids.
		int roundRank = (int)(index-Math.pow(2,Math.floor(Util.log2(index))));
		if (r.getMatch(roundRank) != null){
			m = r.getMatch(roundRank);
		}
		else {
			m = EntityFactory.construct(MatchImpl.class,getRound(index),roundRank); 
		}
		
		matches.add(m);
		
		createTree(teams.subList(0,teams.size()/2),index*2,matches);
		createTree(teams.subList(teams.size()/2,teams.size()),index*2+1,matches);
	}
	
	/**
	 * Storing the stage's own name as empty keeps the playoff following later renames of the
	 * stage.
	 */
	public void setName(String name) {
		if(name.equals(getStage().getName().get("name")))
			name = "";
		this.name = name;
		set("cm.playoffs","name",name);
	}
	
	public Name getName() {
		CompositeName n = new CompositeName(super.getName());
		
		if(Util.isNullOrEmpty(name))
			n.add("name",getStage().getName().get("name"));
		else
			n.add("name",name);
		// Winner, runner-up and bronze flag are holders, so the ladder query runs each time they
		// are read, not when the name is built.
		n.add("winner", new NameHolder(){
			public Name get() {
				Team t = getWinner();
				if (t == null)
					return null;
				return t.getName();
			}
		});
		n.add("runnerUp", new NameHolder(){
			public Name get() {
				Team t = getRunnerUp();
				if (t == null)
					return null;
				return t.getName();
			}
		});
		
		n.add("hasBronze",new NameValueHolder(){
			@Override
			public String get() {
				if (hasBronzeMatch())
					return "true";
				return null;
			}
		});
		return n;
	}
	
	public List<CachedMatch> getCachedMatches() {
		// League presentation orders same-day matches by arena before start time; otherwise start
		// time comes first.
		boolean league = getEdition().getCup().getResultPresentation() == Cup.ResultPresentation.League;
		String order = league ? "arenaId, startTime" : "startTime, arenaId";
		return MatchCache.me().readMatches(getPlayoffMatches.runQuery(this,order));
	}
	
	public List<Match> getVisibleLadder(){
		return getVisibleLadder.getEntities(Match.class,this);
	}
	
	/**
	 * Rows come ordered by rank, so a parent is placed before its children. Rank 0 (bronze) is
	 * skipped. A match whose parent slot is empty, e.g. hidden, is moved up: rank 4 with no match
	 * at 2 but one at 1 is stored at 2.
	 */
	public  Map<Integer,Match> getLadderMatches(){
		Map<Integer,Match> matches = new HashMap<Integer,Match>();		
		DataSet ds = getVisibleLadder.runQuery(this);				
		
		while(ds.next()){
			Match m = (Match) EntityFactory.create(ds);
			int rank = ds.getInt("rank");
			
			if (rank == 0){
				continue;
			}
			else
			if (rank == 1)
				matches.put(rank,m);
			else {		
				while(rank > 1 && matches.get(rank/2) == null ){
					rank /= 2;
				}
				matches.put(rank,m);
			}
		}
		
		return matches;
	}
	public  Map<Integer,Match> getCompleteLadder(){
		Map<Integer,Match> matches = new HashMap<Integer,Match>();		
		DataSet ds = getCompleteLadder.runQuery(this);
		
		while(ds.next()){
			Match m = (Match) EntityFactory.create(ds);
			int rank = ds.getInt("rank");
			
			if (rank == 0){
				continue;
			}
			else
			if (rank == 1)
				matches.put(rank,m);
			else {		
				while(matches.get(rank/2) == null ){
					rank /= 2;
				}
				matches.put(rank,m);
			}
		}
		
		return matches;
	}
	
	/**
	 * Null unless a final exists at rank 1 and is finished; getRunnerUp and getWinner apply the
	 * same test.
	 */
	public Match getFinal(){
		Map<Integer,Match> ladder = getLadderMatches();
		if (!ladder.containsKey(1)|| !ladder.get(1).isFinished())
			return null;
		return ladder.get(1);
	}
	public Team getRunnerUp(){
		Map<Integer,Match> ladder = getLadderMatches();
		if (!ladder.containsKey(1)|| !ladder.get(1).isFinished())
			return null;
		return ladder.get(1).getLooser();
	}
	public Team getWinner(){
		Map<Integer,Match> ladder = getLadderMatches();
		if (!ladder.containsKey(1) || !ladder.get(1).isFinished())
			return null;
		return ladder.get(1).getWinner();
	}
	
	public List<Team> getTeamsLeft() {
		return getTeamsLeft.getEntities(Team.class,this);
	}
	
	public BaseTeam getTeamAt(int rank) {
		return (BaseTeam) getTeamAt.getEntity(rank,id);
	}
	
	public void refresh(){
		refresh.runQuery(this);
	}
	
	/**
	 * Searches the subtree below rank level by level and returns the first team found, so nearer
	 * levels win. From rank 2 with limit 16 it checks 2, then 4-5, then 8-11, then stops at 16. At
	 * each level (rank-in+1)*2 jumps to the first child of the level's first rank, and inlimit
	 * doubles the width.
	 */
	public BaseTeam getFirstTeamAfter(int rank) {
		int limit = getTeams().size()*2;
		int inlimit = 1;
		int in = 1;
		while(rank < limit) {
			BaseTeam team = getTeamAt(rank);
			if(team != null)
				return team;
			if(in < inlimit) {
				in++;
				rank++;
				continue;
			}
			rank = (rank-in+1)*2;
			in = 1;
			inlimit *= 2;
		}
		return null;
	}
	
	public static void main(String[] args) {
		int limit = 16;
		int rank = 2;
		int inlimit = 1;
		int in = 1;
		while(rank < limit) {
			System.out.println("Checking rank "+rank);
			if(in < inlimit) {
				in++;
				rank++;
				continue;
			}
			rank = (rank-in+1)*2;
			in = 1;
			inlimit *= 2;
		}
	}
	
	/**
	 * Smallest and largest edition ranking linked to this division's matches; null when there is
	 * no row or the maximum is not positive.
	 */
	public Tuple<Integer,Integer> getRankings(){
		DataSet ds = getRankings.runQuery(this);		
		
		if (ds.next()){
			if (ds.getInt("max")>0)
				return Tuple.create(ds.getInt("min"),ds.getInt("max"));			
		}
		
		
		return null;
	}
	
	public List<Match> getMatches(){
		return getAllDivisionMatches.getEntities(Match.class,this);
	}
	
	/**
	 * Same level-by-level walk as getFirstTeamAfter, but it collects every team found and allows
	 * one more tree level (team count times 4).
	 */
	public List<BaseTeam> getAllTeamsAfter(int rank){
		List<BaseTeam> teams = new ArrayList<BaseTeam>();
		int limit = getTeams().size()*4;
		int inlimit = 1;
		int in = 1;
		while(rank < limit) {
			BaseTeam team = getTeamAt(rank);
			if(team != null)
				teams.add(team);
			if(in < inlimit) {
				in++;
				rank++;
				continue;
			}
			rank = (rank-in+1)*2;
			in = 1;
			inlimit *= 2;
		}
		return teams;
	}

	/**
	 * Bronze presence is read from the visible ladder, so a hidden bronze match reports false.
	 */
	@Override
	public boolean hasBronzeMatch() {
		DataSet ds = getVisibleLadder.runQuery(this);
		ds.filter(new QueryFilter("rank","0"));
		return ds.next()==true;
	}

	/**
	 * Reuses the leading round ranked -1 when present; otherwise it creates one. The bronze match
	 * is created with rank 0, and refresh then rebuilds the cached playoff data.
	 */
	@Override
	public void addBronzeMatch() {
		List<Round> oldRounds = getRounds();
		Round r;
		if (!oldRounds.isEmpty() && oldRounds.get(0).rank() == -1){
			r = oldRounds.get(0);
		} else{
			r = EntityFactory.construct(RoundImpl.class,this,-1);
		}
		
		EntityFactory.construct(MatchImpl.class,r,0);
		refresh();
	}

	@Override
	public void deleteBronzeMatch() {
		deleteBronzeMatch.runQuery(this);		
	}

	/**
	 * Returns a list indexed by leaf heap position, with null gaps. Rows are ordered by
	 * playoffRank, so the first pass ends on the largest rank. start is the first leaf index at
	 * that depth. A bye team recorded at a parent index is moved to the parent's right child:
	 * ranks 3,4,5 give start 4, and rank 3 lands at 7.
	 */
	@Override
	public List<BaseTeam> getTeamsInLadder() {
		ArrayList<BaseTeam> teams = new ArrayList<BaseTeam>();
		DataSet ds = getAllTeams.runQuery(this);
		int maxRank = 0;
		while (ds.next()){
			maxRank = ds.getInt("playoffRank");
		}
		int start = (int)Math.pow(2,Math.floor(Util.log2(maxRank)));
		ds.reset();
		
		while (ds.next()){
			int rank = ds.getInt("playoffRank");
			if (rank < start)
				rank = rank*2+1;
			while (teams.size() <= rank)
				teams.add(null);
			teams.set(rank,(BaseTeam) ds.getEntity());
		}
		return teams;
	}
}
