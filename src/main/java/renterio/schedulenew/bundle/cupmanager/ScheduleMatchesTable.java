package renterio.schedulenew.bundle.cupmanager;

import common.T;
import common.Tuple;
import common.Util;
import common.cache.Cached;
import common.cache.Taints;
import common.context.Context;
import common.sort.Weight;

import db.DataSet;
import db.Filter;
import db.Query;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import modules.common.iface.Entity;
import modules.common.iface.Language;
import modules.common.iface.Location;
import modules.cup.iface.Conference;
import modules.cup.iface.Division;
import modules.cup.iface.EditionDay;
import modules.cup.iface.League;
import modules.cup.iface.Match;
import modules.cup.iface.Playoff;
import modules.cup.iface.Round;
import modules.cup.wrap.ConferencePrintWrapper;
import modules.cup.wrap.LeaguePrintWrapper;
import modules.cup.wrap.MatchTimeWrapper;
import modules.cup.wrap.MatchesPrintWrapper;
import modules.cup.wrap.PlayoffPrintWrapper;
import modules.print.PrintReport;
import modules.schedule.iface.Arena;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

import renterio.SelectionChangedListener;
import renterio.SelectionHandler;
import renterio.async.AsyncSorter;
import renterio.providers.content.EntityProvider;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.NameableTableLabelProvider;
import renterio.providers.label.SyncNameableLabelProvider;
import renterio.schedulenew.MatchesTableViewer;
import renterio.schedulenew.markings.MarkingFactory;
import renterio.schedulenew.search.MatchTableContent;
import renterio.util.GUI;
import renterio.verifiers.VerifyMaskListener;
import renterio.verifiers.VerifyObjectListener;
import renterio.wizard.WizardDialog;
import renterio.wizard.print.PrintWizard;

public class ScheduleMatchesTable extends MatchesTableViewer {

	/**
	 * Label and colour provider. Rows are coloured by pending schedule changes, by markings, and
	 * by their playoff link to the selected match.
	 */
	private class TableLabelProvider extends NameableTableLabelProvider implements
			IColorProvider {

		/**
		 * Indexed by column number, so slot 0 is a placeholder. Only columns 1 to 3 read from this
		 * array.
		 */
		private final String[] formats = { null, "HH:mm dd/MM/yyyy",
				"EEEE  dd/MM", "HH:mm" };

		public TableLabelProvider(SelectionHandler sh, StructuredViewer viewer) {
			super(
					viewer,
					sh,
					"<'nr'>",
					"<'date' switch='0=>|<key='date' format='fixDate..date(HH:mm dd/MM/yyyy)'>'>",
					"<'date' switch='0=>|<key='date' format='fixDate..date(EEEE dd/MM,sv)'>'>",
					"<'date' switch='0=>|<key='date' format='fixDate..date(HH:mm)'>'>",
					"<*'arena_short'*><*format='source(arena)' 'arena_short'*><'quality2' pre=' (' post=')'><'arena.quality2' pre=' (' post=')'>",
					"<*'division_simple' format='source(division)'*> - <'placementRankMin' post='-<'placementRankMax'>'><key='playoffrank' format='final(3,sv)'><'divisionrank' pre='Runda ' format='add(1)'><'smalldivision.name' format='remove' pre='<*'division_simple' format='source(smalldivision)'*>'>",
					"<'home.subCup.individual' format='remove' post='<'home.players' post=' - '>'><*format='source(home)' 'matchActor_simple'*>",
					"<'away.subCup.individual' format='remove' post='<'away.players' post=' - '>'><*format='source(away)' 'matchActor_simple'*>",
					"<'category.name'> <'stage.name'>",
					"<'finished' pre='<'home.goals'> - <'away.goals'>' format='remove'>");
		}

		/**
		 * Returns the object the column's template is rendered against. Time and location come
		 * from the pending changes before the stored values.
		 */
		@Override
		protected Object getObject(Object object, int column) {
			ScheduleChange sp = null;
			Match match;

			switch (column) {
			case 1:
			case 2:
			case 3:
				match = (Match) object;
				SimpleDateFormat df = new SimpleDateFormat(formats[column]);
				Date date = changes.getHashedMatchTime(match, sh.getEdition());
				if (date == null) {
					// A match with no time, pending or stored, shows an empty cell.
					return "";
				}
				return df.format(date);
			case 4:
				match = (Match) object;
				Location location = changes.getHashedMatchLocation(match,
						sh.getEdition());
				// When there is no location, the match itself is returned, so the template reads
				// the arena from the match.
				return location != null ? location : object;
			case 5:
				return ((Match) object).getRound();
			case 6:
				return ((Match) object);
			default:
				return ((Match) object);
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

		/**
		 * Checks run in priority order. A pending change wins over markings, and both win over the
		 * playoff highlight. A change with both location and time is blue. A change with only one
		 * of them is red.
		 */
		@Override
		public Color getBackground(Object object) {
			if (object instanceof Entity) {
				if (changes.isChanged((Entity) object)) {
					ScheduleChange sp = changes.getChange((Entity) object);
					if (sp.location != null && sp.calendar != null) {
						return GUI.SWTColor(GUI.RGB_BLUE);
					}
					return GUI.SWTColor(GUI.RGB_RED);
				}
				if (!markingFactory.getMarkings((Entity) object).isEmpty()) {
					return GUI.SWTColor(GUI.RGB_RED);
				}
			}

			// Highlight playoff matches directly linked to the selected one
			if (selection != null && selection != object) {
				DataSet ds = getPlayoffPositions.runQuery(selection,
						sh.getEdition());
				if (ds.next()) {
					int playoffId = ds.getInt("playoffId");
					int rank1 = ds.getInt("rank");

					ds = getPlayoffPositions.runQuery(object, sh.getEdition());
					if (ds.next() && ds.getInt("playoffId") == playoffId) {
						int rank2 = ds.getInt("rank");
						if (rank1 / 2 == rank2 || rank2 / 2 == rank1) {
							return GUI.SWTColor(GUI.RGB_YELLOW);
						}
					}
				}
			}

			return null;
		}

		/**
		 * Hidden matches are greyed out. Every other match keeps the default colour.
		 */
		@Override
		public Color getForeground(Object object) {
			if (object instanceof Match && ((Match) object).isHidden()) {
				return GUI.SWTColor(SWT.COLOR_DARK_GRAY);
			}
			return null;
		}

	}

	private static final Query getMatchesByDivision = new Query(
			ScheduleMatchesTable.class, 0, "SELECT m.* FROM cm.entityView_matches AS m, cm.rounds AS r\n"
					+ "	WHERE m.roundId = r.id AND r.divisionId = %d\n"
					+ " ORDER BY r.rank ASC, m.roundRank ASC\n");

	private static final Query getMatchesByArena = new Query(
			ScheduleMatchesTable.class, 1, "" + "SELECT m.* FROM cm.entityView_matches AS m, cm.rounds AS r\n"
					+ "	WHERE m.roundId = r.id AND m.id IN (SELECT entityId FROM cm.scheduleEntities WHERE locationId = %d)\n"
					+ " ORDER BY r.rank ASC, m.roundRank ASC\n");

	/**
	 * Orders locations by their rgt - lft span, widest first.
	 */
	private static final Query getLocations = new Query(ScheduleMatchesTable.class, 2,
					"SELECT a.* FROM sched.entityView_arenas AS a, cm.rel_editionLocations AS el"
					+ "	WHERE a.cupId = %d\n"
					+ "		AND a.id = el.locationId AND"
					+ "		el.editionId = %d ORDER BY a.rgt-a.lft DESC\n");

	/**
	 * Finds the matches of one round that have no row in cm.scheduleEntities.
	 */
	@Cached({ Taints.schedule, Taints.general })
	private static final Query getMatches = new Query(ScheduleMatchesTable.class, 3, "" + "SELECT m.* FROM cm.entityView_matches AS m, cm.rounds AS r\n"
					+ "WHERE m.id NOT IN (SELECT entityId FROM cm.scheduleEntities) \n"
					+ "	AND m.roundId = r.id AND r.id = %d\n");
	
	@Cached({ Taints.schedule, Taints.general })
	private static final Query getTime = new Query(ScheduleMatchesTable.class, 4,
	"SELECT starttime FROM cm.scheduleEntities WHERE entityId = %d");
	
	@Filter("id=%d")
	private static final Query getPlayoffPositions = new Query(ScheduleMatchesTable.class, 5, "" + "SELECT p.rank, p.playoffId, p.id FROM cm.view_playoff AS p, cm.divisions AS d WHERE p.playoffid = d.id"
					+ "	AND d.editionId = %d");

	/**
	 * Order must match the table columns and the cell editor array. canModify and modify check
	 * these names, so only NUMBER to ARENA are editable.
	 */
	private static final String[] COLUMN_PROPERTIES = { "NUMBER", "DATE",
			"DAY", "TIME", "ARENA", "", "", "", "", "" };

	private VerifyObjectListener locationListener;

	private TextCellEditor locationEditor;

	private ScheduleChanges changes;

	private TextCellEditor dayEditor;

	private List<EditionDay> days;

	private TableColumn dateColumn;

	private TableColumn dayColumn;

	private TableColumn timeColumn;

	private VerifyObjectListener dayListener;

	private Match selection;

	private SelectionHandler sh;

	private TableViewer infoViewer;

	public ScheduleMatchesTable(Composite parent, int style) {
		super(parent, style | SWT.FULL_SELECTION);

		markingFactory = new MarkingFactory(this);

		TableColumn col1 = new TableColumn(getTable(), SWT.LEFT);
		col1.setText(T.T("Nr"));
		col1.setWidth(80);

		dateColumn = new TableColumn(getTable(), SWT.LEFT);
		dateColumn.setText(T.T("Tidpunkt"));
		dateColumn.setResizable(false);
		dateColumn.setWidth(120);

		dayColumn = new TableColumn(getTable(), SWT.LEFT);
		dayColumn.setText(T.T("Dag"));
		dayColumn.setResizable(false);
		// The day and time columns start at width 0. setEditionDays shows them and hides the
		// combined date column.
		dayColumn.setWidth(0);

		timeColumn = new TableColumn(getTable(), SWT.LEFT);
		timeColumn.setText(T.T("Tid"));
		timeColumn.setResizable(false);
		timeColumn.setWidth(0);

		TableColumn col5 = new TableColumn(getTable(), SWT.LEFT);
		col5.setText(T.T("Arena"));
		col5.setWidth(120);

		TableColumn col6 = new TableColumn(getTable(), SWT.LEFT);
		col6.setText(T.T("Grupp - Runda"));
		col6.setWidth(160);

		TableColumn col7 = new TableColumn(getTable(), SWT.LEFT);
		col7.setText(T.T("Hemmalag"));
		col7.setWidth(170);

		TableColumn col8 = new TableColumn(getTable(), SWT.LEFT);
		col8.setText(T.T("Bortalag"));
		col8.setWidth(170);

		TableColumn col9 = new TableColumn(getTable(), SWT.LEFT);
		col9.setText(T.T("Klass - Stadie"));
		col9.setWidth(200);

		TableColumn col10 = new TableColumn(getTable(), SWT.LEFT);
		col10.setText(T.T("Resultat"));
		col10.setWidth(200);
		getTable().setHeaderVisible(true);

		setContentProvider(new IStructuredContentProvider() {
			@Override
			public Object[] getElements(Object input) {
				if (input == null) {
					return new Object[0];
				}
				if (input instanceof Division) {
					return getMatchesByDivision.getEntities(Match.class,
							input).toArray();
				}
				if (input instanceof Arena) {
					return getMatchesByArena.getEntities(Match.class, input)
							.toArray();
				}
				if (input instanceof List<?>) {
					return ((List<?>) input).toArray();
				}
				if (input instanceof MatchTableContent) {
					return ((MatchTableContent) input).getMatches().toArray();
				}
				return new Object[0];
			}

			@Override
			public void inputChanged(Viewer arg0, Object arg1, Object arg2) {
			}

			@Override
			public void dispose() {
			}
		});

		setCellModifier(new ICellModifier() {
			@Override
			public boolean canModify(Object object, String property) {
				return property.matches("(DATE|DAY|TIME|ARENA)");
			}

			@Override
			public Object getValue(Object object, String property) {
				if (property.matches("(DATE|DAY|TIME)")) {
					String format = null;
					if (property.equals("DATE")) {
						format = "HH:mm dd/MM/yyyy";
					} else if (property.equals("DAY")) {
						format = "EEEE";
					} else if (property.equals("TIME")) {
						format = "HH:mm";
					}

					// A pending change's time wins over the stored time.
					ScheduleChange sp = getSchedulePosition((Match) object);
					if (sp != null && sp.calendar != null) {
						return new SimpleDateFormat(format).format(sp.calendar
								.getTime());
					}

					Calendar date = new MatchTimeWrapper((Match) object)
							.getDate();
					// A stored time of 0 millis counts as unscheduled and is shown empty.
					if (date == null || date.getTimeInMillis() == 0) {
						return "";
					}
					return new SimpleDateFormat(format).format(date.getTime());
				}
				return "";
			}

			@Override
			public void modify(Object element, String property, Object value) {
				if (property.equals("DATE")) {
					Calendar cal = Util.parseDate((String) value);
					if (cal != null) {
						schedule((Match) ((TableItem) element).getData(), cal);
					}
				} else if (property.equals("ARENA")) {
					// locationListener exists only after setSelectionHandler.
					if (locationListener.getSelection() != null)
						schedule((Match) ((TableItem) element).getData(),
								(Location) locationListener.getSelection());
				} else if (property.equals("DAY") || property.equals("TIME")) {
					Match match = (Match) ((TableItem) element).getData();
					ScheduleChange sp = getSchedulePosition(match);
					Date date = changes.getHashedMatchTime(match,
							sh.getEdition());
					long time = 0;
					if (date != null) {
						time = date.getTime();
					}

					if (property.equals("TIME")) {
						// A time can only be set on a match that already has a date. Only the hour
						// and minute change. For example, setting 09:15 on Fri 14:30 gives Fri
						// 09:15.
						if (time != 0) {
							Tuple<Integer, Integer> newTime = Util
									.parseTimeToTuple((String) value);
							int hours = newTime.getFirst();
							int minutes = newTime.getSecond();
							Calendar calendar = Util.createFromMillis(time);
							Util.cleanSmallTimes(calendar);
							calendar.set(Calendar.HOUR_OF_DAY, hours);
							calendar.set(Calendar.MINUTE, minutes);
							schedule((Match) ((TableItem) element).getData(),
									calendar);
						}
					} else if (dayListener.getSelection() != null) {
						EditionDay day = (EditionDay) dayListener
								.getSelection();
						Calendar oldCalendar = Util.createFromMillis(time);

						Calendar newCalendar = Util.createFromDate(day
								.getDate());
						newCalendar.set(Calendar.HOUR_OF_DAY,
								oldCalendar.get(Calendar.HOUR_OF_DAY));
						newCalendar.set(Calendar.MINUTE,
								oldCalendar.get(Calendar.MINUTE));
						schedule((Match) ((TableItem) element).getData(),
								newCalendar);
					}
				}
			}
		});
		// Column properties and editors must be set in the same column order as the columns were
		// created.
		setColumnProperties(COLUMN_PROPERTIES);

		TextCellEditor dateEditor = new TextCellEditor(getTable());
		((Text) dateEditor.getControl()).addVerifyListener(new VerifyMaskListener(
						"%d%d:%d%d %d%d/%d%d/%d%d%d%d", "hh:mm DD/MM/YYYY"));

		TextCellEditor timeEditor = new TextCellEditor(getTable());
		((Text) timeEditor.getControl()).addVerifyListener(new VerifyMaskListener("%d%d:%d%d %d%d/%d%d/%d%d%d%d", "hh:mm"));

		dayEditor = new TextCellEditor(getTable());
		locationEditor = new TextCellEditor(getTable());

		setCellEditors(new CellEditor[] { null, dateEditor, dayEditor,
				timeEditor, locationEditor, null, null, null, null, null });

		// The sort weight depends on the input. MatchTableContent supplies its own weight. A plain
		// list gives every row the same weight.
		setSorter(new AsyncSorter() {

			@Override
			public Weight getWeight(Object object) {
				Match match = (Match) object;

				if (getInput() instanceof MatchTableContent) {
					return ((MatchTableContent) getInput()).getWeight(match);
				} else if (getInput() instanceof List) {
					return new Weight(0,0,0);
				} else {

					MatchTimeWrapper mtw = new MatchTimeWrapper(match);
					if (mtw.isScheduled()) {
						// Without edition days, scheduled matches sort by day of year, then
						// location, then time. With edition days they sort by time, then location.
						if (match.getEdition().getEditionDays().isEmpty()) {
							return new Weight(mtw.getDate().get(Calendar.DAY_OF_YEAR), mtw.getLocation().getLft(), mtw.getDate().getTime().getTime());
						}	
						
						return new Weight(0, mtw.getDate().getTime().getTime(), mtw.getLocation().getLft());
					} else {
						// For unscheduled matches the round rank is negated for playoffs, so
						// playoff rounds order opposite to other divisions. Within a round,
						// matches follow roundRank.
						if (match.getRound().getDivision() instanceof Playoff) {
							return new Weight(0, (long) -match.getRound().rank(), match.getRoundRank());
						} else {
							return new Weight(0, (long) match.getRound().rank(), match.getRoundRank());
						}						
					}
				}
			}
		});

		addSelectionChangedListener(new SelectionChangedListener<Match>() {
			@Override
			public void selectionChanged(Match object) {
				// The backgrounds depend on the selected match, so all rows are refreshed, but
				// only when the selection actually changes.
				if (!Util.equals(object, selection)) {
					selection = object;
					refresh(true);
				}
			}
		});
	}

	/**
	 * Switches the table to separate day and time columns. The day editor only accepts entries
	 * from the given days. Day names are formatted in the context language's lowercase code.
	 */
	public void setEditionDays(List<EditionDay> days) {
		this.days = days;

		dateColumn.setWidth(0);
		dayColumn.setWidth(120);
		timeColumn.setWidth(80);

		dayListener = new VerifyObjectListener(new ListContentProvider(),
				new SyncNameableLabelProvider(
						"<'date' switch='0=>|<key='date' format='fixDate..date(EEEE dd/MM,"
								+ Context.getContext().getLanguage().get()
										.getCode().toLowerCase() + ")'>'>"));
		((Text) dayEditor.getControl()).addVerifyListener(dayListener);
		dayListener.setInput(days);
	}

	/**
	 * Must be called before the table paints, because the providers and editors read changes
	 * without a null check.
	 */
	public void setScheduleChanges(ScheduleChanges changes) {
		this.changes = changes;
		refresh();
	}

	public ScheduleChange getSchedulePosition(Entity object) {
		return changes.getChange(object);
	}

	/**
	 * Refreshes only the edited row, plus the info viewer if one is set.
	 */
	protected void schedule(Match match, Calendar calendar) {
		changes.schedule(match, calendar);
		refresh(match);
		if (infoViewer != null) {
			infoViewer.refresh();
		}
	}

	private void schedule(Match match, Location location) {
		changes.schedule(match, location);
		refresh(match);
		if (infoViewer != null) {
			infoViewer.refresh();
		}
	}

	/**
	 * Also creates the location editor's listener. ARENA edits depend on this having been called.
	 * The location list is loaded for the handler's cup and edition.
	 */
	public void setSelectionHandler(SelectionHandler sh) {
		setLabelProvider(new TableLabelProvider(sh, this));
		setLocationEntityProvider(new EntityProvider<Location>(Location.class,
				getLocations), new LabelProvider() {
			public String getText(Object object) {
				if (object != null) {
					return ((Location) object).getName()
							.format("<*'arena_short'*>", sh.getCup().getFormats())
							.get();
				}
				return "";
			};
		}, new Object[] { sh.getCup(), sh.getEdition() });
		this.sh = sh;
	}

	public void setLocationEntityProvider(
			EntityProvider<Location> locationEntityProvider,
			LabelProvider locationLabelProvider, Object input) {
		locationListener = new VerifyObjectListener(locationEntityProvider,
				locationLabelProvider);
		((Text) locationEditor.getControl()).addVerifyListener(locationListener);
		locationListener.setInput(input);
	}

	/**
	 * Returns the position of the match among the round's unscheduled matches, ordered by
	 * roundRank. Pending changes are applied on top of the stored state. A pending schedule
	 * removes a match, and a pending unschedule adds it back. Returns -1 if the match is not in
	 * that set.
	 */
	private int indexOfMatch(Match match, Round round) {
		Set<Match> matches = new HashSet<Match>(getMatches.getEntities(
				Match.class, round, round.getDivision()));

		List<ScheduleChange> matchChanges = changes.getChangedMatches(round);
		for (ScheduleChange change : matchChanges) {
			if (change.isScheduled()) {
				matches.remove(change.entity);
			} else {
				matches.add(((Match) change.entity));
			}
		}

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
	 * Opens the print wizard with templates chosen by the input type. A null or unrecognised input
	 * does nothing.
	 */
	@SuppressWarnings("unchecked")
	public void print() {
		Object input = getInput();
		if (input == null) {
			return;
		}

		if (input instanceof Playoff) {
			PlayoffPrintWrapper ppw = new PlayoffPrintWrapper((Playoff) input);
			PrintReport report = new PrintReport("templates/playoff.xslt",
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
			PrintReport report = new PrintReport("templates/leagues.xslt",
					"templates/leagues2.xslt");
			report.addPrintData(ppw.getPrintData());
			PrintWizard wizard = new PrintWizard(report);
			WizardDialog dialog = new WizardDialog(null);
			dialog.setWizard(wizard);
			dialog.open();
		} else if (input instanceof Conference) {
			ConferencePrintWrapper ppw = new ConferencePrintWrapper(
					(Conference) input);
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
					"templates/matchreport_quad.xslt",
					"templates/lastmatch.xslt");
			report.addPrintData(ppw.getPrintData());
			PrintWizard wizard = new PrintWizard(report);
			WizardDialog dialog = new WizardDialog(null);
			dialog.setWizard(wizard);
			dialog.open();
		} else if (input instanceof List<?>) {
			// The cup is taken from the first match, so the list must not be empty.
			List<Match> matches = (List<Match>) input;
			MatchesPrintWrapper ppw = new MatchesPrintWrapper(getTitle(),
					matches, matches.get(0).getRound().getDivision()
							.getLocalCategory().getCup());
			PrintReport report = new PrintReport("templates/matches.xslt",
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
		} else if (input instanceof MatchTableContent) {
			// MatchTableContent builds its own report.
			PrintReport report = ((MatchTableContent) input).getPrintReport();

			PrintWizard wizard = new PrintWizard(report);
			WizardDialog dialog = new WizardDialog(null);
			dialog.setWizard(wizard);
			dialog.open();
		}
	}

	public void setInfoViewer(TableViewer infoViewer) {
		this.infoViewer = infoViewer;
	}
}
