/*
 * Rebuilds a conference's rounds and matches from a match template and runs the rebuild as a task
 * through the task manager. The static updateMatches picks the template: a positive matchLimit
 * setting uses the constraint calculator, and otherwise a series calculator built from team count
 * and vsCount is used. The edition-wide overload applies this to every conference of the chosen
 * categories. The task's run calls update, which saves and unschedules scheduled rounds, reuses
 * old rounds by index and old matches by team pair, removes whatever was not reused, and
 * reschedules rounds whose match count did not grow.
 */
package modules.cup.util;

import algorithm.match.ConstraintConferenceMatchesCalc;
import algorithm.match.MatchTemplate;
import algorithm.match.SeriesMatchesCalc;

import common.CountMap;
import common.ProgressListener;
import common.T;
import common.cache.Taint;
import common.cache.Taints;
import common.task.ClientTaskProgressListener;
import common.task.Local;
import common.task.LocalWhenDeveloping;
import common.task.LongRunning;
import common.task.Task;
import common.task.TaskListener;
import common.task.TaskManager;
import common.task.TaskProgressListener;
import common.task.TaskResult;

import db.Query;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import modules.EntityFactory;
import modules.common.iface.Location;
import modules.common.iface.Setting;
import modules.cup.iface.Category;
import modules.cup.iface.Conference;
import modules.cup.iface.Edition;
import modules.cup.iface.Match;
import modules.cup.iface.Round;
import modules.cup.iface.RuleTemplate;
import modules.cup.iface.SubCup;
import modules.cup.impl.ConferenceMatch;
import modules.cup.impl.MatchImpl;
import modules.cup.impl.RoundImpl;
import modules.cup.wrap.RoundTimeWrapper;

import renterio.schedulenew.component.SimpleScheduler;

/**
 * Update the conference's matches. Reuses existing matches and rounds where
 * possible, removes the old ones that no longer correspond to new ones and
 * reschedules rounds that were scheduled before.
 */
@LongRunning
@Local
@LocalWhenDeveloping
public class UpdateConferenceMatchesTask extends Task {

	private static final long serialVersionUID = -81871L;
	
	@Taint
	private static Query removeRounds = new Query(UpdateConferenceMatchesTask.class, 1, "DELETE FROM cm.rounds WHERE divisionId = %d AND rank > %d");

	/**
	 * The edition and subcup passed at the call site fill the two placeholders in that order.
	 */
	private static Query getConferences = new Query(UpdateConferenceMatchesTask.class, 2, "SELECT * FROM cm.entityView_conferences WHERE editionId = %d AND subcupId = %d");
	
	/**
	 * Runs once per scheduled round inside update, before any match is moved, so the round's old
	 * schedule entities are gone before rescheduling.
	 */
	@Taint({Taints.schedule, Taints.general})
	private final static Query unschedule = new Query(UpdateConferenceMatchesTask.class, 3, "SELECT cm.delete_scheduleEntities(0, %d)");

	private Conference conference;
	
	private MatchTemplate template;


	public UpdateConferenceMatchesTask(Conference conference,
			MatchTemplate template) {
		this.conference = conference;
		this.template = template;
	}

	
	/**
	 * Matches are updated automatically only when no match limit is set.
	 */
	public static boolean shouldAutoUpdateMatches (Conference conference) {
		
		// Any limit of zero or below counts as no limit and allows automatic updates.
		int matchLimit = conference.getSetting("matchLimit").getInt(); 
		
		if (matchLimit > 0) {
			return false;
		}
		
		return true;
		
	}
	
	public static void updateMatches(Conference conference, ProgressListener pl) {
		Edition edition = conference.getEdition();
		SubCup sc = conference.getSubCup();
		// Returns before the progress listener is begun, so no task runs and nothing is changed.
		if (!edition.hasStatusTag(sc, Edition.EditionStatusTags.Scheduling_started)) {
			return; // scheduling has not started yet
		}

		pl.begin(T.T("Skapar matcher..."), "", 0);

		RuleTemplate rt = conference.getLocalCategory().getRuleTemplate();
		boolean hide = rt.getHideTableResults();

		int matchLimit = conference.getSetting("matchLimit").getInt();

		MatchTemplate template = null;

		// A positive limit selects the constraint-based calculator; otherwise the series
		// calculator is used.
		if (matchLimit > 0) {
			ConstraintConferenceMatchesCalc matchCalc = new ConstraintConferenceMatchesCalc(matchLimit);
			matchCalc.calculate(conference, pl);
			
			int roundCount = conference.getSetting("roundCount").getInt();
			// A roundCount setting of 0 falls back to the rule template's round count; the series
			// branch below does the same.
			if (roundCount == 0) {
				roundCount = rt.getRoundCount();
			}
			
			if (roundCount > 0) {
				matchCalc.reduceRounds(roundCount, false, pl);
			} else {
				// no round count given: use as few rounds as the match count allows
				template = matchCalc.getTemplate();
				// Uses the fewest rounds in which each team plays at most once per round. For
				// example, 31 matches and 10 teams give 5 matches per round and ceil(31 / 5) = 7
				// rounds. The 1.0 factor makes the division fractional so that ceil rounds up, and
				// Math.max stops a division by zero when there are fewer than two teams.
				matchCalc.reduceRounds((int) Math.ceil(1.0 * template.getMatches().size()
						/ Math.max(conference.size()/2, 1)), true, pl);
			}
			template = matchCalc.getTemplate();
		}
		else {
			// With hidden table results and 14 or more teams, no matches are generated and the
			// task is not started.
			if (hide && conference.size() >= 14) {
				return;
			}

			Setting vsCountSetting = conference.getSetting("vsCount");
			int vsCount = rt.getVsCount();
			// The conference setting overrides the rule template's vsCount only when it is set and
			// positive.
			if (vsCountSetting.hasValue() && vsCountSetting.getInt() > 0) {
				vsCount = vsCountSetting.getInt();
			}
			
			SeriesMatchesCalc matchCalc = new SeriesMatchesCalc(conference.size(), vsCount);

			matchCalc.calculate(rt.getRoundTemplate());

			int roundCount = conference.getSetting("roundCount").getInt();
			if (roundCount == 0) {
				roundCount = rt.getRoundCount();
			}
			
			if (roundCount > 0) {
				matchCalc.reduceRounds(roundCount);
			}
			template = matchCalc.getMatches();
		}

		UpdateConferenceMatchesTask task = new UpdateConferenceMatchesTask(conference, template);
		TaskManager.me().run(task, new ClientTaskProgressListener(pl));

		pl.end(null);
	}

	/**
	 * Only conferences whose local category is in the list are updated, but progress advances by
	 * one for every conference, skipped ones included.
	 */
	public static void updateMatches(Edition edition, SubCup subcup, List<Category> categories, ProgressListener pl) {
		List<Conference> conferences = getConferences.getEntities(Conference.class, edition, subcup);
		pl.begin(T.T("Uppdaterar matcher i klasserna"), T.T("Uppdaterar klassernas alla matcher..."), conferences.size());
		for (Conference c : conferences) {
			if (categories.contains(c.getLocalCategory())) updateMatches(c, pl);
			pl.work(1);
		}
		pl.end(null);
	}

	@Override
	public TaskResult run(TaskListener tl) throws Exception {
		TaskProgressListener pl = new TaskProgressListener(tl);

		update(conference, pl);
		return null;
	}

	private void update(Conference conference, ProgressListener pl) {
		pl.begin(T.T("Skapar matcher..."), "", 0);	
			
		// build a list of the current matches (for later deletion)
		List<Match> oldMatches = conference.getMatches();
		// Old rounds are reused by position, so this list's order decides which existing round
		// takes each template round index.
		List<Round> oldRounds = conference.getRounds();

		// match counts of the scheduled rounds, used to decide on rescheduling
		CountMap<Round> oldRoundSizes = new CountMap<Round>();
		
		// These maps keep the date, location and length of each scheduled round so that the same
		// schedule can be restored after the rebuild.
		HashMap<Round, Calendar> dates = new HashMap<Round, Calendar>();
		HashMap<Round, Location> locations = new HashMap<Round, Location>();
		HashMap<Round, Long> lengths = new HashMap<Round, Long>();
		
		
		for (Round r : oldRounds) {
			RoundTimeWrapper rtw = new RoundTimeWrapper(r);
			
			// remember the schedule of scheduled rounds
			if (rtw.isScheduled()) {
				dates.put(r, rtw.getDate());
				locations.put(r, rtw.getLocation());
				lengths.put(r, rtw.getLength());
				
				// The size is taken before any match moves, so it is the count the round had while
				// it was scheduled.
				oldRoundSizes.put(r, r.getMatches().size());
				// unschedule the round
				unschedule.runQuery(r);
			}
		}

		List<Round> rounds = new ArrayList<Round>();

		// A new round is appended at index rounds.size() but looked up by e.getRound(). Lookups
		// line up only if entries arrive in ascending round order without gaps.
		template.sortMatches();
		
		for (MatchTemplate.Entry e : template.getMatches()) {
			Round round = null;
			
			// For example, when the first round-1 entry arrives after the round-0 entries,
			// rounds.size() is 1, so oldRounds.get(1) is reused if it exists; otherwise a new
			// round is created.
			if (e.getRound() < rounds.size()) { // if we have already created it
				round = rounds.get(e.getRound());
				round.setRank(e.getRound());
			} else if (e.getRound() < oldRounds.size()) {
				round = oldRounds.get(e.getRound()); // reuse the old ones
				round.setRank(e.getRound());
				rounds.add(round);
			} else {
				// create the round
				round = EntityFactory.construct(RoundImpl.class, conference, e.getRound());
				rounds.add(round);
			}

			// Reuse existing match
			List<Match> matches = ConferenceMatch.getMatches(conference, e.getFirst(), e.getSecond());
			Match match = null;
			for ( Match m : matches) {
				// A match reused by an earlier entry has already been removed from oldMatches, so
				// two entries with the same team pair, as with a vsCount of 2, get separate
				// matches.
				if (oldMatches.contains(m)) {
					match = m;
					break;
				}
			}
			
			if (match == null) {
				// Create new match
				match = EntityFactory.construct(MatchImpl.class, round, e.getRoundRank());
				ConferenceMatch cMatch = new ConferenceMatch(match);
				cMatch.setTeamPositions(e.getFirst(), e.getSecond());
			}
			else {
				match.setRound(round);
				match.setRoundRank(e.getRoundRank());
				
				// Do not remove this match
				oldMatches.remove(match);
			}
		}

		// remove the old matches that were not reused
		for (Match m : oldMatches) {
			// Only matches that no template entry claimed are left here.
			m.remove();
		}

		// remove rounds no longer being used
		for (Round r : oldRounds) {
			// Old rounds whose index is beyond the template's highest round are deleted.
			if (!rounds.contains(r)) {
				r.remove();
			}
		}

		// reschedule previously scheduled rounds that have not gained matches
		for (Round r : rounds) {
			// A round scheduled with 5 matches that now has 4 or 5 gets its old location, date and
			// length back; if it now has 6, it stays unscheduled. Newly created rounds are not in
			// the map and are never scheduled here.
			if (oldRoundSizes.containsKey(r) && oldRoundSizes.get(r) >= r.getMatches().size()) {
				SimpleScheduler.schedule(r, locations.get(r), 
						dates.get(r), lengths.get(r));
			}
		}

		pl.end(null);

	}

}
