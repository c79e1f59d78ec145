/*
 * Groups a match template's teams or matches into sets linked through shared matches, and packs
 * the matches into a given number of rounds with a constraint solver. reduceRounds tries the
 * requested count and one more. tryReduceRounds solves the whole set, or above 30 matches each
 * linked group on its own, then writes the solved round and a running rank into every entry. After
 * that it lets the template rerank, sort and set its round count. calculate is left to subclasses,
 * and every other method reads the protected template and needs it set.
 */
package algorithm.match;

import algorithm.jacop.constraints.And;
import algorithm.jacop.constraints.Count;
import algorithm.jacop.constraints.In;
import algorithm.jacop.constraints.PrimitiveConstraint;
import algorithm.jacop.constraints.Reified;
import algorithm.jacop.constraints.Sum;
import algorithm.jacop.constraints.XeqY;
import algorithm.jacop.core.IntervalDomain;
import algorithm.jacop.core.Store;
import algorithm.jacop.core.Variable;
import algorithm.jacop.search.DepthFirstSearch;
import algorithm.jacop.search.IndomainMin;
import algorithm.jacop.search.SimpleSelect;
import algorithm.jacop.search.SmallestDomain;
import algorithm.match.MatchTemplate.Entry;

import common.CountMap;
import common.HashListMap;
import common.HashMatrix;
import common.ProgressListener;
import common.T;
import common.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.cup.iface.BaseTeam;
import modules.cup.iface.Conference;

public abstract class MatchesCalc
{
	/**
	 * Read by every method here; nothing in this class assigns it.
	 */
	protected MatchTemplate template;

	/**
	 * Merges the two teams of each match into linked groups, scanning the existing groups for both
	 * teams and joining two groups when the match spans them. Team numbers serve as indices into
	 * teams, so each must be below teams.size(). Teams in no match, and every group with fewer
	 * than 5 teams, are then handed one at a time to the currently smallest group; if no group is
	 * left, one new group is made and takes them all. Example: two linked trios and no idle teams
	 * both dissolve and end as one group of 6.
	 */
	protected List<Map<Integer,BaseTeam>> virtualSplitTeams(List<BaseTeam> teams)
	{
		List<Set<Integer>> splits = new ArrayList<Set<Integer>>();
		List<BaseTeam> extraTeams = new ArrayList<BaseTeam>(teams);

		for (Entry e : template.getMatches())
		{
			Set<Integer> homeSplit = null, awaySplit = null;

			for (Set<Integer> split : splits)
			{
				if (split.contains(e.getFirst()))
					homeSplit = split;

				if (split.contains(e.getSecond()))
					awaySplit = split;
			}

			if (homeSplit != null && awaySplit != null)
			{
				if (homeSplit == awaySplit)
				{
					homeSplit.add(e.getFirst());
					homeSplit.add(e.getSecond());
					// Nulling marks a team as placed in a group; slots still non-null afterwards
					// are teams without matches.
					extraTeams.set(e.getFirst(), null);
					extraTeams.set(e.getSecond(), null);
				}
				else
				{
					homeSplit.addAll(awaySplit);
					homeSplit.add(e.getFirst());
					homeSplit.add(e.getSecond());
					extraTeams.set(e.getFirst(), null);
					extraTeams.set(e.getSecond(), null);
					splits.remove(awaySplit);
				}
			}
			else if (homeSplit == null && awaySplit != null)
			{
				awaySplit.add(e.getFirst());
				awaySplit.add(e.getSecond());
				extraTeams.set(e.getFirst(), null);
				extraTeams.set(e.getSecond(), null);
			}
			else if (homeSplit != null && awaySplit == null)
			{
				homeSplit.add(e.getFirst());
				homeSplit.add(e.getSecond());
				extraTeams.set(e.getFirst(), null);
				extraTeams.set(e.getSecond(), null);
			}
			else
			{
				Set<Integer> newMap = new HashSet<Integer>();
				newMap.add(e.getFirst());
				newMap.add(e.getSecond());
				extraTeams.set(e.getFirst(), null);
				extraTeams.set(e.getSecond(), null);
				splits.add(newMap);
			}
		}

		Set<Integer> extraSlots = new HashSet<Integer>();

		for (int i=0; i < extraTeams.size(); i++)
			if (extraTeams.get(i) != null)
				extraSlots.add(i);

		for (Set<Integer> split : new ArrayList<Set<Integer>>(splits))
		{
			if (split.size() < 5)
			{
				splits.remove(split);
				extraSlots.addAll(split);
			}
		}

		for (int extra : extraSlots)
		{
			int minSize = Integer.MAX_VALUE;
			Set<Integer> minSplit = null;

			for (Set<Integer> split : splits)
			{
				if (split.size() < minSize)
				{
					minSplit = split;
					minSize = split.size();
				}
			}

			if (minSplit == null)
			{
				minSplit = new HashSet<Integer>();
				splits.add(minSplit);
			}

			minSplit.add(extra);
		}

		// Each group becomes a map built from its team numbers and the BaseTeam at each number in
		// teams.
		return Util.convertList(splits, new Util.Converter<Set<Integer>, Map<Integer, BaseTeam>>()
		{
			@Override
			public Map<Integer, BaseTeam> convert(Set<Integer> s)
			{
				return Util.turnDistinct(Util.mapDistinct(s, new Util.Mapper<BaseTeam, Integer>()
				{
					@Override
					public BaseTeam map(Integer thing)
					{
						return teams.get(thing);
					}
				}));
			}
		});
	}

	/**
	 * Links matches into groups the same way virtualSplitTeams does, but keyed by team with that
	 * team's matches as values, and with no size threshold. Each match is stored under both its
	 * teams, so the HashSet in the result keeps one copy per match.
	 */
	private List<Set<Entry>> virtualSplitMatches()
	{
		List<HashListMap<Integer,Entry>> splits = new ArrayList<HashListMap<Integer,Entry>>();

		for (Entry e : template.getMatches())
		{
			HashListMap<Integer,Entry> homeSplit = null, awaySplit = null;

			for (HashListMap<Integer,Entry> split : splits)
			{
				if (split.containsKey(e.getFirst()))
					homeSplit = split;

				if (split.containsKey(e.getSecond()))
					awaySplit = split;
			}

			if (homeSplit != null && awaySplit != null)
			{
				if (homeSplit == awaySplit)
				{
					homeSplit.add(e.getFirst(), e);
					homeSplit.add(e.getSecond(), e);
				}
				else
				{
					// When a match joins two groups, every team list of the away group is copied
					// into the home group before the away group is dropped.
					for (java.util.Map.Entry<Integer,List<Entry>> ae : awaySplit.entrySet())
						homeSplit.addAll(ae.getKey(), ae.getValue());

					homeSplit.add(e.getFirst(), e);
					homeSplit.add(e.getSecond(), e);
					splits.remove(awaySplit);
				}
			}
			else if (homeSplit == null && awaySplit != null)
			{
				awaySplit.add(e.getFirst(), e);
				awaySplit.add(e.getSecond(), e);
			}
			else if (homeSplit != null && awaySplit == null)
			{
				homeSplit.add(e.getFirst(), e);
				homeSplit.add(e.getSecond(), e);
			}
			else
			{
				HashListMap<Integer,Entry> newMap = new HashListMap<Integer, Entry>();
				newMap.add(e.getFirst(), e);
				newMap.add(e.getSecond(), e);
				splits.add(newMap);
			}
		}

		return Util.filterList(splits, new Util.Converter<HashListMap<Integer,Entry>, Set<Entry>>()
		{
			@Override
			public Set<Entry> convert(HashListMap<Integer,Entry> s)
			{
				return new HashSet<Entry>(s.flatValues());
			}
		});
	}

	public abstract void calculate(Conference conference, ProgressListener pl);

	/**
	 * Tries roundCount and then roundCount + 1 rounds, stopping at the first success. The warning,
	 * which carries both counts, is sent only when the extra round was needed and the call is not
	 * automatic. If both attempts fail the template is left as it was.
	 */
	public void reduceRounds(int roundCount, boolean isAutomatic, ProgressListener pl)
	{
		for (int i = roundCount; i < (roundCount + 2); i++)
		{
			if (tryReduceRounds(i))
			{
				if (i != roundCount && !isAutomatic)
					pl.message(T.T("Fler omgångar"), ProgressListener.ProgressPriority.Warning,
							T.T("Systemet klarade inte att skapa X jämna omgångar utan var tvungen att göra Y st", roundCount, i), null);

				break;
			}
		}
	}

	/**
	 * Solves into roundMap first and writes to the entries only after every part has succeeded, so
	 * a false result leaves the template unchanged. Above 30 matches each linked group is solved
	 * as its own smaller model with the same round count; the groups share no teams, so one
	 * group's per-team limits never involve another's matches.
	 */
	private boolean tryReduceRounds(int roundCount)
	{
		Map<Entry,Integer> roundMap = new HashMap<Entry,Integer>();
		CountMap<Integer> roundRanks = new CountMap<Integer>();

		if (getTemplate().getMatches().size() > 30)
		{
			List<Set<Entry>> splits = virtualSplitMatches();

			for (Set<Entry> set : splits)
			{
				if (!reduceRoundWithEntries(new ArrayList<Entry>(set), roundMap, roundCount))
					return false;
			}

			for (Entry e : template.getMatches())
			{
				e.setRound(roundMap.get(e));
				// The rank is a running count per round in list order, 0, 1, 2 and so on, before
				// shuffleMatches reranks it.
				e.setRoundRank(roundRanks.get(roundMap.get(e)));
				roundRanks.increase(roundMap.get(e));
			}

			// shuffleMatches only changes ranks, so sortMatches follows it; reduceRounds then sets
			// the count, because the new round indices were written directly rather than through
			// add.
			template.shuffleMatches();
			template.sortMatches();
			template.reduceRounds(roundCount);

			return true;
		}
		else if (reduceRoundWithEntries(template.getMatches(), roundMap, roundCount))
		{
			for (Entry e : template.getMatches())
			{
				e.setRound(roundMap.get(e));
				e.setRoundRank(roundRanks.get(roundMap.get(e)));
				roundRanks.increase(roundMap.get(e));
			}

			template.shuffleMatches();
			template.sortMatches();
			template.reduceRounds(roundCount);

			return true;
		}

		return false;
	}

	/**
	 * Builds one solver variable per entry, ranging over 0 to roundCount-1 as its round and kept
	 * at the same index as in entries, then adds limits and a cost and searches. Returns false
	 * with roundMap untouched when nothing is found; otherwise writes a round for each entry.
	 */
	private boolean reduceRoundWithEntries(List<Entry> entries, Map<Entry,Integer> roundMap, int roundCount)
	{
		Store store = new Store();
		List<Variable> variables = new ArrayList<Variable>();
		// teamVariables lists each team's match variables; matchVariables finds a match by home
		// then away team, which is why the lookups below try both orders.
		HashListMap<Integer,Variable> teamVariables = new HashListMap<Integer, Variable>();
		HashMatrix<Integer,Integer,Variable> matchVariables = new HashMatrix<Integer, Integer, Variable>();

		for (int i=0; i < entries.size(); i++)
		{
			Variable variable = new Variable(store, 0, (roundCount-1));

			variables.add(variable);
			teamVariables.add(entries.get(i).getFirst(), variable);
			teamVariables.add(entries.get(i).getSecond(), variable);
			matchVariables.put(entries.get(i).getFirst(), entries.get(i).getSecond(), variable);
		}

		int numberOfTeams = teamVariables.keySet().size();
		int teamIndex = 0;

		for (Integer team : teamVariables.keySet())
		{
			List<Variable> vs = teamVariables.get(team);
			// Each team must play between floor and ceil of its matches per round in every round:
			// 5 matches over 2 rounds allow 2 or 3 per round.
			int matchCount = vs.size();
			double matchesPerRound = (double)matchCount / (double)roundCount;
			int max = (int) Math.ceil(matchesPerRound);
			int min = (int) Math.floor(matchesPerRound);

			for (int i=0; i < roundCount; i++)
			{
				int offset = 0;

				// Every match fills two team slots in its round, so when the count divides evenly
				// but teams times that count is odd, not every team can hit it exactly. Some
				// rounds then get one more of slack, and the team at index t is widened in rounds
				// 2t and 2t+1. Example: 5 teams with 4 matches over 4 rounds give exactly 1 per
				// round and an odd total of 5, so team 0 may play 0 to 2 times in rounds 0 and 1.
				if (i/2 == teamIndex && max == min)
				{
					int rest = (numberOfTeams * max) % 2;

					if (rest > 0)
						offset = 1;
				}

				// With an odd round count the last round gets the same widening for every team
				// when the odd-total condition holds.
				if (roundCount % 2 == 1)
				{
					if ((i == roundCount || i == (roundCount-1)) && max == min)
					{
						int rest = (numberOfTeams * max) % 2;

						if (rest > 0)
							offset = 1;
					}
				}

				Variable c = new Variable(store, (min-offset), (max+offset));
				Count count = new Count(i, vs, c);
				store.impose(count);
			}

			teamIndex++;
		}

		List<Integer> teams = new ArrayList<Integer>(teamVariables.keySet());
		List<Variable> costs = new ArrayList<Variable>();
		List<Reified> rs =  new ArrayList<Reified>();

		// For every three teams that all play one another, a 0/1 cost is reified to be 1 when
		// those three matches share a round.
		for (int i=0; i < teams.size(); i++)
		{
			for (int j=(i+1); j < teams.size(); j++)
			{
				for (int k=(j+1); k < teams.size(); k++)
				{
					Variable ij = Util.coalesce(matchVariables.get(teams.get(i), teams.get(j)), matchVariables.get(teams.get(j), teams.get(i)));
					Variable jk = Util.coalesce(matchVariables.get(teams.get(j), teams.get(k)), matchVariables.get(teams.get(k), teams.get(j)));
					Variable ik = Util.coalesce(matchVariables.get(teams.get(i), teams.get(k)), matchVariables.get(teams.get(k), teams.get(i)));

					if (ij == null || jk == null || ik == null)
						continue;

					XeqY ijeqjk = new XeqY(ij, jk);
					XeqY ijeqik = new XeqY(ij, ik);
					Variable cost = new Variable(store, 0, 1);
					Reified r = new Reified(new And(new PrimitiveConstraint[]{ijeqjk, ijeqik}), cost);

					store.impose(r);
					rs.add(r);
					costs.add(cost);

					// Below 9 teams the model also covers every five teams that all play one
					// another, adding for each round a cost of 1 when an odd number of their 10
					// matches fall in it.
					if (teams.size() < 9)
					{
						for (int l=(k+1); l < teams.size(); l++)
						{
							for (int m=(l+1); m < teams.size(); m++)
							{
								Variable il = Util.coalesce(matchVariables.get(teams.get(i), teams.get(l)), matchVariables.get(teams.get(l), teams.get(i)));
								Variable im = Util.coalesce(matchVariables.get(teams.get(i), teams.get(m)), matchVariables.get(teams.get(m), teams.get(i)));
								Variable jl = Util.coalesce(matchVariables.get(teams.get(j), teams.get(l)), matchVariables.get(teams.get(l), teams.get(j)));
								Variable jm = Util.coalesce(matchVariables.get(teams.get(j), teams.get(m)), matchVariables.get(teams.get(m), teams.get(j)));
								Variable kl = Util.coalesce(matchVariables.get(teams.get(k), teams.get(l)), matchVariables.get(teams.get(l), teams.get(k)));
								Variable km = Util.coalesce(matchVariables.get(teams.get(k), teams.get(m)), matchVariables.get(teams.get(m), teams.get(k)));
								Variable lm = Util.coalesce(matchVariables.get(teams.get(l), teams.get(m)), matchVariables.get(teams.get(m), teams.get(l)));

								if (il == null || im == null || jl == null || jm == null || kl == null || km == null || lm == null)
									continue;

								for (int rc=0; rc < roundCount; rc++)
								{
									Variable cost2 = new Variable(store, 0, 1);
									Variable sum = new Variable(store, 0, 10);

									store.impose(new Count(rc, new Variable[]{ij, ik, il, im, jk, jl, jm, kl, km, lm}, sum));

									IntervalDomain odd = new IntervalDomain();
									odd.addDom(1, 1);
									odd.addDom(3, 3);
									odd.addDom(5, 5);
									odd.addDom(7, 7);
									odd.addDom(9, 9);

									Reified r2 = new Reified(new In(sum, odd), cost2);

									store.impose(r2);
									rs.add(r2);
									costs.add(cost2);
								}
							}
						}
					}
				}
			}
		}

		// The summed cost goes to the search as its cost variable, so the search seeks assignments
		// with fewer of these patterns.
		Variable sum = new Variable(store, 0, costs.size());

		store.impose(new Sum(costs, sum));

		int matchCount = variables.size();
		double matchesPerRound = (double)matchCount / (double)roundCount;
		int max = (int) Math.ceil(matchesPerRound);
		int min = (int) Math.floor(matchesPerRound);

		// Every round must hold between floor and ceil of all matches per round: 10 matches over 4
		// rounds allow 2 or 3 in each.
		for (int i=0; i < roundCount; i++)
		{
			Variable c = new Variable(store, min, max);
			Count count = new Count(i, variables, c);
			store.impose(count);
		}

		// The search labels only the match variables, taking the one with the smallest domain and
		// trying its lowest round first; a timeout bounds the run.
		DepthFirstSearch search = new DepthFirstSearch();
		search.setTimeOut(10000);

		boolean found = search.labeling(store, new SimpleSelect(
				variables.toArray(new Variable[0]),
				new SmallestDomain(),
				new IndomainMin()),
				sum);

		if (!found)
		{
			return false;
		}

		// The solution is read by index in the order of the variables array, which lines up with
		// entries. Each round is shifted by one modulo roundCount, so with 4 rounds solver round 0
		// becomes 1 and solver round 3 becomes 0.
		int[] rounds = search.getSolution();

		for (int i=0; i < entries.size(); i++)
			roundMap.put(entries.get(i), ((rounds[i]+1) % roundCount));

		return true;
	}

	public MatchTemplate getTemplate()
	{
		return template;
	}
}
