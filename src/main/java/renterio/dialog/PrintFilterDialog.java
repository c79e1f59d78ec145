/*
 * A print-options dialog that lets the user narrow output by categories, stages, play days and
 * arenas. For each of these it keeps a full list and a working list of checked items. Check
 * listeners and the "add/remove all" buttons edit the working lists in place, and validate()
 * switches the header message to a warning whenever any list is narrowed. After the dialog closes,
 * callers read the getters or use getDomFilter(), which drops schedule match nodes outside the
 * chosen days or arenas. A third button, return code 10, appears when PrintCache already holds
 * data.
 */
package renterio.dialog;

import common.T;
import common.Tuple;
import common.Util;
import common.sort.Weight;
import common.tree.DomFilter;
import common.tree.TreeNode;

import java.util.ArrayList;
import java.util.List;

import modules.cup.iface.Category;
import modules.cup.iface.EditionDay;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.Stage;
import modules.cup.impl.TournamentImpl;
import modules.print.PrintCache;
import modules.schedule.iface.Arena;
import modules.schedule.impl.ArenaImpl;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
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
import renterio.InputGrid;
import renterio.SelectionHandler;
import renterio.async.AsyncSorter;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.CheckboxComboLabelProvider;
import renterio.providers.label.NameableLabelProvider;

public class PrintFilterDialog extends TitleAreaDialog {
	private SelectionHandler sh;
	private CheckboxCombo categoryCombo;
	private CheckboxCombo stageCombo;
	private CheckboxCombo dayCombo;
	private CheckboxCombo arenaCombo;
	/**
	 * Working lists start as full copies and are changed in place by the listeners, so the getters
	 * and the button listeners all share the same objects.
	 */
	private List<Category> categories;
	private List<Stage> stages;
	private List<EditionDay> days;
	private List<Arena> arenas;
	/**
	 * Full candidate lists, used as combo input and as the yardstick when is*Filtered compares
	 * sizes.
	 */
	private List<LocalCategory> allCategories;
	private List<Stage> allStages;
	private List<EditionDay> allDays;
	private List<Arena> allArenas;
	/**
	 * Read in createDialogArea, so they must be set before the dialog opens. When one is false,
	 * its section is left out and its working list stays full.
	 */
	private boolean filterCategories = true;
	private boolean filterStages = true;
	/**
	 * Set only by setAllArenas. It makes isArenasFiltered report true even when every arena is
	 * still checked.
	 */
	private boolean isAllArenasFiltered = false;

	public PrintFilterDialog(Shell shell, SelectionHandler sh) {
		// A null shell is replaced by a new top-level Shell.
		super(shell == null ? new Shell() : shell);
		this.sh = sh;
		allCategories = TournamentImpl.get(sh.getEdition(), sh.getSubCup()).getLotCategories();
		categories = new ArrayList<Category>(allCategories);
		allStages = new ArrayList<Stage>(sh.getEdition().getStages());
		stages = new ArrayList<Stage>(allStages);
		// allDays holds the list returned by getPlayDays, while days is a separate copy that the
		// dialog edits.
		allDays = sh.getEdition().getPlayDays();
		days = new ArrayList<EditionDay>(allDays);
		allArenas = ArenaImpl.getActiveByEdition(sh.getEdition());
		arenas = new ArrayList<Arena>(allArenas);
	}

	/**
	 * if true, the user can filter categories in the dialog
	 */
	public void filterCategories(boolean filterCategories) {
		this.filterCategories = filterCategories;
	}

	/**
	 * if true, the user can filter stages in the dialog
	 */
	public void filterStages(boolean filterStages) {
		this.filterStages = filterStages;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		GridData data = new GridData(GridData.FILL_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.VERTICAL_ALIGN_BEGINNING);
		ColumnGrid column = new ColumnGrid(parent, 0);
		column.setLayoutData(data);

		InputGrid input = column.createControl(InputGrid.class, 0, false);
		// When this section is skipped, categoryCombo stays null, but categories still equals
		// allCategories, so isCategoriesFiltered() is false.
		if (filterCategories) {
			Tuple<CheckboxCombo, Button> tuple = input
					.createBInputViewer(T.T("Klasser:"), CheckboxCombo.class, SWT.DROP_DOWN | SWT.READ_ONLY);
			tuple.getSecond().setText(T.T("Lägg till/Ta bort alla"));
			tuple.getSecond().addSelectionListener(
					new ButtonSelectionListener(categories, allCategories, tuple.getFirst()));
			categoryCombo = tuple.getFirst();
			categoryCombo.setContentProvider(new ListContentProvider());
			categoryCombo.setLabelProvider(new CheckboxComboLabelProvider(new NameableLabelProvider("<'name'>",
					categoryCombo, sh), allCategories, T.T("Skriv ut alla klasser")));
			// Keeps categories in step with the checkboxes, adding on check and removing on
			// uncheck, then refreshes the header message.
			categoryCombo.addCheckStateListener(new ICheckStateListener() {
				public void checkStateChanged(CheckStateChangedEvent event) {
					Category category = (Category) event.getElement();
					if (event.getChecked()) {
						categories.add(category);
					} else {
						categories.remove(category);
					}
					validate();
				}
			});
			categoryCombo.setInput(allCategories);
			// Checking everything matches the working list, which starts as a full copy.
			categoryCombo.setAllChecked(true);
		}
		if (filterStages) {
			Tuple<CheckboxCombo, Button> tuple = input.createBInputViewer(T.T("Stadier"), CheckboxCombo.class, SWT.DROP_DOWN | SWT.READ_ONLY);
			tuple.getSecond().setText(T.T("Lägg till/Ta bort alla"));
			tuple.getSecond().addSelectionListener(new ButtonSelectionListener(stages, allStages, tuple.getFirst()));
			stageCombo = tuple.getFirst();
			stageCombo.setContentProvider(new ListContentProvider());
			stageCombo.setLabelProvider(new CheckboxComboLabelProvider(
					new NameableLabelProvider("<'name'>", stageCombo, sh), allStages, T.T("Skriv ut alla stadier")));
			stageCombo.addCheckStateListener(new ICheckStateListener() {
				public void checkStateChanged(CheckStateChangedEvent event) {
					Stage stage = (Stage) event.getElement();
					if (event.getChecked()) {
						stages.add(stage);
					} else {
						stages.remove(stage);
					}
					validate();
				}
			});
			stageCombo.setInput(allStages);
			stageCombo.setAllChecked(true);
		}
		// Play days and arenas are always shown, regardless of the two filter flags.
		Tuple<CheckboxCombo, Button> tuple = input.createBInputViewer(T.T("Speldagar"), CheckboxCombo.class, SWT.DROP_DOWN | SWT.READ_ONLY);
		tuple.getSecond().setText(T.T("Lägg till/Ta bort alla"));
		tuple.getSecond().addSelectionListener(new ButtonSelectionListener(days, allDays, tuple.getFirst()));
		dayCombo = tuple.getFirst();
		dayCombo.setContentProvider(new ListContentProvider());
		// Each day is labelled with its index and weekday name, taken from the template in
		// NameableLabelProvider.
		dayCombo.setLabelProvider(new CheckboxComboLabelProvider(new NameableLabelProvider(
				T.T("Dag <'index'>  <'date' format='date(EEEE)'>"), dayCombo, sh), allDays,
				T.T("Skriv ut från alla dagar")));
		dayCombo.addCheckStateListener(new ICheckStateListener() {
			public void checkStateChanged(CheckStateChangedEvent event) {
				EditionDay day = (EditionDay) event.getElement();
				if (event.getChecked()) {
					days.add(day);
				} else {
					days.remove(day);
				}
				validate();
			}
		});
		dayCombo.setInput(allDays);
		dayCombo.setAllChecked(true);

		tuple = input.createBInputViewer(T.T("Spelplatser"), CheckboxCombo.class, SWT.DROP_DOWN | SWT.READ_ONLY);
		tuple.getSecond().setText(T.T("Lägg till/Ta bort alla"));
		tuple.getSecond().addSelectionListener(new ButtonSelectionListener(arenas, allArenas, tuple.getFirst()));
		arenaCombo = tuple.getFirst();
		arenaCombo.setContentProvider(new ListContentProvider());
		arenaCombo.setLabelProvider(new CheckboxComboLabelProvider(new NameableLabelProvider("<*'arena_simple'*>",
				arenaCombo, sh), allArenas, T.T("Skriv ut från alla spelplatser")));
		arenaCombo.addCheckStateListener(new ICheckStateListener() {
			public void checkStateChanged(CheckStateChangedEvent event) {
				Arena arena = (Arena) event.getElement();
				if (event.getChecked()) {
					arenas.add(arena);
				} else {
					arenas.remove(arena);
				}
				validate();
			}
		});
		// Arenas are ordered by name first and index second.
		arenaCombo.setSorter(new AsyncSorter() {
			@Override
			public Weight getWeight(Object object) {
				Arena arena = (Arena) object;
				return new Weight(arena.getName().get("name"), arena.getIndex());
			}
		});
		arenaCombo.setInput(allArenas);
		arenaCombo.setAllChecked(true);

		new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		getShell().setText(T.T("Skriv ut"));
		setTitle(T.T("Välj vad du vill skriva ut"));
		setMessage(
				T.T("Du kan välja att begränsa vad du vill skriva ut här för att få det att gå snabbare\n att ladda in utskriftsinformationen från databasen."),
				IMessageProvider.INFORMATION);
		return null;
	}

	/**
	 * Shows the warning as soon as any dimension is narrowed. For example, unchecking one of five
	 * days leaves days at 4 against 5, so a warning appears. Once all lists are full again, the
	 * warning is replaced by the original information text.
	 */
	private void validate() {
		if (isCategoriesFiltered() || isStagesFiltered() || isDaysFiltered() || isArenasFiltered()) {
			setMessage(T.T("Om du filtrerar vad som ska skrivas ut kommer vissa utskrifter inte vara tillgängliga"),
					IMessageProvider.WARNING);
		} else {
			setMessage(null, IMessageProvider.WARNING);
			setMessage(
					T.T("Du kan välja att begränsa vad du vill skriva ut här för att få det att gå snabbare\n att ladda in utskriftsinformationen från databasen."),
					IMessageProvider.INFORMATION);
		}
	}

	/**
	 * Filtering is detected by size alone. For example, 8 lot categories against 6 checked gives
	 * true.
	 */
	public boolean isCategoriesFiltered() {
		return allCategories.size() > categories.size();
	}

	public boolean isStagesFiltered() {
		return allStages.size() > stages.size();
	}

	public boolean isDaysFiltered() {
		return allDays.size() > days.size();
	}

	/**
	 * Also true after setAllArenas, even when none of the new arenas has been unchecked.
	 */
	public boolean isArenasFiltered() {
		return allArenas.size() > arenas.size() || isAllArenasFiltered;
	}

	/**
	 * Returns the live working list, so later edits in the dialog show up in what the caller
	 * holds.
	 */
	public List<Category> getCategories() {
		return categories;
	}

	public List<Stage> getStages() {
		return stages;
	}

	public List<EditionDay> getDays() {
		return days;
	}

	public List<Arena> getArenas() {
		return arenas;
	}

	/**
	 * The combo, its button and its check listener pick up allArenas and arenas in
	 * createDialogArea, so the new lists reach them only if this is called before the dialog area
	 * is built.
	 */
	public void setAllArenas(List<Arena> newArenas) {
		allArenas = newArenas;
		arenas = new ArrayList<Arena>(newArenas);
		isAllArenasFiltered = true;
	}

	@Override
	protected void buttonPressed(int buttonId) {
		super.buttonPressed(buttonId);

		// The JFace base handles only the OK and Cancel ids, so id 10, the "use already fetched
		// data" button, is handled here. Closing with return code 10 lets the caller tell it apart
		// from OK and Cancel.
		if (buttonId == 10) {
			setReturnCode(10);
			close();
		}
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		// The extra button is offered only when PrintCache holds data.
		if (!PrintCache.isEmpty()) {
			createButton(parent, 10, T.T("Använd redan hämtad data (kan vara felaktig)"), false);
		}
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	/**
	 * Toggles one section. An empty selection becomes fully checked, and any other selection is
	 * cleared. For example, 3 of 5 checked becomes 0, and a second press makes it 5. The working
	 * list is edited in place because the dialog's getters and size checks read that same list.
	 */
	private class ButtonSelectionListener extends SelectionAdapter {
		private List<?> selected;
		private CheckboxCombo combo;
		private List<?> all;

		public ButtonSelectionListener(List<?> selected, List<?> all, CheckboxCombo combo) {
			this.selected = selected;
			this.all = all;
			this.combo = combo;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void widgetSelected(SelectionEvent e) {
			if (selected.isEmpty()) {
				combo.setCheckedElements(all.toArray());
				// fill the shared list in place so the dialog sees the selection
				((List<Object>) selected).addAll(all);
			} else {
				combo.setCheckedElements(new Object[0]);
				// Cleared in place for the same reason as the addAll above.
				selected.clear();
			}
			validate();
		}
	}

	/**
	 * Only nodes tagged "match" (in any case) can be dropped, and every other node is kept. When
	 * days are narrowed, a match with no dayIndex, or whose day is not in days, is dropped. The
	 * arena test applies only when an arenaId is present, so a match without one survives arena
	 * filtering. Categories and stages are not checked here. The lists are read on each call, so
	 * the filter reflects the selection at the time it runs.
	 */
	public DomFilter getDomFilter() {
		return new DomFilter() {
			public boolean filter(TreeNode node) {
				if (node.getTag().toLowerCase().equals("match")) {
					if (isDaysFiltered() && node.getAttribute("dayIndex") == null) {
						return false;
					}
					if (isDaysFiltered() && node.getAttribute("dayIndex") != null
							&& !getDays().contains(sh.getEdition().getEditionDay(Util.toInt(node.getAttribute("dayIndex"))))) {
						return false;
					}
					if (isArenasFiltered() && node.getAttribute("arenaId") != null
							&& !getArenas().contains(ArenaImpl.SQL.getEntity(Util.toInt(node.getAttribute("arenaId"))))) {
						return false;
					}
				}
				return true;
			}
		};
	}
}
