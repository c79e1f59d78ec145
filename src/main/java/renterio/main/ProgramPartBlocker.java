/*
 * Wraps a ProgramPart as a QueryWatcherBlocker that always reports itself as not blocked and
 * stores no unblocked listeners.
 */
package renterio.main;

import db.QueryWatcherBlocker;
import db.QueryWatcherUnblockedListener;

public class ProgramPartBlocker implements QueryWatcherBlocker {
	
	private ProgramPart pp;

	public ProgramPartBlocker(ProgramPart pp) {
		this.pp = pp;
	}
	
	public boolean isBlocked() {
		return false;
	}

	
	public void addUnblockedListener(
			QueryWatcherUnblockedListener listener) {

		
	}

	
}
