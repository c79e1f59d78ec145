/*
 * Runs a genetic population of 1000 LeagueIndividual objects to pick a time alternative for each
 * group, then writes the best assignment to each league. Every 25 generations it reports the best
 * fitness. Every 400 generations it compares that fitness with the one from the previous
 * 400-generation check and, once the two are equal, applies the result and returns.
 */
package algorithm.league;

import algorithm.genetic.Population;

import common.ProgressListener;
import common.T;

import java.util.List;
import java.util.Map;

import modules.cup.iface.TimeAlternative;

public class StandardTimeSelector<S extends TimeGroup> {

	public void execute(List<S> groups, List<TimeAlternative> times,
			ProgressListener pl) {

		pl.begin(T.T("Testar olika tidsalternativ"), "",
				(int) Math.pow(2, groups.size()));

		// getConstructors lists only public constructors, so index 0 is the (leagues, times)
		// constructor, and groups is passed as its leagues list.
		Population<LeagueIndividual> population = new Population<LeagueIndividual>(
				1000, (java.lang.reflect.Constructor<LeagueIndividual>) LeagueIndividual.class.getConstructors()[0], groups,
				times);

		double lastFitness = -1;
		int generation = 0;
		pl.begin(T.T("Tillfällig kvalitet: X", population.best().fitness()), "", 0);
		while (true) {
			generation++;
			if(generation%25 == 0) {
				double fitness = population.best().fitness();
				pl.end(null);
				// Progress advances by the gain in fitness since the last 400-generation check.
				pl.work((int) (fitness - lastFitness));
				pl.begin(T.T("Tillfällig kvalitet: ")+fitness, "", 0);
				if(generation%400 == 0) {
					if (lastFitness == fitness) {
						pl.end(null);
						pl.end(null);
						LeagueIndividual best = population.best();
						Map<LeagueWrapper, TimeAlternative> timeMap = best
								.getLeagueTimes();
						pl.begin(T.T("Delar ut de valda tidsalternativen"), "", timeMap
								.keySet().size());
						for (LeagueWrapper league : timeMap.keySet()) {
							league.getSubject().setTimeAlternative(timeMap
									.get(league));
							pl.work(1);
						}
						pl.end(null);
						return;
					}
					lastFitness = fitness;
				}
			}
			population.selectAndEvolve();
		}
	}

}
