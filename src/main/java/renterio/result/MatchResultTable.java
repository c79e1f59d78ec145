package renterio.result;

import common.T;
import common.Util;
import common.cache.CacheKey;
import common.cache.CacheManager;
import common.cache.CacheManagerListener;
import common.cache.Cached;
import common.cache.Taints;
import common.pusher.PusherManager;
import common.sort.Weight;

import db.Query;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.common.UserArenaLimitation;
import modules.cup.iface.BaseTeam;
import modules.cup.iface.Conference;
import modules.cup.iface.Cup;
import modules.cup.iface.Division;
import modules.cup.iface.Edition;
import modules.cup.iface.League;
import modules.cup.iface.Match;
import modules.cup.iface.Playoff;
import modules.cup.iface.RuleTemplate;
import modules.cup.iface.SubCup;
import modules.cup.impl.MatchImpl;
import modules.cup.impl.RuleTemplateImpl;
import modules.cup.results.iface.Goal;
import modules.cup.wrap.ConferencePrintWrapper;
import modules.cup.wrap.LeaguePrintWrapper;
import modules.cup.wrap.MatchResultWrapper;
import modules.cup.wrap.MatchTimeWrapper;
import modules.cup.wrap.MatchesPrintWrapper;
import modules.cup.wrap.PlayoffPrintWrapper;
import modules.print.PrintReport;
import modules.referee.iface.Referee;
import modules.referee.iface.Referee.RefereePositions;
import modules.referee.impl.RefereeImpl;
import modules.schedule.iface.Arena;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import renterio.SelectionChangedListener;
import renterio.SelectionHandler;
import renterio.async.ASyncRunnable;
import renterio.async.AsyncSorter;
import renterio.providers.label.NameableTableLabelProvider;
import renterio.schedulenew.search.MatchTableContent;
import renterio.util.GUI;
import renterio.wizard.WizardDialog;
import renterio.wizard.print.PrintWizard;

public class MatchResultTable extends TableViewer {

	private static final Query getMatchesByDivision = new Query(MatchResultTable.class, 0, "SELECT m.* FROM cm.entityView_matches AS m, cm.rounds AS r\n\tWHERE m.roundId = r.id AND r.divisionId = %d\n ORDER BY r.rank ASC, m.roundRank ASC\n");
	
	private static final Query getMatchesByArena = new Query(MatchResultTable.class, 1, "SELECT m.* FROM cm.entityView_matches AS m, cm.rounds AS r\n\tWHERE m.roundId = r.id AND m.id IN (SELECT entityId FROM cm.scheduleEntities WHERE locationId = %d)\n ORDER BY r.rank ASC, m.roundRank ASC\n");

	/**
	 * Arenas are ordered by descending rgt minus lft, so arenas spanning a wider range come first.
	 */
	private static final Query getLocations = new Query(MatchResultTable.class, 2, "SELECT a.* FROM sched.entityView_arenas AS a\n\tWHERE a.cupId = %d\n ORDER BY a.rgt-a.lft DESC\n");
	
	/**
	 * Cached results are invalidated on the schedule and general taints.
	 */
	@Cached({Taints.schedule, Taints.general})
	private static final Query getMatches = new Query(MatchResultTable.class, 3, "SELECT m.* FROM cm.entityView_matches AS m, cm.rounds AS r\nWHERE m.id NOT IN (SELECT entityId FROM cm.scheduleEntities) \n\tAND m.roundId = r.id AND r.id = %d\n");

	@Cached(Taints.schedule)
	private static final Query getTime = new Query(MatchResultTable.class, 4, "SELECT starttime FROM sched.scheduleEntities WHERE entityId = %d");
	
	/**
	 * Index i holds the cell property of table column i, so this list must stay aligned with the
	 * columns built in the constructor and the referee columns appended in setEdition. The same
	 * holds for CELL_EDITORS. Both lists are static and shared by every instance, so setEdition
	 * cuts them back to the sixteen fixed columns before it appends.
	 */
	private static final List<String> COLUMN_PROPERTIES = new ArrayList<String>(
			Arrays.asList("", "", "", "", "HOMERESULT", "", "AWAYRESULT",
					"FINISHED", "PHONE", "REPORT", "PENALTIES", "WALKOVER", "", "", "", ""));

	private static final List<CellEditor> CELL_EDITORS = new ArrayList<CellEditor>();
	
	private Map<Integer, Referee.RefereePositions> refereeColumns = new HashMap<Integer, Referee.RefereePositions>();
	
	private TextCellEditor homeResultEditor;
	private TextCellEditor awayResultEditor;

	private TableColumn dateColumn;
	private TableColumn dayColumn;
	private TableColumn timeColumn;
    
	private Match selection;
	private String title;
	private BaseTeam team;

	private Image tick = GUI.loadImage("images/silk/tick.png", false);
	private Image phone = GUI.loadImage("images/silk/phone.png", false);
	private Image report = GUI.loadImage("images/silk/table.png", false);
	private CacheManagerListener listener;
	private CheckboxCellEditor penalty;
	private CheckboxCellEditor walkover;
	private CheckboxCellEditor finished;
	private CheckboxCellEditor confirmedByPhone;
	private CheckboxCellEditor confirmedByReport;
	
	private class TableLabelProvider extends NameableTableLabelProvider implements IColorProvider {

		private final String[] formats;

		{
			formats = new String[] {"HH:mm dd/MM/yyyy", "EEEE  dd/MM", "HH:mm"};
		}

		public TableLabelProvider(SelectionHandler sh, StructuredViewer tv) {
			super(tv, sh, 
					"<'nr'>",
					"<'category.shortName'> <*'division_short' format='source(division)'*> <*'round_short' format='source(round)'*>",
					"<*format='source(home)' 'matchActor_simple'*>",
					"<*format='source(away)' 'matchActor_simple'*>",
					"<'home.goals'>",
					"-",
					"<'away.goals'>",
					"",
					"",
					"",
					"",
					"",
					"<'date' switch='0=>|<key='date' format='fixDate..date(HH:mm dd/MM/yyyy)'>'>",
					"<'date' switch='0=>|<key='date' format='fixDate..date(EEEE dd/MM,sv)'>'>",
					"<'date' switch='0=>|<key='date' format='fixDate..date(HH:mm)'>'>",
					"<*'arena_short'*><*format='source(arena)' 'arena_short'*>");
		}

		@Override
		protected Object getObject(Object object, int column) {
			Match match;
			switch (column) {
			case 5:
				return "-";
			case 12:
			case 13:
			case 14:
				// Columns 12, 13 and 14 map to formats[0], [1] and [2]. For example, column 13
				// uses "EEEE  dd/MM", which shows the weekday and the date.
				SimpleDateFormat df = new SimpleDateFormat(formats[column - 12]);
				match = (Match) object;
				// The start time comes from the schedule through the cached getTime query.
				long time = getTime.getLongValue(match);
				return df.format(new Date(time)); 
			default:
				// Only referee columns are keys in refereeColumns. Any other column falls through
				// to the match object itself.
				if (refereeColumns.containsKey(column)) {
					match = (Match) object;
					MatchTimeWrapper mtw = new MatchTimeWrapper(match);
					// A null position marks the referee name column, which lists every referee on
					// the match.
					if (refereeColumns.get(column) == null)
						return mtw.getReferees();
					List<String> numbers = new ArrayList<String>();
					if (mtw.getRefereePositions() != null
							&& mtw.getRefereePositions().containsKey(refereeColumns.get(column))) {
						for (Referee r : (Set<Referee>) (Set) mtw.getRefereePositions().get(refereeColumns.get(column))) {
							numbers.add(r.getRefereeNr());
						}
					}
					return Util.join(numbers, ", ");
				}
				return (Match) object;
			}
		}

		@Override
		public Color getBackground(Object object, int column) {
			return getBackground(object);
		}

		@Override
		public Color getForeground(Object object, int column) {
			return getForeground(object);
		}

		@Override
		public Color getBackground(Object object) {
			// A highlighted team takes precedence. The selection is only used for colouring when
			// no team is highlighted.
			if (team != null) {
				Match match = (Match) object;
				if (team.equals(match.getHomeTeam()) || team.equals(match.getAwayTeam()))
					return GUI.SWTColor(GUI.RGB_YELLOW);
			} else if (selection != null) {
				if (selection != object) {
					Match match = (Match) object;
					if (Util.equals(selection.getHomeTeam(), object)) {
						return GUI.SWTColor(GUI.RGB_YELLOW);
					} else if (Util.equals(selection.getAwayTeam(), object)) {
						return GUI.SWTColor(GUI.RGB_YELLOW);
					} else if (Util.equals(match.getHomeTeam(), selection)) {
						return GUI.SWTColor(GUI.RGB_YELLOW);
					} else if (Util.equals(match.getAwayTeam(), selection)) {
						return GUI.SWTColor(GUI.RGB_YELLOW);
					}
				}
			}
			return null;
		}

		@Override
		public Color getForeground(Object object) {
			// Hidden matches, and matches in arenas the current user cannot access, are drawn in
			// dark grey.
			if (object instanceof Match && (((Match)object).isHidden() || !UserArenaLimitation.currentUserHasAccessToMatch((Match) object)))
				return GUI.SWTColor(SWT.COLOR_DARK_GRAY);
			else
				return null;
		}
		
		@Override
		public Image doGetColumnImage(Object object, int column) {
			// Columns 7, 10 and 11 share the tick image, while columns 8 and 9 use the phone and
			// report images.
			if (column == 7 ) {
				Match match = (Match) object;
				if (match.isFinished())
					return tick;
			}
			if (column == 8) {
				Match match = (Match) object;
				if (match.isConfirmedByPhone())
					return phone;			
			}
			if (column == 9) {
				Match match = (Match) object;
				if (match.isConfirmedByReport())
					return report;			
			}
			if (column == 10) {
				Match match = (Match) object;
				if (match.isPenalties())
					return tick;			
			}
			if (column == 11) {
				Match match = (Match) object;
				if (match.isWalkover())
					return tick;			
			}
			return null;
		}
	}
	
	public MatchResultTable(Composite parent, int style) {
		// FULL_SELECTION makes a click select the whole row rather than a single cell.
		super(parent, style | SWT.FULL_SELECTION);
		TableColumn column = new TableColumn(getTable(), SWT.LEFT);
		column.setText(T.T("Nr"));
		column.setWidth(80);
		column = new TableColumn(getTable(), SWT.LEFT);
		column.setText(T.T("Klass, Grupp"));
		column.setWidth(120);
		column = new TableColumn(getTable(), SWT.LEFT);
		column.setText(T.T("Hemmalag"));
		column.setWidth(130);
		column = new TableColumn(getTable(), SWT.LEFT);
		column.setText(T.T("Bortalag"));
		column.setWidth(130);
		column = new TableColumn(getTable(), SWT.RIGHT);
		column.setText(T.T("Hemma"));
		column.setWidth(50);
		column = new TableColumn(getTable(), SWT.CENTER);
		column.setText("");
		column.setWidth(30);
		column = new TableColumn(getTable(), SWT.LEFT);
		column.setText(T.T("Borta"));
		column.setWidth(50);
		column = new TableColumn(getTable(), SWT.CENTER);
		column.setText(T.T("Klar"));
		column.setWidth(40);
		column = new TableColumn(getTable(), SWT.CENTER);
		column.setText(T.T("Tel."));
		column.setWidth(40);
		column = new TableColumn(getTable(), SWT.CENTER);
		column.setText(T.T("Rap."));
		column.setWidth(40);
		column = new TableColumn(getTable(), SWT.CENTER);
		column.setText(T.T("Strf"));
		column.setWidth(40);
		column = new TableColumn(getTable(), SWT.CENTER);
		column.setText(T.T("\\W/O"));
		column.setWidth(40);

		dateColumn = new TableColumn(getTable(), SWT.LEFT);
		dateColumn.setText(T.T("Tidpunkt"));
		dateColumn.setResizable(false);
		dateColumn.setWidth(120);

		dayColumn = new TableColumn(getTable(), SWT.LEFT);
		dayColumn.setText(T.T("Dag"));
		dayColumn.setResizable(false);
		// The day and time columns start hidden at width 0. setEdition widens them when the
		// edition has play days.
		dayColumn.setWidth(0);

		timeColumn = new TableColumn(getTable(), SWT.LEFT);
		timeColumn.setText(T.T("Tid"));
		timeColumn.setResizable(false);
		timeColumn.setWidth(0);

		TableColumn arenaColumn = new TableColumn(getTable(), SWT.LEFT);
		arenaColumn.setText(T.T("Arena"));
		arenaColumn.setWidth(120);

		
		getTable().setHeaderVisible(true);
		setContentProvider(new IStructuredContentProvider() {			
			@Override
			public void inputChanged(org.eclipse.jface.viewers.Viewer arg0, Object arg1,
					Object arg2) {					
			}			
			@Override
			public void dispose() {				
			}			
			@Override
			public Object[] getElements(Object input) {
				// A null or unrecognised input shows an empty table.
				if (input == null)
					return new Object[] {};
				if (input instanceof Division)
					return getMatchesByDivision.getEntities(Match.class, input).toArray();
				else if (input instanceof Arena)
					return getMatchesByArena.getEntities(Match.class, input).toArray();
				else if (input instanceof List)
					return ((List<?>)input).toArray();
				else if (input instanceof MatchTableContent) {
					return ((MatchTableContent)input).getMatches().toArray();
				} else
					return new Object[] {};
			}			
		});
		
		setCellModifier(new ICellModifier() {			
			@Override
			public boolean canModify(Object object, String property) {
				Match match = (Match) object;
				if (!UserArenaLimitation.currentUserHasAccessToMatch(match))
					return false;
				// Goals can be typed only when the result is ready, the match is not finished, and
				// the rule template decides by goals.
				if (property.matches("(HOMERESULT|AWAYRESULT)")) {
					if (new MatchResultWrapper(match).isReady()) {
						if (match.isFinished())
							return false;
						else {
							RuleTemplate rt = match.getRuleTemplate();
							return rt.getWinBy() == RuleTemplate.WinBy.goals;
						}
					} else
						return false;
				}
				if (property.matches("(FINISHED|PENALTIES|WALKOVER|PHONE|REPORT)"))
					return new MatchResultWrapper(match).isReady() || match.isFinished();
				if (property.startsWith("REFEREE"))
					return true;
				return false;
			}
			@Override
			public Object getValue(Object object, String property) {
				Match match = (Match) object;
				if (property.matches("(HOMERESULT)"))
					return match.getName().format("<'home.goals'>");
				if (property.matches("(AWAYRESULT)"))
					return match.getName().format("<'away.goals'>");
				// Checkbox cells always start from false. modify flips the match flag whatever
				// value the editor returns, so each click toggles it.
				if (property.matches("(FINISHED|PENALTIES|WALKOVER|PHONE|REPORT)"))
					return false;
				if (property.startsWith("REFEREE")) {
					// property is "REFEREE_" followed by the position name
					RefereePositions position = RefereePositions.valueOf(property.substring(8));
					MatchTimeWrapper mtw = new MatchTimeWrapper(match);
					List<String> numbers = new ArrayList<String>();
					if (mtw.getRefereePositions() != null
							&& mtw.getRefereePositions().containsKey(position)) {
						for (Referee r : (Set<Referee>) (Set) mtw.getRefereePositions().get(position)) {
							numbers.add(r.getRefereeNr());
						}
					}
					return Util.join(numbers, ", ");					
				}				
				return "";
			}
			@Override
			public void modify(Object element, String property, Object value) {
				TableItem item = (TableItem) element;
				Match match = (Match) item.getData();
				if (property.matches("(HOMERESULT)")) {
					// The typed text is converted with Util.toInt before being stored as the goal
					// count.
					new MatchResultWrapper(match).setGoalCount(Util.toInt("" + value), Goal.Actor.home, -1);
					refresh(match, true);
				} else if (property.matches("(AWAYRESULT)")) {
					new MatchResultWrapper(match).setGoalCount(Util.toInt("" + value), Goal.Actor.away, -1);
					refresh(match, true);
				} else if (property.matches("(FINISHED)")) {
					match.setFinished(!match.isFinished());
					// The finished state is pushed out after the toggle, so the pushed value is
					// the new one.
					PusherManager.pushMatchFinishedChange(match.getId(), match.isFinished());
					refresh(match, true);
				} else if (property.matches("(PHONE)")) {
					match.setConfirmedByPhone(!match.isConfirmedByPhone());
					refresh(match, true);
				} else if (property.matches("(REPORT)")) {
					match.setConfirmedByReport(!match.isConfirmedByReport());
					refresh(match, true);
				} else if (property.matches("(PENALTIES)")) {
					match.setPenalties(!match.isPenalties());
					refresh(match, true);
				} else if (property.matches("(WALKOVER)")) {
					match.setWalkover(!match.isWalkover());
					refresh(match, true);
				} else if (property.startsWith("REFEREE")) {
					// Before parsing, any referees already on this position are unassigned. The
					// new comma-separated numbers are then assigned one by one.
					RefereePositions position = RefereePositions.valueOf(property.substring(8));
					MatchTimeWrapper mtw = new MatchTimeWrapper(match);
					if (mtw.getRefereePositions() != null
							&& mtw.getRefereePositions().containsKey(position)) {
						for (Referee r : (Set<Referee>) (Set) mtw.getRefereePositions().get(position)) {
							r.unAssignMatch(match);
						}
					}
					String[] parts = value.toString().split(",");
					List<Referee> referees = new ArrayList<Referee>();
					for (String part : parts) {
						part = part.trim();
						if (!part.isEmpty()) {
							if (!Util.isNumeric(part))
								return;
							Referee referee = RefereeImpl.byId(part, match.getEdition(), match.getSubcup());
							if (referee == null)
								return;
							referees.add(referee);
						}
					}
					for (Referee referee : referees) {						
						referee.assignMatch(match, position);
					}
					// This path refreshes the row without the extra flag that the other edits
					// pass.
					refresh(match);
				}
			}
		});
		homeResultEditor = new TextCellEditor(getTable());
		awayResultEditor = new TextCellEditor(getTable());
		penalty = new CheckboxCellEditor(getTable());
		walkover = new CheckboxCellEditor(getTable());
		finished = new CheckboxCellEditor(getTable());
		confirmedByPhone = new CheckboxCellEditor(getTable());
		confirmedByReport = new CheckboxCellEditor(getTable()); 
		// One slot per column from 0 to 15. The checkbox editors sit at 7 to 11 and the text
		// editors at 4 and 6, matching the property names in COLUMN_PROPERTIES.
		CELL_EDITORS.clear();
		CELL_EDITORS.addAll(Arrays.asList(null, null, null, null, homeResultEditor, null, awayResultEditor, finished, confirmedByPhone, confirmedByReport, penalty, walkover, null, null, null, null));
		setSorter(new AsyncSorter() {
			@Override
			public Weight getWeight(Object object) {
				Match match = (Match) object;
				// MatchTableContent decides its own order. Plain lists give every row the weight
				// (0, 0).
				if (getInput() instanceof MatchTableContent)
					return ((MatchTableContent)getInput()).getWeight(match);
				else if (!(getInput() instanceof List))
					if (match.getRound().getDivision() instanceof Playoff) {
						// Playoff rounds are sorted by negated rank, so a round of rank 3 comes
						// before one of rank 1. League rounds ascend. Within a round, matches go
						// by round rank.
						return new Weight(-match.getRound().rank(), match.getRoundRank());
					} else
						return new Weight(match.getRound().rank(), match.getRoundRank());
				else
					return new Weight(0, 0);
			}
		});
		addSelectionChangedListener(new SelectionChangedListener<Match>() {
			@Override
			public void selectionChanged(Match object) {
				if (!Util.equals(object, selection)) {
					selection = object;
					// The selection is still recorded, but no refresh happens while a cell editor
					// is open, because a refresh would interrupt the edit.
					for (CellEditor ce : CELL_EDITORS)
						if (ce != null && ce.isActivated())
							return;
					MatchResultTable.this.refresh(true);
				}
			}
		});
		listener = new CacheManagerListener() {
			@Override
			public void handle(CacheKey key) {
				if (getInput() != null) {
					// A general match taint refreshes the whole table, while a taint on a single
					// match id refreshes only that row. Both are ignored while the table has no
					// input.
					if (key.taint == Taints.match) {										
						new ASyncRunnable() {
							@Override
							public void run() {
								MatchResultTable.this.refresh();
							}
						};
					} else if (key.taint == Taints.match_id) {
						new ASyncRunnable() {
							@Override
							public void run() {
								MatchResultTable.this.refresh(MatchImpl.SQL.getEntity(key.getId(0)));
							}
						};
					}
				}
			}

			@Override
			public void reset() {
			}
		};
		CacheManager.me().register(listener, CacheManager.CacheListenerPriorities.external);
		getTable().addDisposeListener(new DisposeListener() {			
			@Override
			public void widgetDisposed(DisposeEvent e) {
				// Unregistering here stops the cache manager from calling back into a disposed
				// table.
				CacheManager.me().unregister(listener);
			}
		});
	}

	public void setSelectionHandler(SelectionHandler sh) {
		setLabelProvider(new TableLabelProvider(sh, this));
	}
	
	public void setEdition(Edition edition, SubCup subcup) {
		// When the edition has play days, the combined date column is hidden and the separate day
		// and time columns are shown. A width of 0 hides a column, and these columns are not
		// resizable.
		if (!edition.getPlayDays().isEmpty()) {
			dateColumn.setWidth(0);
			dayColumn.setWidth(90);
			timeColumn.setWidth(50);
		}
		TableColumn[] oldColumns = getTable().getColumns();
		for (int i = 16; i < oldColumns.length; i++)
			oldColumns[i].dispose();
		refereeColumns.clear();
		COLUMN_PROPERTIES.subList(16, COLUMN_PROPERTIES.size()).clear();
		CELL_EDITORS.subList(16, CELL_EDITORS.size()).clear();
		if (edition.getCup().uses(Cup.Modules.referee)) {
			// The cast requires setSelectionHandler to have been called before this method.
			TableLabelProvider lp = (TableLabelProvider) getLabelProvider();
			// Referee columns start after the sixteen fixed columns (0 to 15). Each key in
			// refereeColumns is the table column index.
			int column = 16;
			List<RefereePositions> positions = RuleTemplateImpl.getAllRefereePositions(edition, subcup);
			// None is always given its own column, even when no template lists it.
			if (!positions.contains(RefereePositions.None))
				positions.add(RefereePositions.None);
			for (RefereePositions position : positions) {
				TableColumn positionColumn = new TableColumn(getTable(), SWT.LEFT);
				positionColumn.setText(translate(position));
				positionColumn.setWidth(60);
				refereeColumns.put(column, position);
				lp.setColumnFormat("", column++);
				CellEditor editor = new TextCellEditor(getTable());
				CELL_EDITORS.add(editor);
				COLUMN_PROPERTIES.add("REFEREE_" + position);
			}
			TableColumn refereeNameColumn = new TableColumn(getTable(), SWT.LEFT);
			refereeNameColumn.setText(T.T("Domarnamn"));
			refereeNameColumn.setWidth(200);
			// The last referee column shows all referees by name. Its null entry in refereeColumns
			// is what getObject uses to tell it apart from a position column.
			lp.setColumnFormat("<'name'>", column);
			CELL_EDITORS.add(null);
			COLUMN_PROPERTIES.add("");
			refereeColumns.put(column, null);
		}
		// The properties and editors are set again after the referee columns are appended, so the
		// arrays cover every column.
		setColumnProperties(COLUMN_PROPERTIES.toArray(new String[0]));
		setCellEditors(CELL_EDITORS.toArray(new CellEditor[0]));
	}

	private String translate(RefereePositions position) {
		return position.shortDescription();
	}

	public void print() {
		Object input = getInput();
		if (input == null)
			return;
		// The input types are tested in this order, so an object matching several types takes the
		// first branch.
		if (input instanceof Playoff) {
			PlayoffPrintWrapper ppw = new PlayoffPrintWrapper((Playoff) input);
			PrintReport report = new PrintReport(
					"templates/playoff.xslt",
					"templates/playoff_ladder.xslt",
					"templates/divisions_mixed_referee.xslt",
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
			report.addPrintData(ppw.getPrintData());
			PrintWizard wizard = new PrintWizard(report);
			WizardDialog dialog = new WizardDialog(null);
			dialog.setWizard(wizard);			
			dialog.open();
		} else if (input instanceof League) {
			LeaguePrintWrapper ppw = new LeaguePrintWrapper((League) input);
			PrintReport report = new PrintReport("templates/leagues.xslt", "templates/leagues2.xslt");
			report.addPrintData(ppw.getPrintData());
			PrintWizard wizard = new PrintWizard(report);
			WizardDialog dialog = new WizardDialog(null);
			dialog.setWizard(wizard);			
			dialog.open();			
		} else if (input instanceof Conference) {			
			ConferencePrintWrapper ppw = new ConferencePrintWrapper((Conference) input);
			PrintReport report = new PrintReport(
					"templates/divisions_mixed.xslt",
					"templates/divisions_mixed_referee.xslt",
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
			report.addPrintData(ppw.getPrintData());
			PrintWizard wizard = new PrintWizard(report);
			WizardDialog dialog = new WizardDialog(null);
			dialog.setWizard(wizard);			
			dialog.open();			
		} else if (input instanceof List) {
			List<Match> matches = (List<Match>) input;
			// The cup is read from the first match's division, so a List input must not be empty.
			MatchesPrintWrapper ppw = new MatchesPrintWrapper(title, matches, matches.get(0).getRound().getDivision().getLocalCategory().getCup());
			PrintReport report = new PrintReport("templates/matches.xslt", "templates/matches_referees.xslt",
					"templates/matchReport.xslt",
					"templates/matchReport_soccer.xslt",
					"templates/matchReport_handball.xslt",
					"templates/matchReport_six.xslt",
					"templates/matchReport_players.xslt",
					"templates/matchReport_players_floorball.xslt",
					"templates/matchReport_landscape_players.xslt",
					"templates/matchReport_double.xslt",
					"templates/matchReport_double_referees.xslt",
					"templates/matchreport_quad.xslt");
			report.addPrintData(ppw.getPrintData(null));
			PrintWizard wizard = new PrintWizard(report);
			WizardDialog dialog = new WizardDialog(null);
			dialog.setWizard(wizard);			
			dialog.open();
		} else if (input instanceof MatchTableContent) {
			PrintReport report = ((MatchTableContent)input).getPrintReport();
			PrintWizard wizard = new PrintWizard(report);
			WizardDialog dialog = new WizardDialog(null);
			dialog.setWizard(wizard);			
			dialog.open();
		}
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void highlight(BaseTeam team) {
		this.team = team;
		// The row selection is cleared so the team highlight is not mixed with the selection-based
		// highlight in getBackground.
		if (team != null)
			setSelection(new StructuredSelection());
		refresh();
	}
	
	@Override
	protected void inputChanged(Object input, Object oldInput) {
		// A new input drops any team highlight left over from the previous input.
		this.team = null;
		super.inputChanged(input, oldInput);
	}
}
