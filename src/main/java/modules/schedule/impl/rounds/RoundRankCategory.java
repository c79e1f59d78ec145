/*
 * Couples a round rank with a category so matches can be looked up by both; equality ignores the
 * round rank's own category and uses this object's category instead.
 */
package modules.schedule.impl.rounds;

import java.io.Serializable;
import java.util.List;

import modules.cup.iface.Category;
import modules.cup.iface.EditionDay;
import modules.cup.iface.Match;
import modules.cup.impl.MatchImpl;

public class RoundRankCategory implements Serializable {
	private static final long serialVersionUID = 113923123L;
	private RoundRank roundRank;
	private Category category;

	public RoundRankCategory(RoundRank roundRank, Category category) {
		this.roundRank = roundRank;
		this.category = category;
	}

	public RoundRank getRoundRank() {
		return roundRank;
	}

	public Category getCategory() {
		return category;
	}

	public void removeEditionDay(EditionDay day) {
		// TODO skall denna finnas kvar?
	}

	public void addEditionDay(EditionDay day) {
		// TODO skall denna finnas kvar?
	}

	public String toString() {
		return category.getName().get("shortName");
	}

	public boolean equals(Object o) {
		if (o instanceof RoundRankCategory) {
			return RoundRank.equalsWithoutCategory(((RoundRankCategory) o).roundRank,
					roundRank)
					&& ((RoundRankCategory) o).category.equals(category);
		}
		return false;
	}

	public int hashCode() {
		// Uses size, rank and category, the same parts equals checks; size 4 and rank 1 give 2892
		// + 7251 = 10143 plus the category hash, and a playoff size of -1 adds -723.
		return roundRank.getSize() * 723 + roundRank.getRoundRank() * 7251
				+ category.hashCode();
	}

	public List<Match> getMatches(int editionId, int subcupId) {
		// Passes this object's category, not the round rank's, together with the round rank's
		// stage, rank and size.
		return MatchImpl.byRoundRank(category, roundRank.stage, editionId, subcupId,
				roundRank.getRoundRank(), roundRank.getSize());
	}
}
