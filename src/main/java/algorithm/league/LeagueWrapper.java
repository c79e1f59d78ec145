/*
 * Wraps a league as a conference so it can be scored against time alternatives. getContentWith
 * runs query01 for the alternative's date and this conference and takes timeCount from the first
 * row. It caches the result per date in milliseconds, so each date queries the database once per
 * wrapper. getContentWith2 does the same work without the cache.
 */
package algorithm.league;

import algorithm.conference.ConferenceWrapper;

import db.DataSet;
import db.Filter;
import db.Query;

import java.util.HashMap;
import java.util.Map;

import modules.cup.iface.League;
import modules.cup.iface.TimeAlternative;

public class LeagueWrapper extends ConferenceWrapper implements TimeGroup {
	@Filter("wt=%tQ")
	private static final Query query01 = new Query(
			LeagueWrapper.class,
			1,
			"SELECT COUNT(*) AS timeCount, cm.rel_teamTimes.weekTime AS wt "+
			" FROM cm.rel_conferenceTeams, cm.rel_teamTimes "+
			" WHERE cm.rel_conferenceTeams.teamId = cm.rel_teamTimes.teamId "+
			" AND cm.rel_conferenceTeams.conferenceId = %d GROUP BY wt\n");
	private Map<Long, Integer> countMap = new HashMap<Long, Integer>();

	public LeagueWrapper(League league) {
		super(league);
	}

	public int getContentWith2(TimeAlternative alternative) {
		DataSet ds = query01.runQuery(alternative.getDate(), conference);
		if (ds.next()) {
			int count = ds.getInt("timeCount");
			return count;
		} else {
			return 0;
		}

	}
	
	public int getContentWith(TimeAlternative alternative){
		if(!countMap.containsKey(alternative.getDate().getTime())){
			DataSet ds = query01.runQuery(alternative.getDate(), conference);
			// With no row, 0 is cached as well, so the same date is not queried again.
			if(!ds.next()) {
				countMap.put(alternative.getDate().getTime(), 0);
				return 0;
			}
			int count = ds.getInt("timeCount");
			countMap.put(alternative.getDate().getTime(), count);
		}
		return countMap.get(alternative.getDate().getTime());
	}

	public League getSubject() {
		return (League) conference;
	}

}
