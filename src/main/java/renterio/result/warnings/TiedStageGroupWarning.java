/*
 * Describes a tie in a best-ranked placing across a conference stage, for one category, edition,
 * subcup and rank. It has no single division or match, so it returns a display label and can build
 * a matching division on request.
 */
package renterio.result.warnings;

import modules.cup.iface.Category;
import modules.cup.iface.ConferenceStage;
import modules.cup.iface.Division;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.cup.impl.BestRankConferenceImpl;

public class TiedStageGroupWarning extends ResultWarning {

	private ConferenceStage stage;
	private Category category;
	private Edition edition;
	private SubCup subcup;
	private int rank;
	
	public TiedStageGroupWarning(ConferenceStage stage,
			Category category, Edition edition, SubCup subcup, int rank) {
		this.stage = stage;
		this.category = category;
		this.edition = edition;
		this.subcup = subcup;
		this.rank = rank;
	}

	@Override public String getDescription() {
		return common.T.T("Oavgjord grupplacering!");
	}

	@Override public Category getCategory() {
		return category;
	}

	@Override public Object getDivision() {
		// Builds a text label from the category's short name and a translated phrase formatted
		// with the rank, so the division column shows text rather than a Division object.
		return category.getShortName() + " " + common.T.T("Bästa X:orna",rank);
	}

	@Override public Object getMatch() {
		return "";
	}
	
	/**
	 * Creates a new BestRankConferenceImpl on each call from the category's local settings for
	 * this subcup, edition and stage, together with the stored rank.
	 */
	public Division getBestRankConference() {
		return new BestRankConferenceImpl(category.getLocal(subcup, edition, stage),rank);
	}
}
