/*
 * A schedule bundle that adds little beyond a title and a launch button. activate, createMenu and
 * search do nothing, both provider getters return null, and the button panel is a new empty
 * composite. Registering a button runs the superclass registration and then sets an image loaded
 * from a relative path and a label passed through T.T.
 */
package renterio.schedulenew.bundle.scheduling;

import common.T;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

import renterio.schedulenew.bundle.ScheduleBundleOLD;
import renterio.schedulenew.component.ScheduleComponentProvider;
import renterio.schedulenew.component.ScheduleEntityProvider;

public class SchedulingBundle extends ScheduleBundleOLD {

	@Override
	public void activate() {}

	@Override
	public Composite createButtonPanel(Composite buttonPanel) {
		return new Composite(buttonPanel, SWT.NONE);
	}

	@Override
	public void createMenu(IMenuManager menuManager) {}

	@Override
	public ScheduleComponentProvider getScheduleComponentCreator() {
		return null;
	}

	@Override
	public ScheduleEntityProvider getScheduleEntityCreator() {
		return null;
	}

	@Override
	public String getTitle() {
		return T.T("Schemaläggning");
	}

	@Override
	public void search() {}

	@Override
	public void register(final Button button) {
		final Image image = new Image(Display.getCurrent(),
				"images/open.png");
		// The image and text are set after super.register, so they are the last values applied to
		// the button.
		super.register(button);
		button.setImage(image);
		button.setText(T.T("Schema"));
	}

}
