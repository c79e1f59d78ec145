/*
 * A schedulable entity tied to an edition, subcup and edition day, with a start time, the rounds
 * and arenas it covers, a lock flag and a rank among other blocks.
 */
package modules.schedule.iface;

import common.name.Name;

import java.util.List;

import modules.common.iface.Entity;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.Match;
import modules.cup.iface.Round;
import modules.cup.iface.SubCup;
import modules.schedule.impl.rounds.RoundRankCategory;

public interface ScheduleBlock extends Entity
{
	public Edition getEdition();
	public SubCup getSubCup();
	public Name getName();
	public EditionDay getEditionDay();
	public void setEditionDay(EditionDay day);
	public String getNameString();
	public void setName(String name);
	/**
	 * rank, setRank and the no-argument increase and decrease methods order the block itself; the
	 * overloads taking a RoundRankCategory reorder entries of getRoundRanks.
	 */
	public int rank();
	public void setRank(int rank);
	public void increaseRank();
	public void decreaseRank();
	public long getStartTime();
	public void setStartTime(long time);
	public List<Round> getRounds();
	public void setRounds(List<Round> rounds);
	public List<Arena> getArenas();
	public void setArenas(List<Arena> l);
	public boolean isLocked();
	public void setLocked(boolean locked);
	public List<RoundRankCategory> getRoundRanks();
	public void addRoundRank(RoundRankCategory category);
	public void removeRoundRank(RoundRankCategory category);
	public void increaseRank(RoundRankCategory category);
	public void decreaseRank(RoundRankCategory category);
	public List<Match> getMatches();
}
