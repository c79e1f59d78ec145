package algorithm.jacop.core;

import org.jacop.core.IntDomain;

/**
 * Pruning events that constraints of the older interface name when they register with a
 * variable. The values are the ones org.jacop uses.
 */
public interface Constants {

	public static final int GROUND = IntDomain.GROUND;

	public static final int BOUND = IntDomain.BOUND;

	public static final int ANY = IntDomain.ANY;
}
