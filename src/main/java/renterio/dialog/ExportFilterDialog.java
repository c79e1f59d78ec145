/*
 * Builds a modal filter for exports with four checkbox combos (categories, stages, days, arenas)
 * and a radio choice of how matches are grouped. The constructor loads each full list from the
 * selection handler's edition and makes a working copy of it. Inside createDialogArea, each
 * combo's check listener and its paired toggle button edit the same working list. After the dialog
 * closes, callers read the working lists through the getters, use the isXFiltered methods to learn
 * whether anything was unchecked, and read the grouping choice from sortByCategory().
 */
package renterio.dialog;

import common.T;
import common.Tuple;
import common.sort.Weight;

import java.util.ArrayList;
import java.util.List;

import modules.cup.iface.Category;
import modules.cup.iface.EditionDay;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.Stage;
import modules.cup.impl.TournamentImpl;
import modules.schedule.iface.Arena;
import modules.schedule.impl.ArenaImpl;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import renterio.CheckboxCombo;
import renterio.ColumnGrid;
import renterio.Group;
import renterio.InputGrid;
import renterio.SelectionHandler;
import renterio.async.AsyncSorter;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.CheckboxComboLabelProvider;
import renterio.providers.label.NameableLabelProvider;

/**
 * This dialog allows the user to decide:
 * +How to divide up data (by category or by day)
 * +When data will be divided up, what data will be exported
 *
 */
public class ExportFilterDialog extends TitleAreaDialog{

	/**
	 * Supplies the edition and sub-cup that every list is loaded from, and is also handed to each
	 * name label provider.
	 */
	private SelectionHandler sh;
	private CheckboxCombo categoryCombo, stageCombo, dayCombo, arenaCombo;

	/**
	 * Working selections: each starts as a full copy of its matching all-list and is then changed
	 * by check events and toggle buttons. The getters return these lists themselves, not copies.
	 */
	private List<Category> categories;
	private List<Stage> stages;
	private List<EditionDay> days;
	private List<Arena> arenas;


	/**
	 * Full lists: this class never changes them. They serve as combo input, as the set the toggle
	 * buttons restore, and as the baseline the isXFiltered checks compare against.
	 */
	private List<LocalCategory> allCategories;
	private List<Stage> allStages;
	private List<EditionDay> allDays;
	private List<Arena> allArenas;

	/*
	 * Decides how the data will be divided up.
	 */
	private boolean sortByCategory = true;


	public ExportFilterDialog(Shell parentShell, SelectionHandler sh) {
		// A null parent is replaced by a new Shell, so the dialog can be opened without an owner
		// window.
		super(parentShell == null? new Shell(): parentShell);
		this.sh = sh;

		allCategories = TournamentImpl.get(sh.getEdition(), sh.getSubCup()).getLotCategories();
		categories = new ArrayList<>(allCategories);

		// Stages are copied into a new list, while days and arenas below keep whatever list their
		// source call returns.
		allStages = new ArrayList<>(sh.getEdition().getStages());
		stages = new ArrayList<>(allStages);

		allDays = sh.getEdition().getPlayDays();
		days = new ArrayList<>(allDays);

		allArenas = ArenaImpl.getAllByEdition(sh.getEdition());
		arenas = new ArrayList<>(allArenas);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		/*
		 * Create main contents.
		 */
		new Label(parent, SWT.HORIZONTAL | SWT.SEPARATOR).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridData data = new GridData(GridData.VERTICAL_ALIGN_BEGINNING | GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL);
		ColumnGrid column = new ColumnGrid(parent, SWT.NONE);
		column.setLayoutData(data);
		InputGrid input = column.createControl(InputGrid.class, SWT.NONE, false);

		/*
		 * Category filter.
		 */
		Tuple<CheckboxCombo, Button> tuple = input.createBInputViewer(T.T("Klasser:"),
				CheckboxCombo.class,
				SWT.DROP_DOWN | SWT.READ_ONLY);

		// createBInputViewer returns the combo paired with a button, and that button becomes the
		// select-all/clear-all toggle for this filter.
		tuple.getSecond().setText(T.T("L\u00e4gg till/Ta bort alla"));
		// The toggle and the check listener below share the same categories list, so both kinds of
		// change land in one selection.
		tuple.getSecond().addSelectionListener(new ButtonSelectionListener(categories, allCategories, tuple.getFirst()));

		categoryCombo = tuple.getFirst();

		categoryCombo.setContentProvider(new ListContentProvider());
		// Besides the per-item name label, the label provider is given the full list and a summary
		// text for the combo.
		categoryCombo.setLabelProvider(new CheckboxComboLabelProvider(new NameableLabelProvider("<'name'>", categoryCombo, sh),
																	allCategories,
																	T.T("Exportera alla klasser")));

		categoryCombo.addCheckStateListener(new ICheckStateListener() {
			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				Category category = (Category)event.getElement();
				// Checking appends the element and unchecking removes its first equal occurrence,
				// so the list mirrors the combo only while each event flips one element's state.
				if(event.getChecked())
					categories.add(category);
				else
					categories.remove(category);}});

		// Input must be set before setAllChecked, which needs the elements to exist; starting all
		// checked matches the full working copy made in the constructor.
		categoryCombo.setInput(allCategories);
		categoryCombo.setAllChecked(true);

		/*
		 * Stage filter.
		 */
		tuple = input.createBInputViewer(T.T("Stadier"),
				CheckboxCombo.class,
				SWT.DROP_DOWN | SWT.READ_ONLY);

		tuple.getSecond().setText(T.T("L\u00e4gg till/Ta bort alla"));
		// Stages, days and arenas below repeat the category wiring, each with its own working and
		// full lists.
		tuple.getSecond().addSelectionListener(new ButtonSelectionListener(stages, allStages, tuple.getFirst()));

		stageCombo = tuple.getFirst();

		stageCombo.setContentProvider(new ListContentProvider());
		stageCombo.setLabelProvider(new CheckboxComboLabelProvider(new NameableLabelProvider("<'name'>", stageCombo, sh),
																	allStages,
																	T.T("Exportera alla stadier")));

		stageCombo.addCheckStateListener(new ICheckStateListener() {
			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				Stage stage = (Stage)event.getElement();
				if(event.getChecked())
					stages.add(stage);
				else
					stages.remove(stage);}});

		stageCombo.setInput(allStages);
		stageCombo.setAllChecked(true);


		/*
		 * Day filter.
		 */
		tuple = input.createBInputViewer(T.T("Speldagar"), CheckboxCombo.class, SWT.DROP_DOWN | SWT.READ_ONLY);

		tuple.getSecond().setText(T.T("L\u00e4gg till/Ta bort alla"));
		tuple.getSecond().addSelectionListener(new ButtonSelectionListener(days, allDays, tuple.getFirst()));

		dayCombo = tuple.getFirst();

		dayCombo.setContentProvider(new ListContentProvider());
		// Days are labelled by their index plus the weekday name formatted from the date, not by a
		// name field.
		dayCombo.setLabelProvider(new CheckboxComboLabelProvider(new NameableLabelProvider(T.T("Dag <'index'> <'date' format='date(EEEE)'>"), dayCombo, sh),
																allDays,
																T.T("Exportera fr\u00e5n alla dagar")));

		dayCombo.addCheckStateListener(new ICheckStateListener() {
			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				EditionDay day = (EditionDay)event.getElement();
				if(event.getChecked())
					days.add(day);
				else
					days.remove(day);}});

		dayCombo.setInput(allDays);
		dayCombo.setAllChecked(true);

		/*
		 * Arena filter.
		 */
		tuple = input.createBInputViewer(T.T("Spelplatser"), CheckboxCombo.class, SWT.DROP_DOWN | SWT.READ_ONLY);

		tuple.getSecond().setText(T.T("L\u00e4gg till/Ta bort alla"));
		tuple.getSecond().addSelectionListener(new ButtonSelectionListener(arenas, allArenas, tuple.getFirst()));

		arenaCombo = tuple.getFirst();

		arenaCombo.setContentProvider(new ListContentProvider());
		arenaCombo.setLabelProvider(new CheckboxComboLabelProvider(new NameableLabelProvider("<*'arena_simple'*>", arenaCombo, sh),
																allArenas,
																T.T("Exportera fr\u00e5n alla spelplatser")));

		arenaCombo.addCheckStateListener(new ICheckStateListener() {
			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				Arena arena = (Arena)event.getElement();
				if(event.getChecked())
					arenas.add(arena);
				else
					arenas.remove(arena);}});

		// Arenas are ordered by their "name" entry and then by index, so two arenas with the same
		// name show in index order.
		arenaCombo.setSorter(new AsyncSorter(){
			@Override
			public Weight getWeight(Object object) {
				Arena arena = (Arena)object;
				return new Weight(arena.getName().get("name"), arena.getIndex());
		}});

		arenaCombo.setInput(allArenas);
		arenaCombo.setAllChecked(true);




		/*
		 * Grouping selection
		 */

		/*
		 * Create a group
		 */
		Group g = column.createControl(Group.class, SWT.None, false);
		g.setText(T.T("Hur ska matcherna grupperas?"));

		/*
		 * Create content.
		 */
		ColumnGrid cg = g.createBody(ColumnGrid.class, SWT.NONE);
		final Button categorySort = cg.createControl(Button.class, SWT.RADIO, false);
		categorySort.setText(T.T("En flik per klass"));
		// The first radio starts selected, which matches the default value true of sortByCategory.
		categorySort.setSelection(true);

		categorySort.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e){
				// SWT also sends a selection event to the radio that is being deselected, so the
				// flag changes only when this button is the one now selected.
				if(categorySort.getSelection())
					sortByCategory = true;
				}});

		final Button arenaDaySort = cg.createControl(Button.class, SWT.RADIO, false);
		arenaDaySort.setText(T.T("En flik per dag (kr\u00e4ver schemalagda matcher)"));
		arenaDaySort.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e){
				// Same guard as the first radio: this one only clears the flag when it has become
				// the selected button.
				if(arenaDaySort.getSelection())
					sortByCategory = false;
				}});

		new Label(parent, SWT.HORIZONTAL | SWT.SEPARATOR).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		/*
		 * Create title and message.
		 */
		getShell().setText(T.T("Exportera"));
		setTitle(T.T("V\u00e4lj vad du vill exportera"));
		return null;
	}

	/**
	 * Test if there are any categories to be filtered away.
	 */
	public boolean isCategoriesFiltered(){
		// True as soon as one element is unchecked; for example, 5 categories with 3 checked gives
		// 5 > 3, which is true. When all are checked the sizes are equal and the result is false.
		return allCategories.size() > categories.size();
	}

	public boolean isStagesFiltered(){
		return allStages.size() > stages.size();
	}

	public boolean isDaysFiltered(){
		return allDays.size() > days.size();
	}

	public boolean isArenasFiltered(){
		return allArenas.size() > arenas.size();
	}

	/**
	 * These are live lists: later changes made by this dialog, and any changes made by the caller,
	 * are seen on both sides.
	 */
	public List<Category> getCategories(){
		return categories;
	}

	public List<Stage> getStages(){
		return stages;
	}

	public List<EditionDay> getDays(){
		return days;
	}

	public List<Arena> getArenas(){
		return arenas;
	}

	@Override
	protected void buttonPressed(int buttonId) {
		super.buttonPressed(buttonId);
		// The superclass handles the standard ids. PROCEED_ID also records itself as the return
		// code and closes the dialog.
		if(buttonId == IDialogConstants.PROCEED_ID){
			setReturnCode(IDialogConstants.PROCEED_ID);
			close();
		}
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Only OK, which is the default button, and Cancel are shown.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	/**
	 * True while the first grouping radio is chosen, and false once the second has been picked.
	 */
	public boolean sortByCategory(){
		return sortByCategory;
	}

	/**
	 * Uses raw lists so that one class can serve all four element types; it toggles a combo and
	 * its working list together.
	 */
	private static class ButtonSelectionListener extends SelectionAdapter{
		private List selected;
		private CheckboxCombo combo;
		private List all;

		public ButtonSelectionListener(List selected, List all, CheckboxCombo combo) {
			this.selected = selected;
			this.all = all;
			this.combo = combo;
		}

		@Override
		public void widgetSelected(SelectionEvent e) {
			// An empty selection becomes full and anything else becomes empty. For example, 2 of 5
			// checked clears to 0, and the next press checks all 5.
			if(selected.isEmpty()){
				combo.setCheckedElements(all.toArray());
				// The list is empty at this point, so addAll cannot create duplicates.
				selected.addAll(all);
			} else{
				combo.setCheckedElements(new Object[]{});
				selected.clear();
			}
		}
	}
}
