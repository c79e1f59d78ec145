package algorithm.jacop.core;

/**
 * The interval domain the scheduler creates; see Domain.
 */
public class IntervalDomain extends Domain {

	public IntervalDomain() {
		super();
	}

	public IntervalDomain(int size) {
		super(size);
	}

	public IntervalDomain(int min, int max) {
		super(min, max);
	}
}
