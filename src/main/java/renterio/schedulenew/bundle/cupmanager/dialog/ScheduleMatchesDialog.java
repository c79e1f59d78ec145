/*
 * Lets the user set the time and arena of the matches in one division and then writes them with a
 * database function. Category, stage and division combos feed a match table whose time and arena
 * cells pass edits through the two schedule overloads into the pending map current, which the
 * label provider colours and validate checks. Saving copies current into the list of saved
 * batches, undo discards it, and the schedule button is enabled only when nothing is pending and
 * at least one batch is saved. runTask walks every saved batch in order and runs the insert query
 * once per match.
 */
package renterio.schedulenew.bundle.cupmanager.dialog;

import common.ProgressListener;
import common.Util;
import common.cache.Taint;
import common.sort.Weight;

import db.Query;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.common.iface.Location;
import modules.cup.iface.Category;
import modules.cup.iface.Division;
import modules.cup.iface.Match;
import modules.cup.iface.Playoff;
import modules.cup.wrap.MatchTimeWrapper;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.SelectionHandler;
import renterio.async.AsyncSorter;
import renterio.dialog.ActionTitleAreaDialog;
import renterio.listeners.ForwardSelectionListener;
import renterio.providers.content.EntityProvider;
import renterio.providers.content.StageProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.providers.label.NameableTableLabelProvider;
import renterio.util.GUI;
import renterio.verifiers.VerifyMaskListener;
import renterio.verifiers.VerifyObjectListener;

public class ScheduleMatchesDialog extends ActionTitleAreaDialog {


	
	
	private static final Query getTeams = new Query(ScheduleMatchesDialog.class, 1,
	"SELECT t.* FROM cm.view_teams AS t, cm.rel_conferenceTeams AS ct\n" +
	"	WHERE ct.teamId = t.id AND ct.conferenceId = %d\n");
	
	/**
	 * Matches of the division whose id fills the placeholder, ordered by round rank and then by
	 * the match's rank within its round.
	 */
	private static final Query getMatches1 = new Query(ScheduleMatchesDialog.class, 2,
	"SELECT m.* FROM cm.entityView_matches AS m, cm.rounds AS r\n" +
	"	WHERE m.roundId = r.id AND r.divisionId = %d\n" +
	" ORDER BY r.rank ASC, m.roundRank ASC\n"); 
	
	/**
	 * Matches joined to a match actor by the actor id given in the placeholder.
	 */
	private static final Query getMatches2 = new Query(ScheduleMatchesDialog.class, 3,
	"SELECT m.* FROM cm.entityView_matches AS m, cm.view_matchActors AS ma\n" +
	"	WHERE m.id = ma.matchId AND ma.id = %d\n"); 
	
	private static final Query query01 = new Query(ScheduleMatchesDialog.class, 4,
	"SELECT * FROM public.entities, cm.categories, cm.rel_editionCategories \n" +
	"	WHERE public.entities.id = cm.categories.id \n" +
	"		AND public.entities.id = cm.rel_editionCategories.categoryId \n" +
	"		AND cm.rel_editionCategories.subCupId  = %d \n" +
	"		AND cm.rel_editionCategories.editionId = %d\n");	

	private static final Query query02 = new Query(ScheduleMatchesDialog.class, 5,
	"SELECT * FROM cm.view_divisions \n" +
	"	WHERE cm.view_divisions.categoryId  = %d \n" +
	"		AND cm.view_divisions.subcupId   = %d \n" +
	"		AND cm.view_divisions.editionId = %d \n" +
	"		AND cm.view_divisions.stageId  = %d  \n" +
	"	ORDER BY cm.view_divisions.rank\n");
	
	/**
	 * Arenas of the cup given in the placeholder, ordered by the width of their rgt-lft interval,
	 * widest first.
	 */
	private static final Query getLocations = new Query(ScheduleMatchesDialog.class, 6,
	"SELECT a.* FROM sched.entityView_arenas AS a\n" +
	"	WHERE a.cupId = %d\n" +
	" ORDER BY a.rgt-a.lft DESC\n");
	
	/**
	 * Takes location, match, time and match length in that order; %tQ is the Java Formatter
	 * conversion for milliseconds since the epoch, so the Calendar is passed as an instant.
	 */
	@Taint
	private final static Query schedule =  new Query(ScheduleMatchesDialog.class, 7,
	"SELECT cm.insert_scheduleEntities(0,%d,%d,%tQ,%d)");
	
	/**
	 * Every match in the same round as the match whose id fills the placeholder, the match itself
	 * included.
	 */
	private static final Query getMatches = new Query(ScheduleMatchesDialog.class, 8,
	"SELECT m.* FROM cm.entityView_matches AS m,cm.matches\n" +
	"	WHERE cm.matches.roundId = m.roundId AND cm.matches.id = %d\n");
	
	/**
	 * Time and arena chosen for one match; while pending either field may be null, which validate
	 * reports and which colours the row red.
	 */
	final static class SchedulePosition {
		public Location l;
		public Calendar calendar;
	}	
	
	private SelectionHandler creator;
	
	
	private ComboViewer categoryViewer;
	private ComboViewer stageViewer;
	private ComboViewer divisionViewer;
	private TableViewer viewer;
	
	private VerifyObjectListener vol;
	
	/**
	 * Pending edits not yet saved into a batch; cleared by undo and by save.
	 */
	private HashMap<Match, SchedulePosition> current = new HashMap<Match, SchedulePosition>();
	/**
	 * Saved batches in the order they were saved; a match may appear in several, and the newest
	 * batch wins when a position is looked up.
	 */
	private List<HashMap<Match, SchedulePosition>> scheduled = new ArrayList<HashMap<Match, SchedulePosition>>();
	
	private class TableLabelProvider extends NameableTableLabelProvider implements IColorProvider {
		public TableLabelProvider(SelectionHandler sh, StructuredViewer viewer) {
			// The five formats line up with the five table columns created in createDialogArea:
			// time, arena, round, home and away.
			super(viewer, sh, "<key='date' format='fixDate..date(HH:mm dd/MM/yyyy)'>","<*'arena_short'*><*format='source(arena)' 'arena_short'*>","<*'round_simple'*>","<*format='source(home)' 'matchActor_simple'*>","<*format='source(away)' 'matchActor_simple'*>");
		}
		
		
		/**
		 * Columns 0 and 1 show a pending or saved position when there is one and otherwise fall
		 * back to the match itself, so the stored date or arena from the format is shown instead.
		 */
		protected Object getObject(Object object, int column) {
			SchedulePosition sp = null;
			switch (column) {
				case 0:
					sp = getSchedulePosition((Match)object);
					if (sp != null && sp.calendar != null) {
						return new SimpleDateFormat("HH:mm dd/MM/yyyy").format(sp.calendar.getTime());
					}
					return object;
					
				case 1:
					sp = getSchedulePosition((Match)object);
					if (sp != null ) {
						return sp.l;
					}
					return object;
					
				case 2:
					return ((Match)object).getRound();
				default: return ((Match)object);
			}
		}
		
		public Color getBackground(Object object, int column) {
			return getBackground(object);
		}
		// Pending changes: blue when complete, red when time or place is missing; saved changes: light blue
		public Color getBackground(Object object) {
			// Looks up by equals over the keys rather than by get, so only matches with pending
			// edits reach the first two colours.
			for (Match m: current.keySet()) {
				if (m.equals(object)) {
					SchedulePosition sp = current.get(m);
					if (sp.l == null || sp.calendar == null) {
						return GUI.SWTColor(new RGB(255,220,220));
					} else {
						return GUI.SWTColor(new RGB(220,220,255));
					}
				}
			}
			if (getSchedulePosition((Match)object) != null) {
				return GUI.SWTColor(new RGB(240,240,255));
			}
			return null;
		}
		
		public Color getForeground(Object object) {
			return null;
		}
	}	
	
	public ScheduleMatchesDialog(SelectionHandler creator) {
		this.creator = creator;
	}
	
	
	
	/**
	 * The order of the table columns, the column properties and the cell editors must agree: index
	 * 0 is the time and index 1 is the arena, and only those two are editable.
	 */
	protected Control createDialogArea(Composite parent) {

		
		createTopSeparator(parent);
		
		ColumnGrid grid = new ColumnGrid(parent, SWT.NONE);
		grid.setLayoutData(getBodyGridData());
		
		InputGrid input = grid.createControl(InputGrid.class, SWT.NONE, false);
		
		categoryViewer = input.createInputViewer(common.T.T("Kategori:"), ComboViewer.class, SWT.READ_ONLY);
		categoryViewer.setContentProvider(new EntityProvider<Category>(Category.class, query01, creator));
		categoryViewer.setLabelProvider(new NameableLabelProvider("<'name'>", categoryViewer));
		
		stageViewer = input.createInputViewer(common.T.T("Stadie:"), ComboViewer.class, SWT.READ_ONLY);
		stageViewer.setContentProvider(new StageProvider(creator));
		stageViewer.setLabelProvider(new NameableLabelProvider("<'name'>", stageViewer));
		
		divisionViewer = input.createInputViewer(common.T.T("Grupp:"), ComboViewer.class, SWT.READ_ONLY);
		divisionViewer.setContentProvider(new EntityProvider<Division>(Division.class, query02, creator));
		divisionViewer.setLabelProvider(new NameableLabelProvider("<'stage.name'> <'name'> <key='suffix' format='lugim(<'nbrdiv'>)'>", divisionViewer));
		
		ColumnGrid vgrid = grid.createControl(ColumnGrid.class, SWT.NONE, true);
		vgrid.removeSpacing();
		
		vgrid.createControl(Label.class, SWT.CENTER | SWT.BORDER ,false).setText(common.T.T("Matcher:"));
		
		viewer = vgrid.createViewer(TableViewer.class, SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER, true, 250);
		
		TableColumn col2 = new TableColumn(viewer.getTable(), SWT.LEFT);
		col2.setText(common.T.T("Tidpunkt"));
		col2.setWidth(120);
		
		TableColumn col5 = new TableColumn(viewer.getTable(), SWT.LEFT);
		col5.setText(common.T.T("Arena"));
		col5.setWidth(120);
		
		
		TableColumn col6 = new TableColumn(viewer.getTable(), SWT.LEFT);
		col6.setText(common.T.T("Runda"));
		col6.setWidth(80);
		
		TableColumn col3 = new TableColumn(viewer.getTable(), SWT.LEFT);
		col3.setText(common.T.T("Hemmalag"));
		col3.setWidth(120);
		
		TableColumn col4 = new TableColumn(viewer.getTable(), SWT.LEFT);
		col4.setText(common.T.T("Bortalag"));
		col4.setWidth(120);
		
		viewer.getTable().setHeaderVisible(true);
		
		// The division chosen in the combo becomes the table input, which the content provider
		// below turns into that division's matches.
		divisionViewer.addSelectionChangedListener(new ForwardSelectionListener(viewer));
		
		viewer.setContentProvider(new IStructuredContentProvider(){

			public Object[] getElements(Object division) {
				if (division == null) {
					return new Object[0];
				}			
				return getMatches1.getEntities(Match.class, division).toArray();
			}

			public void dispose() {
			}

			public void inputChanged(org.eclipse.jface.viewers.Viewer arg0,
					Object arg1, Object arg2) {
			}
		});
		
		viewer.setCellModifier(new ICellModifier() {

			public boolean canModify(Object object, String property) {
				return property.equals("TIME") || property.equals("ARENA");
			}

			public Object getValue(Object object, String property) {
				if (property.equals("TIME")) {
					// The editor starts from the time stored on the match, not from a pending or
					// saved position.
					return ((Match)object).getName().format("<key='date' format='date(HH:mm dd/MM/yyyy)'>");
				} else {
					// The arena editor starts empty so the user types a new name for the verify
					// listener to match.
					return "";
				}
			}

			public void modify(Object element, String property, Object value) {
				if (property.equals("TIME")) {
					// Text that Util.parseDate cannot turn into a date yields null and the edit is
					// ignored.
					Calendar cal = Util.parseDate((String)value);
					if (cal != null) {
						schedule(((Match)((TableItem)element).getData()), cal);
					}
				} else if (property.equals("ARENA")) {
					// The selection is the location the verify listener matched from the typed
					// text; when nothing matched, the edit is dropped.
					if (vol.getSelection() != null) {
						schedule(((Match)((TableItem)element).getData()), (Location)vol.getSelection());
					}
				}
			}
			
		});
		
		viewer.setColumnProperties(new String[] { "TIME", "ARENA", "", "", "" });		
		
		// The mask only lets digits into the slots of the pattern HH:mm dd/MM/yyyy, matching the
		// format that is shown and then parsed.
		TextCellEditor timeEditor = new TextCellEditor(viewer.getTable());
		((Text)timeEditor.getControl()).addVerifyListener(new VerifyMaskListener("%d%d:%d%d %d%d/%d%d/%d%d%d%d","hh:mm DD/MM/YYYY"));
		
		TextCellEditor locationEditor = new TextCellEditor(viewer.getTable());
		vol = new VerifyObjectListener(new EntityProvider<Location>(Location.class, getLocations, creator),new LabelProvider() {
			public String getText(Object object) {
				if (object != null) {
					return ((Location)object).getName().format("<*'arena_short'*>", creator.getCup().getFormats()).get();
				}
				return "";
			}
		});
		((Text)locationEditor.getControl()).addVerifyListener(vol);
		// Setting the cup as input lets the location provider load the cup's arenas through
		// getLocations.
		vol.setInput(creator.getCup());
		
		viewer.setCellEditors(new CellEditor[] { timeEditor, locationEditor, null, null, null });
		
		viewer.setLabelProvider(new TableLabelProvider(creator, viewer));
		
		viewer.setSorter(new AsyncSorter() {
			public Weight getWeight(Object object) {
				Match match = ((Match)object);
				// Negating the round rank reverses the round order for playoff divisions compared
				// with the others; the rank within the round still breaks ties in both cases.
				if (match.getRound().getDivision() instanceof Playoff) {
					return new Weight(-match.getRound().rank(), match.getRoundRank());
				} else {
					return new Weight(match.getRound().rank(), match.getRoundRank());
				}
			}
		});
		
		// The handler fills and links the combos; the stage and category viewers registered here
		// are removed again in close.
		creator.addCategoryViewer(categoryViewer);
		creator.connect(categoryViewer);
		
		creator.addStageViewer(stageViewer);
		creator.connect(stageViewer);
		
		creator.addViewer(divisionViewer);
		
		creator.refresh();
		
		getShell().setText(common.T.T("Schemalägg matcher"));
		setTitle(common.T.T("Schemalägg matcher"));
		setMessage(common.T.T("Schemalägg de olika matcherna"));
		return null;
	}
	
	/**
	 * Undo and save need pending edits, save also needs every pending match to have both time and
	 * place, and schedule needs an empty pending map with at least one saved batch; when several
	 * matches are incomplete, the message names whichever comes last in map order.
	 */
	private void validate() {
		getButton(7).setEnabled(current.size() > 0);
		getButton(10).setEnabled(current.size() > 0);
		
		setErrorMessage(null);
		
		for (Match m: current.keySet()) {
			SchedulePosition sp = current.get(m);
			if (sp.calendar == null) {
				getButton(10).setEnabled(false);
				setErrorMessage(common.T.T("Du måste skriva in en tidpunkt till matchen mellan X och Y för att schemaläggningen skall fungera", m.getName().format("<'home.name'>"), m.getName().format("<'away.name'>")));
			} else if (sp.l == null) {
				getButton(10).setEnabled(false);				
				setErrorMessage(common.T.T("Du måste skriva in en plats till matchen mellan X och Y för att schemaläggningen skall fungera", m.getName().format("<'home.name'>"), m.getName().format("<'away.name'>")));
			}
		}

		getButton(0).setEnabled(current.size() == 0 && scheduled.size() > 0);
		// Refreshes the table so that the row colours follow the changed maps.
		viewer.refresh();
		
	}

	
	protected boolean doPrepare(int i) {
		// Cancel returns false here, while every other button returns true.
		if (1 == i) {
			return false;
		}
		
		if (7 == i) {
			current.clear();
			validate();
		} else if (10 == i) {
			
			// Also keep the other matches of the same round that already have a time and place
			for (Match match: new ArrayList<Match>(current.keySet())) {
				for (Match m: getMatches.getEntities(Match.class, match)) {
					if (!m.equals(match)) {
						if (!current.containsKey(m)) {
							// Matches already in a saved batch are skipped, and a match is taken
							// only when its stored date and location are both set. Example: with
							// round matches A, B and C and only A edited, B with a stored time and
							// arena joins the batch and C without an arena does not, giving {A,
							// B}.
							SchedulePosition sp = getSchedulePosition(m);
							if (sp == null) {
								sp = new SchedulePosition();
								sp.calendar = new MatchTimeWrapper(m).getDate();
								sp.l = new MatchTimeWrapper(m).getLocation();
								if (sp.l != null && sp.calendar != null) {
									current.put(m, sp);
								}
							}
						}
					}
				}
			}			
			
			
			// A copy is stored because current is cleared on the next line.
			scheduled.add(new HashMap<Match, SchedulePosition>(current));
			current.clear();
			validate();
		}
		return true;
	}
	
	protected void init() {
		validate();
	}
	
	
	/**
	 * A new position is built instead of changing the old one, so a position held by a saved batch
	 * stays as it was and the edit becomes pending. Example: a match saved at 14:00 on arena X and
	 * moved to Y gets a pending position with 14:00 and Y; choosing X again for an unedited match
	 * whose stored arena is X adds nothing.
	 */
	private void schedule(Match match, Location l) {
				
		if (getSchedulePosition(match) != null) { 
			SchedulePosition old = getSchedulePosition(match);
			if (old.l == null || !old.l.equals(l)) {
				SchedulePosition sp = new SchedulePosition();
				sp.l = l;
				sp.calendar = old.calendar;
				current.put(match,sp);
			}
		} else {
			// For a match with no position yet, only a location that differs from the stored one
			// becomes pending, and it keeps the stored date, which may be null.
			if (!l.equals(new MatchTimeWrapper(match).getLocation())) {
				SchedulePosition sp = new SchedulePosition();
				sp.l = l;
				sp.calendar = new MatchTimeWrapper(match).getDate();
				current.put(match,sp);				
			}
		}
		validate();
	}
	
	/**
	 * Mirrors the location overload: the old or stored location is kept and only a changed time
	 * becomes pending. Calendar.equals also compares calendar settings such as the time zone, not
	 * only the instant.
	 */
	private void schedule(Match match, Calendar calendar) {
		if (getSchedulePosition(match) != null) { 
			SchedulePosition old = getSchedulePosition(match);
			if (old.calendar == null || !old.calendar.equals(calendar)) {
				SchedulePosition sp = new SchedulePosition();
				sp.l = old.l;
				sp.calendar = calendar;
				current.put(match, sp);
			}
		} else {
			// A time equal to the stored date adds no pending entry.
			if (!calendar.equals(new MatchTimeWrapper(match).getDate())) {
				SchedulePosition sp = new SchedulePosition();
				sp.l = new MatchTimeWrapper(match).getLocation();
				sp.calendar = calendar;
				current.put(match,sp);				
			}			
		}
		validate();
	}
	
	// Pending changes first, otherwise the most recently saved batch containing the match
	private SchedulePosition getSchedulePosition(Match m) {
		if (current.containsKey(m)) {
			return current.get(m);
		}
		SchedulePosition sp = null;
		for (Map<Match, SchedulePosition> map: scheduled) {
			if (map.containsKey(m)) {
				sp = map.get(m);
			}
		}
		return sp;
	}
	
	
	/**
	 * Only schedule (0) and cancel (1) close the dialog; save and undo keep it open so more edits
	 * can be made.
	 */
	protected boolean shouldClose(int i) {
		return 1 == i || 0 == i;
	}
	
	/**
	 * The ids given here are the ones validate, doPrepare and shouldClose test: 0 schedule, 10
	 * save, 7 undo, 1 cancel.
	 */
	protected void createButtonsForButtonBar(Composite parent) {

		createButton(parent, 0, common.T.T("Schemalägg"), true).setToolTipText(common.T.T("Schemalägg alla ändringar på riktigt (ljusblå) och stäng dialogen"));
		
		createButton(parent, 10, common.T.T("Spara"), true).setToolTipText(common.T.T("Schemalägg de mörkblå ändringarna utan att stänga dialogen"));
		
		createButton(parent, 7, common.T.T("Ångra"), true).setToolTipText(common.T.T("Ångra de senaste förändringarna i schemat (mörkblå)"));
		
		createButton(parent, 1, IDialogConstants.CANCEL_LABEL, true).setToolTipText(common.T.T("Ångra alla ändringar som gjorts och stäng dialogen"));
	}
	
	@Override
	protected void runTask(ProgressListener pl, int i) {

		// Progress counts one unit per batch at this level, and each batch opens a nested level
		// counting one unit per match.
		pl.begin(common.T.T("Schemalägger"), common.T.T("Schemalägger de valda matcherna"), scheduled.size());
		
		// Batches run in the order they were saved, so when a match appears in several batches the
		// query for the newest batch runs last.
		for (HashMap<Match, SchedulePosition> map: scheduled) {
			pl.begin(common.T.T("Schemalägger"), "", map.size());
			for (Match m: map.keySet()) {
				pl.begin(common.T.T("Schemalägger match"), "", 0);
				// The values are passed in the order of the query's placeholders: location, match,
				// time and the round's match length.
				schedule.runQuery(new Object[] { map.get(m).l, m, map.get(m).calendar, m.getRound().getMatchLength() } );
				pl.end(null);
				pl.work(1);
			}
			pl.end(null);
			pl.work(1);
		}
		
		pl.end(null);
		
	}
	
	@Override
	public boolean close() {
		// Undoes the registrations made in createDialogArea before the base class closes the
		// dialog.
		creator.removeViewer(stageViewer);
		creator.removeViewer(categoryViewer);
		return super.close();
	}
}
