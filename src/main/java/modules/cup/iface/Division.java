/*
 * Group of teams within a stage and local category, giving its teams, visible teams, rounds, plain
 * and cached matches, and whether play has started or finished.
 */
package modules.cup.iface;

import common.name.Name;

import java.util.List;

import modules.common.iface.Entity;
import modules.cup.wrap.CachedMatch;

public interface Division extends Entity
{
	int getCategoryId();
	LocalCategory getLocalCategory();
	int getStageId();
	Stage getStage();
	Edition getEdition();
	SubCup getSubCup();
	Name getName();

	List<BaseTeam> getTeams();
	List<BaseTeam> getVisibleTeams();
	List<Round> getRounds();
	boolean isFinished();
	boolean isStarted();
	List<CachedMatch> getCachedMatches();
	List<Match> getMatches();
}
