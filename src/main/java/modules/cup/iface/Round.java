package modules.cup.iface;

import common.name.Name;

import java.util.List;

import modules.common.iface.Entity;

/**
 * En omgång matcher i en division.
 */
public interface Round extends Entity
{
	public Division getDivision();
	public void setDivision(Division division);
	/**
	 * The rank is read through rank(), without a get prefix, and paired with setRank. Pause and
	 * match lengths are plain longs.
	 */
	public int rank();
	public void setRank(int rank);
	public Name getName();

	/**
	 * @return pauslängden
	 */
	public long getPauseLength();

	/**
	 * @return matchlängden
	 */
	public long getMatchLength();

	/**
	 * @return alla matcher i omgången
	 */
	public List<Match> getMatches();

	/**
	 * @return matchen vid givet index om det finns
	 */
	public Match getMatch(int index);
}
