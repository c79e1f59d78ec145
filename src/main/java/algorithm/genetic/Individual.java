package algorithm.genetic;

public abstract class Individual<S extends Individual> implements Comparable<S> {

	/**
	 * Returns a new individual mutated from this
	 * @return new mutated individual
	 * @throws BadGenomException if the mutation resulted in a gene not allowed
	 */
	public abstract S mutate() throws BadGenomException;
	
	/**
	 * Returns a new individual created by mating this with the supplied partner
	 * @param partner the partner to mate with
	 * @return new child
	 * @throws BadGenomException if the mating resulted in a gene not allowed
	 */
	public abstract S mateWith(S partner) throws BadGenomException;
	
	/**
	 * Returns a double value, where higher is better
	 * @return double value
	 */
	public abstract double fitness();
	
	/**
	 * Sorting gives descending fitness, so the best comes first. With fitness 3 against 5, value
	 * is 2 and this sorts after.
	 */
	@Override
	public int compareTo(S individual) {
		double value = individual.fitness() - this.fitness();
		if (value < 0)
			return -1;
		if (value>0)
			return 1;
		return 0;
	}

}
