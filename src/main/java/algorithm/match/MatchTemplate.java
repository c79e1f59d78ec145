/*
 * Holds a schedule of matches between numbered teams, each match an Entry with home and away team,
 * a round index and a position inside that round. Matches come in through add or addAll, which
 * also keep track of the round count. shuffleMatches then reassigns the positions inside each
 * round so that teams avoid playing back to back. sortMatches reorders the list by round and
 * position, and fixHomeAwayDistribution swaps sides in list order to even out home games.
 * shuffleMatches changes only roundRank and never the list order, so sortMatches has to follow it
 * for the new order to show in getMatches.
 */
package algorithm.match;

import common.CountMap;
import common.Tuple;
import common.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MatchTemplate implements Serializable
{
	/**
	 * Set once by the constructor and only read back; nothing here checks that team numbers in
	 * entries stay below it.
	 */
	private int teamCount;
	/**
	 * Number of rounds that shuffleMatches walks; reduceRounds can set it to any value regardless
	 * of the round indices actually stored.
	 */
	private int rounds;
	private List<Entry> matches;

	/**
	 * A match as a (home, away) pair held in the Tuple, first being home and second away, plus its
	 * round index and its zero-based position within that round.
	 */
	public class Entry extends Tuple<Integer,Integer>
	{
		private int round;
		private int roundRank;

		public Entry(int home, int away, int round, int roundRank)
		{
			super(home, away);
			this.round = round;
			this.roundRank = roundRank;
		}

		public int getRound()
		{
			return round;
		}

		public void setRound(int round)
		{
			this.round = round;
		}

		public void setRoundRank(int rank)
		{
			roundRank = rank;
		}

		public int getRoundRank()
		{
			return roundRank;
		}

		public void switchTeams()
		{
			int tmpTeam = getFirst();

			setFirst(getSecond());
			setSecond(tmpTeam);
		}

		/**
		 * Equality is by identity, so two matches with the same teams stay distinct keys in the
		 * maps and sets MatchesCalc builds over entries.
		 */
		@Override
		public boolean equals(Object obj)
		{
			return this == obj;
		}

		@Override
		public String toString()
		{
			return "R" + round + ":" + roundRank + "=>" + super.toString();
		}
	}

	/**
	 * rounds starts at 0 and only grows through add(home, away, round, rank), addAll or
	 * reduceRounds.
	 */
	public MatchTemplate(int teamCount)
	{
		this.teamCount = teamCount;
		matches = new ArrayList<MatchTemplate.Entry>();
	}

	public int getTeamCount()
	{
		return teamCount;
	}

	/**
	 * rounds is kept at the highest round index plus one, so adding round 3 to an empty template
	 * gives 4 rounds. The Entry overload leaves rounds unchanged; addAll raises it to the other
	 * template's count.
	 */
	public void add(int home, int away, int round, int roundRank)
	{
		matches.add(new Entry(home, away, round, roundRank));
		rounds = Math.max(rounds, round+1);
	}

	public int getRounds()
	{
		return rounds;
	}

	/**
	 * Overwrites the round count without touching any entry's round index.
	 */
	public void reduceRounds(int count)
	{
		rounds = count;
	}

	public List<Entry> getMatches()
	{
		return matches;
	}

	public void add(Entry entry)
	{
		matches.add(entry);
	}

	/**
	 * Counts every match in which the team plays, either home or away.
	 */
	public int getMatchCount(int team)
	{
		int count = 0;

		for (Entry e : matches)
		{
			if (e.getFirst() == team || e.getSecond() == team)
				count++;
		}

		return count;
	}

	/**
	 * Sums the matches of both teams, so a match between the two of them counts twice: with
	 * matches A vs B and A vs C, the pair (A, B) gives 2 + 1 = 3.
	 */
	public int getMatchCount(Tuple<Integer,Integer> teams)
	{
		int count = 0;

		for (Entry e : matches)
		{
			if (e.getFirst() == teams.getFirst() || e.getSecond() == teams.getFirst())
				count++;

			if (e.getFirst() == teams.getSecond() || e.getSecond() == teams.getSecond())
				count++;
		}

		return count;
	}

	/**
	 * Returns 0, 1 or 2, the number of the two teams taking part in the match at the end of the
	 * list, and 0 for an empty template.
	 */
	public int inLast(Tuple<Integer,Integer> teams)
	{
		if (matches.isEmpty())
			return 0;

		int count = 0;
		Entry e = matches.get(matches.size() - 1);

		if (e.getFirst() == teams.getFirst() || e.getSecond() == teams.getFirst())
			count++;

		if (e.getFirst() == teams.getSecond() || e.getSecond() == teams.getSecond())
			count++;

		return count;
	}

	/**
	 * The converter returns the entry itself when its round equals the requested one and null
	 * otherwise.
	 */
	public List<Entry> getMatchesInRound(int round)
	{
		return Util.filterList(matches, new Util.Converter<MatchTemplate.Entry, MatchTemplate.Entry>()
		{
			@Override
			public MatchTemplate.Entry convert(MatchTemplate.Entry s)
			{
				if (s.round == round)
					return s;

				return null;
			}
		});
	}

	/**
	 * Orders each round greedily: at every step the remaining matches of the round are sorted and
	 * the head is taken, and its pick position becomes its roundRank. k counts placed matches over
	 * all rounds. lastMatchTotal records for each team the 1-based position k+1 of its latest
	 * match, so a team whose value equals the current k played in the match just placed. Rounds at
	 * or beyond getRounds are not visited.
	 */
	public void shuffleMatches()
	{
		// Matches placed so far per team across all rounds, used as a late tie-breaker.
		final CountMap<Integer> teamCountTotal = new CountMap<Integer>();

		final Map<Integer,Integer> lastMatchTotal = new HashMap<Integer,Integer>();
		int k = 0;

		for (int i = 0; i < rounds; i++)
		{
			List<Entry> entries = getMatchesInRound(i);
			List<Entry> newOrder = new ArrayList<MatchTemplate.Entry>();

			// Initiate variables
			final CountMap<Integer> teamCountRound = new CountMap<Integer>();
			// Matches still unplaced in this round per team; it starts from the full round and
			// drops as matches are picked.
			final CountMap<Integer> teamCountLeftRound = new CountMap<Integer>();

			for (Entry e : entries)
			{
				teamCountLeftRound.add(e.getFirst(), 1);
				teamCountLeftRound.add(e.getSecond(), 1);
			}

			while (!entries.isEmpty())
			{
				// current equals the position stored for the teams of the match just placed, and
				// is 0 before any match is placed, when every stored position is also 0; hence the
				// current != 0 checks below.
				final int current = k;

				Collections.sort(entries, new Comparator<MatchTemplate.Entry>()
				{
					@Override
					public int compare(Entry o1, Entry o2)
					{
						int matchCounts1 = teamCountRound.get(o1.getFirst()) + teamCountRound.get(o1.getSecond());
						int matchCounts2 = teamCountRound.get(o2.getFirst()) + teamCountRound.get(o2.getSecond());
						int lastMatch11 = 0, lastMatch12 = 0, lastMatch21 = 0, lastMatch22 = 0;

						if (lastMatchTotal.containsKey(o1.getFirst()))
							lastMatch11 += lastMatchTotal.get(o1.getFirst());

						if (lastMatchTotal.containsKey(o1.getSecond()))
							lastMatch12 += lastMatchTotal.get(o1.getSecond());

						if (lastMatchTotal.containsKey(o2.getFirst()))
							lastMatch21 += lastMatchTotal.get(o2.getFirst());

						if (lastMatchTotal.containsKey(o2.getSecond()))
							lastMatch22 += lastMatchTotal.get(o2.getSecond());

						// A match with a team that played the previous match sorts after one
						// without such a team: if k is 3 and team 4 last played at 3, match (4, 6)
						// goes behind (1, 2) whose teams last played at 1 and never.
						if (Math.max(lastMatch12, lastMatch11) != Math.max(lastMatch22, lastMatch21))
						{
							if (Math.max(lastMatch12, lastMatch11) == current && current != 0)
								return 1;
							else if (Math.max(lastMatch22, lastMatch21) == current && current != 0)
								return -1;
						}

						// Next rule: fewer matches already in this round comes first. On a tie,
						// more matches still left in this round; then fewer matches in total. Last
						// comes the pair whose earliest last appearance is older, or, when those
						// are equal, whose latest one is older.
						if (matchCounts1 == matchCounts2)
						{
							int matchCountsLeft1 = teamCountLeftRound.get(o1.getFirst()) + teamCountLeftRound.get(o1.getSecond());
							int matchCountsLeft2 = teamCountLeftRound.get(o2.getFirst()) + teamCountLeftRound.get(o2.getSecond());

							if (matchCountsLeft1 == matchCountsLeft2)
							{
								matchCounts1 = teamCountTotal.get(o1.getFirst()) + teamCountTotal.get(o1.getSecond());
								matchCounts2 = teamCountTotal.get(o2.getFirst()) + teamCountTotal.get(o2.getSecond());

								if (matchCounts1 == matchCounts2)
								{
									if (Math.min(lastMatch12, lastMatch11) == Math.min(lastMatch21 , lastMatch22))
										return Math.max(lastMatch12, lastMatch11) - Math.max(lastMatch21 , lastMatch22);
									else
										return Math.min(lastMatch12, lastMatch11) - Math.min(lastMatch21 , lastMatch22);
								}
								else
									return matchCounts1 - matchCounts2;
							}
							else
								return matchCountsLeft2 - matchCountsLeft1;
						}
						else
							return matchCounts1 - matchCounts2;
					}
				});

				// The head after sorting is the best candidate; the counters are updated before
				// the next sort so the comparator sees this match.
				Entry next = entries.remove(0);

				newOrder.add(next);
				lastMatchTotal.put(next.getFirst(), k+1);
				lastMatchTotal.put(next.getSecond(), k+1);
				teamCountTotal.add(next.getFirst(), 1);
				teamCountTotal.add(next.getSecond(), 1);
				teamCountRound.add(next.getFirst(), 1);
				teamCountRound.add(next.getSecond(), 1);
				teamCountLeftRound.add(next.getFirst(), -1);
				teamCountLeftRound.add(next.getSecond(), -1);

				k++;
			}

			// Ranks restart at 0 in every round and follow pick order.
			for (int j = 0; j < newOrder.size(); j++)
				newOrder.get(j).roundRank = j;
		}
	}

	/**
	 * Walks the list in its current order and makes the team with fewer home games so far the home
	 * side. When home counts are equal, the team with more away games so far becomes home.
	 * Example: if the first team has 2 home games and the second 1, they are swapped. Counts only
	 * reflect earlier entries, so the result depends on the list order, such as the one
	 * sortMatches sets.
	 */
	public void fixHomeAwayDistribution()
	{
		CountMap<Integer> homeCounts = new CountMap<Integer>();
		CountMap<Integer> awayCounts = new CountMap<Integer>();

		for (int i=0; i < matches.size(); i++)
		{
			Entry e = matches.get(i);

			if (homeCounts.get(e.getFirst()) > homeCounts.get(e.getSecond()))
			{
				e.switchTeams();
			}
			else if (homeCounts.get(e.getFirst()) == homeCounts.get(e.getSecond()) &&
					awayCounts.get(e.getFirst()) < awayCounts.get(e.getSecond()))
			{
				e.switchTeams();
			}

			homeCounts.increase(e.getFirst());
			awayCounts.increase(e.getSecond());
		}
	}

	/**
	 * Orders the list by round, then by rank within the round.
	 */
	public void sortMatches()
	{
		Collections.sort(matches, new Comparator<MatchTemplate.Entry>()
		{
			@Override
			public int compare(Entry o1, Entry o2)
			{
				if (o1.round == o2.round)
					return o1.roundRank - o2.roundRank;
				else
					return o1.round - o2.round;
			}
		});
	}

	/**
	 * Appends the other template's entry objects themselves, so changes to an entry through either
	 * template show in both.
	 */
	public void addAll(MatchTemplate other)
	{
		matches.addAll(other.getMatches());
		rounds = Math.max(rounds, other.getRounds());
	}
}
