/*
 * Text field that edits a location's "Notes" setting: setLocation loads the value, and losing
 * focus writes the text back only if it differs.
 */
package renterio.location;

import common.Util;

import modules.common.iface.Location;
import modules.common.iface.Setting;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

import renterio.RowGrid;
import renterio.SelectionHandler;
import renterio.util.GUI;

/**
 * A text field containing notes about a location.
 */
public class NotesControl extends RowGrid implements LocationHolder {

	private Location location;
	private SelectionHandler sh;
	private LocationSettings settings;
	private Text notes;

	public NotesControl(Composite parent, int type) {
		super(parent, type);

		notes = createControl(Text.class, SWT.WRAP, true);
		notes.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				Setting s = location.getSetting("Notes");
				// The comparison avoids writing the setting when the text did not change.
				if (!Util.equals(s.get(), notes.getText())) {
					s.set(notes.getText());
				}
			}
		});

		GUI.setMedium(notes);

	}

	@Override
	public void setLocation(Location location) {
		// A null location is ignored, leaving the previous location and text in place.
		if (location == null) {
			return;
		}

		this.location = location;

		notes.setText(location.getSetting("Notes").get());
	}

	public void setSelectionHandler(SelectionHandler sh, LocationSettings settings) {
		this.sh = sh;
		this.settings = settings;
	}

}
