package algorithm.jacop.util.fsm;

import java.util.HashSet;

import org.jacop.core.IntDomain;

/**
 * A transition to successor, taken on the values of domain.
 */
public class FSMTransition {

	public IntDomain domain;

	public FSMState successor;

	public FSMTransition(IntDomain domain, FSMState successor) {
		this.domain = domain;
		this.successor = successor;
	}

	/**
	 * A copy leading to the copy of the successor among states (made there when missing).
	 */
	public FSMTransition deepClone(HashSet<FSMState> states) {
		return new FSMTransition(domain, successor.deepClone(states));
	}
}
