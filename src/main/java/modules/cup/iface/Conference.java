/*
 * Declares a conference division: a ranked group of team slots with a size, a match limit,
 * result-inheritance flags and a target stage per team. It also holds two serializable nested
 * classes that precompute which matches each conference position plays. ConferenceMatchData builds
 * one ConferencePositionMatchData per slot rank, all from the same match list. Each of those wraps
 * every match in a ConferenceMatch and compares the home and away positions against its rank to
 * collect the matches, opponents and home count for that position.
 */
package modules.cup.iface;

import common.name.Name;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.cup.impl.ConferenceMatch;
import modules.cup.wrap.CachedMatch;

public interface Conference extends Division
{
    public Name getName();
    public void setName(String name);
    public int size();
    public void setSize(int size);
    public void setSize(int size, boolean updateStages);
    public void setSize(int size, boolean updateStages, boolean updateRealTeams);
    public void setMatchLimit(int limit);
    public int getMatchLimit();
    public void setInheritResults(boolean value);
    public boolean getInheritResults();
    public void setInheritInternalResults(boolean value);
    public boolean getInheritInternalResults();
    public int suffix();
    public int rank();
    public void setRank(int rank);
    public List<TeamSlot> getSlots();
    public List<BaseTeam> getTeams();
    public Map<Team, Stage> getTargets();
    public Division getTargetDivision(Team team);
    public boolean isFull();
    public boolean isElite();
    public void moveToRank(int rank);
    public void updateRealTeams();
    public List<CachedMatch> getCachedMatches(Team t);
    public boolean hasTiedTeams();
    public boolean hasFixedRanks();
    public ConferenceMatchData getConferenceMatchData();

    /**
     * Match data for a single conference position, filled once in the constructor and read only
     * through copies or counts afterwards.
     */
    public class ConferencePositionMatchData implements Serializable
    {
        private List<Match> matches = new ArrayList<>();
        private int homeCount;
        private List<BaseTeam> opponents = new ArrayList<>();

        public ConferencePositionMatchData(List<Match> matches, int rank)
        {
            for (Match m : matches)
            {
                ConferenceMatch cm = new ConferenceMatch(m);
                // For rank 2, a match with home position 1 and away position 2 adds the home team
                // as an opponent and leaves homeCount alone. A match with home position 2 adds the
                // away team instead and raises homeCount by one.
                if (cm.getAwayTeamPosition() == rank)
                {
                    opponents.add((BaseTeam) cm.getHomeTeam());
                    this.matches.add(m);
                }
                if (cm.getHomeTeamPosition() == rank)
                {
                    opponents.add((BaseTeam) cm.getAwayTeam());
                    this.matches.add(m);
                    homeCount++;
                }
            }
        }

        /**
         * Returns a new list, so callers cannot change the stored matches; the Match objects
         * themselves are the same instances.
         */
        public List<Match> getMatches()
        {
            return new ArrayList<>(matches);
        }

        public int getHomeCount()
        {
            return homeCount;
        }

        public List<BaseTeam> getOpponents()
        {
            return new ArrayList<>(opponents);
        }

        public boolean isEmpty()
        {
            return matches.isEmpty();
        }
    }

    public class ConferenceMatchData implements Serializable
    {
        private Map<Integer, ConferencePositionMatchData> map = new HashMap<>();
        private List<Match> matches;

        /**
         * The map is keyed by conference rank, so two slots with the same rank share one entry,
         * and the later one overwrites the earlier. The match list is kept as passed, not copied.
         */
        public ConferenceMatchData(List<TeamSlot> slots, List<Match> matches)
        {
            this.matches = matches;
            for (TeamSlot slot : slots)
            {
                map.put(slot.getConferenceRank(), new ConferencePositionMatchData(matches, slot.getConferenceRank()));
            }
        }

        /**
         * Returns null when no slot with this conference rank was given to the constructor.
         */
        public ConferencePositionMatchData getData(TeamSlot ts)
        {
            return map.get(ts.getConferenceRank());
        }

        public List<Match> getMatches()
        {
            return new ArrayList<>(matches);
        }

        /**
         * Empty means the conference has no matches at all, however many slots it has.
         */
        public boolean isEmpty()
        {
            return matches.isEmpty();
        }
    }
}
