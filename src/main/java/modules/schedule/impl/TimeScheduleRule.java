/*
 * A schedule rule that keeps one time window per edition day in the rule's stored data, keyed by
 * the day's id. Windows are read and written through the base class getData/setData.
 * imposeConstraints turns the stored ids into EditionDay entities paired with (from, to) tuples,
 * and passes the same limits to the scheduler for the rule's categories, divisions and teams.
 */
package modules.schedule.impl;

import algorithm.schedule.ConstraintScheduler;

import common.Tuple;

import db.DataSet;

import java.util.HashMap;
import java.util.Map;

import modules.common.EntityTable;
import modules.cup.iface.Category;
import modules.cup.iface.Division;
import modules.cup.iface.EditionDay;
import modules.cup.iface.Team;
import modules.cup.impl.EditionDayImpl;

@EntityTable("sched.schedulerules")
public class TimeScheduleRule extends ScheduleRuleImpl {

	private static final long serialVersionUID = 5657722790195771551L;

	public static class TimeInterval {
		/**
		 * The no-argument constructor leaves both bounds at 0.
		 */
		public long from, to;

		public TimeInterval(long from, long to) {
			this.from = from;
			this.to = to;
		}

		public TimeInterval() {

		}
	}

	public static class TimeData {
		public Map<Integer, TimeInterval> times = new HashMap<>();
	}

	public TimeScheduleRule(DataSet rs) {
		super(rs);
	}

	/**
	 * If no window is stored for the day, a new interval with from = 0 and to = 0 is returned, and
	 * it is not added to the data.
	 */
	public TimeInterval getTimeInterval(EditionDay day) {
		TimeData data = getData(TimeData.class);
		if(data.times.containsKey(day.getId()))
			return data.times.get(day.getId());
		return new TimeInterval();
	}

	/**
	 * Reads the data, stores the interval under the day's id (replacing any earlier window for
	 * that day), then passes the whole data object to setData.
	 */
	public void setTimeInterval(EditionDay day, TimeInterval interval) {
		TimeData data = getData(TimeData.class);
		data.times.put(day.getId(), interval);
		setData(data);
	}

	@Override
	public String getDescription() {
		TimeData data = getData(TimeData.class);
		return common.T.T("Speltid begr\u00e4nsad");
	}

	/**
	 * Each stored day id is loaded as an EditionDay through EditionDayImpl.SQL; a rule with no
	 * stored days gives an empty map.
	 */
	private Map<EditionDay, Tuple<Long, Long>> getTimes() {
		TimeData data = getData(TimeData.class);
		Map<EditionDay, Tuple<Long, Long>> times = new HashMap<>();
		for(Integer day : data.times.keySet()) {
			TimeInterval interval = data.times.get(day);
			times.put(EditionDayImpl.SQL.getEntity(day), Tuple.create(interval.from, interval.to));
		}
		return times;
	}

	@Override
	public Object getData() {
		return getData(TimeData.class);
	}

	@Override
	public void imposeConstraints(ConstraintScheduler scheduler) {

		// getTimes is called once per scope, so the day map is rebuilt three times, but every
		// scope receives the same windows.
		scheduler.imposeTeamTimeLimits(getTimes(), getCategories().toArray(new Category[0]));
		scheduler.imposeTeamTimeLimits(getTimes(), getDivisions().toArray(new Division[0]));
		scheduler.imposeTeamTimeLimits(getTimes(), getTeams().toArray(new Team[0]));
	}
}
