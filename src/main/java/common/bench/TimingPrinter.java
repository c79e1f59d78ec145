/*
 * Prints a TimedTask tree to standard output as an indented list. Each non-root line shows min /
 * mean / max run durations, and a task with children is followed by an unaccounted line showing
 * its own times minus the sum of its children's.
 */
package common.bench;

import common.Util;

import java.io.PrintStream;

public class TimingPrinter {

	public void printTree(TimingProgressListener tpl) {
		if (!TimingProgressListener.enabled)
			return;
		TimingProgressListener.TimedTask root = tpl.getRoot();
		printNode(root, 0, System.out);
		System.out.println();
	}

	public void printNode(TimingProgressListener.TimedTask node, int level, PrintStream ps) {
		String name = node.getName();
		TimingProgressListener.Runs runs = node.getRuns();
		long min = runs.minDuration();
		long max = runs.maxDuration();
		long mean = runs.meanDuration();
		if (level > 0) {
			String prefix = " " + Util.pad("", " ", level * 3) + "+ " + name + ": ";
			// Pads the name part toward column 29 so that times line up across levels.
			String timeIndent = Util.pad("", " ", 29 - prefix.length());
			ps.println(prefix + timeIndent + Util.pad(min, " ", 5) + " / " + Util.pad(mean, " ", 5) + " / " + Util.pad(max, " ", 5));
		} else {
			ps.println(Util.pad("", " ", level * 3) + " + " + name);
		}
		for (TimingProgressListener.TimedTask sub : node.getChildren()) {
			printNode(sub, level + 1, ps);
			// Subtracting each child's figures leaves the time spent in this task outside its
			// children; each statistic is subtracted separately, so the results can be negative.
			min -= sub.getRuns().minDuration();
			max -= sub.getRuns().maxDuration();
			mean -= sub.getRuns().meanDuration();
		}
		if (level > 0 && !node.getChildren().isEmpty()) {
			String prefix = " " + Util.pad("", " ", level * 3) + "   unacc. ";
			String timeIndent = Util.pad("", " ", 27 - prefix.length());
			ps.println(prefix + timeIndent + " (" + Util.pad(min, " ", 5) + " / " + Util.pad(mean, " ", 5) + " / " + Util.pad(max, " ", 5)
					+ ")");
		}
	}

}
