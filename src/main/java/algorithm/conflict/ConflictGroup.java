/*
 * Holds a group of items and finds, for one conflict at a time, its quarrels: an item plus the
 * other items in the group that clash with it, handed out one by one through an iterator.
 */
package algorithm.conflict;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public abstract class ConflictGroup<ConflictItem> {
	/**
	 * Cached quarrels for the last conflict. They are rebuilt only when hasQuarrel receives a
	 * different conflict object, so children changed in the meantime are not rescanned.
	 */
	private ListIterator<Quarrel<ConflictItem>> quarrels;
	private Conflict<ConflictItem> conflict;

	public int getDensity(Quarrel<ConflictItem> quarrel) {
		int density = 0;
		for (ConflictItem child: getChildren()) {
			if (quarrel.isConflict(child)) {
				density++;
			}
		}
		return density;
	}

	public int getDensity(Conflict<ConflictItem> conflict, ConflictItem item) {
		int density = 0;
		for (ConflictItem child: getChildren()) {
			if (conflict.hasConflict(item, child)) {
				density++;
			}
		}
		return density;
	}

	public boolean acceptSwap(List<Conflict<ConflictItem>> conflicts, ConflictItem target, ConflictItem subject, ConflictGroup<ConflictItem> other) {
		boolean accept = true;
		for (Conflict<ConflictItem> conflict: conflicts) {
			// For each listed conflict, subject must clash with nothing here, or clash here
			// exactly one time fewer than in other, or target and subject must clash with each
			// other; an empty list accepts.
			accept &= (this.getDensity(conflict, subject) == 0) || (other.getDensity(conflict, subject)-1 == this.getDensity(conflict, subject)) || conflict.hasConflict(target, subject);
		}
		return accept;
	}

	public abstract List<ConflictItem> getChildren();

	public int size() {
		return this.getChildren().size();
	}

	public boolean hasQuarrel(Conflict<ConflictItem> conflict) {
		if (quarrels == null || this.conflict != conflict) {
			this.conflict = conflict;
			List<ConflictItem> children = new ArrayList<>(getChildren());
			List<Quarrel<ConflictItem>> list = new ArrayList<>();

			for (int i = 0; i < children.size()-1; i++) {
				Quarrel<ConflictItem> q = null;
				for (int j = i+1; j < children.size(); j++) {
					// Each clashing item joins item i's quarrel and is removed from the copy, so
					// it can't start or join a later quarrel; j-- keeps the scan from skipping the
					// item that follows.
					if (conflict.hasConflict(children.get(i), children.get(j))) {
						if (q == null) {
							q = new Quarrel<>(children.get(i), conflict, this);
						}
						q.addSubject(children.get(j));
						children.remove(j);
						j--;
					}
				}
				if (q != null) {
					list.add(q);
				}
			}

			quarrels = list.listIterator();
		}

		return quarrels.hasNext();
	}

	public void tryAddQuarrel(Conflict<ConflictItem> conflict, ConflictItem item) {
		Quarrel<ConflictItem> q = new Quarrel<>(item, conflict, this);
		for(ConflictItem ci: this.getChildren()) {
			if (conflict.hasConflict(item, ci) && item != ci) {
				q.addSubject(ci);
			}
		}
		if (q.getDensity() > 1) {
			// Stepping back after the insert makes the next nextQuarrel call return the new
			// quarrel, or the one before it if there is one. The quarrels must already have been
			// built by hasQuarrel.
			quarrels.add(q);
			quarrels.previous();
			if (quarrels.hasPrevious()) {
				quarrels.previous();
			}
		}
	}

	public Quarrel<ConflictItem> nextQuarrel() {
		return quarrels.next();
	}

	public abstract Object getToken(ConflictItem subject);
	public abstract void setToken(Object hashToken, ConflictItem Subject);
}
