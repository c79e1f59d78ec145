/*
 * Parses a comma-separated schedule whose entries are either "HH:MM-HH:MM" ranges or single
 * "HH:MM" times into a list of millisecond pairs, and formats such a list back to text. Equality
 * and hashing follow the list, so order matters.
 */
package modules.cup.iface.ruletemplate;

import common.Util;

import java.util.ArrayList;
import java.util.List;

public class TimeIntervals {
	public static class TimeInterval {
		public final long from, to;

		public TimeInterval(long from, long to) {
			this.from = from;
			this.to = to;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof TimeInterval) {
				return (from == ((TimeInterval)obj).from) && (to == ((TimeInterval)obj).to);
			}
			
			return false;
		}

		@Override
		public int hashCode() {
			// Consistent with equals, since both fields feed the sum.
			return (int)from + (int)(to * 13);
		}
	}

	private List<TimeInterval> intervals = new ArrayList<>();
	
	public static TimeIntervals toIntervals(String string) {
		// A null or empty string yields an empty list instead of one bad interval.
		if (Util.isNullOrEmpty(string)) return new TimeIntervals();
		String[] strings = string.split(",");
		TimeIntervals inv = new TimeIntervals();
		for (String s : strings) {
			inv.intervals.add(toInterval(s));
		}
		
		return inv;
	}

	public static String toString(TimeIntervals intervals) {
		List<String> strings = new ArrayList<>();
		for (TimeInterval interval : intervals.getIntervals()) {
			// A single time keeps to at -1, so any negative end is written as a single time.
			if (interval.to >= 0) {
				strings.add(Util.formatTime(interval.from) + "-" + Util.formatTime(interval.to));
			} else {
				strings.add(Util.formatTime(interval.from));
			}
		}
		
		return Util.join(strings, ",");
	}

	
	/**
	 * Anything that is not exactly one of the two shapes, after trimming, becomes (-1, -1). A
	 * range splits at fixed offsets: characters 0 to 4 are the start and 6 to 10 are the end.
	 */
	public static TimeInterval toInterval(String interval) {
		interval = interval.trim();
		
		long from = -1, to = -1;
		if (interval.matches("^\\d\\d:\\d\\d-\\d\\d:\\d\\d$")) {
			from = Util.parseTime(interval.substring(0, 5));
			to = Util.parseTime(interval.substring(6, 11));
		} else if (interval.matches("^\\d\\d:\\d\\d$")) {
			from = Util.parseTime(interval);
		}
		
		return new TimeInterval(from, to);
	}

	
	/**
	 * Returns the live list, so callers' changes alter this object.
	 */
	public List<TimeInterval> getIntervals() {
		return intervals;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof TimeIntervals) {
			return Util.equals(intervals, ((TimeIntervals)obj).intervals);
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return intervals.hashCode();
	}

}
