/*
 * Records wall-clock timings of nested named tasks as a tree, acting as a ProgressListener. begin
 * moves to the named child of the current task, creating it on first use, and pushes a new Run.
 * end pops and closes the latest Run and moves back to the parent, so begin and end calls must
 * nest like brackets. Copies share the root tree but keep their own current task and run stack,
 * which lets each thread record into one tree. All recording is skipped unless the static enabled
 * flag is set.
 */
package common.bench;

import common.ProgressListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class TimingProgressListener implements ProgressListener {
	public static long currentTime() {
		return System.currentTimeMillis();
	}

	public class Run {
		private long	start	= 0;
		private long	end		= 0;

		public Run() {
			start = currentTime();
		}

		synchronized public void end() {
			end = currentTime();
		}

		synchronized public long getEnd() {
			return end;
		}

		synchronized public long getDuration() {
			return end - start;
		}
	}

	public class Runs {
		private List<Run>	runs	= new ArrayList<Run>();

		synchronized public Run addRun() {
			Run run = new Run();
			runs.add(run);
			return run;
		}

		synchronized public long minDuration() {
			long minDuration = Long.MAX_VALUE;
			for (Run run : runs) {
				// The first run of each task is left out of min, max and total, and so are runs
				// still open (end still 0). With runs of 50, 30 and 40 ms, min is 30 and max is
				// 40; if no run qualifies, min stays Long.MAX_VALUE.
				if (run.end > 0 && run != runs.get(0)) {
					minDuration = Math.min(minDuration, run.getDuration());
				}
			}
			return minDuration;
		}

		synchronized public long maxDuration() {
			long maxDuration = 0;
			for (Run run : runs) {
				if (run.end > 0 && run != runs.get(0)) {
					maxDuration = Math.max(maxDuration, run.getDuration());
				}
			}
			return maxDuration;
		}

		synchronized public long totalDuration() {
			long totalDuration = 0;
			for (Run run : runs) {
				if (run.end > 0 && run != runs.get(0)) {
					totalDuration += run.getDuration();
				}
			}
			return totalDuration;
		}

		synchronized public long meanDuration() {
			if (runs.size() <= 1)
				return 0;
			// Divides by every run except the first, open ones included; with runs 50, 30 and 40
			// the mean is 70 / 2 = 35.
			return totalDuration() / (runs.size() - 1);
		}

		synchronized public void clear() {
			runs.clear();
		}
	}

	public class TimedTask {
		private Runs					runs		= new Runs();
		private String					name;
		private Map<String, TimedTask>	children	= new LinkedHashMap<String, TimedTask>();
		private TimedTask				parent;

		public TimedTask(String name, TimedTask parent) {
			this.name = name;
			this.parent = parent;
		}

		synchronized public Run addRun() {
			return runs.addRun();
		}

		synchronized public List<TimedTask> getChildren() {
			List<TimedTask> tasks = new ArrayList<TimedTask>();
			for (String name : children.keySet()) {
				tasks.add(children.get(name));
			}
			return tasks;
		}

		/**
		 * Children are keyed by name, so repeated begin calls with the same name under one parent
		 * add runs to one node, and LinkedHashMap keeps first-use order for printing.
		 */
		synchronized public TimedTask sub(String name) {
			TimedTask task = children.get(name);
			if (task == null) {
				task = new TimedTask(name, this);
				children.put(name, task);
			}
			return task;
		}

		synchronized public TimedTask getParent() {
			return parent;
		}

		synchronized public String getName() {
			return name;
		}

		synchronized public Runs getRuns() {
			return runs;
		}

		synchronized public void clear() {
			runs.clear();
			children.clear();
		}
	}

	public static boolean		enabled	= false;
	private TimedTask			root;
	private TimedTask			current;
	/**
	 * One open run per begin not yet ended, matching the path from the root to current.
	 */
	private Stack<Run>			currentRun;

	public TimingProgressListener() {
		root = new TimedTask("Root", null);
		current = root;
		currentRun = new Stack<Run>();
	}

	/**
	 * Shares the given listener's tree but starts at the root with its own empty run stack.
	 */
	public TimingProgressListener(TimingProgressListener tpl) {
		this.root = tpl.root;
		current = root;
		currentRun = new Stack<Run>();
	}

	@Override
	public void begin(String name, String description, int expectedLength) {
		if (!enabled)
			return;
		current = current.sub(name);
		currentRun.push(current.addRun());
	}

	@Override
	public void end(String optionalName) {
		if (!enabled)
			return;
		// Calling end more often than begin makes pop throw EmptyStackException.
		currentRun.pop().end();
		current = current.getParent();
	}

	@Override
	public void work(int length) {
	}

	public void begin(String name) {
		begin(name, "", 0);
	}

	public void endBegin(String name) {
		end();
		begin(name);
	}

	public void end() {
		end("");
	}

	public TimedTask getRoot() {
		return root;
	}

	public void clear() {
		root.clear();
	}

	public TimingProgressListener copy() {
		return new TimingProgressListener(this);
	}

	/** Ends every run that is still open. */
	public void stop() {
		// Testing enabled on each pass is needed because end does nothing when disabled, so the
		// stack would never empty.
		while (enabled && !currentRun.isEmpty())
			end();
	}

	@Override
	public void set(String name, String value) {
	}

	@Override
	public void set(String name, int value) {
	}

	@Override
	public void increase(String name, int value) {
	}

	@Override
	public void message(String group, ProgressPriority priority, String message, Serializable value) {
	}

	@Override
	public int confirm(String question, String... choices) {
		// Always answers with choice index 0.
		return 0;
	}

}
