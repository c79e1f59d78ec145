package renterio.result.warnings;

import common.Util;

import db.DataSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import modules.cup.iface.Category;
import modules.cup.iface.Conference;
import modules.cup.iface.ConferenceStage;
import modules.cup.iface.Edition;
import modules.cup.iface.Stage;
import modules.cup.iface.SubCup;
import modules.cup.impl.CategoryImpl;
import modules.cup.impl.ConferenceStageImpl;
import modules.cup.impl.PseudoStageTeamImpl;
import modules.cup.impl.PseudoTeamImpl;
import modules.cup.wrap.CachedMatch;

/**
 * A warning about a tied result that needs attention.
 */

public abstract class ResultWarning {
	
	/**
	 * One warning per match, created in the order of the given list.
	 */
	public static List<ResultWarning> tiedPlayoffMatches(List<CachedMatch> matches) {
		return Util.convertList(matches, new Util.Converter<CachedMatch,ResultWarning>() {
			@Override public ResultWarning convert(CachedMatch match) {
				return new TiedPlayoffWarning(match);
			}
		});
	}
	/**
	 * Conferences that get no warning are mapped to null in the converter below.
	 */
	public static Collection<? extends ResultWarning> tiedGroups(List<Conference> conferences) {
		return Util.filterList(conferences, new Util.Converter<Conference,ResultWarning>() {
			@Override public ResultWarning convert(Conference conference) {
				// No warning when the conference has no pseudo teams and, for a conference stage,
				// the stage has none for this edition, sub cup and category either. The
				// ConferenceStage cast is reached only after the stage type check passes, because
				// || short-circuits.
				if (PseudoTeamImpl.byConference(conference).isEmpty() &&
						(conference.getStage().getType() != Stage.StageType.conference ||
								PseudoStageTeamImpl.byStage((ConferenceStage)conference.getStage(),conference.getEdition(),conference.getSubCup(),conference.getLocalCategory()).isEmpty())) return null;
				return new TiedGroupWarning(conference); 
				
				}
		});
	}
	/**
	 * Expects the columns categoryId, stageId and rank. The loop reads the DataSet until next()
	 * returns false, so it is left past its last row.
	 */
	public static Collection<? extends ResultWarning> tiedStageGroups(DataSet ds,
			Edition edition, SubCup subcup) {
		List<ResultWarning> warnings = new ArrayList<ResultWarning>();
		while (ds.next()) {
			Category category = CategoryImpl.SQL.getEntity(ds.getInt("categoryId"));
			ConferenceStage stage = ConferenceStageImpl.SQL.getEntity(ds.getInt("stageId"));
			int rank = ds.getInt("rank");
			// Rows whose local rule template reports lotOnlyFirstStage() produce no warning.
			if (category.getLocal(subcup, edition, stage).getRuleTemplate().lotOnlyFirstStage()) continue;
			warnings.add(new TiedStageGroupWarning(stage,category,edition,subcup,rank));
			
		}
		return warnings;
	}
	
	/**
	 * Description of the warning.
	 * 
	 * @return Warning description.
	 */
	public abstract String getDescription();
	
	/**
	 * Category associated with the warning.
	 * 
	 * @return Category.
	 */
	public abstract Category getCategory();
	
	/**
	 * Division associated with the warning.
	 * 
	 * @return Division.
	 */
	public abstract Object getDivision();
	
	/**
	 * Match associated with the warning. May be empty! Will be passed to
	 * JFace, so don't use weird types.
	 * 
	 * @return Match, or empty if N/A.
	 */
	public abstract Object getMatch();
}
