/*
 * Shows a coloured status row saying whether the schedule of an edition and subcup is unpublished,
 * fully published or partly published. build clears the row, adds a placeholder label and starts
 * an AsyncTask. Its runTask fills fields with the publication status tag, each category's
 * published stages and the published play days, and its updateGUI reads those fields to set the
 * label text and background colour and to add a configure button. When the button's dialog returns
 * 0, the dialog's task is run and build redraws the whole row.
 */
package renterio.schedulenew;

import com.google.common.base.Predicate;

import common.HashListMap;
import common.ProgressAdapter;
import common.T;
import common.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import modules.cup.iface.Category;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.Stage;
import modules.cup.iface.SubCup;
import modules.cup.impl.TournamentImpl;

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
import renterio.dialog.ChangeSchedulePublishedDialog;
import renterio.util.GUI;

public class SchedulingStatusBar extends RowGrid {

	private Color bgcolor = GUI.SWTColor(new RGB(255, 255, 200));
	private boolean thin = false;
	
	public SchedulingStatusBar(Composite parent, int type) {
		super(parent, type);
		this.setMargin(0);
		// Both bits of the mask must be set: a type of 6 or 7 gives the thin margins, a type of 2
		// or 4 does not.
		thin = (type & 6) == 6;
		if (thin) {
			this.setHorizontalMargin(5);
			this.setMarginRight(10);
		} else
			this.setHorizontalMargin(30);
		this.setBackground(bgcolor);
	}
	
	public void build(final Edition edition, final SubCup subcup) {
		// build is called again after the dialog, so without clearing, the old label and button
		// would stay alongside the new ones.
		this.clear();
		final Label statusLabel = this.createControl(Label.class, SWT.WRAP, false);
		statusLabel.setBackground(bgcolor);
		statusLabel.setText(". . .");
		GridData data = new GridData();
		data.verticalAlignment = GridData.CENTER;
		data.grabExcessHorizontalSpace = true;
		statusLabel.setLayoutData(data);

		new AsyncTask() {
			private boolean published;
			private HashListMap<Category, Stage> selectedStages = new HashListMap<Category, Stage>();
			private List<EditionDay> selectedDays = new ArrayList<EditionDay>();
			private List<EditionDay> days;
			private List<LocalCategory> categories;
			private boolean allStagesChecked;
			private boolean noStagesChecked;
			private Set<Stage> stages;

			protected void updateGUI() {
				// The task can finish after the bar has been disposed, and touching a disposed
				// label would fail.
				if (statusLabel.isDisposed())
					return;
				if (!published) {
					statusLabel.setText(T.T("Schemat är inte publicerat"));
					setBackground(GUI.SWTColor(GUI.RGB_GRAY_LIGHT));
				} else if (selectedDays.containsAll(days) && allStagesChecked) {
					statusLabel.setText(T.T("Hela spelschemat är publicerat"));
					setBackground(GUI.SWTColor(GUI.RGB_GREEN));
				} else {
					setBackground(GUI.SWTColor(GUI.RGB_YELLOW));
					String statusText = T.T("Delar av spelschemat är publicerat.");
					if (!selectedDays.containsAll(days)) {
						statusText += "\n" + T.T("Publicerade dagar: X", Util.join(selectedDays, "<'day'>/<'month'>", ", ", T.T(" och ")));
					}
					if (!allStagesChecked) {
						for (Stage stage: stages) {
							if (selectedStages.allContains(stage)) {
								statusText += "\n" + T.T("X: Alla klasser", stage.getName().get("name"));
							} else {
								// The count is the number of categories holding the stage. For
								// example, 3 of 5 categories gives "3/5" followed by the stage's
								// name.
								statusText += "\n" + T.T("Z: X/Y klasser", selectedStages.keysThatContains(stage).size(), categories.size(), stage.getName().get("name")); 
							}
						}
					}
					statusLabel.setText(statusText);
				}
				// The button is added after the label, so it ends up to the right of it, aligned
				// to the end of the row.
				Button configureRegistration = createControl(Button.class, SWT.NONE, false);
				configureRegistration.setText(T.T("Konfigurera"));
				GridData data = new GridData();
				data.verticalAlignment = GridData.CENTER;
				data.horizontalAlignment = GridData.END;
				configureRegistration.setLayoutData(data);
				
				configureRegistration.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent arg0) {
						ChangeSchedulePublishedDialog dialog = new ChangeSchedulePublishedDialog(edition, subcup);
						if (dialog.open() == 0) {
							dialog.getTask().run(new ProgressAdapter());
							build(edition, subcup);
						}
					}
				});
				// The label may gain or lose wrapped lines, so the enclosing composites three
				// levels up are laid out again.
				getParent().getParent().getParent().layout();
				SchedulingStatusBar.this.layout();
			}
		
			protected void runTask() {
				this.published = edition.hasStatusTag(subcup, Edition.EditionStatusTags.Scheduling_published);
				stages = edition.getInitialStage().getTransition().getAllTargets();
				categories = TournamentImpl.get(edition, subcup).getLotCategories();
				allStagesChecked = true;
				noStagesChecked = true;
				for (LocalCategory c: categories) {
					List<Stage> published = c.getSchedulePublishedStages();
					// A single category missing a single stage is enough to make the publication
					// partial.
					if (!published.containsAll(stages)) { allStagesChecked = false; }
					if (!published.isEmpty()) { noStagesChecked = false; }
					selectedStages.put(c, published);
				}
				// Nothing selected counts as everything published
				if (noStagesChecked) {
					// Every category gets every stage, so that selectedStages.allContains is true
					// for each stage.
					allStagesChecked = true;
					for (Category c: selectedStages.keySet()) {
						selectedStages.addAll(c, stages);
					}
				}

				days = edition.getPlayDays();
				selectedDays = Util.filter(days, new Predicate<EditionDay>() {
					@Override
					public boolean apply(EditionDay input) {
						return input.isSchedulePublished();
					}
				});
				// The same rule applies to days: if no day is marked, every play day counts as
				// published.
				if (selectedDays.isEmpty())
					selectedDays.addAll(days);
			}
		}.start();
	}

}
