/*
 * Represents a candidate in a genetic search that gives each league one time alternative. Position
 * i of genom holds the alternative for leagues.get(i), and no alternative appears twice. fitness
 * scores the whole assignment. mateWith and mutate never change this object; they build new
 * individuals through the private constructor, which shares the leagues and times lists.
 */
package algorithm.league;

import algorithm.genetic.BadGenomException;
import algorithm.genetic.Individual;
import algorithm.genetic.Population;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.cup.iface.TimeAlternative;

public class LeagueIndividual extends Individual<LeagueIndividual> {
	private List<LeagueWrapper> leagues;
	private List<TimeAlternative> times;
	private List<TimeAlternative> genom;

	private static double mutate = 0.1;

	public LeagueIndividual(List<LeagueWrapper> leagues,
			List<TimeAlternative> times) {
		this.leagues = leagues;
		this.times = times;
		this.genom = new ArrayList<TimeAlternative>();
		// Draws random alternatives and skips repeats until there is one per league, so times must
		// hold at least as many distinct alternatives as there are leagues or the loop never ends.
		while (genom.size() < leagues.size()) {
			TimeAlternative alt = times.get(Population.random.nextInt(times.size()));
			if (!genom.contains(alt))
				genom.add(alt);
		}
	}

	private LeagueIndividual(List<LeagueWrapper> leagues,
			List<TimeAlternative> times, List<TimeAlternative> genom) {
		this.genom = genom;
		this.leagues = leagues;
		this.times = times;
	}

	public Map<LeagueWrapper, TimeAlternative> getLeagueTimes() {
		Map<LeagueWrapper, TimeAlternative> timeMap = new HashMap<LeagueWrapper, TimeAlternative>();
		for (int i = 0; i < leagues.size(); i++) {
			timeMap.put(leagues.get(i), genom.get(i));
		}
		return timeMap;
	}

	@Override
	public double fitness() {
		int fitness = 0;
		for (int i = 0; i < genom.size(); i++) {
			int content = leagues.get(i).getContentWith(genom.get(i));
			// Each league's count is weighted by 2^(size - rank) + 1, so better-ranked leagues
			// count more. With 3 leagues, rank 1 gives 2^2+1 = 5, and a count of 4 adds 20.
			fitness += content * (Math.pow(2, genom.size() - leagues.get(i).getSubject().rank())+1);
		}
		return fitness;
	}

	@Override
	public LeagueIndividual mateWith(LeagueIndividual ind) throws BadGenomException {
		List<TimeAlternative> newGenom = new ArrayList<TimeAlternative>();
		int point = Population.random.nextInt(genom.size());
		for (int i = 0; i < genom.size(); i++) {
			TimeAlternative alt;
			if (i < point)
				alt = genom.get(i);
			else
				alt = ind.genom.get(i);
			// Genes before the cut point come from this parent and the rest from ind. On a clash
			// it falls back to this parent's gene at i and throws only if that gene is taken too.
			if (!newGenom.contains(alt)) {
				newGenom.add(alt);
			} else {
				if(newGenom.contains(genom.get(i)))
					throw new BadGenomException();
				newGenom.add(genom.get(i));
			}
		}
		LeagueIndividual newInd = new LeagueIndividual(leagues, times, newGenom);
		return newInd;
	}

	@Override
	public LeagueIndividual mutate() throws BadGenomException {
		List<TimeAlternative> newGenom = new ArrayList<TimeAlternative>(genom);
		if (Population.random.nextDouble() <= mutate) {
			int index = Population.random.nextInt(newGenom.size());
			TimeAlternative alt = times.get(Population.random.nextInt(times.size()));
			if (!newGenom.contains(alt)) {
				newGenom.set(index, alt);
			} else {
				// When the new alternative is already used, the two positions swap, so the genome
				// stays free of duplicates.
				newGenom.set(newGenom.indexOf(alt), newGenom.get(index));
				newGenom.set(index, alt);
			}
		}
		LeagueIndividual newInd = new LeagueIndividual(leagues, times, newGenom);

		return newInd;
	}
}
