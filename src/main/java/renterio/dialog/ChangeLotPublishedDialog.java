/*
 * Lets the user choose whether the lottery draw of an edition's subcup is published and, if so,
 * for which category/stage pairs. createDialogArea reads the current published stages of each
 * category into selectedStages, builds the toggle, the two radio buttons and a checkbox grid, and
 * wires their listeners to keep publish, publishAllStages and selectedStages in step.
 * refreshEnabled and validate run after each change to grey out the parts that no longer apply and
 * to block OK. runTask then writes the status tag and each category's published stages, and queues
 * the tournament and groups for the web API.
 */
package renterio.dialog;

import common.HashListMap;
import common.ProgressListener;
import common.T;

import java.util.List;
import java.util.Set;

import modules.cup.iface.Category;
import modules.cup.iface.Edition;
import modules.cup.iface.Edition.EditionStatusTags;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.Stage;
import modules.cup.iface.SubCup;
import modules.cup.impl.TournamentImpl;
import modules.web.api.ApiPoller;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;

import renterio.ColumnGrid;
import renterio.Group;
import renterio.RowGrid;
import renterio.ScrolledComposite;
import renterio.util.GUI;

public class ChangeLotPublishedDialog extends ActionTitleAreaDialog {

	/**
	 * Radio button for publishing every stage; publishSingleStageButton is its partner, so exactly
	 * one of them is selected.
	 */
	private Button publishAllStagesButton;
	private Button publishButton;
	private boolean publish;
	private boolean publishAllStages;
	private Edition edition;
	private SubCup subcup;
	private Button publishSingleStageButton;
	private Composite stageGrid;
	/**
	 * Working selection per category. It is seeded from the stored published stages, changed by
	 * the checkboxes and links, and read by validate and runTask.
	 */
	private HashListMap<Category, Stage> selectedStages = new HashListMap<>();
	/**
	 * Checkboxes of each stage column, one per category row, used by the "Välj alla" links to tick
	 * or clear a whole column.
	 */
	private HashListMap<Stage, Button> buttons = new HashListMap<>();
	private List<LocalCategory> categories;
	/**
	 * Reachable targets of the initial stage's transition; they form the grid columns and the full
	 * set published in all-stages mode.
	 */
	private Set<Stage> stages;

	public ChangeLotPublishedDialog(Edition edition, SubCup subcup) {
		this.edition = edition;
		this.subcup = subcup;
	}


	@Override
	protected Control createDialogArea(Composite parent) {
		createTopSeparator(parent);

		// get stages
		stages = edition.getInitialStage().getTransition().getAllTargets();

		// Get Categories
		categories = TournamentImpl.get(edition, subcup).getLotCategories();

		// get state of published categories and stages
		boolean allStagesChecked = true;
		boolean noStagesChecked = true;
		// Example: stages {A, B}, one category with [A] and one with []. The first lacks B, so
		// allStagesChecked becomes false. The first is non-empty, so noStagesChecked becomes
		// false, and the single-stage radio starts selected.
		for (LocalCategory c : categories) {
			List<Stage> published = c.getLotPublishedStages();
			if (!published.containsAll(stages))
				allStagesChecked = false;
			if (!published.isEmpty())
				noStagesChecked = false;
			selectedStages.put(c, published);
		}

		// With nothing published anywhere, every stage is preselected for every category and the
		// all-stages radio starts on, so the grid is not empty on first use.
		if (noStagesChecked) {
			allStagesChecked = true;
			for (Category c : selectedStages.keySet()) {
				selectedStages.addAll(c, stages);
			}
		}
		publishAllStages = allStagesChecked;


		// make grid
		ColumnGrid body = new ColumnGrid(parent, 0);
		body.setLayoutData(this.getBodyGridData());

		RowGrid rg = body.createControl(RowGrid.class, SWT.NONE, false);
		rg.setMargin(13);
		publishButton = rg.createControl(Button.class, SWT.CHECK, false);
		publishButton.setText(T.T("Publicera lottningen"));
		// The initial toggle state comes from the Lot_published status tag of the subcup.
		publish = edition.hasStatusTag(subcup, EditionStatusTags.Lot_published);
		publishButton.setSelection(publish);

		publishButton.addSelectionListener(new SelectionAdapter() {
			@Override
            public void widgetSelected(SelectionEvent e) {
				publish = publishButton.getSelection();
				refreshEnabled();
				validate();
            }
		});
		rg.setBackground(GUI.SWTColor(GUI.RGB_YELLOW));

		Group g = body.createControl(Group.class, 0, false);
		g.setHeaderText(T.T("Publicera per klass/stadie"));
		ColumnGrid cg = g.createBody(ColumnGrid.class, 0);
		cg.setSpacing(10);

		publishAllStagesButton = cg.createControl(Button.class, SWT.RADIO, false);
		publishAllStagesButton.setText(T.T("Publicera lottning oberoende av klass och stadie"));
		publishAllStagesButton.setSelection(allStagesChecked);
		publishAllStagesButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				publishAllStages = publishAllStagesButton.getSelection();
				refreshEnabled();
				validate();
			}
		});

		publishSingleStageButton = cg.createControl(Button.class, SWT.RADIO, false);
		publishSingleStageButton.setText(T.T("Publicera följande klasser/stadier:"));
		publishSingleStageButton.setSelection(!allStagesChecked);
		publishSingleStageButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Reads the other radio's state so publishAllStages stays false while this one is
				// selected.
				publishAllStages = publishAllStagesButton.getSelection();
				refreshEnabled();
				validate();
			}
		});


		ScrolledComposite sc = body.createControl(ScrolledComposite.class, SWT.V_SCROLL, true);
		stageGrid = new Composite(sc, SWT.NONE);
		sc.setContent(stageGrid);
		// One column for category names plus one per stage. The header row, the link row and the
		// category rows all loop over the same stages set, so its order lines the columns up.
		GridLayout layout = new GridLayout(stages.size() + 1, false);
		layout.verticalSpacing = 0;
		stageGrid.setLayout(layout);

		// create header
		CLabel label = new CLabel(stageGrid, SWT.NONE);
		label.setText(T.T("Klass"));
		GridData data = new GridData();
		// The "Klass" label spans the header and link rows, so the links fall under the stage
		// names.
		data.verticalSpan = 2;
		data.verticalAlignment = SWT.CENTER;
		label.setLayoutData(data);
		for (Stage stage : stages) {
			new CLabel(stageGrid, SWT.NONE).setText(stage.getName().get("name"));
		}

		// add "choose all" links
		for (final Stage stage : stages) {
			Hyperlink link = new Hyperlink(stageGrid, SWT.NONE);
			GUI.setSmall(link);
			GUI.makeLinky(link);
			link.setText("Välj alla");
			data = new GridData();
			data.horizontalAlignment = SWT.CENTER;
			link.setLayoutData(data);
			link.addHyperlinkListener(new HyperlinkAdapter() {
				@Override
				public void linkActivated(HyperlinkEvent e) {
					// Toggles the whole column: if allContains holds for the stage, it is removed
					// from every category and the column's boxes are cleared; otherwise it is
					// added to all and every box is ticked.
					if (selectedStages.allContains(stage)) {
						selectedStages.removeFromAll(stage);

						for (Button b : buttons.get(stage))
							b.setSelection(false);
					} else {
						selectedStages.addToAll(stage);

						for (Button b : buttons.get(stage))
							b.setSelection(true);
					}
					validate();
				}
			});
		}

		// create the actual check buttons
		for (final Category category : categories) {
			new CLabel(stageGrid, SWT.NONE).setText(category.getNameString());
			for (final Stage stage : stages) {
				final Button b = new Button(stageGrid, SWT.CHECK);
				// Filled in category order, so buttons.get(stage) holds one box per category row.
				buttons.add(stage, b);

				data = new GridData();
				data.horizontalAlignment = SWT.CENTER;
				b.setLayoutData(data);
				b.setSelection(selectedStages.get(category).contains(stage));

				b.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						if (b.getSelection()) {
							selectedStages.add(category, stage);
						} else {
							selectedStages.remove(category, stage);
						}
						validate();
					}
				});
			}
		}

		// Runs once after all widgets exist, so the initial toggle and radio state greys out the
		// grid if needed.
		refreshEnabled();

		getShell().setText(T.T("Konfigurera vad som är publicerat"));
		setTitle(T.T("Konfigurera vad som är publicerat"));

		cg.layout();
		sc.update();
		// The returned control is the inner radio grid, not the outer body.
		return cg;
	}

	/**
	 * The radios are usable only while publishing is ticked. The grid is usable only when, in
	 * addition, the single-stage radio is selected.
	 */
	private void refreshEnabled() {
		if (publishButton.getSelection()) {
			publishAllStagesButton.setEnabled(true);
			publishSingleStageButton.setEnabled(true);
			setStageGridEnabled(publishSingleStageButton.getSelection());
		} else {
			publishAllStagesButton.setEnabled(false);
			publishSingleStageButton.setEnabled(false);
			setStageGridEnabled(false);
		}
	}

	private void setStageGridEnabled(boolean enabled) {
		for (Control c : stageGrid.getChildren()) {
			// Labels are recoloured gray rather than disabled; passing null when enabling replaces
			// that gray.
			if (c instanceof CLabel) {
				if (enabled)
					GUI.setForeground(c, null);
				else
					GUI.setForeground(c, GUI.SWTColor(SWT.COLOR_GRAY));
			}
			if (c instanceof Hyperlink)
				c.setEnabled(enabled);
			if (c instanceof Button)
				c.setEnabled(enabled);
		}
	}

	@Override
	protected boolean doPrepare(int step) {
		// Step 0 is the only step that returns true.
		if (step == 0)
			return true;
		return false;
	}

	@Override
	protected void init() {
		getShell().layout();
	}

	protected void validate() {
		if (publishButton.getSelection()) {
			// OK is blocked only when publishing is on, single-stage mode is chosen and no stage
			// is ticked in any category. In all-stages mode an empty grid is accepted, because
			// runTask then ignores it.
			if (selectedStages.flatValues().isEmpty() && publishSingleStageButton.getSelection()) {
				setErrorMessage(T.T("Om du inte vill publicera något stadie alls gör du det genom att klicka ur 'Publicera lottningen'."));
				getButton(0).setEnabled(false);
			} else {
				setErrorMessage(null);
				getButton(0).setEnabled(true);
			}
		} else {
			setErrorMessage(null);
			getButton(0).setEnabled(true);
		}
	}

	@Override
	protected void runTask(ProgressListener progressListener, int step) {
		if (publish)
			edition.tagEditionStatus(subcup, EditionStatusTags.Lot_published);
		else
			edition.untagEditionStatus(subcup, EditionStatusTags.Lot_published);
		for (LocalCategory category : categories) {
			// In all-stages mode every category gets the full stages set, whatever the checkboxes
			// show.
			if (publishAllStages)
				category.setLotPublished(stages);
			else
				category.setLotPublished(selectedStages.get(category));
		}

		// Runs after the tag and stage changes are made, so the queued API updates come after
		// them.
		ApiPoller.queueApiTournament(edition, subcup);
		ApiPoller.queueApiGroups(edition, subcup);
	}
}
