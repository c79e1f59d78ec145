/*
 * Supplies the type combo's text: getText casts the element to TransitionType and passes a fixed
 * string per constant through T.T, while images, listeners and property checks stay inert.
 */
package renterio.settings.dialog.holders.stages;

import common.T;

import modules.cup.impl.Transitions;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.swt.graphics.Image;

class GroupTypeLabelProvider implements ILabelProvider {

	@Override
	public Image getImage(Object object) {
		return null;
	}

	@Override
	public String getText(Object object) {
		Transitions.StageLink.TransitionType type = (Transitions.StageLink.TransitionType) object;
		// A null element makes this switch throw NullPointerException, and a constant with no case
		// falls through to the empty string below.
		switch (type) {
		case elite: return T.T("Elitgrupp");
		case ordinary: return T.T("Vanlig grupp");
		case link: return T.T("Länk");
		case manual: return T.T("Manuell");
		
		}
		return "";
	}

	@Override
	public void addListener(ILabelProviderListener arg0) {
		
	}

	@Override
	public void dispose() {
		
	}

	@Override
	public boolean isLabelProperty(Object arg0, String arg1) {
		return false;
	}

	@Override
	public void removeListener(ILabelProviderListener arg0) {
		
	}

}
