/*
 * Ranks the rounds of each division in an edition's initial stage by how late their teams arrive.
 * Every match row adds two values to its round: the edition-day index of the later-arriving team's
 * arrival, divided by a match count; and that team's arrival time measured from the start of the
 * first play day. Rounds are then sorted within each division by the square root of the first sum,
 * with the second sum breaking ties. The sorted position becomes the round's rank, and the last
 * round of each division is also put in lastRounds.
 */
package algorithm.schedule;

import common.Util;
import common.context.Context;
import common.task.Local;
import common.task.Task;
import common.task.TaskListener;
import common.task.TaskResult;

import db.DataSet;
import db.Query;
import db.QueryFilter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.EntityFactory;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.Round;
import modules.cup.iface.SubCup;
import modules.cup.impl.RoundImpl;
import modules.regman.impl.ArrivalMethod;
import modules.regman.impl.forms.team.TeamArrivalSubFormImpl;

@Local
public class GetRoundRankTask extends Task {
	private static final long serialVersionUID = 6112948030286906983L;

	/**
	 * roundRanks maps a round id to its 0-based position within its division; a round met in more
	 * than one division keeps the rank from the division handled last.
	 */
	public static class GetRoundRankResult extends TaskResult {

		private static final long serialVersionUID = -3660818066103845267L;

		public HashMap<Integer, Integer> roundRanks = new HashMap<Integer, Integer>();

		public Set<Integer> lastRounds = new HashSet<Integer>();

	}

	/**
	 * The three %d placeholders take edition, subcup and stage in the order runQuery gets them.
	 * Rows come back in round rank order, so the LinkedHashMaps below first see rounds in that
	 * order, and the stable sort keeps that order for full ties.
	 */
	private static final Query getMatches = new Query(GetRoundRankTask.class, 0,
			"SELECT * FROM cash.matches, cm.rounds WHERE rounds.id = matches.roundId AND editionId = %d AND subcupId = %d AND stageId = %d" +
			"\tORDER BY rounds.rank");

	private Edition edition;

	private SubCup subcup;

	private TeamArrivalSubFormImpl form;

	public GetRoundRankTask(final Edition edition, final SubCup subcup, final TeamArrivalSubFormImpl form) {
		this.edition = edition;
		this.subcup = subcup;
		this.form = form;
	}

	@Override
	public TaskResult run(TaskListener listener) throws Exception {
		GetRoundRankResult result = new GetRoundRankResult();
		DataSet ds = getMatches.runQuery(edition, subcup, edition.getInitialStage());
		DataSet teamDs = getMatches.runQuery(edition, subcup, edition.getInitialStage());

		ds.filter(new QueryFilter("divisionId", ""));

		for (final String divisionId : ds.getFilterKeys("divisionid")) {
			
			ds.filter(new QueryFilter("divisionid", divisionId));
			
			Map<String, Double> overdueValues = new LinkedHashMap<String, Double>();
			Map<String, Double> timeValues = new LinkedHashMap<String, Double>();
			while (ds.next()) {
				String roundId = ds.getString("roundId");
				int homeId = ds.getInt("homeId");
				int awayId = ds.getInt("awayId");

				long homeTime = getArrivalTime(homeId);
				long awayTime = getArrivalTime(awayId);

				Calendar c = null;
				int opponentMatchCount = 0;
				
				// The team that arrives later, or the away team when both times are equal,
				// supplies the date; the other team's matches in this round are counted as home
				// plus away.
				if (homeTime > awayTime) {
					c = Util.createFromMillis(homeTime);
						teamDs.filter(new QueryFilter("homeId", "" + awayId), new QueryFilter("roundId", roundId));
					opponentMatchCount = teamDs.getSize();
						teamDs.filter(new QueryFilter("awayId", "" + awayId), new QueryFilter("roundId", roundId));
					opponentMatchCount += teamDs.getSize();
				} else {
					c = Util.createFromMillis(awayTime);
						teamDs.filter(new QueryFilter("homeId", "" + homeId), new QueryFilter("roundId", roundId));
					opponentMatchCount = teamDs.getSize();
						teamDs.filter(new QueryFilter("awayId", "" + homeId), new QueryFilter("roundId", roundId));
					opponentMatchCount += teamDs.getSize();
				}

				EditionDay day = edition.getEditionDay(c.getTime());
				double overdueValue = 0;
				if (day != null) {
					// Example: arrival on day index 3 with a count of 2 gives max(2, 0) / 2 = 1.0;
					// days with index 1 or lower add 0.
					overdueValue = Math.max(day.getIndex() - 1.0, 0.0) / opponentMatchCount;
				}
				if (!overdueValues.containsKey(roundId)) {
					overdueValues.put(roundId, overdueValue);
				} else {
					overdueValues.put(roundId, overdueValue + overdueValues.get(roundId));
				}

				double timeValue = 0;
				if (day != null) {
					// Milliseconds from the beginning of the first play day to the arrival. It
					// stays 0 when the arrival falls on no edition day.
					timeValue = (c.getTimeInMillis() - edition.getPlayDays().get(0).getBeginningOfDay().getTimeInMillis());
				}
				if (!timeValues.containsKey(roundId)) {
					timeValues.put(roundId, timeValue);
				} else {
					timeValues.put(roundId, timeValue + timeValues.get(roundId));
				}
			}

			for (String roundId : overdueValues.keySet()) {
				// Summed values become their square roots before sorting, e.g. 1.0 + 3.0 = 4.0
				// becomes 2.0.
				overdueValues.put(roundId, Math.sqrt(overdueValues.get(roundId)));
				if (overdueValues.get(roundId) > 0 && Context.getContext().isDeveloperContext()) {
					Round round = EntityFactory.get(Util.toInt(roundId), RoundImpl.class);
				}
			}

			
			List<String> rounds = new ArrayList<String>(overdueValues.keySet());
			Collections.sort(rounds, new Comparator<String>() {

				@Override
				public int compare(String roundA, String roundB) {
					int result = overdueValues.get(roundA).compareTo(overdueValues.get(roundB));
					if (result == 0) {
						return timeValues.get(roundA).compareTo(timeValues.get(roundB));
					}
					return result;
				}
				
			});
			
			for (int i = 0; i < rounds.size(); i++) {
				String roundId = rounds.get(i);
				result.roundRanks.put(Util.toInt(roundId), i);
				// Only the highest-ranked round of the current division is marked as a last round.
				if (i == rounds.size() - 1) {
					result.lastRounds.add(Util.toInt(roundId));
				}
			}
		}
		return result;
	}


	/**
	 * Reads the arrival method from the lastValues hstore of the team's first arrival row, or the
	 * name of ArrivalMethod.None when there is no row.
	 */
	private String getArrivalMethod(final int teamId) {
		final DataSet ds = ConstraintScheduler.getArrivalTimeFromArrivalPost.runQuery(teamId, form, edition, subcup);

		if (ds.next()) {
			return ds.getHstoreValues("lastValues").get("" + TeamArrivalSubFormImpl.TeamArrivalFields.ArrivalMethod);
		} else {
			return "" + ArrivalMethod.None;
		}
	}

	/**
	 * An arrival time of 0 is returned when the team has no arrival row.
	 */
	private long getArrivalTime(final int teamId) {
		final DataSet ds = ConstraintScheduler.getArrivalTimeFromArrivalPost.runQuery(teamId, form, edition, subcup);

		if (ds.next()) {
			return Util.toLong(ds.getHstoreValues("lastValues").get("" + TeamArrivalSubFormImpl.TeamArrivalFields.ArrivalTime));
		} else {
			return 0;
		}
	}
}
