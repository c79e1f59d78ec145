/*
 * Evolves a fixed-size list of individuals built by reflection. Each selectAndEvolve sorts a
 * random sample fittest first and swaps weak members for mutated children, so the list keeps its
 * size. best sorts the whole list and returns the fittest.
 */
package algorithm.genetic;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class Population<S extends Individual<S>> {

	private List<S> population;
	private int incest = 0;
	public static final Random random = new Random();
	
	public Population(int size, Constructor<S> ctor, Object...initargs) {
		this.population = new ArrayList<>();
		try {
			while (population.size() < size)
				this.population.add(ctor.newInstance(initargs));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Selects about a tenth of the individuals at random, breeds children
	 * from the best of them and removes the worst
	 */
	public void selectAndEvolve() {
		List<S> subPopulation = new ArrayList<>();
		// Sample size is size/20*2 with integer division: 45 gives 4, and any size under 20 gives
		// 0, so nothing evolves.
		while (subPopulation.size() < population.size()/20*2) {
			int index = random.nextInt(population.size());
			if (!subPopulation.contains(population.get(index)))
				subPopulation.add(population.get(index));
		}
		Collections.sort(subPopulation);
		for (int i = 0; i < subPopulation.size()/2; i++) {
			S father = subPopulation.get(i);
			S mother = subPopulation.get(i+1);
			S grandParent = subPopulation.get(subPopulation.size()-i-1);
			
			try {
				S child = father.mateWith(mother).mutate();
				population.add(child);
				population.remove(grandParent);
			} catch (BadGenomException e) {
				// If the first child is invalid, father mates with the weak member and mother is
				// replaced instead; if both matings fail, nothing changes.
				try {
					S child = father.mateWith(grandParent).mutate();
					population.add(child);
					population.remove(mother);
				} catch (BadGenomException e1) {
					incest++;
				}
			}
		}
	}

	public S best() {
		Collections.sort(population);
		return population.get(0);
	}

}
