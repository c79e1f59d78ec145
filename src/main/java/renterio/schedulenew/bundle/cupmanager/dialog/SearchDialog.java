/*
 * Lets the user find a round or match that is already on the schedule and show it in the schedule
 * grid. The user narrows down through cascading viewers: category and stage, then division, then
 * round, then match. The division selection feeds the round list and the round selection feeds the
 * match list, each through a ForwardSelectionListener. All providers share the one
 * SelectionHandler, so setEdition must be called before the dialog area is built. On OK the chosen
 * entity is shown in the grid's second schedule, and that schedule is created first if it does not
 * exist yet.
 */
package renterio.schedulenew.bundle.cupmanager.dialog;

import common.T;
import common.cache.Cached;
import common.cache.Taints;

import db.Query;

import modules.common.iface.Entity;
import modules.cup.iface.Category;
import modules.cup.iface.Division;
import modules.cup.iface.Edition;
import modules.cup.iface.Match;
import modules.cup.iface.Round;
import modules.cup.iface.SubCup;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.SelectionHandler;
import renterio.listeners.ForwardSelectionListener;
import renterio.providers.ViewerHandler;
import renterio.providers.content.EntityProvider;
import renterio.providers.content.StageProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.schedulenew.ScheduleGrid;
import renterio.schedulenew.SimpleSchedule;
import renterio.schedulenew.axis.ShowEntityAxisSpan;
import renterio.schedulenew.control.Schedule;

public class SearchDialog extends TitleAreaDialog {

	/**
	 * Lists the categories of one sub-cup in one edition; the placeholders are filled in the order
	 * sub-cup id, then edition id.
	 */
	private final static Query query01 = new Query(SearchDialog.class, 1, ""
			+ "SELECT * FROM public.entities, cm.categories, cm.rel_editionCategories \n" + "\tWHERE public.entities.id = cm.categories.id \n" + "\t\tAND public.entities.id = cm.rel_editionCategories.categoryId \n" + "\t\tAND cm.rel_editionCategories.subCupId  = %d \n" + "\t\tAND cm.rel_editionCategories.editionId = %d\n");
	/**
	 * Lists divisions filtered by category, sub-cup, edition and stage, ordered by rank.
	 */
	private final static Query query02 = new Query(SearchDialog.class, 2, ""
			+ "SELECT * FROM cm.view_divisions \n" + "\tWHERE cm.view_divisions.categoryId  = %d \n" + "\t\tAND cm.view_divisions.subcupId   = %d \n" + "\t\tAND cm.view_divisions.editionId = %d \n" + "\t\tAND cm.view_divisions.stageId  = %d  \n" + "\tORDER BY cm.view_divisions.rank\n");
	/**
	 * Returns only rounds of the division that are scheduled themselves or have at least one
	 * scheduled match, so the search offers nothing that cannot be shown.
	 */
	@Cached({ Taints.schedule, Taints.general })
	private final static Query query03 = new Query(SearchDialog.class, 3, "" + "SELECT DISTINCT e.*, r.* FROM public.entities AS e, cm.rounds AS r, cm.matches AS m \n" + "\tWHERE r.id = e.id \n" + "\t\tAND r.divisionId = %d \n" + "\t\tAND (r.id IN \n" + "\t\t\t( SELECT entityId FROM cm.scheduleEntities ) \n" + "\t\tOR ( r.id = m.roundId \n" + "\t\tAND m.id IN \n" + "\t\t\t( SELECT entityId FROM cm.scheduleEntities)))\n");
	/**
	 * Returns only the round's matches that appear in cm.scheduleEntities.
	 */
	@Cached({ Taints.schedule, Taints.general })
	private final static Query query04 = new Query(SearchDialog.class, 4, "" + "SELECT * FROM public.entities AS e, cm.matches AS m \n" + "\tWHERE m.id = e.id \n" + "\t\tAND m.roundId = %d \n" + "\t\tAND m.id IN ( SELECT entityId FROM cm.scheduleEntities )\n");

	/**
	 * Holds the edition and sub-cup and is shared by every content provider, so each viewer's
	 * query sees the same context.
	 */
	private SelectionHandler creator;

	private ListViewer roundViewer;
	private ListViewer matchViewer;

	private ScheduleGrid grid;

	public SearchDialog(Shell shell, ScheduleGrid grid) {
		super(shell);
		this.grid = grid;

		creator = new SelectionHandler();
	}

	/**
	 * Must run before the dialog opens, because createDialogArea reads the edition and sub-cup
	 * back from the handler.
	 */
	public void setEdition(Edition edition, SubCup subcup) {
		creator.set(edition);
		creator.set(subcup);
	}

	@Override
	protected Control createDialogArea(Composite parent) {

		GridData data = new GridData(GridData.FILL_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.VERTICAL_ALIGN_BEGINNING);

		ColumnGrid column = new ColumnGrid(parent, 0);
		column.setLayoutData(data);

		InputGrid input = column.createControl(InputGrid.class, 0, false);

		ComboViewer categoryViewer = input.createInputViewer(T.T("Klass:"), ComboViewer.class, SWT.READ_ONLY);
		categoryViewer.setContentProvider(new EntityProvider<>(Category.class, query01, creator));
		categoryViewer.setLabelProvider(new NameableLabelProvider("<'name'>", categoryViewer));
		creator.connect(categoryViewer);

		ComboViewer stageViewer = input.createInputViewer(T.T("Stadie:"), ComboViewer.class, SWT.READ_ONLY);
		stageViewer.setContentProvider(new StageProvider(creator));
		stageViewer.setLabelProvider(new NameableLabelProvider("<'name'>", stageViewer));
		creator.connect(stageViewer);

		ComboViewer divisionViewer = input.createInputViewer(T.T("Division:"), ComboViewer.class, SWT.READ_ONLY);
		divisionViewer.setContentProvider(new EntityProvider<>(Division.class, query02, creator));
		creator.addViewer(divisionViewer);
		divisionViewer.setLabelProvider(new NameableLabelProvider("<'stage.name'> <'name'> <key='suffix' format='lugim(<'nbrdiv'>)'>", divisionViewer));

		ColumnGrid rounds = column.createControl(ColumnGrid.class, 0, true);
		rounds.removeSpacing();
		rounds.createControl(Label.class, SWT.CENTER | SWT.BORDER, false).setText("Omgångar:");
		roundViewer = rounds.createViewer(ListViewer.class, SWT.BORDER, true, 100);
		divisionViewer.addSelectionChangedListener(new ForwardSelectionListener(roundViewer));
		roundViewer.setContentProvider(new EntityProvider<>(Round.class, query03, creator));
		roundViewer.setLabelProvider(new NameableLabelProvider("<key='playoffrank' format='final(3)'><pre='Runda ' key='divisionrank' format='add(1)'>", roundViewer));

		ColumnGrid matches = column.createControl(ColumnGrid.class, 0, true);
		matches.removeSpacing();
		matches.createControl(Label.class, SWT.CENTER | SWT.BORDER, false).setText("Matcher:");
		matchViewer = matches.createViewer(ListViewer.class, SWT.BORDER, true, 200);
		roundViewer.addSelectionChangedListener(new ForwardSelectionListener(matchViewer));
		matchViewer.setContentProvider(new EntityProvider<>(Match.class, query04, creator));
		matchViewer.setLabelProvider(new NameableLabelProvider("<'home.name'> - <'away.name'>", matchViewer));

		new Label(parent, SWT.HORIZONTAL | SWT.SEPARATOR).setLayoutData(new GridData((GridData.FILL_HORIZONTAL)));

		// setInput
		categoryViewer.setInput(new Object[] { creator.getSubCup(), creator.getEdition() });
		stageViewer.setInput(creator.getEdition());

		// Select first element
		ViewerHandler.select(categoryViewer);
		// Selecting the first item in each viewer, top to bottom, lets each selection cascade into
		// the next list, so the dialog opens with a complete path already picked.
		ViewerHandler.select(stageViewer);
		ViewerHandler.select(divisionViewer);
		ViewerHandler.select(roundViewer);
		ViewerHandler.select(matchViewer);

		// Listeners
		roundViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				validate();
			}
		});

		matchViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				validate();
			}
		});

		getShell().setText(T.T("Sök..."));

		setTitle(T.T("Hitta en schemalagd match eller runda"));
		setMessage(T.T("Välj en runda eller match att leta efter."));

		return null;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		// This is the first point where the OK button exists, so the initial selection is
		// validated here.
		validate();
	}

	/**
	 * A selected match takes priority; the round is returned only when no match is selected, and
	 * the result is null when neither list has a selection.
	 */
	protected Entity getSelection() {
		Entity e = (Entity)((IStructuredSelection)matchViewer.getSelection()).getFirstElement();
		if(e==null) {
			e = (Entity)((IStructuredSelection)roundViewer.getSelection()).getFirstElement();
		}
		return e;
	}

	/**
	 * Keeps OK disabled, and shows an error, whenever getSelection returns null, so buttonPressed
	 * never receives an empty selection.
	 */
	private void validate() {
		if (getSelection() == null) {
			setErrorMessage(T.T("Du måste välja en runda eller en match!"));
			getButton(IDialogConstants.OK_ID).setEnabled(false);
		} else {
			setErrorMessage(null);
			getButton(IDialogConstants.OK_ID).setEnabled(true);
		}
	}

	@Override
	public void create() {
		super.create();
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId ==  IDialogConstants.OK_ID) {
			// The entity is always shown in the schedule at index 1. With fewer than two
			// schedules, a SimpleSchedule is added first and given the edition days when that list
			// is non-empty.
			if(grid.getSchedules().size()<2) {
				SimpleSchedule s = grid.createControl(SimpleSchedule.class, 64, false);
				if(!grid.getScheduleViewer().getSelectionHandler().getEdition().getEditionDays().isEmpty()) {
					s.setEditionDays(grid.getScheduleViewer().getSelectionHandler().getEdition().getEditionDays());
				}
			}
			Entity selection = getSelection();
			grid.getSchedules().get(1).show(new ShowEntityAxisSpan(selection));
			okPressed();
		} else {
			// Every button other than OK just closes the dialog without showing anything.
			close();
		}
	}
}
