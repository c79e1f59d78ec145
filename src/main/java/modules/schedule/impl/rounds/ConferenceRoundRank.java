/*
 * Round rank within a division: the division size supplies category, stage and team count to the
 * base class.
 */
package modules.schedule.impl.rounds;

import common.T;
import common.Util;

public class ConferenceRoundRank extends RoundRank {
	private DivisionSize size;

	public ConferenceRoundRank(DivisionSize size, int roundRank) {
		super(size.getCategory(), size.size, roundRank, size.getStage());
		this.size = size;
	}

	public DivisionSize getDivisionSize() {
		return size;
	}

	public String toString() {
		// Rank 0 prints as round 1.
		return T.T("Omgång X", (roundRank + 1));
	}

	public boolean equals(Object o) {
		if (o instanceof ConferenceRoundRank) {
			return ((ConferenceRoundRank) o).size.equals(size)
					&& ((ConferenceRoundRank) o).roundRank == roundRank
					&& Util.equals(category, ((ConferenceRoundRank) o).category);
		}
		return false;
	}

	public int hashCode() {
		// Division hash 10 and rank 2 give 10 + 2 + 10 = 22.
		return size.hashCode() + roundRank + size.hashCode();
	}
}
