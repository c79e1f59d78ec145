/*
 * Round rank in a playoff stage, holding the stage with its playoff type; no division size
 * applies, so the base size is -1.
 */
package modules.schedule.impl.rounds;

import common.Util;
import common.name.Formatter;

import modules.cup.iface.Category;
import modules.cup.iface.PlayoffStage;

public class PlayoffRoundRank extends RoundRank {
	/**
	 * Same object as the inherited stage field, kept with the narrower PlayoffStage type.
	 */
	public final PlayoffStage stage;

	public PlayoffRoundRank(PlayoffStage stage, int roundRank) {
		super(-1, roundRank, stage);
		this.stage = stage;
	}

	public PlayoffRoundRank(Category category, PlayoffStage stage, int roundRank) {
		super(category, -1, roundRank, stage);
		this.stage = stage;
	}

	public PlayoffStage getStage() {
		return stage;
	}

	public String toString() {
		// OBS namnet
		Formatter f = new Formatter("final(10,sv)");
		return f.format("" + roundRank);
	}

	public boolean equals(Object o) {
		if (o instanceof PlayoffRoundRank) {
			return ((PlayoffRoundRank) o).stage.equals(stage)
					&& ((PlayoffRoundRank) o).roundRank == roundRank
					&& Util.equals(category, ((PlayoffRoundRank) o).category);
		}
		return false;
	}

	public int hashCode() {
		// Category is left out, so ranks differing only by category share a hash; stage hash 50
		// and rank 2 give 52.
		return stage.hashCode() + roundRank;
	}
}
