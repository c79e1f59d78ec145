/*
 * Holds the set of failure enums collected during one test round. Equality and hash depend only on
 * that set, so two rounds with the same failures compare equal and the state log is not written
 * again.
 */
package common.livetest;

import common.T;
import common.Util;

import java.util.HashSet;
import java.util.Set;

public class TestState {
	private Set<Enum<?>> states = new HashSet<Enum<?>>();

	@Override
	public boolean equals(Object object) {
		if (object instanceof TestState) {
			TestState other = (TestState) object;
			return other.states.equals(states);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return states.hashCode();
	}

	public void fail(Enum<?> failState) {
		// Failing twice with the same value leaves a single entry.
		this.states.add(failState);
	}

	@Override
	public String toString() {
		if (states.isEmpty())
			return T.T("OK");
		return Util.join(states, " | ");
	}
}
