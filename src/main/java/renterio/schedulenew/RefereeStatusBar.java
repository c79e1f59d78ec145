/*
 * Shows a tinted status strip that reports whether the referee schedule of one sub-cup in an
 * edition is released and published, and on which play days. The constructor fixes the margins and
 * background colour. Each call to build clears the bar and shows a placeholder label. It then
 * starts an AsyncTask whose runTask reads the status tags and play days into the task's fields,
 * and whose updateGUI turns those fields into a message, a background colour and a configure
 * button. The button opens a dialog, and when the dialog is confirmed the bar rebuilds itself with
 * build.
 */
package renterio.schedulenew;

import com.google.common.base.Predicate;

import common.ProgressAdapter;
import common.T;
import common.Util;

import java.util.ArrayList;
import java.util.List;

import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.SubCup;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import renterio.RowGrid;
import renterio.async.AsyncTask;
import renterio.dialog.ChangeRefereePublishedDialog;
import renterio.util.GUI;

public class RefereeStatusBar extends RowGrid {

	private Color	bgcolor	= GUI.SWTColor(new RGB(255, 255, 200));
	private boolean	thin	= false;

	public RefereeStatusBar(Composite parent, int type) {
		super(parent, type);
		setMargin(0);
		// Thin only when both bits of 6 are set: a type of 6 or 7 gives thin, while 2 or 4 alone
		// does not.
		thin = (type & 6) == 6;

		if (thin) {
			setHorizontalMargin(5);
			setMarginRight(10);
		} else {
			setHorizontalMargin(30);
		}

		setBackground(bgcolor);
	}

	public void build(final Edition edition, final SubCup subcup) {
		clear();
		// The placeholder text stays until updateGUI replaces it with the real status.
		final Label statusLabel = createControl(Label.class, SWT.WRAP, false);
		statusLabel.setBackground(bgcolor);
		statusLabel.setText(". . .");
		GridData data = new GridData();
		data.verticalAlignment = GridData.CENTER;
		data.grabExcessHorizontalSpace = true;
		statusLabel.setLayoutData(data);

		new AsyncTask() {
			private boolean			published;
			private boolean			released;
			private List<EditionDay>	selectedDays	= new ArrayList<EditionDay>();
			private List<EditionDay>	days;

			@Override
			protected void updateGUI() {
				// The bar may be disposed before the task finishes, so nothing is touched in that
				// case.
				if (statusLabel.isDisposed()) {
					return;
				}

				// An unreleased schedule takes priority, whatever the published tag says.
				if (released == false) {
					statusLabel.setText(T.T("Domarschemat är inte publicerat"));
					setBackground(GUI.SWTColor(GUI.RGB_GRAY_LIGHT));
				} else if (selectedDays.containsAll(days)) {
					if (published) {
						statusLabel.setText(T.T("Hela domarschemat är publicerat.\nDet visas nu offentligt på resultatsidorna."));
						setBackground(GUI.SWTColor(GUI.RGB_GREEN));
					} else {
						statusLabel.setText(T.T("Hela domarschemat är publicerat.\nOBS! Det visas nu bara privat till domarna och inte på de offentliga resultatsidorna."));
						setBackground(GUI.SWTColor(GUI.RGB_GREEN));
					}
				} else {
					setBackground(GUI.SWTColor(GUI.RGB_YELLOW));
					String statusText = "";
					if (published) {
						statusText = T.T("Delar av domarschemat är publicerat.\nDet visas nu offentligt på resultatsidorna");
						setBackground(GUI.SWTColor(GUI.RGB_GREEN));
					} else {
						statusText = T.T("Delar av domarschemat är publicerat.\nOBS! Det visas nu bara privat till domarna och inte på de offentliga resultatsidorna.");
						setBackground(GUI.SWTColor(GUI.RGB_GREEN));
					}

					// Appends the published days, joined with commas and a localized "and".
					if (!selectedDays.containsAll(days)) {
						statusText += "\n" + T.T("Publicerade dagar: X", Util.join(selectedDays,
								"<'day'>/<'month'>", ", ", T.T(" och ")));
					}
					statusLabel.setText(statusText);
				}

				// The button is added only once the data has arrived, so it sits to the right of
				// the status label.
				Button configureRegistration = createControl(Button.class, SWT.NONE, false);
				configureRegistration.setText(T.T("Konfigurera"));

				GridData data = new GridData();
				data.verticalAlignment = GridData.CENTER;
				data.horizontalAlignment = GridData.END;
				configureRegistration.setLayoutData(data);
				configureRegistration.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent arg0) {
						ChangeRefereePublishedDialog cd = new ChangeRefereePublishedDialog(edition, subcup);
						if (cd.open() == Window.OK) {
							// The dialog's task runs here before build is called again, so the
							// rebuilt bar reads the updated tags and day flags.
							cd.getTask().run(new ProgressAdapter());
							build(edition, subcup);
						}
					}
				});
				// The container three levels up is laid out first and then this bar, so the
				// surrounding controls adapt to the new height of the wrapped text.
				getParent().getParent().getParent().layout();
				layout();
			}

			@Override
			protected void runTask() {
				published = edition.hasStatusTag(subcup, Edition.EditionStatusTags.Referee_Published);
				released = edition.hasStatusTag(subcup, Edition.EditionStatusTags.Referee_Released);
				days = edition.getPlayDays();
				// Keeps only the play days whose referees are marked as published.
				selectedDays = Util.filter(days, new Predicate<EditionDay>() {
					@Override
					public boolean apply(EditionDay input) {
						return input.isRefereesPublished();
					}
				});

				// With no flagged day, every day counts as selected. For example, 3 play days with
				// none flagged give selectedDays of size 3, and the bar reports the whole
				// schedule.
				if (selectedDays.isEmpty()) {
					selectedDays.addAll(days);
				}
			}
		}.start();
	}
}
