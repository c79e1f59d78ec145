/*
 * Describes a planned link between two stage templates, realized once both stages exist.
 */
package renterio.wizard.beginlot;

import modules.cup.impl.Transitions;

public class TransitionTemplate implements Comparable {
	
	public StageTemplate target;
	public StageTemplate source;
	
	public Transitions.StageLink.TransitionType type;
	public int size;
	public int rank;
	
	/**
	 * Orders by type, then size, then rank, with zero last: sizes 4, 0, 2 of one type sort as 2,
	 * 4, 0.
	 */
	public int compareTo(Object o) {
		TransitionTemplate tt = (TransitionTemplate) o;
		int value = type.compareTo(tt.type);
		if (value == 0) {
			// we want 0 last
			if (size == 0 && tt.size != 0) value = 1;
			else if (size != 0 && tt.size == 0) value = -1;
			else value = size - tt.size;
			
			if (value == 0) {
				// we want 0 last
				if (rank == 0 && tt.rank != 0) value = 1;
				else if (rank != 0 && tt.rank == 0) value = -1;
				else value = rank - tt.rank;
			}
		}
		return value;
	}
	
	public void realize() {
		Transitions transitions = new Transitions(source.realization);
		transitions.addLink(target.realization.getId(), size, rank, type.toString());
	}
	
}
