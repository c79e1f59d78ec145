/*
 * Labels each place value in the place combo. It turns a place number into a span that starts just
 * after the nearest lower place used by a sibling, where a sibling is any other transition with
 * the same source, size and type. setTransition must be called before labels are requested,
 * because every label compares against that transition.
 */
package renterio.wizard.beginlot.gametemplate.transitions;

import common.T;

import java.util.List;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.swt.graphics.Image;

import renterio.wizard.beginlot.TransitionTemplate;

class PositionLabelProvider implements ILabelProvider {

	private List<TransitionTemplate> transitions;
	private TransitionTemplate transition;

	public void setTransition(TransitionTemplate transition) {
		this.transition = transition;
	}

	public PositionLabelProvider(List<TransitionTemplate> transitions) {
		this.transitions = transitions;
	}

	@Override
	public void addListener(ILabelProviderListener listener) {
	}

	@Override
	public void dispose() {
	}

	@Override
	public boolean isLabelProperty(Object element, String property) {
		return false;
	}

	@Override
	public void removeListener(ILabelProviderListener listener) {
	}

	@Override
	public Image getImage(Object element) {
		return null;
	}

	@Override
	public String getText(Object object) {
		int position = (Integer) object;
		// Place 0 reads as Resten when at least one sibling exists, and as Alla otherwise.
		if (position == 0) {
			for (TransitionTemplate l : transitions) {
				if (l != transition && l.source == transition.source
						&& l.size == transition.size
						&& l.type.equals(transition.type))
					return T.T("Resten");
			}
			return T.T("Alla");
		} else {
			// from only grows, so it ends one past the highest sibling place below this one,
			// whatever the list order. With siblings at 2 and 5, place 8 gives from 6 and the
			// label 6-8, while place 3 gives from 3 and the label 3.
			int from = 1;
			for (TransitionTemplate l : transitions) {
				if (l != transition && l.source == transition.source
						&& l.size == transition.size
						&& l.type.equals(transition.type) && (l.rank + 1) >= from
						&& l.rank < position) {
					from = l.rank + 1;
				}
			}
			if (position == from)
				return position + "";
			return from + "-" + position;
		}
	}
}
