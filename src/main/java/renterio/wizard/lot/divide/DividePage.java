/*
 * Builds the wizard page where each category's teams are spread over the arena areas, using the
 * ConferenceAreaLotter held by the wizard. createPage lays out one table row per area with a
 * spinner per category, a row sum, a per-size spinner and a read-only team slot count, and it
 * wires every edit to SchedulingUtil and to enableSearch. Edits and searches share the page state:
 * an edit enables the search button and sets an error message. A finished search clears that
 * message, writes the lotter's result back into the category spinners and lists the travel paths
 * it used. createPage calls cal.init() and then a short search of SEARCH_TIME milliseconds, and
 * the matches-per-day field calls cal.init() again after changing the lotter's matches per team.
 */
package renterio.wizard.lot.divide;

import algorithm.conference.areas.ConferenceAreaLotter;

import common.HashListMap;
import common.HashMatrix;
import common.LocalTask;
import common.ProgressAdapter;
import common.ProgressListener;
import common.T;
import common.Tuple;
import common.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import modules.common.iface.Location;
import modules.common.iface.TravelPath;
import modules.cup.iface.Category;
import modules.cup.iface.Conference;
import modules.cup.iface.Division;
import modules.schedule.SchedulingUtil;
import modules.schedule.iface.Size;
import modules.schedule.impl.ConferenceAreaWrapper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import renterio.ColumnGrid;
import renterio.LockedSpinner;
import renterio.RowGrid;
import renterio.SumText;
import renterio.SyncRunnable;
import renterio.async.ASyncRunnable;
import renterio.dialog.ProgressDialog;
import renterio.util.GUI;
import renterio.wizard.IWizardPage;
import renterio.wizard.TipControl;
import renterio.wizard.lot.LotWizard;

public class DividePage implements IWizardPage {

	/**
	 * Milliseconds given to the automatic search that createPage runs once the table is built.
	 */
	private static final int SEARCH_TIME = 400;

	private LotWizard wizard;
	private ColumnGrid grid;
	/**
	 * Lotter taken from the wizard in createPage; its init, search and result calls feed the table
	 * and the travel path list.
	 */
	private ConferenceAreaLotter cal;
	/**
	 * Category spinner per (category, area); search writes cal.getResult into each one, and the
	 * total row sums each category's column of these.
	 */
	private HashMatrix<Category, Location, LockedSpinner> spinners = new HashMatrix<>();
	/**
	 * Read-only team slot field per (area, size), refilled when the matches-per-day value changes.
	 */
	private HashMatrix<Location, Size, Text> teamSlotTexts = new HashMatrix<>();
	/**
	 * For each size, the SumText of every area row, which the size's total cell sums again.
	 */
	private HashListMap<Size, SumText> sizeSums = new HashListMap<>();
	private ColumnGrid pathsGrid;
	/**
	 * Button for a longer search; enabled after a search that found a result or timed out, and
	 * disabled when search finds that no solution exists.
	 */
	private Button extra;
	/**
	 * Starts a new search; enabled only through enableSearch after an edit, and disabled again
	 * when clicked.
	 */
	private Button searchButton;

	public DividePage(LotWizard wizard) {
		this.wizard = wizard;
	}

	@Override
	public Control createPage(Composite parent) {
		grid = new ColumnGrid(parent, 0);

		CLabel label = grid.createControl(CLabel.class, SWT.CENTER, false);
		GUI.setBold(label);
		label.setText(T.T("Områdesuppdelning"));

		TipControl tip = grid.createControl(TipControl.class, SWT.BORDER, false);
		tip.setText(T
				.T("Dela upp klassernas grupper mellan turneringens områden"));

		// Must be set before any listener or the final search in this method uses the lotter.
		cal = wizard.cal;

		HashListMap<Size, Category> categories = SchedulingUtil
						.getCategorySizeMap(wizard.subcup, wizard.edition);
		List<Location> areas = SchedulingUtil.getArenaAreas(wizard.edition);

		// Number of teamslots
		RowGrid rg = grid.createControl(RowGrid.class, SWT.NONE, false);
		rg.createControl(CLabel.class, SWT.NONE, false).setText(
				T.T("Antal matcher ett lag spelar under en dag:"));
		// Matches a team plays per day; starts at 1, the same count used for the initial team slot
		// map below.
		Text text = rg.createControl(Text.class, SWT.BORDER, false, 36);
		text.setText("1");
		// Work happens on focus loss, not on every keystroke: the text is read as a double and
		// passed both to getNumberOfTeamSlotsMap and to the lotter.
		text.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				double count = Util
								.toDouble((((Text) e.widget).getText()));
				HashMatrix<Location, Size, Integer> teamSlots = SchedulingUtil
								.getNumberOfTeamSlotsMap(wizard.subcup,
												wizard.edition, count);
				// Only fields created in the table are refilled; both maps are keyed by (area,
				// size).
				for (Tuple<Location, Size> tuple : teamSlotTexts.keySet()) {
					teamSlotTexts.get(tuple).setText(
									"" + teamSlots.get(tuple));
				}

				cal.setMatchesPerTeam(count);
				// The lotter is reinitialised after its matches per team changes, and enableSearch
				// marks the shown result as needing a new search.
				cal.init();
				enableSearch();
			}
		});

		HashMatrix<Location, Size, Integer> teamSlots = SchedulingUtil
						.getNumberOfTeamSlotsMap(wizard.subcup,
										wizard.edition, 1);

		// The grid
		Composite table = grid.createControl(Composite.class, SWT.NONE, false);

		// One column for the area names, then for each size one column per category plus three for
		// the size sum, the size spinner and the team slot field. For example, sizes with 3 and 2
		// categories give 2*3 + 5 + 1 = 12 columns.
		GridLayout layout = new GridLayout(categories.size() * 3
						+ categories.flatSize() + 1, false);
		table.setLayout(layout);

		// The groups
		new Label(table, SWT.NONE);
		for (final Size size : categories.keySet()) {
			label = new CLabel(table, SWT.CENTER);
			GUI.setBold(label);
			label.setText(size.getName().get("name"));

			GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
			// Spans the size's category columns plus its three extra columns.
			data.horizontalSpan = categories.get(size).size() + 3;
			label.setLayoutData(data);
		}

		// The classnames and total
		new Label(table, SWT.NONE);
		for (Size size : categories.keySet()) {
			for (Category category : categories.get(size)) {
				label = new CLabel(table, SWT.CENTER);
				label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				GUI.setBold(label);
				label.setText(category.getName().get("shortName"));
			}
			// Three headers per size, over the sum, size spinner and team slot columns.
			label = new CLabel(table, SWT.CENTER);
			GUI.setBold(label);
			label.setText(T.T("Totalt"));
			label = new CLabel(table, SWT.CENTER);
			GUI.setBold(label);
			label.setText(T.T("Min Rest"));
			label = new CLabel(table, SWT.CENTER);
			GUI.setBold(label);
			label.setText(T.T("Tillg"));
		}

		// Stored per-area team counts; an entry present here makes that spinner start locked with
		// the stored value.
		HashMatrix<Category, Location, Integer> teamsInArea = SchedulingUtil
						.getTeamsInArea(wizard.subcup, wizard.edition);

		HashMatrix<Size, Location, Integer> teamsWithSize = SchedulingUtil
						.getTeamsWithSize(wizard.subcup, wizard.edition);

		for (final Location area : areas) {
			label = new CLabel(table, SWT.NONE);
			GUI.setBold(label);
			label.setText(area.getName().get("name"));
			for (final Size size : categories.keySet()) {
				// Local list of this size's spinners for the row sum; it shadows the field, so
				// this.spinners is used below for the matrix.
				List<LockedSpinner> spinners = new ArrayList<LockedSpinner>();
				for (final Category category : categories.get(size)) {
					final LockedSpinner spinner = new LockedSpinner(table, SWT.NONE);
					// Range 0 to 1000 in steps of 4.
					spinner.setMaximum(1000);
					spinner.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
					spinner.setIncrement(4);
					// Only categories the wizard is dividing are editable; the others show a fixed
					// count taken from their existing conferences.
					if (wizard.getCategories().contains(category)) {
						if (teamsInArea.containsKey(category, area)) {
							spinner.setLocked(true);
							spinner.setSelection(teamsInArea.get(category,
											area));
						}
						// Any manual change locks the spinner and stores the value as a fixed
						// count for this category and area.
						spinner.addSelectionListener(new SelectionAdapter() {
							public void widgetSelected(SelectionEvent e) {
								spinner.setLocked(true);
								SchedulingUtil.setTeamsInArea(wizard.subcup,
												wizard.edition, category, area,
												spinner.getSelection());
								enableSearch();
							}
						});
						// Toggling the lock stores the current value when locked and removes the
						// stored count when unlocked; either way a new search is required.
						spinner.addLockSelectionListener(new SelectionAdapter() {
							public void widgetSelected(SelectionEvent e) {
								if (spinner.isLocked()) {
									SchedulingUtil.setTeamsInArea(
													wizard.subcup,
													wizard.edition, category,
													area,
													spinner.getSelection());
								} else {
									SchedulingUtil.removeTeamsInArea(
													wizard.subcup,
													wizard.edition, category,
													area);
								}
								enableSearch();
							}
						});
					} else {
						// Counts the teams in the initial stage's conferences whose area is this
						// area; for example, two conferences of 4 and 5 teams placed here give 9.
						// Divisions that are not conferences are ignored.
						List<Division> divisions = category.getLocal(wizard.subcup, wizard.edition,
								wizard.edition.getInitialStage()).getDivisions();
						int count = 0;
						for (Division d : divisions) {
							if (d instanceof Conference) {
								Conference c = (Conference) d;
								ConferenceAreaWrapper caw =
										new ConferenceAreaWrapper(c);
								if (Util.equals(caw.getArea(), area)) {
									count += c.size();
								}
							}
						}
						spinner.setSelection(count);
						// Read-only, because this category is not one the wizard is dividing.
						spinner.setEnabled(false);
					}
					this.spinners.put(category, area, spinner);
					spinners.add(spinner);
				}

				// Sum of this area row's category spinners for the size.
				SumText sum = new SumText(table, SWT.BORDER);
				sum.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				sum.connect(spinners.toArray(new LockedSpinner[0]));
				sizeSums.add(size, sum);

				// Per-size count for the area; unlike the category spinners it also allows
				// negative values down to -1000.
				final LockedSpinner spinner = new LockedSpinner(table, SWT.NONE);
				spinner.setMaximum(1000);
				spinner.setMinimum(-1000);
				spinner.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				spinner.setIncrement(4);
				// A stored value makes the spinner start locked.
				if (teamsWithSize.containsKey(size, area)) {
					spinner.setLocked(true);
					spinner.setSelection(teamsWithSize.get(size, area));
				}
				spinner.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						spinner.setLocked(true);
						SchedulingUtil.setTeamsWithSize(wizard.subcup,
										wizard.edition, size, area,
										spinner.getSelection());
						enableSearch();
					}
				});
				spinner.addLockSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						if (spinner.isLocked()) {
							SchedulingUtil.setTeamsWithSize(wizard.subcup,
											wizard.edition, size, area,
											spinner.getSelection());
						} else {
							// Unlocking also resets the display to 0 before the stored value is
							// removed.
							spinner.setSelection(0);
							SchedulingUtil.removeTeamsWithSize(wizard.subcup,
											wizard.edition, size, area);
						}
						enableSearch();
					}
				});

				// Team slots for this area and size, from the map built with one match per day
				// until the field above changes.
				text = new Text(table, SWT.BORDER | SWT.READ_ONLY);
				text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				text.setText("" + teamSlots.get(area, size));
				teamSlotTexts.put(area, size, text);
			}
		}

		label = new CLabel(table, SWT.NONE);
		label.setText(T.T("Totalt:"));
		GUI.setBold(label);
		// Total row: one SumText per category over all its area spinners, one over the size's row
		// sums, and two empty cells to fill the size block.
		for (Size size : categories.keySet()) {
			for (Category category : categories.get(size)) {
				SumText sum = new SumText(table, SWT.BORDER);
				sum.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				sum
								.connect(spinners.columns(category)
												.values()
												.toArray(new LockedSpinner[0]));
			}
			SumText sum = new SumText(table, SWT.BORDER);
			sum.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			sum.connect(sizeSums.get(size).toArray(new SumText[0]));

			new CLabel(table, SWT.NONE);
			new CLabel(table, SWT.NONE);

		}

		label = grid.createControl(CLabel.class, SWT.NONE, false);
		label.setText(T.T("Använda resvägar:"));
		GUI.setBold(label);
		pathsGrid = grid.createControl(ColumnGrid.class, SWT.NONE, true);

		rg = grid.createControl(RowGrid.class, SWT.NONE, false);

		searchButton = rg.createControl(Button.class, SWT.NONE, false);
		searchButton.setEnabled(false);
		searchButton.setText(T.T("Gör en ny sökning med de ändrade inställningarna..."));
		searchButton.setImage(GUI.loadImage("images/silk/add.png", false));
		// Runs a 5000 ms search in a progress dialog; the button stays disabled until the next
		// edit calls enableSearch.
		searchButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				searchButton.setEnabled(false);
				ProgressDialog dialog = new ProgressDialog(new LocalTask() {
					@Override
					public void run(ProgressListener pl) {
						pl.begin(T.T("Söker..."), T.T("Söker i ungefär 30 sekunder"), 4);
						search(5000, pl);
						pl.end(null);
					}
				});
				dialog.open();
				dialog.run();
			}
		});

		extra = rg.createControl(Button.class, SWT.NONE, false);
		extra.setEnabled(false);
		extra.setText(T.T("Ge Cup Manager lite extra tid... (20 s)"));
		extra.setImage(GUI.loadImage("images/silk/add.png", false));
		// Longer search of 240000 ms; this button is not disabled on click, so it can be pressed
		// again.
		extra.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				ProgressDialog dialog = new ProgressDialog(new LocalTask() {
					@Override
					public void run(ProgressListener pl) {
						pl.begin(T.T("Söker..."), T.T("Söker i ungefär 5 minuter"), 4);
						search(240000, pl);
						pl.end(null);
					}
				});
				dialog.open();
				dialog.run();
			}
		});

		// Initialises the lotter, then runs a short search with a listener that shows no progress,
		// so the table opens with a proposed division.
		cal.init();
		search(SEARCH_TIME, new ProgressAdapter());

		return grid;
	}

	/**
	 * Called by every edit: enables a new search and sets an error message saying a new search is
	 * needed before going on.
	 */
	private void enableSearch() {
		searchButton.setEnabled(true);
		wizard.setErrorMessage(T
						.T("Du måste göra en ny sökning för att gå vidare"));
	}

	/**
	 * Runs the lotter for time milliseconds on the calling thread and then picks one of three UI
	 * updates. Widget changes go through ASyncRunnable because search also runs inside the
	 * progress dialog's task.
	 */
	private void search(final int time, final ProgressListener pl) {
		new ASyncRunnable() {
			@Override
			public void run() {
				// Clears the message first; each outcome below then sets or clears it again.
				wizard.setErrorMessage(null);
			}
		};

		// True means a division was found; otherwise wasTimeout separates running out of time from
		// having no solution.
		if (cal.search(time, wizard.getCategories(), pl)) {
			// Found a result.
			new ASyncRunnable() {
				@Override
				public void run() {
					extra.setEnabled(true);
					// The key is (category, area), but getResult takes (area, category), hence the
					// swapped tuple parts.
					for (Tuple<Category, Location> tuple : spinners.keySet()) {
						spinners.get(tuple).setSelection(
										cal.getResult(tuple.getSecond(),
														tuple.getFirst()));
					}

					// Replaces the travel path list with one line per path and its count, then
					// lays out the parent so the new labels get room.
					pathsGrid.clear();
					Map<TravelPath, Integer> paths = cal.getTravelPaths();
					for (TravelPath path : paths.keySet()) {
						CLabel label = pathsGrid.createControl(CLabel.class,
										SWT.NONE, false);
						label.setText(path.getName().format("<'from.name'> till <'to.name'>: ")
										+ paths.get(path) + " st");
					}
					wizard.setErrorMessage(null);
					pathsGrid.getParent().layout();
				}
			};
		} else if (cal.wasTimeout()) {
			// Didn't find a result, but there still might be one to find.
			new ASyncRunnable() {
				@Override
				public void run() {
					extra.setEnabled(true);
					wizard
									.setErrorMessage(T
													.T("Cup Manager kunde inte hitta en lösning inom tillräckligt kort tid..."));
				}
			};
		} else {
			// Nothing there, it seems.
			new ASyncRunnable() {
				@Override
				public void run() {
					// No solution exists with these settings, so extra search time is not offered.
					extra.setEnabled(false);
					wizard
									.setErrorMessage(T
													.T("Det går inte att hitta en lösning till probelemet med de nuvarande inställningarna"));
				}
			};
		}
	}

	@Override
	public void init() {
		// Widens the shell for the large table; leave and run shrink it back to 700 x 900.
		GUI.setShellSize(grid.getShell(), 1200, 900);
	}

	@Override
	public boolean leave() {
		// Resizes the shell through SyncRunnable and always allows leaving the page.
		new SyncRunnable<Object>() {
			@Override
			public Object run() {
				GUI.setShellSize(grid.getShell(), 700, 900);

				return null;
			}
		}.start();

		return true;
	}

	@Override
	public boolean run() {
		// Same resize as leave; edits were already stored through SchedulingUtil as they happened.
		new SyncRunnable<Object>() {
			@Override
			public Object run() {
				GUI.setShellSize(grid.getShell(), 700, 900);

				return null;
			}
		}.start();

		return true;
	}

	@Override
	public boolean isHidden() {
		return false;
	}

}
