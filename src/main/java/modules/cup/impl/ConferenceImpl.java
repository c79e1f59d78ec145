/*
 * Represents one conference (a group of teams in a stage) and backs it with SQL queries against
 * the conference, team, match and result tables. Each getter runs its query when called instead of
 * caching rows, so results reflect the database at call time. The name, size and rank fields are
 * loaded from the row in the constructor and written back through set(). Changing the size
 * triggers follow-up work in a fixed order: the size-change task, optional match regeneration,
 * then a cache clear. Match data for a whole conference can also be fetched through a cached local
 * task.
 */
package modules.cup.impl;

import common.ProgressAdapter;
import common.Util;
import common.cache.CacheKey;
import common.cache.CacheManager;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;
import common.name.Name;
import common.name.composite.CompositeName;
import common.name.composite.NameHolder;
import common.name.composite.NameValueHolder;
import common.task.CachedTask;
import common.task.Local;
import common.task.ObjectResult;
import common.task.TaskCacheSession;
import common.task.TaskListener;
import common.task.TaskManager;
import common.task.TaskResult;

import db.DataSet;
import db.Prepare;
import db.Query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.iface.Location;
import modules.cup.iface.BaseTeam;
import modules.cup.iface.Conference;
import modules.cup.iface.Division;
import modules.cup.iface.Edition;
import modules.cup.iface.Match;
import modules.cup.iface.Stage;
import modules.cup.iface.SubCup;
import modules.cup.iface.Team;
import modules.cup.iface.TeamSlot;
import modules.cup.util.SetConferenceSizeTask;
import modules.cup.util.UpdateConferenceMatchesTask;
import modules.cup.wrap.CachedMatch;
import modules.cup.wrap.MatchCache;
import modules.schedule.impl.ConferenceAreaWrapper;

@EntityTable("cm.conferences")
public class ConferenceImpl extends DivisionImpl implements Conference {
	private static final long serialVersionUID = -8974054742035084706L;
	
	private static final Query query01 = new Query(ConferenceImpl.class, 1,
			"SELECT * FROM cm.rel_conferenceTeams \n\tWHERE conferenceId = %d \nORDER BY conferenceRank\n"); 
	
	private static final Query query02 = new Query(ConferenceImpl.class, 2,
			"SELECT * FROM cm.view_teams AS t, cm.rel_conferenceTeams AS ct  \n\tWHERE t.id = ct.teamId  \n\t\tAND ct.conferenceId = %d\n");
	
	/**
	 * Counts the conferences in the same stage, category, edition and subcup that share this
	 * conference's name; the suffix and nbrdiv name parts below use this count.
	 */
	private static final Query query03 = new Query(ConferenceImpl.class, 10,
			"SELECT count(d1.*) FROM cm.entityView_conferences AS d1, cm.divisions AS d2 WHERE\n" + 
					"\td1.stageId = d2.stageId AND\n" + 
					"\td1.categoryId = d2.categoryId AND\n" + 
					"\td1.editionId = d2.editionId AND\n" + 
					"\td1.subcupId = d2.subcupId AND d2.id = %d\tAND d1.name = " +
					"(SELECT d3.name FROM cm.entityView_conferences AS d3 WHERE d3.id = d2.id)\n");
	
	/**
	 * Results of this query are cached under the match taint, so getCachedMatches may return
	 * cached rows until that taint is cleared.
	 */
	@Cached(Taints.match)
	private static final Query getDivisionMatches = new Query(ConferenceImpl.class, 4,
			"SELECT * FROM cash.matches WHERE divisionId = %d ORDER BY year,month,day,startTime");
	
	/**
	 * Orders teams by their computed conference rank; getTargets relies on this order and exposes
	 * the rank as crank so it does not clash with other rank columns.
	 */
	@Prepare
	private static final Query getTable = new Query(ConferenceImpl.class, 5,
			"SELECT *, cr.rank AS crank " + 
					" FROM cm.entityView_teams AS t,     cash.conferenceResults as cr " + 
					"  WHERE cr.conferenceid = %d " + 
					"      AND cr.teamid = t.id " + 
					" ORDER BY cr.rank\n");

	private static final Query getAllDivisionMatches = new Query(ConferenceImpl.class, 6,
			"SELECT m.* FROM cm.entityView_matches AS m, cm.rounds AS r " + 
					"\t\tWHERE r.divisionId = %d AND r.id = m.roundId" + 
					"\t\tORDER BY r.rank ASC, m.roundRank ASC");
	
	@Taint
	private static final Query updateRealTeams = new Query(ConferenceImpl.class, 912312, "SELECT cash.update_conferenceRealteams(%d)");

	private static final Query hasTiedTeams = new Query(ConferenceImpl.class, 121, "SELECT count(*) " + 
			"FROM cash.conferenceResults " + 
			"WHERE " + 
			"conferenceTied = 1 " + 
			"AND conferenceId = %d");
	
	private static final Query hasFixedTeams = new Query(ConferenceImpl.class, 12199, "SELECT count(*) " + 
			"FROM cm.rel_fixedConferenceTeamOrder AS cto " + 
			"WHERE conferenceId = %d");
	
	/**
	 * Placeholders are filled as subcup then edition, so getAllConferences passes its arguments in
	 * that order, not the order of its parameters.
	 */
	public static final Query getSubCupEditionConferences = new Query(ConferenceImpl.class, 345678, "SELECT div.* " + 
			"FROM cm.entityView_conferences AS div, cm.categories " + 
			"WHERE div.subCupId = %d " + 
			"AND div.editionId = %d " + 
			"AND div.categoryId = categories.id " + 
			"ORDER BY categories.age, categories.gender, div.rank");
	
	public static List<Conference> getAllConferences(Edition edition, SubCup subcup) {
		return getSubCupEditionConferences.getEntities(Conference.class, subcup, edition);
	}
	
	private String name;
	private int size;
	private int rank;
	private int suffix;
	
	public ConferenceImpl(DataSet rs) {
		super(rs);
		name = rs.getString("name");
		size = rs.getInt("size");
		suffix = rs.getInt("suffix");
		rank = rs.getInt("rank");
	}
	
	public Name getName() {
		// Starts from the parent division name and adds conference parts on top; suffix, nbrdiv
		// and area are holders, so their queries run only when those parts are read.
		CompositeName n = new CompositeName(super.getName());
		if (name == null || !name.equals("")) {
			n.add("name", name);
			n.add("shortname", name);
		}
		n.add("id", "" + id);
		n.add("size", "" + size);
		n.add("rank", "" + rank);
		n.add("suffix", new NameValueHolder() {
			@Override
			public String get() {
				// A named conference shows its suffix only when another conference in the same
				// group has the same name. For example, a count of 2 gives the suffix and a count
				// of 1 gives null. An unnamed conference always shows its suffix.
				if (name != null && name.length() > 0) {
					int value = query03.getIntValue(ConferenceImpl.this);
					if (value > 1) {
						return "" + suffix();
					} else {
						return null;
					}
				} else {
					return "" + suffix();
				}
			}
		});
		
		n.add("nbrdiv", new NameValueHolder() {

			@Override
			public String get() {
				String value = query03.getValue(ConferenceImpl.this);
				
				
				return value;
			}
		});
		
		n.add("area", new NameHolder() {
			@Override
			public Name get() {
				// The area part is null when the schedule area module is off or no area is
				// assigned.
				ConferenceAreaWrapper caw = new ConferenceAreaWrapper(ConferenceImpl.this);
				if (caw.isModuleUsed()) {
					Location area = caw.getArea();
					if (area != null) {
						return area.getName();
					}
				}
				return null;
			}
		});
		return n;
	}
	
	public void setName(String name) {
		this.name = name;
		set("cm.conferences", "name", name);
	}
	
	public int size() {
		return size;
	}

	public void setSize(int newSize) {
		setSize(newSize, true);
	}

	public void setSize(int newSize, boolean createMatches) {
		setSize(newSize, createMatches, true);
	}
	
	public void setSize(int newSize, boolean createMatches, boolean updateTransitions) {
		// Nothing happens when the size does not change, so none of the follow-up work runs.
		if (newSize != size) {
			int oldSize = size;
			// The field is updated before the task runs, so anything that reads size() during the
			// task sees the new value.
			size = newSize;
			set("cm.conferences", "size", size);
			
			TaskManager.me().run(new SetConferenceSizeTask(this, newSize, oldSize, updateTransitions));
			
			if (createMatches) {
				if (UpdateConferenceMatchesTask.shouldAutoUpdateMatches(this)) {
					UpdateConferenceMatchesTask.updateMatches(this, new ProgressAdapter());
				}
			}
			
			// Clears the cached entries for this division id on every cache, so team and match
			// lists are recomputed after the resize.
			CacheManager.me().broadcastClear(new CacheKey(Taints.division_id, new int[] {id}));
		}
	}


	public int suffix() {
		// Reads the suffix from the instance that byId returns for this id, not from this object's
		// own field.
		ConferenceImpl c = (ConferenceImpl)byId(id);
		return c.suffix;
	}

	public int rank() {
		return rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
		set("cm.conferences", "rank", rank);
	}

	/**
	 * Shifts the conferences between the old and new rank so the ranks stay consecutive. Moving
	 * from 2 to 4 lowers ranks 3 and 4 to 2 and 3. Moving from 4 to 2 raises ranks 2 and 3 to 3
	 * and 4. The list entry at fromRank is shifted as well, but the final setRank writes toRank
	 * last.
	 */
	public void moveToRank(int toRank) {
		int fromRank = rank;
		if (toRank == fromRank) return;
		
		List<Conference> conferences = Util.convertList(getLocalCategory().getDivisions());
		
		for (Conference conference : conferences) {
			//ignore conferences not in the range of change
			if (conference.rank() < fromRank && conference.rank() < toRank) {
				continue;
			}
			
			if (toRank < fromRank) {
				//everything that was in between increases
				if (conference.rank() > fromRank) {
					continue;
				}
				conference.setRank(conference.rank() + 1);
			} 
			else {
				//everything that was in between decreases
				if (conference.rank() > toRank) {
					continue;
				}
				
				conference.setRank(conference.rank() - 1);
			}
			
		}

		//now update this one
		setRank(toRank);
	}

	public List<TeamSlot> getSlots() {
		// Returns one slot per row of the team relation, ordered by conferenceRank.
		DataSet ds = query01.runQuery(this);
		List<TeamSlot> slots = new ArrayList<TeamSlot>();
		
		while (ds.next()) {
			slots.add(new TeamSlotImpl(ds));
		}
		
		return slots;
	}

	public List<BaseTeam> getTeams() {
		return query02.getEntities(BaseTeam.class, this);
	}

	public boolean isFull() {
		// Runs the team query on every call, and is true only when the team count equals the
		// configured size exactly.
		return getTeams().size() == size();
	}
	
	public List<CachedMatch> getCachedMatches() {
		return MatchCache.me().readMatches(getDivisionMatches.runQuery(this));
	}
	
	public Map<Team, Stage> getTargets() {
		// A LinkedHashMap keeps the team order from the results table, which is ordered by rank.
		Map<Team, Stage> map = new LinkedHashMap<Team, Stage>();
		
		Transitions t = getStage().getTransition();
		DataSet ds = getTable.runQuery(this);
		
		while (ds.next()) {
			Team team = (Team)EntityFactory.create(ds);
			int rank = ds.getInt("crank");
			
			// Looks up the stage transition for this conference at the team's result rank. For
			// example, rank 1 maps to whatever stage the transitions assign to first place.
			Transitions.StageLink link = t.getTarget(this, rank);
			
			map.put(team, link.getTargetStage());
		}
		
		return map;
	}
	
	public Division getTargetDivision(Team team) {
		// Gives null both when the team is not in this conference's results and when its rank has
		// no target stage.
		Stage targetStage = getTargets().get(team);
		if (targetStage != null) {
			return targetStage.getDivision(team);
		} else {
			return null; //no static target stage for team
		}
	}
	
	public boolean isElite() {
		return this.getSetting("eliteDivision").isTrue();
	}

	public List<Match> getMatches() {
		return getAllDivisionMatches.getEntities(Match.class, this);
	}

	public void updateRealTeams() {
		updateRealTeams.runQuery(id);
	}
	
	public List<CachedMatch> getCachedMatches(Team team) {
		// Reads all cached matches of the conference and keeps those where the team plays at home
		// or away.
		List<CachedMatch> matches = getCachedMatches();
		List<CachedMatch> teamMatches = new ArrayList<CachedMatch>();
		for (CachedMatch match : matches) {
			if (match.getHomeId() == team.getId() || match.getAwayId() == team.getId()) {
				teamMatches.add(match);
			}
		}
		
		return teamMatches;
	}

	public boolean hasTiedTeams() {
		return hasTiedTeams.getIntValue(this) > 0;
	}

	@Override
	public boolean hasFixedRanks() {
		// True when at least one fixed team-order row exists for this conference.
		return hasFixedTeams.getIntValue(this) > 0;
	}
	
	@Override
	public void setMatchLimit(int matchLimit) {
		getSetting("matchLimit").set(matchLimit);
	}

	@Override
	public int getMatchLimit() {
		return getSetting("matchLimit").getInt();
	}

	@Override
	public void setInheritResults(boolean inherit) {
		getSetting("inheritResults").set(inherit);
	}

	@Override
	public boolean getInheritResults() {
		return getSetting("inheritResults").isTrue();
	}
	
	@Override
	public void setInheritInternalResults(boolean inherit) {
		getSetting("inheritInternalResults").set(inherit);
	}

	@Override
	public boolean getInheritInternalResults() {
		return getSetting("inheritInternalResults").isTrue();
	}

	/**
	 * Bundles the slots and matches of a conference into a single result that the task manager can
	 * cache.
	 */
	@Local
	public static class GetConferenceMatchDataTask extends CachedTask {
		private static final long serialVersionUID = -5351922802698139619L;
		
		private Conference c;

		public GetConferenceMatchDataTask(Conference c) {
			this.c = c;
		}
		
		@Override
		protected TaskResult run(TaskListener listener, TaskCacheSession session) throws Exception {
			// Registers the result under the general taint, so it stays cached until that taint is
			// cleared.
			session.cacheMe(Taints.general);
			
			return new ObjectResult(new ConferenceMatchData(c.getSlots(), c.getMatches()));
		}

		@Override
		public Object getKey() {
			// The cache key comes from the conference, so every instance of the same conference
			// shares one cached result.
			return createKey(c);
		}
		
	}

	public ConferenceMatchData getConferenceMatchData() {
		// The task always returns an ObjectResult that wraps a ConferenceMatchData, which makes
		// both casts line up with run().
		ObjectResult result = (ObjectResult)TaskManager.me().run(new GetConferenceMatchDataTask(this));
		return (ConferenceMatchData)result.getResult();
	}
	
}
