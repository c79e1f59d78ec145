/*
 * Builds a Diff2 non-overlap over the matches of one edition day and size from the lists of times,
 * locations, durations and resources, and reports its failures through a progress listener. The
 * no-argument handleFailure counts failures in failureRate, which handleHighFailureRate reports as
 * a warning and resetFailureRate clears. The overload taking a variable reports an error instead.
 * Both messages name the constraint through describe().
 */
package algorithm.jacop.constraints.cupmanager;

import algorithm.jacop.constraints.CupManagerSchedulingConstraint;
import algorithm.jacop.constraints.Diff2;
import algorithm.jacop.core.Store;
import algorithm.jacop.core.Variable;

import common.ProgressListener;
import common.T;

import java.util.List;

import modules.cup.iface.EditionDay;
import modules.schedule.iface.Size;

import org.jacop.core.IntVar;

/**
 * The matches of one edition day and arena size as rectangles (time, location, duration,
 * resources) that must not overlap. Its failures name the day and the size.
 */
public class Diff2ScheduleDay extends Diff2 implements CupManagerSchedulingConstraint {

	private EditionDay day;

	private Size size;

	/**
	 * Counts failures since the last resetFailureRate(); only the no-argument handleFailure raises
	 * it.
	 */
	private int failureRate;

	public Diff2ScheduleDay(Store store, EditionDay day, Size size, List<? extends IntVar> times, List<? extends IntVar> locations,
			List<? extends IntVar> durations, List<? extends IntVar> resources) {
		super(store, times, locations, durations, resources);
		this.day = day;
		this.size = size;
	}

	@Override
	public EditionDay getEditionDay() {
		return day;
	}

	@Override
	public Size getSize() {
		return size;
	}

	private String describe() {
		// Formats the day's name with a weekday, day and month pattern and takes the size's "name"
		// entry, so both messages identify the same day and size.
		return T.T("X, planstorlek Y", day.getName().format("<'weekday'> <'day'>/<'month'>"), size.getName().get("name"));
	}

	@Override
	public void handleFailure(Variable varWithMinDomain, ProgressListener progressListener) {
		// The variable argument is not used, and the count is left unchanged; the error names only
		// the day and size.
		progressListener.message(T.T("Det gick inte att genomföra schemaläggningen eftersom några av inställningarna är motstridiga."),
				ProgressListener.ProgressPriority.Error, T.T("Matcherna får inte plats: X", describe()), null);
	}

	@Override
	public void handleHighFailureRate(ProgressListener progressListener) {
		progressListener.message(T.T("Svåra villkor"), ProgressListener.ProgressPriority.Warning,
				T.T("Matcherna fick inte plats Y gånger: X", describe(), failureRate), null);
	}

	@Override
	public void handleFailure() {
		failureRate++;
	}

	@Override
	public int getFailureRate() {
		return failureRate;
	}

	@Override
	public void resetFailureRate() {
		failureRate = 0;
	}
}
