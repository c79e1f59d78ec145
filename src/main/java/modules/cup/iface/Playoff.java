package modules.cup.iface;

import common.Tuple;
import common.name.Name;

import java.util.List;
import java.util.Map;

/**
 * Ett slutspel.
 */
public interface Playoff extends Division
{
	/**
	 * Takes BaseTeam, so pseudo teams may be given as well as real teams. getWinner and
	 * getRunnerUp may have no team, as their comments say.
	 */
	public void createMatches(List<BaseTeam> teams);

	/**
	 * Read as Name but set from a String.
	 */
	@Override
	public Name getName();

	public void setName(String name);

	/**
	 * Hämtar slutspelsstegens matcher, med sina matchplatser som nyckel
	 */
	public Map<Integer, Match> getLadderMatches();

	/**
	 * Hämtar hela slutspelsstegens matcher, med sina matchplatser som nyckel
	 */
	public Map<Integer, Match> getCompleteLadder();

	/**
	 * Hämtar vilka placeringar slutspelet spelar om
	 */
	public Tuple<Integer, Integer> getRankings();

	/**
	 * Hämtar slutspelets vinnande lag
	 * @return eventuell vinnare
	 */
	public Team getWinner();

	/**
	 * Hämtar slutspelets förlorande lag efter finalen
	 * @return eventuell tvåa
	 */
	public Team getRunnerUp();

	/**
	 * Hämtar finalmatchen i slutspelet
	 */
	public Match getFinal();

	/**
	 * Hämtar de lag som fortfarande är kvar i slutspelet
	 */
	public List<Team> getTeamsLeft();

	/**
	 * Hämtar första laget rankat efter angiven placering
	 */
	public BaseTeam getFirstTeamAfter(int place);

	/**
	 * Hämtar lagen rankade efter angiven placering
	 */
	public List<BaseTeam> getAllTeamsAfter(int place);

	/**
	 * Hämtar lagen i slutspelsstegen
	 */
	public List<BaseTeam> getTeamsInLadder();

	public void refresh();

	/**
	 * Om slutspelet har bronsmatch
	 */
	public boolean hasBronzeMatch();

	/**
	 * Lägger till en bronsmatch
	 */
	public void addBronzeMatch();

	/**
	 * Tar bort en bronsmatch
	 */
	public void deleteBronzeMatch();
}
