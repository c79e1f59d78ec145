package renterio.schedulenew.bundle.referee;

import common.HashListMap;
import common.T;
import common.Util;
import common.cache.Cached;
import common.cache.Taints;
import common.name.Format;
import common.sort.Weight;
import common.sort.WeightUtil;

import db.Query;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.common.iface.Location;
import modules.cup.iface.Category;
import modules.cup.iface.Division;
import modules.cup.iface.EditionDay;
import modules.cup.iface.Match;
import modules.cup.iface.Playoff;
import modules.cup.iface.Round;
import modules.cup.iface.Stage;
import modules.cup.impl.RuleTemplateImpl;
import modules.cup.impl.TournamentImpl;
import modules.cup.wrap.MatchTimeWrapper;
import modules.cup.wrap.MatchesPrintWrapper;
import modules.print.PrintReport;
import modules.referee.iface.Referee;
import modules.referee.iface.Referee.RefereePositions;
import modules.referee.impl.RefereeImpl;
import modules.schedule.iface.Arena;
import modules.schedule.impl.ArenaImpl;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import renterio.ColumnGrid;
import renterio.DropDownTableColumn;
import renterio.SelectionChangedListener;
import renterio.SelectionHandler;
import renterio.async.AsyncFilter;
import renterio.async.AsyncSorter;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.providers.label.NameableTableLabelProvider;
import renterio.schedulenew.MatchesTableViewer;
import renterio.schedulenew.search.MatchTableContent;
import renterio.util.GUI;
import renterio.wizard.WizardDialog;
import renterio.wizard.print.PrintWizard;

public class RefereeMatchesTable extends MatchesTableViewer {

	private static final Query getMatchesByDivision = new Query(RefereeMatchesTable.class, 0,
		"SELECT m.* FROM cm.entityView_matches AS m, cm.rounds AS r\n" +
		"	WHERE m.roundId = r.id AND r.divisionId = %d\n" +
		" ORDER BY r.rank ASC, m.roundRank ASC\n");
	private static final Query getMatchesByArena = new Query(RefereeMatchesTable.class, 1,
		"SELECT m.* FROM cm.entityView_matches AS m, cm.rounds AS r\n" +
		"	WHERE m.roundId = r.id AND m.id IN (SELECT entityId FROM cm.scheduleEntities WHERE locationId = %d)\n" +
		" ORDER BY r.rank ASC, m.roundRank ASC\n");
	private static final Query getLocations = new Query(RefereeMatchesTable.class, 2,
		"SELECT a.* FROM sched.entityView_arenas AS a\n" +
		"	WHERE a.cupId = %d\n" +
		" ORDER BY a.rgt-a.lft DESC\n");

	@Cached({Taints.schedule, Taints.general})
	private static final Query getMatches = new Query(RefereeMatchesTable.class, 3,
		"SELECT m.* FROM cm.entityView_matches AS m, cm.rounds AS r\n" +
		"WHERE m.id NOT IN (SELECT entityId FROM cm.scheduleEntities) \n" +
		"	AND m.roundId = r.id AND r.id = %d\n");

	@Cached({Taints.schedule, Taints.general})
	private static final Query getTime = new Query(RefereeMatchesTable.class, 4,
		"SELECT starttime FROM cm.scheduleEntities WHERE entityId = %d");

	/**
	 * The entries match table columns 0-8. setSelectionHandler appends one per referee position
	 * column and one for the name column.
	 */
	private List<String> COLUMN_PROPERTIES = new ArrayList<String>(Arrays.asList(
		"NUMBER", "DATE", "DAY", "TIME", "ARENA", "", "", "", ""));
	private List<CellEditor> CELL_EDITORS = new ArrayList<CellEditor>();

	/**
	 * Maps a column index to its referee position. The name column maps to null.
	 */
	private Map<Integer, RefereePositions> refereeColumns = new HashMap<Integer, RefereePositions>();
	
	private TableColumn dateColumn;
	private TableColumn dayColumn;
	private TableColumn timeColumn;
	private Match lastSelection;
	private RefereeManager refereeManager;
	private boolean entered;
	private boolean ctrlPressed;
	private int hooverColumn = -1;
	private Match hooverMatch = null;
	private enum SortColumn {
		Arena,
		Division,
		Time
	};
	private SortColumn sortColumn = null;
	private DropDownTableColumn arenaColumn;
	private DropDownTableColumn divisionColumn;
	private SelectionHandler sh;

	private Location locationFilter;
	/**
	 * A position mapped to true must have a referee and one mapped to false must have none. A
	 * position that is absent is not filtered.
	 */
	private Map<RefereePositions, Boolean> refereeFilter = new HashMap<RefereePositions, Boolean>();
	private List<Category> categoryFilter;
	private Stage stageFilter;

	private CLabel sumLabel;
	
	private class CategoryDialog extends TitleAreaDialog {
		public List<Category> categories = new ArrayList<Category>();
		
		public CategoryDialog(Shell shell) {
			// A null parent gets a new Shell.
			super(shell == null ? new Shell() : shell);
		}

		@Override
		protected Control createDialogArea(Composite parent) {

			GridData data = new GridData(GridData.GRAB_VERTICAL | GridData.GRAB_HORIZONTAL
					| GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_BEGINNING);
			ColumnGrid column = new ColumnGrid(parent, SWT.NONE);
			column.setLayoutData(data);
			
			final CheckboxTableViewer countText = column.createViewer(CheckboxTableViewer.class,
					SWT.BORDER, true);
			countText.setContentProvider(new ListContentProvider());
			countText.setLabelProvider(new NameableLabelProvider("<'name'>", countText));
			countText.addCheckStateListener(new ICheckStateListener() {
				
				@Override
				public void checkStateChanged(CheckStateChangedEvent event) {
					// The list is rebuilt on every check change, so categories always holds
					// exactly the checked rows.
					categories = Util.convertList(Arrays.asList(countText.getCheckedElements()));
				}
			});
			countText.setInput(TournamentImpl.get(sh.getEdition(), sh.getSubCup()).getLotCategories());
			getShell().setText(T.T("Vilka klasser?"));
			setTitle(T.T("Välj vilka klasser"));
			setMessage(T.T("Vilka klasser ska filtreras fram?"));
			
			return null;
			
		}
		
		@Override
		protected void createButtonsForButtonBar(Composite parent) {
			createButton(parent, IDialogConstants.OK_ID,
				IDialogConstants.OK_LABEL, true);
		}

	}
	
	private class TableLabelProvider extends NameableTableLabelProvider implements IColorProvider {

		private final String[] formats = new String[] {
				null, "HH:mm dd/MM/yyyy", "EEEE  dd/MM", "HH:mm" };

		public TableLabelProvider(SelectionHandler sh, StructuredViewer viewer) {
			super(viewer, sh,
				"<'nr'>",
				"<'date' switch='0=>|<key='date' format='fixDate..date(HH:mm dd/MM/yyyy)'>'>",
				"<'date' switch='0=>|<key='date' format='fixDate..date(EEEE dd/MM,sv)'>'>",
				"<'date' switch='0=>|<key='date' format='fixDate..date(HH:mm)'>'>",
				"<*'arena_short'*>",
				"<'category.shortName'> <'stage.name'> <'division.suffix'>",
				"<*'round_simple'*>",
				"<*format='source(home)' 'matchActor_simple'*>",
				"<*format='source(away)' 'matchActor_simple'*>");
		}

		@Override
		protected Object getObject(Object object, int column) {
			Match match = (Match) object;
			MatchTimeWrapper mtw = null;
			switch (column) {
			case 1:
			case 2:
			case 3:
				mtw = new MatchTimeWrapper(match, sh.getEdition());
				Calendar date = mtw.getDate();
				if (date != null) {
					long time = date.getTimeInMillis();
					// formats is indexed by column, so columns 1-3 use formats[1] to formats[3].
					SimpleDateFormat df = new SimpleDateFormat(formats[column]);
					return df.format(new Date(time));
				}
				return "-";
			case 4:
				mtw = new MatchTimeWrapper(match, sh.getEdition());
				return mtw.getHashedLocation();
			case 6:
				return ((Match) object).getRound();
			default:
				if (refereeColumns.containsKey(column)) {
					mtw = new MatchTimeWrapper(match);
					// This is the Ctrl-hover preview of what a click will do for the selected
					// referee. "+" means the position is empty and he would be added, "-" means he
					// holds it and would be removed, and "⇄" means he would replace the current
					// holder. It applies only to positions the match's rule template uses.
					if (entered && ctrlPressed && hooverColumn == column && Util.equals(hooverMatch, object) && refereeManager.getReferee() != null && match.getRuleTemplate().getRefereePositions().contains(refereeColumns.get(column))) {
						Set<Referee> referees = mtw.getRefereePositions().get(refereeColumns.get(column));
						if (referees.isEmpty()) {
							return "+ " + refereeManager.getReferee().getRefereeNr();
						} else if (referees.contains(refereeManager.getReferee())) {
							return "- " + refereeManager.getReferee().getRefereeNr();
						} else {
							return "⇄ " + refereeManager.getReferee().getRefereeNr();
						}
					} else {
						if (refereeColumns.get(column) == null) {
							return mtw.getReferees();
						} else {
							List<String> numbers = new ArrayList<String>();
							if (mtw.getRefereePositions() != null && mtw.getRefereePositions().containsKey(refereeColumns.get(column))) {
								for (Referee r : mtw.getRefereePositions().get(refereeColumns.get(column))) {
									numbers.add(r.getRefereeNr());
								}
							}
							return Util.join(numbers, ", ");
						}
					}
				} else {
					return object;
				}
			}
		}

		@Override
		public Image doGetColumnImage(Object object, int column) {
			if (!(object instanceof Match)) {
				return null;
			}
			Match match = (Match) object;
			
			// This applies to position columns used by the match's rule template only. The icon
			// depends on the first referee on the position.
			if (column > 8 && refereeColumns.get(column) != null) {
				if (!match.getRuleTemplate().getRefereePositions().contains(refereeColumns.get(column))) {
					return null;
				}
				MatchTimeWrapper mtw = new MatchTimeWrapper(match);
				Set<Referee> rs = mtw.getRefereePositions().get(refereeColumns.get(column));
				if (!rs.isEmpty()) {
					Referee r  = rs.iterator().next();
					if (refereeManager.isRedCrossed(r, match)) {
						return GUI.loadImage("images/silk/user_red_cross.png", false);						
					}
				}
			}
			return null;
		}
		
		@Override
		public Color doGetColumnBackground(Object object, int column) {
			if (!(object instanceof Match)) {
				return null;
			}
			Match match = (Match) object;

			// This applies to position columns only. Gray marks a position the match's rule
			// template does not use. Otherwise the first assigned referee decides the colour: dark
			// shades when he is the selected referee (dark green when there is no conflict), light
			// shades for anyone else. Another referee with no conflict falls through to the Ctrl
			// preview or the row colour.
			if (column > 8 && refereeColumns.get(column) != null) {
				if (!match.getRuleTemplate().getRefereePositions().contains(refereeColumns.get(column))) {
					return GUI.SWTColor(GUI.RGB_GRAY_LIGHT);
				}
				MatchTimeWrapper mtw = new MatchTimeWrapper(match);
				Set<Referee> rs = mtw.getRefereePositions().get(refereeColumns.get(column));
				if (!rs.isEmpty()) {
					Referee r  = rs.iterator().next();
					if (Util.equals(r, refereeManager.getReferee())) {
						if (refereeManager.isRed(r, match)) {
							return GUI.SWTColor(GUI.RGB_RED_DARK);
						} else if (refereeManager.isPurple(r, match)) {
							return GUI.SWTColor(GUI.RGB_PURPLE);
						} else if (refereeManager.isBrown(r, match)) {
							return GUI.SWTColor(GUI.RGB_BROWN);
						} else {
							return GUI.SWTColor(GUI.RGB_GREEN_DARK);
						}
					} else {
						if (refereeManager.isRed(r, match)) {
							return GUI.SWTColor(GUI.RGB_RED);
						} else if (refereeManager.isPurple(r, match)) {
							return GUI.SWTColor(GUI.RGB_PURPLE_LIGHT);
						} else if (refereeManager.isBrown(r, match)) {
							return GUI.SWTColor(GUI.RGB_BROWN_LIGHT);
						}
					}
				}
				// While Ctrl is held over the table, each cell shows whether the selected referee
				// could take it: red means no time, light purple means not qualified, light brown
				// means same club or nation, and dark blue means he fits.
				if (entered && ctrlPressed && refereeManager.getReferee() != null) {
					if (!refereeManager.getReferee().hasTimeFor(match)) {
						return GUI.SWTColor(GUI.RGB_RED);
					} else if (!refereeManager.getReferee().isQualifiedFor(match, refereeColumns.get(column))) {
						return GUI.SWTColor(GUI.RGB_PURPLE_LIGHT);
					} else if (refereeManager.getReferee().isSameClub(match) || refereeManager.getReferee().isSameNation(match)) {
						return GUI.SWTColor(GUI.RGB_BROWN_LIGHT);
					} else {
						return GUI.SWTColor(GUI.RGB_BLUE_DARK);
					}
				}
			}
			return getBackground(object);
		}

		@Override
		public Color getBackground(Object object) {
			Match match = (Match) object;
			MatchTimeWrapper mtw = new MatchTimeWrapper(match);
			// Sets the whole-row colour: green when the selected referee is on the match, red when
			// the match is also among his conflicts.
			if (refereeManager.getReferee() != null && mtw.getReferees().contains(refereeManager.getReferee())) {
				if (refereeManager.getReferee().getConflicts(0).contains(match)) {
					return GUI.SWTColor(GUI.RGB_RED);
				}
				return GUI.SWTColor(GUI.RGB_GREEN);
			} else {
				return null;
			}
		}

		@Override
		public Color getForeground(Object element) {
			return null;
		}

	}

	private class ArenaMenuAdapter extends MenuAdapter {

		@Override
		public void menuShown(MenuEvent event) {
			final Menu menu = (Menu) event.widget;
			for (MenuItem mi : menu.getItems()) {
				// The items are rebuilt on every show, so check marks and the arena list reflect
				// the current filter and sort.
				mi.dispose();
			}
			final MenuItem sortItem = new MenuItem(menu, SWT.CHECK);
			sortItem.setText(T.T("Sortera efter spelplats, sen tid"));
			sortItem.setSelection(sortColumn == SortColumn.Arena);
			sortItem.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					if (sortItem.getSelection()) {
						setSortColumn(SortColumn.Arena);
					} else {
						setSortColumn(SortColumn.Time);
					}
				}
			});

			new MenuItem(menu, SWT.SEPARATOR);

			// This item is shown only while a location filter is active, and choosing it clears
			// the filter.
			if (locationFilter != null) {
				final MenuItem filterItem2 = new MenuItem(menu, SWT.CHECK);
				filterItem2.setSelection(true);
				if (locationFilter instanceof Arena) {
					filterItem2.setText(T.T("Visa bara matcher från X", locationFilter.getName().get("name")));
				} else {
					filterItem2.setText(T.T("Visa bara matcher från X", locationFilter.getName().format(Format.f("<*'arena_simple'*>"))));
				}
				filterItem2.addSelectionListener(new LocationFilterSelectionListener(null));
			}
			final MenuItem filterItem = new MenuItem(menu, SWT.CASCADE);
			filterItem.setText(T.T("Filtrera spelplats"));
			final Menu filterMenu = new Menu(menu);
			filterItem.setMenu(filterMenu);
			// Arenas are grouped by location without duplicates. A location with several arenas
			// gets a submenu to filter by the whole location or by one arena. A location with a
			// single arena filters by the location directly.
			HashListMap<Location, Arena> arenas = new HashListMap<Location, Arena>();
			for (Arena a : ArenaImpl.getAllByEdition(RefereeMatchesTable.this.sh.getEdition())) {
				Location l = a.getLocation();
				if (!arenas.contains(l, a)) {
					arenas.add(l, a);
				}
			}
			List<Location> locations = new ArrayList<Location>(arenas.keySet());
			WeightUtil.sortLocations(locations);
			for (Location location : locations) {
				if (arenas.get(location).size() > 1) {
					MenuItem filterLocationItem = new MenuItem(filterMenu, SWT.CASCADE);
					filterLocationItem.setText(T.T("Visa från X", location.getName().format("<'name'>")));
					Menu filterArenaMenu = new Menu(filterMenu);
					filterLocationItem.setMenu(filterArenaMenu);
					
					MenuItem filterArenaItem = new MenuItem(filterArenaMenu, SWT.NONE);
					filterArenaItem.setText(T.T("Visa från hela X", location.getName().format("<'name'>")));
					filterArenaItem.addSelectionListener(new LocationFilterSelectionListener(location));

					List<Arena> as = arenas.get(location);
					WeightUtil.sortArenas(as);
					for (Arena a : as) {
						filterArenaItem = new MenuItem(filterArenaMenu, SWT.NONE);
						filterArenaItem.setText(T.T("Visa från X", a.getName().format(Format.f("<*'arena_simple'*>"))));
						filterArenaItem.addSelectionListener(new LocationFilterSelectionListener(a));
					}
				} else {
					MenuItem filterLocationItem = new MenuItem(filterMenu, SWT.NONE);
					filterLocationItem.setText(T.T("Visa från X", location.getName().format("<'name'>")));
					filterLocationItem.addSelectionListener(new LocationFilterSelectionListener(location));
				}
			}

		}
		
	}

	private class LocationFilterSelectionListener extends SelectionAdapter {

		private Location location;

		public LocationFilterSelectionListener(Location location) {
			this.location = location;
		}
		
		@Override
		public void widgetSelected(SelectionEvent e) {
			setLocationFilter(location);
		}
		
	}
	
	private class DivisionMenuAdapter extends MenuAdapter {

		@Override
		public void menuShown(MenuEvent event) {
			final Menu menu = (Menu) event.widget;
			for (MenuItem mi : menu.getItems()) {
				mi.dispose();
			}

			final MenuItem sortItem = new MenuItem(menu, SWT.CHECK);
			sortItem.setText(T.T("Sortera efter klass/stadie/grupp, sen tid"));
			sortItem.setSelection(sortColumn == SortColumn.Division);
			sortItem.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					if (sortItem.getSelection()) {
						setSortColumn(SortColumn.Division);
					} else {
						setSortColumn(SortColumn.Time);
					}
				}
			});

			new MenuItem(menu, SWT.SEPARATOR);
			
			// These items are shown only while the filter is active, and choosing one clears that
			// filter. The stage and category filters are independent.
			if (stageFilter != null) {
				MenuItem item = new MenuItem(menu, SWT.CHECK);
				item.setSelection(true);
				item.setText(T.T("Visa bara matcher från X", stageFilter.getName().get("name")));
				item.addSelectionListener(new StageFilterSelectionListener(null));
			}
			if (categoryFilter != null) {
				MenuItem item = new MenuItem(menu, SWT.CHECK);
				item.setSelection(true);
				item.setText(T.T("Visa bara matcher från X", Util.join(categoryFilter, "<'shortName'>", ",", ",")));
				item.addSelectionListener(new CategoryFilterSelectionListener(null));
			}

			MenuItem filterItem = new MenuItem(menu, SWT.CASCADE);
			filterItem.setText(T.T("Filtrera klass"));
			Menu filterMenu = new Menu(menu);
			filterItem.setMenu(filterMenu);

			MenuItem item = new MenuItem(filterMenu, SWT.CHECK);
			item.setText(T.T("Visa bara matcher i [Flera klasser]"));
			item.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					CategoryDialog dialog = new CategoryDialog(null);
					// The dialog has only an OK button. Closing it any other way clears the
					// category filter.
					if (dialog.open() == Window.OK) {
						setCategoriesFilter(dialog.categories);
					} else {
						setCategoryFilter(null);
					}
				}
			});

			for (Category c : TournamentImpl.get(sh.getEdition(), sh.getSubCup()).getLotCategories()) {
				item = new MenuItem(filterMenu, SWT.CHECK);
				item.setText(T.T("Visa bara matcher i X", c.getShortName()));
				item.addSelectionListener(new CategoryFilterSelectionListener(c));
			}

			filterItem = new MenuItem(menu, SWT.CASCADE);
			filterItem.setText(T.T("Filtrera stadie"));
			filterMenu = new Menu(menu);
			filterItem.setMenu(filterMenu);

			for (Stage s : sh.getEdition().getStages()) {
				item = new MenuItem(filterMenu, SWT.CHECK);
				item.setText(T.T("Visa bara matcher i X", s.getName().get("name")));
				item.addSelectionListener(new StageFilterSelectionListener(s));
			}
			
		}
		
	}

	private class CategoryFilterSelectionListener extends SelectionAdapter {

		private Category category;

		public CategoryFilterSelectionListener(Category category) {
			this.category = category;
		}
		
		@Override
		public void widgetSelected(SelectionEvent e) {
			setCategoryFilter(category);
		}
		
	}

	private class StageFilterSelectionListener extends SelectionAdapter {

		private Stage stage;

		public StageFilterSelectionListener(Stage stage) {
			this.stage = stage;
		}
		
		@Override
		public void widgetSelected(SelectionEvent e) {
			setStageFilter(stage);
		}
		
	}

	private void setLocationFilter(Location location) {
		locationFilter = location;
		if (location == null) {
			arenaColumn.setText(T.T("Spelplan"));
			arenaColumn.setImage(null);
		} else if (location instanceof Arena) {
			arenaColumn.setImage(GUI.loadImage("images/silk/lock.png", false));
			arenaColumn.setText(location.getName().get("name"));
		} else {
			arenaColumn.setImage(GUI.loadImage("images/silk/lock.png", false));
			arenaColumn.setText(location.getName().format(location.getName().format(Format.f("<*'arena_simple'*>"))));
		}
		// Editing is cancelled before the refresh because the edited row may be filtered out.
		cancelEditing();
		refresh();
	}

	private void setStageFilter(Stage stage) {
		stageFilter = stage;
		refreshDivisionLabel();
		cancelEditing();
		refresh();
	}
	
	private void refreshDivisionLabel() {
		if (stageFilter == null && categoryFilter == null) {
			divisionColumn.setText(T.T("Klass - Stadie"));
			divisionColumn.setImage(null);
		} else if (stageFilter == null) {
			divisionColumn.setText(T.T("X - Alla stadier", Util.join(categoryFilter, "<'shortName'>", ",", ",")));
			divisionColumn.setImage(GUI.loadImage("images/silk/lock.png", false));
		} else if (categoryFilter == null) {
			divisionColumn.setText(T.T("Alla klasser - X", stageFilter.getName().get("name")));
			divisionColumn.setImage(GUI.loadImage("images/silk/lock.png", false));
		} else {
			divisionColumn.setText(T.T("X - Y", Util.join(categoryFilter, "<'shortName'>", ",", ","),
					stageFilter.getName().get("name")));
			divisionColumn.setImage(GUI.loadImage("images/silk/lock.png", false));
		}
	}

	private void setCategoryFilter(Category category) {
		if (category == null) {
			categoryFilter = null;
		} else {
			categoryFilter = Collections.singletonList(category);
		}
		refreshDivisionLabel();
		cancelEditing();
		refresh();
	}
	
	private void setCategoriesFilter(List<Category> categories) {
		categoryFilter = categories;
		refreshDivisionLabel();
		cancelEditing();
		refresh();
	}
	
	private class RefereeMenuAdapter extends MenuAdapter {

		private RefereePositions position;

		public RefereeMenuAdapter(RefereePositions position) {
			this.position = position;
		}

		@Override
		public void menuShown(MenuEvent event) {
			final Menu menu = (Menu) event.widget;
			for (MenuItem mi : menu.getItems()) {
				mi.dispose();
			}

			final MenuItem filterItem1 = new MenuItem(menu, SWT.CHECK);
			filterItem1.setText(T.T("Visa bara matcher utan X", position.description()));
			filterItem1.addSelectionListener(new RefereeFilterSelectionListener(position, false));
			// The two items stand for the true and false values of refereeFilter, so at most one
			// is checked. Choosing the checked one again clears the filter.
			filterItem1.setSelection(refereeFilter.containsKey(position) && !refereeFilter.get(position));
			final MenuItem filterItem2 = new MenuItem(menu, SWT.CHECK);
			filterItem2.setText(T.T("Visa bara matcher med X", position.description()));
			filterItem2.addSelectionListener(new RefereeFilterSelectionListener(position, true));
			filterItem2.setSelection(refereeFilter.containsKey(position) && refereeFilter.get(position));
		}
	}

	private class RefereeFilterSelectionListener extends SelectionAdapter {

		private RefereePositions position;
		private Boolean value;

		public RefereeFilterSelectionListener(RefereePositions position, Boolean value) {
			this.position = position;
			this.value = value;
		}
		
		@Override
		public void widgetSelected(SelectionEvent e) {
			setRefereeFilter(position, value);
		}
		
	}

	private void setRefereeFilter(RefereePositions position, Boolean value) {
		// Choosing the filter that is already set removes it. == compares Boolean references. That
		// works here because both values come from boxing the literals true and false, which
		// yields the shared Boolean.TRUE and Boolean.FALSE.
		if (refereeFilter.containsKey(position) && refereeFilter.get(position) == value) {
			refereeFilter.remove(position);
		} else {
			refereeFilter.put(position, value);
		}
		TableColumn column = getTable().getColumn(Util.turnDistinct(refereeColumns).get(position));
		if (refereeFilter.containsKey(position)) {
			column.setImage(GUI.loadImage("images/silk/lock.png", false));
			if (refereeFilter.get(position)) {
				column.setText(T.T("Måste ha X", position.shortDescription()));
			} else {
				column.setText(T.T("Har inte X", position.shortDescription()));
			}
		} else {
			column.setImage(null);
			column.setText(position.shortDescription());
		}
		cancelEditing();
		refresh();
	}

	public RefereeMatchesTable(Composite parent, int style) {
		super(parent, style | SWT.FULL_SELECTION);

		TableColumn col1 = new TableColumn(getTable(), SWT.LEFT);
		col1.setText(T.T("Nr"));
		col1.setWidth(80);

		this.addFilter(new AsyncFilter(new ViewerFilter() {

			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element) {
				Match match = (Match) element;
				MatchTimeWrapper mtw = new MatchTimeWrapper(match, sh.getEdition());
				// A match is kept if its arena is the filter itself or lies in the filtered
				// location. Matches with no arena are dropped.
				if (locationFilter != null) {
					Arena a = (Arena) mtw.getHashedLocation();
					if (a == null || (!Util.equals(a, locationFilter) && !Util.equals(a.getLocation(), locationFilter))) {
						return false;
					}
				}
				if (stageFilter != null) {
					if (!Util.equals(match.getRound().getDivision().getStage(), stageFilter)) {
						return false;
					}
				}
				if (categoryFilter != null) {
					if (!categoryFilter.contains(match.getRound().getDivision().getLocalCategory().getCategory())) {
						return false;
					}
				}
				// A value of true keeps only matches with someone on the position, and false keeps
				// only matches with nobody. A match whose position map lacks the key is dropped
				// either way.
				for (RefereePositions position : refereeFilter.keySet()) {
					boolean value = refereeFilter.get(position);
					if (!mtw.getRefereePositions().containsKey(position) ||
						mtw.getRefereePositions().get(position).isEmpty() == value) {
						return false;						
					}
				}
				return true;
			}
		})
		{
			@Override
			public void handleFinish(boolean hasChanged) {
				// This runs after the asynchronous filtering, so the count is of rows actually
				// shown. setSumLabel must have been called by then.
				sumLabel.setText(T.T(" Totalt X matcher", getTable().getItemCount()));
			}

		});

		dateColumn = new TableColumn(getTable(), SWT.LEFT);
		dateColumn.setText(T.T("Tidpunkt"));
		dateColumn.setResizable(false);
		dateColumn.setWidth(120);
		
		dayColumn = new TableColumn(getTable(), SWT.LEFT);
		dayColumn.setText(T.T("Dag"));
		dayColumn.setResizable(false);
		// Hidden until setEditionDays widens it.
		dayColumn.setWidth(0);

		timeColumn = new TableColumn(getTable(), SWT.LEFT);
		timeColumn.setText(T.T("Tid"));
		timeColumn.setResizable(false);
		timeColumn.setWidth(0);
		timeColumn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setSortColumn(SortColumn.Time);
			}
		});
		
		arenaColumn = new DropDownTableColumn(this, SWT.LEFT);
		arenaColumn.setText(T.T("Arena"));
		arenaColumn.setWidth(120);
		arenaColumn.addMenuListener(new ArenaMenuAdapter());
		
		divisionColumn = new DropDownTableColumn(this, SWT.LEFT);
		divisionColumn.setText(T.T("Klass - Stadie"));
		divisionColumn.setWidth(120);
		divisionColumn.addMenuListener(new DivisionMenuAdapter());

		TableColumn col6 = new TableColumn(getTable(), SWT.LEFT);
		col6.setText(T.T("Runda"));
		col6.setWidth(80);

		TableColumn col7 = new TableColumn(getTable(), SWT.LEFT);
		col7.setText(T.T("Hemmalag"));
		col7.setWidth(140);

		TableColumn col8 = new TableColumn(getTable(), SWT.LEFT);
		col8.setText(T.T("Bortalag"));
		col8.setWidth(140);
		
		getTable().setHeaderVisible(true);
		
		setContentProvider(new IStructuredContentProvider() {

			public Object[] getElements(Object input) {
				if (input == null) {
					return new Object[0];
				}
				if (input instanceof Division) {
					return getMatchesByDivision.getEntities(Match.class, input).toArray();
				} else if (input instanceof Arena) {
					return getMatchesByArena.getEntities(Match.class, input).toArray();
				} else if (input instanceof List) {
					return ((List<?>) input).toArray();
				} else if (input instanceof MatchTableContent) {
					return ((MatchTableContent) input).getMatches().toArray();
				}
				return new Object[0];
			}

			public void dispose() {
			}

			public void inputChanged(Viewer viewer, Object arg1, Object arg2) {
			}
		});

		setCellModifier(new ICellModifier() {

			public boolean canModify(Object object, String property) {
				// Editing is off while Ctrl is held, so a click toggles an assignment instead of
				// opening the editor. Only positions in the match's rule template are editable.
				if (property.startsWith("REFEREE")) {
					if (ctrlPressed) return false;
					RefereePositions position = RefereePositions.valueOf(
						property.substring("REFEREE_".length()));
					Match match = (Match) object;
					return match.getRuleTemplate().getRefereePositions().contains(position);
				}
				return false;
			}

			public Object getValue(Object object, String property) {
				if (property.startsWith("REFEREE")) {
					Match match = (Match) object;
					RefereePositions position = RefereePositions.valueOf(
						property.substring("REFEREE_".length()));
					MatchTimeWrapper mtw = new MatchTimeWrapper(match);
					List<String> numbers = new ArrayList<String>();
					for (Referee r : mtw.getRefereePositions().get(position)) {
						numbers.add(r.getRefereeNr());
					}
					return Util.join(numbers, ", ");
				}
				return "";
			}

			public void modify(Object element, String property, Object value) {
				if (property.startsWith("REFEREE")) {
					// modify receives the TableItem rather than the element, so the match is read
					// from its data.
					Match match = (Match) ((TableItem) element).getData();
					RefereePositions position = RefereePositions.valueOf(
						property.substring("REFEREE_".length()));
					MatchTimeWrapper mtw = new MatchTimeWrapper(match);
					List<Referee> referees = new ArrayList<Referee>();
					// The whole trimmed text is taken as one referee id. Empty text clears the
					// position, and an id that matches no referee leaves everything unchanged.
					String part = value.toString().trim();
					if (!part.isEmpty()) {
						Referee referee = RefereeImpl.byId(part,
							match.getEdition(), match.getSubcup());
						if (referee == null) {
							return;
						}
						referees.add(referee);
					}
					// Only the difference is applied. A referee in both lists is neither
					// unassigned nor reassigned, and nothing is refreshed when the text names the
					// current holder.
					List<Referee> oldReferees = new ArrayList<Referee>(
							mtw.getRefereePositions().get(position));
					List<Referee> newReferees = new ArrayList<Referee>(referees);
					newReferees.removeAll(oldReferees);
					oldReferees.removeAll(referees);

					for (Referee r : oldReferees) {
						r.unAssignMatch(match);
					}
					for (Referee referee : newReferees) {
						referee.assignMatch(match, position);
					}
					if (!oldReferees.isEmpty() || !newReferees.isEmpty()) {
						refresh(match);
						refereeManager.refreshSchedule();
						refereeManager.refreshRefereeViewer();
					}
				}
			}
		});
		
		new TextCellEditor(getTable());

		CELL_EDITORS = new ArrayList<CellEditor>(Arrays.asList((
				CellEditor)null, null, null,
				null, null, null, null, null, null));
		setSorter(new AsyncSorter() {
			@Override
			public Weight getWeight(Object object) {
				Match match = (Match) object;
				if (getInput() instanceof MatchTableContent) {
					return new Weight(
							getSelectedColumnWeight(match),
							((MatchTableContent)getInput()).getWeight(match));
				} else if (getInput() instanceof List<?>) {
					return new Weight(
							getSelectedColumnWeight(match), 0, 0);
				} else {
					// Playoff rounds are ordered by descending rank and other divisions by
					// ascending rank, then by the match's rank within the round.
					if (match.getRound().getDivision() instanceof Playoff) {
						return new Weight(
								getSelectedColumnWeight(match), -match.getRound().rank(), match.getRoundRank());
					} else {
						return new Weight(
								getSelectedColumnWeight(match), match.getRound().rank(), match.getRoundRank());
					}
				}
			}
		});

		this.addSelectionChangedListener(new SelectionChangedListener<Match>() {
			
			private boolean updating = false;
			
			@Override
			public void selectionChanged(Match object) {
				if (updating)
					return;
				updating = true;
				if (object != null) {
					lastSelection = object;
					setSelection(new StructuredSelection());
				}
				updating = false;
			}
		});

		getTable().addMouseListener(new MouseListener() {
			
			public void mouseUp(MouseEvent e) {
				TableItem item = getTable().getItem(new Point(e.x, e.y));
				if (item != null && refereeManager.getReferee() != null) {
					Match match = (Match) getElementAt(getTable().indexOf(item));
					if (match != null) {
						for (int i : refereeColumns.keySet()) {
							if (item.getBounds(i).contains(e.x, e.y)) {
								RefereePositions position = refereeColumns.get(i);
								MatchTimeWrapper mtw = new MatchTimeWrapper(match);
								Set<Referee> referees = mtw.getRefereePositions().get(position);
								// A Ctrl-click toggles the selected referee on this position.
								// unAssignMatch takes only the match. He is first unassigned from
								// it, then assigned here unless he already held the position, and
								// then every earlier holder of the position is unassigned.
								// Clicking a cell he holds therefore empties it, and clicking any
								// other cell replaces whoever held it.
								if (entered && ctrlPressed && match.getRuleTemplate().getRefereePositions().contains(refereeColumns.get(i))) {
									refereeManager.getReferee().unAssignMatch(match);
									if (!referees.contains(refereeManager.getReferee())) {
										refereeManager.getReferee().assignMatch(match, position);
									}
									for (Referee r : referees) {
										r.unAssignMatch(match);
									}
									refresh(match);
									refereeManager.refreshSchedule();
									refereeManager.refreshRefereeViewer();
									refresh();
								}
							}
						}
					}
				}
			}
			
			public void mouseDown(MouseEvent e) {
			}
			
			public void mouseDoubleClick(MouseEvent e) {
			}
		});

		getTable().addMouseTrackListener(new MouseTrackListener() {
			
			public void mouseHover(MouseEvent e) {
			}
			
			public void mouseExit(MouseEvent e) {
				// Hover state is kept while a cell editor is open.
				if (!isCellEditorActive()) {
					entered = false;
					hooverColumn = -1;
					if (ctrlPressed) {
						refresh();
					}
				}
			}
			
			public void mouseEnter(MouseEvent e) {
				if (!isCellEditorActive()) {
					entered = true;
					// Taking focus lets the key listener see Ctrl presses without a click first.
					getTable().setFocus();
					handleStateMask(e.stateMask);
				}
			}
		});
		
		getTable().addMouseMoveListener(new MouseMoveListener() {
			
			public void mouseMove(MouseEvent e) {
				TableItem item = getTable().getItem(new Point(e.x, e.y));
				if (item != null) {
					Match match = (Match) getElementAt(getTable().indexOf(item));
					if (match != null) {
						// Over a referee cell, only the previously hovered row and the new one are
						// refreshed, and only with Ctrl held, since only their preview text
						// changes. Leaving the referee cells clears the hover and refreshes the
						// row that lost it.
						for (int i : refereeColumns.keySet()) {
							if (item.getBounds(i).contains(e.x, e.y)) {
								if (  i != hooverColumn
								   || !Util.equals(hooverMatch, match)) {
									hooverColumn = i;
									Match oldMatch = hooverMatch;
									hooverMatch = match;
									if (!isAnyEditorActive()) {
										if (ctrlPressed) {
											if (oldMatch != null) refresh(oldMatch);
											refresh(match);
										}
									}
								}
								return;
							}
						}
					}
				}
				Match oldHooverMatch = hooverMatch;
				hooverColumn = -1;
				hooverMatch = null;
				if (oldHooverMatch != null && ctrlPressed && !isAnyEditorActive()) {
					refresh(oldHooverMatch);
				}
			}
		});
		
		getTable().addKeyListener(new KeyListener() {
			
			public void keyReleased(KeyEvent e) {
				// Releasing any key ends Ctrl mode.
				ctrlPressed = false;
				refresh();
			}
			
			public void keyPressed(KeyEvent e) {
				handleStateMask(e.keyCode);
			}
		});
		
		MenuManager mm = new MenuManager();
		mm.add(new Action(T.T("Skriv ut match")) {
			public void run() {

				Match m = (Match) GUI.getSelection(RefereeMatchesTable.this);

				MatchesPrintWrapper ppw = new MatchesPrintWrapper("TITLE", Collections.singletonList(m), sh.getCup());
				PrintReport report = new PrintReport(
					"templates/matches.xslt", "templates/matches_referees.xslt",
					"templates/matchReport.xslt", "templates/matchReport_soccer.xslt",
					"templates/matchReport_six.xslt", "templates/matchReport_players.xslt",
					"templates/matchReport_players_floorball.xslt","templates/matchreport_landscape_players.xslt",
					"templates/matchReport_double.xslt", "templates/matchReport_double_referees.xslt",
					"templates/matchreport_quad.xslt");
				report.addPrintData(ppw.getPrintData(null));

				PrintWizard wizard = new PrintWizard(report);
				WizardDialog dialog = new WizardDialog(null);
				dialog.setWizard(wizard);
				dialog.open();
			}
		});
		getControl().setMenu(mm.createContextMenu(getControl()));

	}
	
	private boolean isAnyEditorActive() {
		for (CellEditor editor : CELL_EDITORS) {
			if (editor != null && editor.isActivated()) {
				return true;
			}
		}
		return false;
	}

	private void handleStateMask(int stateMask) {
		// Refreshes only when the Ctrl state changes, since labels and cell colours depend on
		// ctrlPressed.
		if ((stateMask & SWT.CTRL) != 0 && !ctrlPressed) {
			ctrlPressed = true;
			refresh();
		} else if ((stateMask & SWT.CTRL) == 0 && ctrlPressed) {
			ctrlPressed = false;
			refresh();
		}
	}

	/**
	 * A width of 0 hides a column. This swaps the combined date column for separate day and time
	 * columns.
	 */
	public void setEditionDays(List<EditionDay> days) {
		dateColumn.setWidth(0);
		dayColumn.setWidth(100);
		timeColumn.setWidth(60);
	}

	private Weight getSelectedColumnWeight(Match match) {
		// With no sort column every match gets the same first weight, so the input-specific
		// weights decide the order.
		if (sortColumn == null) return new Weight(0);
		switch(sortColumn) {
		case Arena:
			Arena a = (Arena) new MatchTimeWrapper(match, sh.getEdition()).getHashedLocation();
			if (a == null) {
				// Matches without an arena get Integer.MAX_VALUE so they sort after all arenas.
				return new Weight(Integer.MAX_VALUE, "", 0, 0);
			}
			return WeightUtil.arena(a);
		case Division:
			Division d = match.getRound().getDivision();
			return WeightUtil.division(d);
		default:
			return new Weight(0);
		}
	}

	/**
	 * Choosing the active column again turns sorting off. Every weight starts with the sort-column
	 * weight, so the sorter is cleared before the refresh sorts again.
	 */
	private void setSortColumn(SortColumn column) {
		if (sortColumn == column) {
			sortColumn = null;
			getTable().setSortColumn(null);
		} else {
			sortColumn = column;
			switch(sortColumn) {
			case Arena:
				getTable().setSortColumn(arenaColumn.getTableColumn());
				break;
			case Division:
				getTable().setSortColumn(divisionColumn.getTableColumn());
				break;
			case Time:
				getTable().setSortColumn(timeColumn);
				break;
			}
		}
		((AsyncSorter)getSorter()).clear();
		getTable().setSortDirection(SWT.DOWN);
		refresh();
	}
	
	public class TraverseTextCellEditor extends TextCellEditor {
		
		public TraverseTextCellEditor(Composite parent, final int column, final int firstColumn, final int lastColumn) {
			super(parent);
			text.addTraverseListener(new TraverseListener() {
				
				public void keyTraversed(TraverseEvent e) {
					// The offsets treat indexForElement(lastSelection) - 1 as the current row.
					// Left, right and Tab start from it, down uses the value unchanged, and up
					// subtracts 2. Left and right leave the editor only when the caret is at the
					// start or end of the text; otherwise they move within the text.
					int nextIndex = -1;
					int nextColumn = -1;
					if (e.keyCode == SWT.ARROW_LEFT) {
						if (column > firstColumn && (text.getSelection().x == 0)) {
							fireApplyEditorValue();
							deactivate();
							nextIndex = indexForElement(lastSelection) - 1;
							nextColumn = column - 1;
						}
						e.doit = false;
					} else if (e.keyCode == SWT.ARROW_RIGHT) {
						if (column < lastColumn && (text.getSelection().y == text.getText().length())) {
							fireApplyEditorValue();
							deactivate();
							nextIndex = indexForElement(lastSelection) - 1;
							nextColumn = column + 1;
						}
						e.doit = false;
					} else if (e.keyCode == SWT.ARROW_DOWN) {
						nextIndex = indexForElement(lastSelection);
						if (nextIndex < getTable().getItemCount()) {
							fireApplyEditorValue();
							deactivate();
							e.doit = false;
							nextColumn = column;
						} else {
							nextIndex = -1;
						}
					} else if (e.keyCode == SWT.ARROW_UP) {
						nextIndex = indexForElement(lastSelection) - 2;
						if (nextIndex >= 0) {
							fireApplyEditorValue();
							deactivate();
							e.doit = false;
							nextColumn = column;
						}
					} else if (e.keyCode == SWT.TAB) {
						fireApplyEditorValue();
						deactivate();
						e.doit = false;
						nextIndex = indexForElement(lastSelection) - 1;
						nextColumn = column + 1;
						// Tab past the last referee column wraps to the first one on the next row,
						// and the modulo wraps past the last row to row 0. For example, with
						// positions in columns 9-11, Tab from column 11 on row 4 goes to column 9
						// on row 5.
						if (nextColumn > lastColumn) {
							nextColumn = firstColumn;
							nextIndex++;
						}
						nextIndex = nextIndex % getTable().getItemCount();
					}
					if (nextIndex >= 0) {
						editElement(RefereeMatchesTable.this.getElementAt(nextIndex), nextColumn);
					}
				}
			});
		}

	}

	@Override
	public ISelection getSelection() {
		if (!super.getSelection().isEmpty()) {
			return super.getSelection();
		} else if (lastSelection == null) {
			return new StructuredSelection();
		} else {
			return new StructuredSelection(lastSelection);
		}
	}

	/**
	 * Must be called before the table shows data. It builds the label provider, the referee
	 * columns, the cell editors and the column order, and the filter and sorter read sh.
	 */
	public void setSelectionHandler(SelectionHandler sh) {
		this.sh = sh;
		setLabelProvider(new TableLabelProvider(sh, this));
		TableLabelProvider lp = (TableLabelProvider) getLabelProvider();
		// Columns 0-8 are created in the constructor. Referee position columns start at 9, one per
		// position, in the order getAllRefereePositions returns them. COLUMN_PROPERTIES and
		// CELL_EDITORS must each gain exactly one entry per new column, in the same order, because
		// JFace pairs them with columns by index.
		int column = 9;
		List<RefereePositions> positions = RuleTemplateImpl.getAllRefereePositions(sh.getEdition(), sh.getSubCup());
		// Sets the display order: the first five columns, then the referee position columns, then
		// division, round, home and away, then the name column. With two positions the columns are
		// 0-8, 9-10 and 11, and the order is [0,1,2,3,4,9,10,5,6,7,8,11]. The array needs one slot
		// per column, so its length is 10 + positions.
		int[] columnOrder = new int[10 + positions.size()];
		for (int i = 0; i < 9 + positions.size() + 1; i++) {
			if (i < 5) {
				columnOrder[i] = i;
			} else if (i < 5 + positions.size()) {
				columnOrder[i] = i + 4;
			} else if (i < 9 + positions.size()) {
				columnOrder[i] = i - positions.size();
			} else {
				columnOrder[i] = i;
			}
		}
		for (RefereePositions position : positions) {
			DropDownTableColumn col5 = new DropDownTableColumn(this, SWT.LEFT);
			col5.setText(position.shortDescription());
			col5.setWidth(80);
			col5.addMenuListener(new RefereeMenuAdapter(position));
			TextCellEditor editor = new TraverseTextCellEditor(getTable(), column, 9, 9 + positions.size() - 1);
			refereeColumns.put(column, position);
			lp.setColumnFormat("", column++);
			CELL_EDITORS.add(editor);
			// The cell modifier gets the position back with RefereePositions.valueOf on the text
			// after "REFEREE_". This suffix must therefore be the constant name that valueOf
			// accepts.
			COLUMN_PROPERTIES.add("REFEREE_" + position);
		}

		TableColumn col5 = new TableColumn(getTable(), SWT.LEFT);
		col5.setText(T.T("Domarnamn"));
		col5.setWidth(200);
		lp.setColumnFormat("<'name'>", column);

		CELL_EDITORS.add(null);
		COLUMN_PROPERTIES.add("");
		// The name column maps to a null position. getObject shows all referees for it, and the
		// position-only code checks for null before using the mapping.
		refereeColumns.put(column, null);

		setColumnProperties(COLUMN_PROPERTIES.toArray(new String[0]));
		setCellEditors(CELL_EDITORS.toArray(new CellEditor[0]));
		getTable().setColumnOrder(columnOrder);
	}

	private <T> T[] reorder(T[] ts, int[] indices) {
		T[] newTs = Arrays.copyOf(ts, indices.length);
		for (int i = 0; i < indices.length; i++) {
			newTs[i] = ts[indices[i]];
		}
		return newTs;
	}
	
	private int indexOfMatch(Match match, Round round) {
		Set<Match> matches = new HashSet<Match>(
			getMatches.getEntities(Match.class, round, round.getDivision()));
		List<Match> matchList = new ArrayList<Match>(matches);
		Collections.sort(matchList, new Comparator<Match>() {
			
			@Override
			public int compare(Match o1, Match o2) {
				return o1.getRoundRank() - o2.getRoundRank();
			}
		});
		return matchList.indexOf(match);
	}
	
	/**
	 * At least one row must be shown, because the cup is taken from the first match.
	 */
	public void print() {
		List<Match> matches = new ArrayList<Match>();
		for (TableItem ti : getTable().getItems()) {
			Match m = (Match) ti.getData();
			matches.add(m);
		}
		MatchesPrintWrapper ppw = new MatchesPrintWrapper(
				getTitle(), matches, matches.get(0).getRound().getDivision()
				.getLocalCategory().getCup());
		PrintReport report = new PrintReport(
			"templates/matches.xslt",
			"templates/matches_referees.xslt",
			"templates/matchReport.xslt",
			"templates/matchReport_soccer.xslt",
			"templates/matchReport_handball.xslt",
			"templates/matchReport_six.xslt",
			"templates/matchReport_players.xslt",
			"templates/matchReport_players_floorball.xslt",
			"templates/matchreport_landscape_players.xslt",
			"templates/matchReport_double.xslt",
			"templates/matchReport_double_referees.xslt",
			"templates/matchreport_quad.xslt");
		report.addPrintData(ppw.getPrintData(null));

		PrintWizard wizard = new PrintWizard(report);
		WizardDialog dialog = new WizardDialog(null);
		dialog.setWizard(wizard);
		dialog.open();
	}

	public void setRefereeManager(RefereeManager refereeManager) {
		this.refereeManager = refereeManager;
	}

	public void setSumLabel(CLabel sumLabel) {
		this.sumLabel = sumLabel;
	}
	
}
