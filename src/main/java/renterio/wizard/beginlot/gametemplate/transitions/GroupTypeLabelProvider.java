/*
 * Maps each transition type offered in a group-type combo to a translated display name. It
 * supplies no images, keeps no listeners and reports that no property change alters a label.
 */
package renterio.wizard.beginlot.gametemplate.transitions;

import common.T;

import modules.cup.impl.Transitions.StageLink.TransitionType;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.swt.graphics.Image;

class GroupTypeLabelProvider implements ILabelProvider {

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
	public String getText(Object type) {
		// The element must be a TransitionType or this cast fails; each of the four handled
		// constants maps to a fixed text passed through T.T.
		TransitionType tt = (TransitionType) type;
		switch (tt) {
		case elite:
			return T.T("Elitgrupp");
		case ordinary:
			return T.T("Vanlig grupp");
		case link:
			return T.T("Länk");
		case manual:
			return T.T("Manuell");
		}
		// Any constant not listed above gets an empty label.
		return "";
	}
}
