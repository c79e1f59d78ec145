/*
 * Builds the scheduling screen of the cup program. A left panel holds category, stage, group,
 * round and match pickers plus helper tools, and a tabbed body holds schedule views and match
 * tables. Every edit goes through the single ScheduleChanges instance, which keeps pending
 * schedule edits, saves or reverts them, and has the schedule viewer, the pickers, the buttons and
 * each match table registered with it. Scheduled-match counts add the pending edits to database
 * query results. createButtonPanel must run before createBodyPanel, because the body wires
 * drag-and-drop, menus and change tracking onto viewers and buttons the panel creates. doRefresh
 * builds the edition's marking monitors and loads the colouring choices.
 */
package renterio.schedulenew.bundle.cupmanager;

import common.CountMap;
import common.HashListMap;
import common.LocalTask;
import common.ProgressAdapter;
import common.ProgressListener;
import common.Tuple;
import common.Util;
import common.cache.Cached;
import common.cache.Taints;
import common.context.Context;
import common.imports.XLSParser;
import common.log.Logga;
import common.sort.Weight;
import common.sort.WeightUtil;
import common.xls.XLS;

import db.DataSet;
import db.Query;
import db.QueryFilter;

import java.awt.Desktop;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import modules.EntityFactory;
import modules.common.UserEditionSettings;
import modules.common.iface.Location;
import modules.common.iface.Setting;
import modules.cup.iface.BaseTeam;
import modules.cup.iface.Category;
import modules.cup.iface.Cup;
import modules.cup.iface.Division;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.Match;
import modules.cup.iface.Round;
import modules.cup.iface.Stage;
import modules.cup.iface.Team;
import modules.cup.impl.TournamentImpl;
import modules.cup.wrap.CachedMatch;
import modules.cup.wrap.MatchCache;
import modules.cup.wrap.MatchesPrintWrapper;
import modules.cup.wrap.RoundTimeWrapper;
import modules.cup.wrap.TeamScheduleWrapper;
import modules.lodging.impl.LodgingImpl;
import modules.print.PrintReport;
import modules.regman.iface.LodgingAlternative;
import modules.regman.iface.TeamType;
import modules.regman.impl.LodgingAlternativeImpl;
import modules.regman.impl.TeamTypeImpl;
import modules.schedule.iface.Arena;
import modules.schedule.iface.ScheduleRule;
import modules.schedule.iface.ScheduleTab;
import modules.schedule.iface.Size;
import modules.schedule.impl.ArenaImpl;
import modules.schedule.impl.ScheduleRuleImpl;
import modules.schedule.impl.ScheduleTabImpl;

import org.apache.poi.hssf.OldExcelFormatException;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.OfficeXmlFileException;
import org.apache.poi.ss.usermodel.Workbook;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.Hyperlink;

import renterio.ButtonGrid;
import renterio.CheckboxCombo;
import renterio.ColumnGrid;
import renterio.DNDManager;
import renterio.DropDownHyperlink;
import renterio.DropDownImageButton;
import renterio.ExpandableGroup;
import renterio.Icon;
import renterio.ImageButton;
import renterio.ImageLinkButton;
import renterio.InputGrid;
import renterio.LegendControl;
import renterio.LoadingSpinner;
import renterio.RowGrid;
import renterio.SelectionChangedListener;
import renterio.SelectionHandler;
import renterio.SyncRunnable;
import renterio.TabFolderWithClose;
import renterio.async.ASyncRunnable;
import renterio.async.AsyncFilter;
import renterio.async.AsyncSorter;
import renterio.async.AsyncTask;
import renterio.dialog.ExportFilterDialog;
import renterio.dialog.MessageDialog;
import renterio.dialog.ProgressDialog;
import renterio.dialog.QuestionDialog;
import renterio.listeners.ForwardSelectionListener;
import renterio.main.HeaderComposite;
import renterio.main.SashedProgramPart;
import renterio.providers.ViewerHandler;
import renterio.providers.content.AsyncContentProvider;
import renterio.providers.content.CategoryProvider;
import renterio.providers.content.CollectionContentProvider;
import renterio.providers.content.EntityProvider;
import renterio.providers.content.ExtraItemProvider;
import renterio.providers.content.ListContentProvider;
import renterio.providers.content.StageProvider;
import renterio.providers.content.ViewerMenuManager;
import renterio.providers.label.AsyncLabelProvider;
import renterio.providers.label.CheckboxComboLabelProvider;
import renterio.providers.label.LabelDecorator;
import renterio.providers.label.NameableLabelProvider;
import renterio.providers.label.NameableTableLabelProvider;
import renterio.providers.label.SimpleStructuredViewer;
import renterio.providers.label.SimpleViewer;
import renterio.providers.label.StandardLabelProvider;
import renterio.schedulenew.MatchesTableViewer;
import renterio.schedulenew.PrintSelectionListener;
import renterio.schedulenew.ScheduleListener;
import renterio.schedulenew.ScheduleViewer;
import renterio.schedulenew.SimpleSchedule;
import renterio.schedulenew.axis.AxisListener;
import renterio.schedulenew.axis.AxisSpan;
import renterio.schedulenew.bundle.CompositeScheduleComponentProvider;
import renterio.schedulenew.bundle.CompositeScheduleEntityProvider;
import renterio.schedulenew.bundle.InformationRow;
import renterio.schedulenew.bundle.cupmanager.actions.ScheduleMatchesAction;
import renterio.schedulenew.bundle.cupmanager.dialog.SearchDialog;
import renterio.schedulenew.bundle.cupmanager.dnd.MatchDragSourceAdaptor;
import renterio.schedulenew.bundle.cupmanager.dnd.RemoveDropTargetAdaptor;
import renterio.schedulenew.bundle.cupmanager.dnd.RoundDragSourceAdaptor;
import renterio.schedulenew.component.DelayedScheduler;
import renterio.schedulenew.component.ScheduleComponentProvider;
import renterio.schedulenew.component.ScheduleEntity;
import renterio.schedulenew.component.ScheduleEntityProvider;
import renterio.schedulenew.component.match.ScheduleMatch;
import renterio.schedulenew.component.round.ScheduleRound;
import renterio.schedulenew.control.Schedule;
import renterio.schedulenew.imports.ImportScheduleParserListenerImpl;
import renterio.schedulenew.markings.AreaMarkingMonitor;
import renterio.schedulenew.markings.HiddenMarkingMonitor;
import renterio.schedulenew.markings.LateArrivalMarkingMonitor;
import renterio.schedulenew.markings.MarkingMonitor;
import renterio.schedulenew.markings.SmallBreakMarkingMonitor;
import renterio.schedulenew.overlay.ArenasOverlay;
import renterio.schedulenew.overlay.CompositeWrongSizeOverlayImpl;
import renterio.schedulenew.overlay.PlayoffOverlay;
import renterio.schedulenew.overlay.ScheduleComponentOverlay;
import renterio.schedulenew.overlay.ScheduleWarningOverlay;
import renterio.schedulenew.search.AllSearchResult;
import renterio.schedulenew.search.AsyncSearchTask;
import renterio.schedulenew.search.CategorySearchResult;
import renterio.schedulenew.search.MatchTableContent;
import renterio.schedulenew.snapon.SnapOnControl;
import renterio.settings.dialog.SettingsDialog;
import renterio.settings.dialog.holders.ScheduleTabSettingsHolder;
import renterio.util.GUI;
import renterio.wizard.WizardDialog;
import renterio.wizard.print.PrintWizard;
import renterio.wizard.schedule.ScheduleWizard;

public class SchedulingPart extends SashedProgramPart {

	/**
	 * Groups of one category, sub-cup, edition and stage, in rank order. It is the source of the
	 * division pickers through EntityProvider.
	 */
	private static final Query query02 = new Query(SchedulingPart.class, 2, "SELECT * FROM cm.view_divisions \n"
			+ "	WHERE cm.view_divisions.categoryId  = %d \n" + "		AND cm.view_divisions.subCupId   = %d \n"
			+ "		AND cm.view_divisions.editionId = %d \n" + "		AND cm.view_divisions.stageId  = %d  \n"
			+ "	ORDER BY cm.view_divisions.rank\n");

	/**
	 * Rounds of a single division in rank order. Loaded when a real group is picked in the side
	 * panel.
	 */
	private static final Query getRounds = new Query(SchedulingPart.class, 3, "SELECT DISTINCT rounds.* \n"
			+ "	FROM cm.entityView_rounds AS rounds \n" + "		WHERE  \n"
			+ "			 rounds.divisionId = %d \tORDER BY rank\n");

	/**
	 * Every round of an edition and sub-cup that has at least one match. Each row also carries its
	 * division's category and stage ids, so showAllRounds can filter on those columns. DISTINCT
	 * collapses the repeated rows that the join with matches produces.
	 */
	private static final Query getRoundsWithoutDivision = new Query(SchedulingPart.class, 8,
			"SELECT DISTINCT rounds.*, d.categoryId, d.stageId \n"
					+ "	FROM cm.divisions AS d, cm.entityView_rounds AS rounds, cm.matches \n" + "		WHERE  d.id = rounds.divisionId \n"
					+ "			AND	d.editionId = %d" + "			AND d.subcupId = %d" + "			AND rounds.id = matches.roundId");

	/**
	 * Matches of one round joined to their entity rows, ordered by roundRank. The round filter,
	 * the round label columns, the round context menu and the match list all read from it.
	 */
	private static final Query query04 = new Query(SchedulingPart.class, 4, "SELECT * FROM public.entities, cm.matches \n"
			+ "	WHERE cm.matches.id = public.entities.id \n" + "		AND cm.matches.roundId = %d \n" + "	ORDER BY roundRank \n");

	/**
	 * Total matches of an edition and sub-cup, and how many of them have a row in
	 * sched.scheduleEntities, that is, how many are stored as scheduled. Callers add the pending
	 * local edits from changes on top of the stored count.
	 */
	@Cached({ Taints.schedule, Taints.general })
	private static final Query getScheduledMatchCount = new Query(
			SchedulingPart.class,
			10,
			"SELECT count(*) AS total, sum(CASE WHEN m.id IN (SELECT entityId FROM sched.scheduleEntities WHERE entityId = m.id) THEN 1 ELSE 0 END) AS scheduled"
					+ "	FROM cm.matches AS m, cm.rounds AS r, cm.divisions AS d" + "	WHERE m.roundId = r.id AND" + "		r.divisionId = d.id AND"
					+ "		d.editionId = %d AND" + "		d.subcupId = %d");

	/**
	 * Up to 30 distinct divisions of the edition and sub-cup that still own a match with no stored
	 * schedule entry. showUnscheduledMatch cycles through this list.
	 */
	@Cached({ Taints.schedule, Taints.general })
	private static final Query getUnscheduledDivision = new Query(
			SchedulingPart.class,
			11,
			"SELECT DISTINCT d.*"
					+ "	FROM cm.matches AS m, cm.rounds AS r, cm.divisions AS d"
					+ "	WHERE m.roundId = r.id AND"
					+ "		r.divisionId = d.id AND"
					+ "		d.editionId = %d AND"
					+ "		d.subcupId = %d AND"
					+ "		m.id NOT IN (SELECT entityId FROM sched.scheduleEntities WHERE entityId = m.id)"
					+ "	LIMIT 30");

	/**
	 * The same total/scheduled pair as getScheduledMatchCount, narrowed to one category. It feeds
	 * the category picker's label decorator.
	 */
	@Cached({ Taints.schedule, Taints.general })
	private static final Query getScheduledMatchCountCategory = new Query(
			SchedulingPart.class,
			12,
			"SELECT count(*) AS total, sum(CASE WHEN m.id IN (SELECT entityId FROM sched.scheduleEntities WHERE entityId = m.id) THEN 1 ELSE 0 END) AS scheduled"
					+ "	FROM cm.matches AS m, cm.rounds AS r, cm.divisions AS d" + "	WHERE m.roundId = r.id AND"
					+ "		r.divisionId = d.id AND" + "		d.editionId = %d AND" + "		d.subcupId = %d AND"
					+ "		d.categoryId = %d");

	/**
	 * Total/scheduled pair for one category and one stage. Shown on stage labels while a real
	 * category is picked.
	 */
	@Cached({ Taints.schedule, Taints.general })
	private static final Query getScheduledMatchCountCategoryStage = new Query(
			SchedulingPart.class,
			13,
			"SELECT count(*) AS total, sum(CASE WHEN m.id IN (SELECT entityId FROM sched.scheduleEntities WHERE entityId = m.id) THEN 1 ELSE 0 END) AS scheduled"
					+ "	FROM cm.matches AS m, cm.rounds AS r, cm.divisions AS d" + "	WHERE m.roundId = r.id AND"
					+ "		r.divisionId = d.id AND" + "		d.editionId = %d AND" + "		d.subcupId = %d AND"
					+ "		d.categoryId = %d AND" + "		d.stageId = %d");

	/**
	 * Total/scheduled pair for the matches of a single division. Shown on the group picker's
	 * labels.
	 */
	@Cached({ Taints.schedule, Taints.general })
	private static final Query getScheduledMatchCountDivision = new Query(
			SchedulingPart.class,
			14,
			"SELECT count(*) AS total, sum(CASE WHEN m.id IN (SELECT entityId FROM sched.scheduleEntities WHERE entityId = m.id) THEN 1 ELSE 0 END) AS scheduled"
					+ "	FROM cm.matches AS m, cm.rounds AS r" + "	WHERE m.roundId = r.id AND" + "		r.divisionId = %d");

	/**
	 * Total/scheduled pair for one stage across all categories. Used on stage labels while the
	 * category picker sits on the all entry.
	 */
	@Cached({ Taints.schedule, Taints.general })
	private static final Query getScheduledMatchCountStage = new Query(
			SchedulingPart.class,
			15,
			"SELECT count(*) AS total, sum(CASE WHEN m.id IN (SELECT entityId FROM sched.scheduleEntities WHERE entityId = m.id) THEN 1 ELSE 0 END) AS scheduled"
					+ "	FROM cm.matches AS m, cm.rounds AS r, cm.divisions AS d" + "	WHERE m.roundId = r.id AND"
					+ "		r.divisionId = d.id AND" + "		d.editionId = %d AND" + "		d.subcupId = %d AND"
					+ "		d.stageId = %d");

	// Matches on the same arena that start less than five minutes apart
	@Cached({ Taints.schedule, Taints.match })
	private static final Query matchCrashes = new Query(
			SchedulingPart.class,
			16546456,
			"SELECT m1.* FROM cash.matches AS m1 WHERE m1.editionid = %d AND EXISTS ( "
					+ "	SELECT * "
					+ "	FROM cash.matches AS m2 "
					+ "	WHERE  "
					+ "	abs(m1.starttime - m2.starttime) < 5*60000 "
					+ "	AND  "
					+ "	m1.arenaId = m2.arenaId "
					+ "	AND m2.matchid > m1.matchid"
					+ "	AND m2.editionId = m1.editionId"
					+ ") ORDER BY dayIndex, arenaid, starttime");

	/**
	 * Clears the schedule for one of three scopes: the whole edition when day and category are
	 * both null, one play day when day is set, or one category when only category is set. A day
	 * takes precedence if both are given. The user is asked once, and a second time when auto-save
	 * is ticked, because auto-save disables the undo button and the clearing then can't be
	 * reverted from this screen. The clearing runs through ScheduleChanges.clearSchedule inside a
	 * progress dialog. Afterwards the listener empties the match overlay, refreshes every picker
	 * and the schedule viewer, and recounts scheduled matches.
	 */
	public class ClearScheduleListener extends SelectionAdapter {

		private ScheduleChanges changes;
		private EditionDay day;
		private Category category;

		public ClearScheduleListener(EditionDay day, Category category, ScheduleChanges changes) {
			this.changes = changes;
			this.day = day;
			this.category = category;
		}

		@Override
		public void widgetSelected(SelectionEvent e) {
			// -1 stands for "not answered yet". Only 0, the first button, lets the clearing go
			// ahead.
			int result = -1;
			if (day == null && category == null) {
				result = QuestionDialog.openQuestion(common.T.T("Rensa schema?"), common.T.T("Om du fortsätter kommer hela schemat att rensas! Vill du fortsätta?"), common.T.T("Ja, rensa schemat"), common.T.T("Nej, avbryt"));
			} else if (day != null) {
				result = QuestionDialog.openQuestion(common.T.T("Rensa schema den X/Y?", day.getDay(), day.getMonth()), common.T.T("Om du fortsätter kommer hela schemat den X/Y att rensas! Vill du fortsätta?", day.getDay(), day.getMonth()), common.T.T("Ja, rensa schemat"), common.T.T("Nej, avbryt"));
			} else {
				result = QuestionDialog.openQuestion(common.T.T("Rensa schema for X?", category.getNameString()), common.T.T("Om du fortsätter kommer hela schemat för alla matcher i X att rensas! Vill du fortsätta?", category.getNameString()), common.T.T("Ja, rensa schemat"), common.T.T("Nej, avbryt"));
			}

			if (result == 0) {
				if (autoSave.getSelection()) {
					if (day == null && category == null) {
						result = QuestionDialog.openQuestion(common.T.T("Är du säker?"), common.T.T("ALLA schemalagda matcher kommer tas ur schemat och det går inte att ångra! Vill du fortsätta?"), common.T.T("Ja, rensa schemat"), common.T.T("Nej, avbryt"));
					} else if (day != null) {
						result = QuestionDialog.openQuestion(common.T.T("Är du säker?"), common.T.T("ALLA schemalagda matcher den X/Y kommer tas ur schemat och det går inte att ångra! Vill du fortsätta?", day.getDay(), day.getMonth()), common.T.T("Ja, rensa schemat"), common.T.T("Nej, avbryt"));
					} else {
						result = QuestionDialog.openQuestion(common.T.T("Är du säker?"), common.T.T("ALLA schemalagda matcher i X kommer tas ur schemat och det går inte att ångra! Vill du fortsätta?", category.getNameString()), common.T.T("Ja, rensa schemat"), common.T.T("Nej, avbryt"));
					}
				}
				// Checked again because the second dialog, when it is shown, overwrites result.
				if (result == 0) {
					ProgressDialog dialog = new ProgressDialog(new LocalTask() {
						@Override
						public void run(ProgressListener pl) {
							changes.clearSchedule(sh.getEdition(), sh.getSubCup(), day, category, pl);
						}
					});
					dialog.open();
					dialog.run();

					// The overlay can still point at matches that were just removed, so it is
					// emptied before the views are redrawn.
					matchOverlay.clear();
					roundViewer.refresh();
					matchViewer.refresh();
					categoryViewer.refresh();
					stageViewer.refresh();
					divisionViewer.refresh();
					viewer.refresh();
					updateMatchCount();
				}
			}
		}
	}

	/**
	 * Placeholder shown first in the part's category and stage pickers. Listeners test for it with
	 * == and !=. That works because the pickers hold this exact String instance, not an equal
	 * copy.
	 */
	private static final String ALL = common.T.T("(Alla)");
	/**
	 * Round label used when one real category and one real stage are picked, so the rows need not
	 * repeat them. advancedRoundFormat below also puts the category name and division in front,
	 * for the mixed lists that showAllRounds produces.
	 */
	private static final String simpleRoundFormat = "<'placementRankMin' post='-<'placementRankMax'>'>"
			+ "<key='playoffrank' format='final(3,sv)'>"
			+ "<'divisionrank' pre='Runda ' format='add(1)'>"
			+ "<'smalldivision.name' format='remove' pre='<*'division_simple' format='source(smalldivision)'*>'>";
	private static final String advancedRoundFormat = "<'division.category.name'> <*'division_simple' format='source(division)'*> <'placementRankMin' post='-<'placementRankMax'>'>"
			+ "<key='playoffrank' format='final(3,sv)'>"
			+ "<'divisionrank' pre='Runda ' format='add(1)'>"
			+ "<'smalldivision.name' format='remove' pre='<*'division_simple' format='source(smalldivision)'*>'>";
	private ComboViewer categoryViewer;
	private ComboViewer stageViewer;
	private ComboViewer divisionViewer;
	private TableViewer roundViewer;
	private TableViewer matchViewer;
	/**
	 * The three marking monitors stay null until doRefresh builds them for the current edition.
	 * show() detaches them and drops them when the edition changes.
	 */
	private SmallBreakMarkingMonitor smallBreakMonitor;
	private LateArrivalMarkingMonitor lateArrivalMonitor;
	private AreaMarkingMonitor areaMarkingMonitor;

	private ScheduleMatchesAction action;
	/**
	 * Schedule viewer shared by all schedule tabs. The overlays, the marking monitors and the
	 * colour tags are all attached to it.
	 */
	ScheduleViewer viewer;
	/**
	 * Handed, together with tables and schedules, to every LoadSchedulesTaskImpl, so each reload
	 * works on the same maps.
	 */
	Map<Object, Control> tabContents = new HashMap<Object, Control>();
	Map<Object, SimpleSchedule> schedules = new HashMap<Object, SimpleSchedule>();
	private SnapOnControl snapOn;
	private TabFolder folder;
	private NameableTableLabelProvider roundLabelProvider;
	Map<Schedule, InformationRow> informations = new HashMap<Schedule, InformationRow>();
	Map<Schedule, Button> buttons = new HashMap<Schedule, Button>();
	TabFolderWithClose scheduleBody;
	/**
	 * Single store of pending schedule edits for the whole part. Pickers, tables, buttons and
	 * entity providers register with it.
	 */
	ScheduleChanges changes = new ScheduleChanges();

	/**
	 * Filled by LoadSchedulesTaskImpl.registerSchedule. Only selections made in these schedules
	 * drive the playoff overlay, and schedulesOpened attaches the overlays to each of them.
	 */
	Set<SimpleSchedule> overviewSchedules = new HashSet<SimpleSchedule>();
	/**
	 * Passed to CMSEP whenever getScheduleEntityCreator builds an entity provider.
	 */
	Map<Location, List<Location>> tabAreas = new LinkedHashMap<Location, List<Location>>();
	HashListMap<Size, Location> sizes = new HashListMap<Size, Location>();

	private PlayoffOverlay playoffOverlay;
	ScheduleComponentOverlay matchOverlay;
	ScheduleWarningOverlay warningOverlay;
	ArenasOverlay arenasOverlay;
	CompositeWrongSizeOverlayImpl wrongSizeOverlay;
	private Button autoSave;
	private Button undo;
	private Button save;
	private Edition currentEdition;
	private CLabel matchCount;
	private Hyperlink showUnscheduled;
	LoadingSpinner spinner;
	private ExpandableGroup saveGroup;
	List<MatchesTableViewer> tables = new ArrayList<MatchesTableViewer>();
	/**
	 * Position in the cycle through unscheduled divisions. It is never bounded and may go
	 * negative; showUnscheduledMatch wraps it with floorMod on each use.
	 */
	private int unscheduledMatchCounter = 0;
	private Button lockMatchNumbers;
	private DropDownHyperlink clear;
	private TableViewer warnings;
	private ComboViewer areaViewer;
	private CheckboxCombo categoryColorViewer;
	private CheckboxCombo teamTypeColorViewer;
	private CheckboxCombo scheduleRuleColorViewer;
	private CheckboxCombo lodgingAlternativeColorViewer;
	private CLabel lockMatchNumbersInfo;
	private Button onlyUnscheduledMatchesCheck;
	/**
	 * Mirror of the only-unscheduled check box. The round and match filters read it on each
	 * refresh.
	 */
	protected boolean showOnlyUnscheduled;
	private ScheduleBlockComposite composite;

	public SchedulingPart() {
		super(0, 0);
	}

	@Override
	public Color getButtonColor() {
		return GUI.getSystemTriade()[0];
	}

	@Override
	public Image loadImage() {
		return Toolkit.getDefaultToolkit().getImage("images/open.png");
	}

	@Override
	public String getButtonLabel() {
		return common.T.T("Schema");
	}

	/**
	 * Runs when the part closes and returns false only to keep it open. With pending changes the
	 * user picks one of four answers. 0 saves the changes to the database in a progress dialog. 2
	 * reverts them and waits for the revert to finish. 3 cancels. Any other answer, including the
	 * keep-locally button (1), closes without touching the pending changes.
	 */
	@Override
	public boolean dispose() {
		if (changes.hasChanges()) {
			int result = QuestionDialog.openQuestion(common.T.T("Spara ändringar i schemaläggningen?"), common.T.T("Du har ändringar i schemat som inte är sparade till CupManagers databas och till era webbsidor.\nVill du spara ändringarna till databasen? Om du väljer spara lokalt finns ändringarna kvar på datorn nästa gång du startar"), common.T.T("Ja, spara till databas"),
					common.T.T("Nej, spara lokalt"), common.T.T("Nej, rensa alla ändringar"), common.T.T("Avbryt"));
			if (result == 0) {
				ProgressDialog dialog = new ProgressDialog(new LocalTask() {
					public void run(ProgressListener pl) {
						changes.manifestChanges(pl);
					}
				});
				dialog.open();
				dialog.run();
				return true;
			} else if (result == 2) {
				changes.revertAllChanges();
				changes.waitUntilFinished();
				return true;
			} else if (result == 3) {
				return false;
			} else {
				return true;
			}
		}
		return true;
	}

	/**
	 * Puts the loading spinner over the tab body and starts a fresh LoadSchedulesTaskImpl. Each
	 * call makes a new task, and with it a new entity provider.
	 */
	public void showScheduleTabs() {
		spinner.moveAbove(scheduleBody);
		spinner.setVisible(true);
		new LoadSchedulesTaskImpl(this).start();
	}

	/**
	 * For the same edition this is a plain refresh. For a new edition, the monitors built for the
	 * old one are detached and set to null so that doRefresh builds new ones. The stage and picker
	 * selections are cleared and every schedule tab is disposed. Tabs, counts and the snap-on
	 * control are then set up again for the new edition before the refresh.
	 */
	@Override
	public void show() {
		if (sh.getEdition().equals(currentEdition)) {
			refresh();
			return;
		} else {
			if (smallBreakMonitor != null) {
				removeMonitor(smallBreakMonitor);
				removeMonitor(lateArrivalMonitor);
				removeMonitor(areaMarkingMonitor);
				smallBreakMonitor = null;
			}
			sh.unsetStage();
			categoryViewer.setSelection(new StructuredSelection());
			stageViewer.setSelection(new StructuredSelection());
			currentEdition = sh.getEdition();
			for (TabItem item : scheduleBody.getTabItems()) {
				item.dispose();
			}
			showScheduleTabs();
			updateMatchCount();
			snapOn.init(sh, viewer);
			refresh();
		}
	}

	/**
	 * Gate run before the part opens. It refuses, with a message, when the edition has no arenas
	 * or when the draw hasn't started for the sub-cup. For a published schedule with no stored
	 * auto-save preference, it shows a notice that changes won't be saved automatically. It then
	 * sets the AutoSaveWarning setting, so this user sees the notice only once.
	 */
	@Override
	public boolean prepare() throws Exception {
		List<Arena> arenas = ArenaImpl.getAllByEdition(sh.getEdition());
		if (arenas.isEmpty()) {
			MessageDialog.openMessage(common.T.T("Schemaläggning"), common.T.T("Ni har inte skapat några spelplaner. Lägg till dem under Platser!"));
			return false;
		}
		if (!sh.getEdition().hasStatusTag(sh.getSubCup(), Edition.EditionStatusTags.Lot_started)) {
			MessageDialog.openMessage(common.T.T("Schemaläggning"), common.T.T("Du kan inte schemalägga förrän du börjat lotta"));
			return false;
		}
		if (sh.getEdition().hasStatusTag(sh.getSubCup(), Edition.EditionStatusTags.Scheduling_published)) {
			Setting setting = Context.getContext().getUser().getSetting("SchedulingPart.AutoSave");
			if (!setting.hasValue()) {
				setting = Context.getContext().getUser().getSetting("SchedulingPart.AutoSaveWarning");
				if (!setting.hasValue()) {
					MessageDialog.openMessage(common.T.T("Spara ändringar"),
							common.T.T("Eftersom schemat är publicerat kommer ändringar i schemat inte sparas automatiskt."),
							common.T.T(" Ändringar som inte är sparade kommer vara blå i schemat och de sparas genom att du trycker på \"Spara ändringar\".\nDu kan återgå till att spara ändringarna automatiskt genom att klicka i \"Spara ändringar automatiskt\"."));
					setting.set(true);
				}
			}
		}
		return true;
	}

	/**
	 * Builds the right-hand body: a button row with auto-schedule, print, export and, for
	 * non-simple cups, import. Below it sit the closable tab folder for schedules and match
	 * tables, and the loading spinner. It also connects the shared schedule viewer to its overlays
	 * and to changes. Drag-and-drop and context menus are added to roundViewer and matchViewer,
	 * which createButtonPanel has already created.
	 */
	@Override
	protected Composite createBodyPanel(Composite parent) {

		Composite back = new Composite(parent, SWT.NONE);
		FormLayout layout = new FormLayout();
		GUI.removeMargings(layout);
		back.setLayout(layout);

		spinner = new LoadingSpinner(back, 2);
		spinner.setText(common.T.T("Laddar scheman..."));
		GUI.highlight(spinner);
		ButtonGrid buttonRow = new ButtonGrid(back, SWT.NONE);
		final ImageLinkButton button = buttonRow.createControl(ImageLinkButton.class, SWT.NONE, false);
		button.setImage("images/silk/wand.png");
		button.setText(common.T.T("Schemalägg allt automatiskt"));
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Disabled while the wizard is open so that a second wizard can't be started. The
				// dispose listener below enables it again.
				button.setEnabled(false);
				ScheduleWizard wizard = new ScheduleWizard(sh.getEdition(), sh.getSubCup(), changes) {

					// Updates the match count once the wizard finishes. Closing the dialog any
					// other way is caught by the dispose listener.
					@Override
					public boolean finish() {
						boolean result = super.finish();
						updateMatchCount(); 
						return result;
					}
				};
				WizardDialog dialog = new WizardDialog(parent.getShell(), SWT.DIALOG_TRIM | SWT.RESIZE);
				// Non-blocking, so this handler returns while the wizard stays open beside the
				// schedule.
				dialog.setBlockOnOpen(false);
				dialog.setAllEnabled(true);
				dialog.setWizard(wizard);
				dialog.open();
				dialog.getShell().addDisposeListener(new DisposeListener() {
					public void widgetDisposed(DisposeEvent e) {
						button.setEnabled(true);
						updateMatchCount();
					}
				});
			}
		});

		buttonRow.createSeparator();
		final ImageLinkButton print = buttonRow.createControl(ImageLinkButton.class, SWT.NONE, false);
		print.setImage("images/silk/printer.png");
		print.setText(common.T.T("Skriv ut..."));
		print.addSelectionListener(new PrintSelectionListener(sh));

		ImageLinkButton b = buttonRow.createControl(ImageLinkButton.class, SWT.NONE, false);
		b.setImage("images/silk/page_white_excel.png");
		b.setText(common.T.T("Exportera..."));
		b.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A dialog result of 0 means the user confirmed the filters.
				final ExportFilterDialog filters = new ExportFilterDialog(null, sh);
				if (filters.open() == 0) {
					ProgressDialog dialog = new ProgressDialog(new LocalTask() {
						public void run(ProgressListener pl) {
							HSSFWorkbook _wb = null;
							// Two workbook layouts, grouped by category or by arena and day. Both
							// receive the same category, stage, day and arena filters.
							if (filters.sortByCategory()) {
								_wb = XLS.exportMatchesByCategory(sh.getEdition(), sh.getSubCup(), filters.getCategories(), filters.getStages(), filters.getDays(), filters.getArenas(), pl);
							} else {
								_wb = XLS.exportMatchesByArenaAndDay(sh.getEdition(), sh.getSubCup(), filters.getCategories(), filters.getStages(), filters.getDays(), filters.getArenas(), pl);
							}

							final Workbook wb = _wb;

							// The file dialog is opened from an ASyncRunnable rather than directly
							// inside the progress task's run.
							new ASyncRunnable() {
								public void run() {
									FileDialog dialog = new FileDialog(new Shell(), SWT.SAVE);
									dialog.setText(common.T.T("Spara som Excel-fil"));
									dialog.setFilterExtensions(new String[] { "*.xls" });
									String filename = dialog.open();
									// A cancelled dialog returns null. The workbook is then
									// written to a new temporary file.
									if (filename == null) {
										try {
											Logga.Debug("Print", "Got a null filename, attempting to create a temporary instead");
											filename = File.createTempFile("schedule", ".xls").getAbsolutePath();
										} catch (IOException e1) {
											Logga.Crash(e1);
										}
									}
									// Adds the extension only when it is missing: "plan" becomes
									// "plan.xls", while "plan.xls" is left as it is.
									if (!filename.endsWith(".xls")) {
										filename += ".xls";
									}
									try {
										FileOutputStream fo = new FileOutputStream(filename);
										wb.write(fo);
										fo.flush();
										fo.close();
										// Opens the written file with the desktop's default
										// application for .xls.
										Desktop.getDesktop().open(new File(filename));
									} catch (FileNotFoundException e1) {
										e1.printStackTrace();
									} catch (IOException e1) {
										e1.printStackTrace();
									}
								}
							};

						}
					});
					dialog.open();
					dialog.run();
				}
			}
		});

		// Import is offered only to cups without the simple module. The same check guards the
		// clear-schedule link in createButtonPanel.
		if (!sh.getCup().uses(Cup.Modules.simple)) {
			b = buttonRow.createControl(ImageLinkButton.class, SWT.NONE, false);
			b.setImage("images/silk/page_white_excel.png");
			b.setText(common.T.T("Importera..."));
			b.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					FileDialog dialog = new FileDialog(Display.getDefault().getActiveShell(), SWT.OPEN);
					dialog.setText(common.T.T("Importera schemaläggning från excelfil"));
					// The "*" pattern comes first in the list of file filters.
					dialog.setFilterExtensions(new String[] { "*", "*.xls", "*.xlsx" });
					final String filename = dialog.open();
					if (filename == null) {
						return;
					}
					final ProgressDialog pd = new ProgressDialog(new LocalTask() {
						@Override
						public void run(ProgressListener pl) {
							XLSParser parser = new XLSParser();
							try {
								// The parser reports to an ImportScheduleParserListenerImpl built
								// on the edition, the sub-cup and the shared changes store.
								parser.parse(filename, new ImportScheduleParserListenerImpl(sh.getEdition(), sh.getSubCup(), changes), pl);
							} catch (OfficeXmlFileException e2) {
								MessageDialog.openMessage(common.T.T("Fel format"), common.T.T("Tyvärr stödjer inte Cup Manager alla Office-format, pröva att spara filen som en excel 97 fil."));
							} catch (OldExcelFormatException e3) {
								MessageDialog.openMessage(common.T.T("Fel format"), common.T.T("Tyvärr stödjer inte Cup Manager alla Office-format, pröva att spara filen som en excel 97 fil."));
							} catch (Exception e2) {
								Logga.Crash(e2);
							}
						}
					});
					pd.open();
					// runAsync returns at once. The listener closes the dialog and refreshes the
					// part when the import task ends.
					pd.runAsync(new ProgressDialog.ProgressDialogListener() {

						@Override
						public void taskFinished(LocalTask task) {
							pd.close();
							refresh();
						}
					});

				}
			});

		}

		// moreSchedulesGrid starts hidden and is the parent of the shared schedule viewer. The
		// viewer, scheduleBody and the spinner are later handed to each LoadSchedulesTaskImpl.
		scheduleBody = new TabFolderWithClose(back, SWT.NONE);
		ColumnGrid moreSchedulesGrid = new ColumnGrid(scheduleBody.getFolder(), SWT.NONE);
		moreSchedulesGrid.setMargin(12);
		moreSchedulesGrid.setVisible(false);

		viewer = moreSchedulesGrid.createViewer(ScheduleViewer.class, SWT.NONE, true);
		viewer.setComponentProvider(getScheduleComponentCreator());
		// snapOn is created in createButtonPanel, which must already have run for a non-null value
		// to be passed here.
		viewer.setSnapon(snapOn);
		// The overlays are created once here. schedulesOpened attaches them to every overview
		// schedule.
		playoffOverlay = new PlayoffOverlay(viewer, changes);
		matchOverlay = new ScheduleComponentOverlay(viewer, changes);
		arenasOverlay = new ArenasOverlay(viewer);
		wrongSizeOverlay = new CompositeWrongSizeOverlayImpl(viewer);
		warningOverlay = new ScheduleWarningOverlay(viewer, changes);

		// When an entity is added to or removed from the schedule, the match count is updated and
		// the overlay is cleared right away. The picker refreshes are posted with asyncExec and
		// run later on the UI thread.
		viewer.addListener(new ScheduleListener() {
			public void scheduleEntityAdded(ScheduleEntity entity) {
				updateMatchCount();
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						roundViewer.refresh();
						matchViewer.refresh();
						categoryViewer.refresh();
						stageViewer.refresh();
						divisionViewer.refresh();
					}
				});
				matchOverlay.clear();
			}

			public void scheduleEntityRemoved(ScheduleEntity entity) {
				updateMatchCount();
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						roundViewer.refresh();
						matchViewer.refresh();
						categoryViewer.refresh();
						stageViewer.refresh();
						divisionViewer.refresh();
					}
				});
				matchOverlay.clear();
			}
		});
		// Rounds are dragged onto the schedule as move operations. Drops on either list are
		// handled by RemoveDropTargetAdaptor, and both lists pass roundViewer to it.
		roundViewer.addDragSupport(DND.DROP_MOVE, new Transfer[] { TextTransfer.getInstance() }, new RoundDragSourceAdaptor(changes, viewer, roundViewer, wrongSizeOverlay));
		roundViewer.addDropSupport(DND.DROP_MOVE, new Transfer[] { TextTransfer.getInstance() }, new RemoveDropTargetAdaptor(viewer, roundViewer));
		MenuManager mm = new MenuManager();
		// The round menu is rebuilt from the current selection every time it opens. Matches for
		// which changes reports a location are collected for the match actions.
		mm.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager mm) {
				mm.removeAll();
				Round r = (Round) GUI.getSelection(roundViewer);
				new ScheduleRound(r, viewer, true);
				List<Match> matches = new ArrayList<Match>();
				RoundTimeWrapper rtw = new RoundTimeWrapper(r);
				ScheduleChange rc = changes.getChange(r);
				for (Match match : query04.getEntities(Match.class, r)) {
					Location location = changes.getMatchLocation(match);
					if (location != null) {
						matches.add(match);
					}
				}
				// With no pending change for the round, its stored state from RoundTimeWrapper
				// decides whether it counts as scheduled. A pending change overrides that stored
				// state.
				if (rc == null && rtw.isScheduled() || rc != null && rc.isScheduled()) {
					mm.add(new Action(common.T.T("Ta bort rundan ur schemaläggningen")) {
						public void run() {
							Round r = (Round) GUI.getSelection(roundViewer);
							ScheduleRound sr = new ScheduleRound(r, viewer, true);
							sr.setChanges(changes);
							sr.setScheduler(new DelayedScheduler(changes));
							sr.unschedule();
							viewer.refresh(sr);
						}
					});
				}
				// The match actions appear only when at least one match is placed. The print
				// action relies on this, because it reads the cup from the first match.
				if (!matches.isEmpty()) {
					// Unschedules the round first and then each placed match in turn. Each one
					// goes through a DelayedScheduler on changes, and the viewer is refreshed per
					// entity.
					mm.add(new Action(common.T.T("Ta bort matcherna ur schemaläggningen")) {
						public void run() {
							Round r = (Round) GUI.getSelection(roundViewer);
							ScheduleRound sr = new ScheduleRound(r, viewer, true);
							sr.setChanges(changes);
							sr.setScheduler(new DelayedScheduler(changes));
							sr.unschedule();
							viewer.refresh(sr);

							for (Match match : matches) {
								ScheduleMatch sm = new ScheduleMatch(match, viewer);
								sm.setChanges(changes);
								sm.setScheduler(new DelayedScheduler(changes));
								sm.unschedule();
								viewer.refresh(sm);
							}
						}
					});
					mm.add(new Action(common.T.T("Skriv ut matcher i denna rundan")) {
						public void run() {
							Round r = (Round) GUI.getSelection(roundViewer);
							MatchesPrintWrapper ppw = new MatchesPrintWrapper("TITLE", matches, matches.get(0).getRound().getDivision().getLocalCategory().getCup());
							PrintReport report = new PrintReport("templates/matches.xslt", "templates/matches_referees.xslt", "templates/matchReport.xslt", "templates/matchReport_soccer.xslt", "templates/matchReport_handball.xslt", "templates/matchReport_six.xslt", "templates/matchReport_players.xslt", "templates/matchReport_players_floorball.xslt", "templates/matchreport_landscape_players.xslt", "templates/matchReport_double.xslt",
									"templates/matchReport_double_referees.xslt", "templates/matchreport_quad.xslt", "templates/matches_grid.xslt");
							report.addPrintData(ppw.getPrintData(null));
							PrintWizard wizard = new PrintWizard(report);
							WizardDialog dialog = new WizardDialog(null);
							dialog.setWizard(wizard);
							dialog.open();
						}
					});
				}
			}
		});
		roundViewer.getControl().setMenu(mm.createContextMenu(roundViewer.getControl()));
		// Matches can be dragged as copy or move; rounds only as move.
		matchViewer.addDragSupport(DND.DROP_COPY | DND.DROP_MOVE, new Transfer[] { TextTransfer.getInstance() }, new MatchDragSourceAdaptor(changes, viewer, matchViewer, wrongSizeOverlay));
		matchViewer.addDropSupport(DND.DROP_MOVE, new Transfer[] { TextTransfer.getInstance() }, new RemoveDropTargetAdaptor(viewer, roundViewer));
		MenuManager mm2 = new MenuManager();
		// Takes the selected match out of the schedule through ScheduleMatch and redraws the whole
		// viewer.
		mm2.add(new Action(common.T.T("Ta bort ur schemaläggningen")) {
			public void run() {
				Match m = (Match) GUI.getSelection(matchViewer);
				ScheduleMatch sm = new ScheduleMatch(m, viewer, true);
				sm.unschedule();
				viewer.refresh();
			}
		});
		matchViewer.getControl().setMenu(mm2.createContextMenu(matchViewer.getControl()));
		viewer.setSelectionHandler(sh);
		viewer.setScheduleChanges(changes);
		// Everything registered here is handed to changes. That covers the schedule viewer, a
		// SimpleStructuredViewer whose internalRefresh recomputes the double-booking list, the
		// match, round and picker viewers, and the save and undo buttons.
		changes.addViewer(viewer);
		changes.addViewer(new SimpleStructuredViewer(getContent()) {
			protected void internalRefresh(Object element) {
				updateWarnings();
			}
		});
		changes.addViewer(matchViewer);
		changes.addViewer(roundViewer);
		changes.addViewer(categoryViewer);
		changes.addViewer(stageViewer);
		changes.addViewer(divisionViewer);
		changes.addButton(save);
		changes.addButton(undo);
		scheduleBody.getExtraButton().setImage("images/silk/table.png");
		scheduleBody.getExtraButton().setToolTipText(common.T.T("Öppna matchtabell"));
		// The extra button in the tab bar opens an empty match table tab.
		scheduleBody.getExtraButton().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				createMatchTable(scheduleBody);
			}
		});

		ImageButton editButton = scheduleBody.addEditButton();
		editButton.setImage("images/silk/pencil.png");
		editButton.setToolTipText(common.T.T("Välj vilka flikar som ska visas"));
		ImageButton refreshButton = scheduleBody.addRefreshButton();
		refreshButton.setImage("images/silk/refresh.png");
		refreshButton.setToolTipText(common.T.T("Ladda om scheman"));
		refreshButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				showScheduleTabs();
				refreshMonitors();
				updateMatchCount();
			}
		});
		// The edit button's menu lists the tab kinds and the custom tab groups as check items. The
		// menu is rebuilt each time it is shown, so it reflects settings changed elsewhere.
		Menu menu = DropDownImageButton.createMenuFor(editButton);
		DropDownImageButton.addPersistantMenuListener(editButton, menu, new MenuAdapter() {
			public void menuShown(MenuEvent e) {
				for (MenuItem i : menu.getItems()) {
					i.dispose();
				}
				// Each toggle reads the stored settings again rather than using this snapshot. It
				// flips one flag, stores the settings and reloads all schedule tabs.
				ScheduleTabSettings settings = UserEditionSettings.getSetting(sh.getEdition(), "scheduleTabs", ScheduleTabSettings.class);
				MenuItem item = new MenuItem(menu, SWT.CHECK);
				item.setText(common.T.T("Översikt"));
				item.setSelection(settings.showOverviewTab);
				item.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						ScheduleTabSettings settings = UserEditionSettings.getSetting(sh.getEdition(), "scheduleTabs", ScheduleTabSettings.class);
						settings.showOverviewTab = !settings.showOverviewTab;
						UserEditionSettings.setSetting(sh.getEdition(), "scheduleTabs", settings);
						new LoadSchedulesTaskImpl(SchedulingPart.this).start();
					}
				});
				item = new MenuItem(menu, SWT.CHECK);
				item.setText(common.T.T("Områden"));
				item.setSelection(settings.showAreaTabs);
				item.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						ScheduleTabSettings settings = UserEditionSettings.getSetting(sh.getEdition(), "scheduleTabs", ScheduleTabSettings.class);
						settings.showAreaTabs = !settings.showAreaTabs;
						UserEditionSettings.setSetting(sh.getEdition(), "scheduleTabs", settings);
						new LoadSchedulesTaskImpl(SchedulingPart.this).start();
					}
				});
				item = new MenuItem(menu, SWT.CHECK);
				item.setText(common.T.T("Plantyper"));
				item.setSelection(settings.showSizeTabs);
				item.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						ScheduleTabSettings settings = UserEditionSettings.getSetting(sh.getEdition(), "scheduleTabs", ScheduleTabSettings.class);
						settings.showSizeTabs = !settings.showSizeTabs;
						UserEditionSettings.setSetting(sh.getEdition(), "scheduleTabs", settings);
						new LoadSchedulesTaskImpl(SchedulingPart.this).start();
					}
				});
				List<String> groups = ScheduleTabImpl.getGroups(sh.getEdition());
				if (!groups.isEmpty()) {
					new MenuItem(menu, SWT.SEPARATOR);
					// A group with an empty name lists each of its tabs separately, by tab name. A
					// named group is toggled as one entry under its group name, so visibleTabs
					// holds both tab names and group names.
					for (String group : groups) {
						if (Util.isNullOrEmpty(group)) {
							for (final ScheduleTab tab : ScheduleTabImpl.getAllInGroup(sh.getEdition(), group)) {
								item = new MenuItem(menu, SWT.CHECK);
								item.setText(tab.getName());
								item.setSelection(settings.visibleTabs.contains(tab.getName()));
								item.addSelectionListener(new SelectionAdapter() {
									@Override
									public void widgetSelected(SelectionEvent e) {
										ScheduleTabSettings settings = UserEditionSettings.getSetting(sh.getEdition(), "scheduleTabs", ScheduleTabSettings.class);
										if (!settings.visibleTabs.contains(tab.getName())) {
											settings.visibleTabs.add(tab.getName());
										} else {
											settings.visibleTabs.remove(tab.getName());
										}
										UserEditionSettings.setSetting(sh.getEdition(), "scheduleTabs", settings);
										new LoadSchedulesTaskImpl(SchedulingPart.this).start();
									}
								});
							}
						} else {
							item = new MenuItem(menu, SWT.CHECK);
							item.setText(group);
							item.setSelection(settings.visibleTabs.contains(group));
							item.addSelectionListener(new SelectionAdapter() {
								public void widgetSelected(SelectionEvent e) {
									ScheduleTabSettings settings = UserEditionSettings.getSetting(sh.getEdition(), "scheduleTabs", ScheduleTabSettings.class);
									if (!settings.visibleTabs.contains(group)) {
										settings.visibleTabs.add(group);
									} else {
										settings.visibleTabs.remove(group);
									}
									UserEditionSettings.setSetting(sh.getEdition(), "scheduleTabs", settings);
									new LoadSchedulesTaskImpl(SchedulingPart.this).start();
								}
							});
						}
					}
				}
				new MenuItem(menu, SWT.SEPARATOR);
				item = new MenuItem(menu, SWT.NONE);
				item.setText(common.T.T("Egna flikar..."));
				item.addSelectionListener(SettingsDialog.selection(sh, ScheduleTabSettingsHolder.class));
			}
		});

		// The button row runs across the top with 15 px side margins. The tab body fills the rest,
		// starting 17 px below the row. The spinner covers the body with a 20 px inset, starts
		// hidden and is kept above the body in z-order.
		FormData data = new FormData();
		data.left = new FormAttachment(0, 15);
		data.right = new FormAttachment(100, -15);
		data.top = new FormAttachment(0, 12);

		buttonRow.setLayoutData(data);

		data = new FormData();
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, 0);
		data.top = new FormAttachment(buttonRow, 17);
		data.bottom = new FormAttachment(100, 0);
		scheduleBody.setLayoutData(data);

		data = new FormData();
		data.left = new FormAttachment(0, 20);
		data.right = new FormAttachment(100, -20);
		data.top = new FormAttachment(buttonRow, 42);
		data.bottom = new FormAttachment(100, -20);
		spinner.setLayoutData(data);
		spinner.moveAbove(scheduleBody);
		spinner.setVisible(false);
		return back;
	}

	/**
	 * Opens an empty match table tab with no group chosen.
	 */
	private Control createMatchTable(TabFolderWithClose parent) {
		return createMatchTable(parent, null);
	}

	/**
	 * Adds a match table tab. It holds category, stage and group pickers, a text search whose
	 * results fill a combo, the match table and a collapsible per-team summary. All viewers in the
	 * tab are wired to a clone of the part's selection handler, not to the handler itself. When a
	 * division is given, the pickers are preset to it and the table gets focus; otherwise the
	 * category picker gets focus. The table stays in tables and in changes until its tab is
	 * closed.
	 */
	private Control createMatchTable(final TabFolderWithClose parent, Division division) {
		// Drawing is suspended while the many controls are added and resumed just before
		// returning.
		parent.setRedraw(false);
		ColumnGrid cg = new ColumnGrid(parent.getFolder(), SWT.NONE);
		cg.setMargin(12);
		RowGrid rg = cg.createControl(RowGrid.class, SWT.NONE, false);

		final SelectionHandler sh = this.sh.clone();

		rg.createControl(CLabel.class, SWT.NONE, false).setText(common.T.T("Klass:"));
		final ComboViewer categoryViewer = rg.createViewer(ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY, true, 48);

		rg.createControl(CLabel.class, SWT.NONE, false).setText(common.T.T("Stadie:"));
		final ComboViewer stageViewer = rg.createViewer(ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY, true, 48);

		rg.createControl(CLabel.class, SWT.NONE, false).setText(common.T.T("Grupp:"));
		final ComboViewer divisionViewer = rg.createViewer(ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY, true, 48);
		setupViewers(sh, categoryViewer, stageViewer, divisionViewer);

		final Text search;
		final LoadingSpinner spinner;
		ComboViewer searchResults;

		rg.createControl(CLabel.class, SWT.RIGHT, true);
		Icon i = rg.createControl(Icon.class, SWT.NONE, false);
		GUI.setImage(i, "images/silk/magnifier.png");
		search = rg.createControl(Text.class, SWT.BORDER, false, 150);
		spinner = rg.createControl(LoadingSpinner.class, 64, false);
		spinner.setVisible(false);

		searchResults = rg.createViewer(ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY, false, 150);
		searchResults.setContentProvider(new ListContentProvider());
		searchResults.getCombo().setVisibleItemCount(30);
		searchResults.setLabelProvider(new AsyncLabelProvider(searchResults, new StandardLabelProvider() {
			@Override
			public String getText(Object element) {
				if (element == null) {
					return "";
				}
				return ((MatchTableContent) element).getLabel();
			}
		}));
		// One search task per tab. Each keystroke replaces its query, shows the spinner and starts
		// the task again with the latest text.
		final AsyncSearchTask searchTask = new AsyncSearchTask(searchResults, sh);
		searchTask.setSpinner(spinner);
		search.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent arg0) {
				searchTask.setQuery(search.getText());
				spinner.setVisible(true);
				searchTask.start("SchedulingPart.Search");
			}
		});

		final ImageButton show = rg.createControl(ImageButton.class, SWT.NONE, false);
		show.setToolTipText(common.T.T("Visa matcher"));
		show.setImage("images/silk/accept.png");

		rg.createControl(CLabel.class, SWT.NONE, false);
		final ImageButton print = rg.createControl(ImageButton.class, SWT.NONE, false);
		print.setToolTipText(common.T.T("Skriv ut tabell"));
		print.setImage("images/silk/printer.png");

		final ScheduleMatchesTable table = cg.createViewer(ScheduleMatchesTable.class, SWT.BORDER, true, 500);
		ViewerMenuManager menuManager = new ViewerMenuManager(sh);
		table.getTable().setMenu(menuManager.createContextMenu(table));
		tables.add(table);
		changes.addViewer(table);
		table.setSelectionHandler(sh);
		table.setScheduleChanges(changes);

		// Editions without play days keep the table's default day setup.
		if (!sh.getEdition().getPlayDays().isEmpty()) {
			table.setEditionDays(sh.getEdition().getPlayDays());
		}

		final HeaderComposite infoComposite = cg.createControl(HeaderComposite.class, SWT.LEFT_TO_RIGHT | SWT.RESIZE, false);
		infoComposite.setHeaderText(common.T.T("Information"));
		CLabel l = infoComposite.createHeaderControl(CLabel.class, SWT.NONE, false);
		l.setText(common.T.T("Visa för dag:"));
		final ComboViewer dayViewer = infoComposite.createHeaderViewer(ComboViewer.class, SWT.BORDER | SWT.DROP_DOWN | SWT.READ_ONLY, false);
		dayViewer.setContentProvider(new ExtraItemProvider(new CollectionContentProvider()) {
			@Override
			public Object[] getFirst() {
				return new Object[] { common.T.T("Alla dagar") };
			}
		});
		dayViewer.setLabelProvider(new NameableLabelProvider("<'weekday'> <'day'>/<'month'>", dayViewer));
		dayViewer.setInput(sh.getEdition().getPlayDays());
		ViewerHandler.select(dayViewer);
		ColumnGrid icg = infoComposite.createBody(ColumnGrid.class, SWT.NONE);
		final TableViewer infoViewer = icg.createViewer(TableViewer.class, SWT.BORDER | SWT.V_SCROLL | SWT.FULL_SELECTION, false, 300);
		infoComposite.setExpanded(false);
		infoViewer.getTable().setHeaderVisible(true);
		infoViewer.setContentProvider(new CollectionContentProvider());
		// Columns 0 and 7 are printed with the team and arena formats. Columns 1 to 6 have empty
		// formats and are filled by getObject. getObject computes each cell from a
		// TeamScheduleWrapper, for the picked day or, when the day picker is on its first entry,
		// for all days.
		final NameableTableLabelProvider infoLabelProvider = new NameableTableLabelProvider(infoViewer, sh, "<*'baseTeam_simple'*>", "", "", "", "", "", "", "<*'arena_short'*>") {

			// A Date at epoch 0 is printed as "-" rather than as a clock time. formatDateTime
			// below follows the same rule.
			private String formatTime(Date date) {
				if (date.getTime() == 0) {
					return "-";
				}
				return new SimpleDateFormat("HH:mm").format(date);
			}

			private String formatDateTime(Date date) {
				if (date.getTime() == 0) {
					return "-";
				}
				return new SimpleDateFormat("HH:mm dd/MM").format(date);
			}

			@Override
			protected Object getObject(Object object, int column) {
				Team t = (Team) object;
				TeamScheduleWrapper tsw = new TeamScheduleWrapper(t, changes, sh.getEdition());
				Object day = GUI.getSelection(dayViewer);
				if (column == 1) {
					// With a day picked, the cell shows that day's count over the total, for
					// example "2/5". Otherwise it shows the per-day counts joined with + and
					// followed by their sum, for example "2+3=5".
					CountMap<EditionDay> map = tsw.getMatchCounts();
					if (day instanceof EditionDay) {
						return map.get((EditionDay) day) + "/" + map.sum();
					} else {
						return Util.join(map.values(), "+", "+") + "=" + map.sum();
					}
				} else if (column == 2) {
					if (day instanceof EditionDay) {
						return formatTime(tsw.getFirstGameTime((EditionDay) day));
					} else {
						return formatDateTime(tsw.getFirstGameTime());
					}
				} else if (column == 3) {
					if (day instanceof EditionDay) {
						return formatTime(tsw.getLastGameTime((EditionDay) day));
					} else {
						return formatDateTime(tsw.getLastGameTime());
					}
				} else if (column == 4) {
					if (day instanceof EditionDay) {
						return Util.join(tsw.getPauses((EditionDay) day), "+", "+");
					} else {
						// Across all days, each day's pauses are joined with + and the days are
						// separated by commas.
						return Util.join(tsw.getPauses().joinValues("+", "+"), ",", ",");
					}
				} else if (column == 5) {
					if (day instanceof EditionDay) {
						return tsw.getLongestRest((EditionDay) day);
					} else {
						return tsw.getLongestRest();
					}
				} else if (column == 6) {
					if (day instanceof EditionDay) {
						return tsw.getLongestDay((EditionDay) day);
					} else {
						// The longest day over all days is shown as "day/month: value", or "-"
						// when there is none.
						Tuple<EditionDay, Integer> tuple = tsw.getLongestDay();
						if (tuple != null && tuple.getFirst() != null) {
							return tuple.getFirst().getDay() + "/" + tuple.getFirst().getMonth() + ": " + tuple.getSecond();
						} else {
							return "-";
						}
					}
				} else if (column == 7) {
					if (day instanceof EditionDay) {
						return tsw.getArenas((EditionDay) day);
					} else {
						return tsw.getArenas();
					}
				}
				return object;
			}
		};
		infoViewer.setLabelProvider(infoLabelProvider);
		dayViewer.addSelectionChangedListener(new SelectionChangedListener<Object>() {
			@Override
			public void selectionChanged(Object object) {
				infoViewer.refresh();
			}

		});
		TableColumn tc = new TableColumn(infoViewer.getTable(), SWT.NONE);
		tc.setWidth(150);
		tc.setText(common.T.T("Lagnamn"));
		tc = new TableColumn(infoViewer.getTable(), SWT.NONE);
		tc.setWidth(150);
		tc.setText(common.T.T("Antal matcher"));
		tc = new TableColumn(infoViewer.getTable(), SWT.NONE);
		tc.setWidth(100);
		tc.setText(common.T.T("Första speltid"));
		tc = new TableColumn(infoViewer.getTable(), SWT.NONE);
		tc.setWidth(100);
		tc.setText(common.T.T("Sista speltid"));
		tc = new TableColumn(infoViewer.getTable(), SWT.NONE);
		tc.setWidth(150);
		tc.setText(common.T.T("Pauser"));
		tc = new TableColumn(infoViewer.getTable(), SWT.NONE);
		tc.setWidth(100);
		tc.setText(common.T.T("Längsta vila"));
		tc = new TableColumn(infoViewer.getTable(), SWT.NONE);
		tc.setWidth(100);
		tc.setText(common.T.T("Längsta dag"));

		tc = new TableColumn(infoViewer.getTable(), SWT.NONE);
		tc.setWidth(150);
		tc.setText(common.T.T("Spelplaner"));

		// Sort state shared by the sorter and the header listeners. sortIndex -1 means no column
		// has been chosen. sortDirection is 1 for ascending and -1 for descending.
		final AtomicInteger sortIndex = new AtomicInteger(-1);
		final AtomicInteger sortDirection = new AtomicInteger(1);
		table.setInfoViewer(infoViewer);
		infoViewer.setSorter(new AsyncSorter() {

			@Override
			public final int compare(Viewer viewer, Object ronny, Object ragge) {
				// Descending order is the ascending comparison negated.
				int i = super.compare(viewer, ronny, ragge);
				if (sortDirection.get() < 0) {
					return -i;
				} else {
					return i;
				}
			}

			@Override
			public Weight getWeight(Object object) {
				// The weights mirror the displayed columns. Column 0 uses the team weight. Column
				// 4 sorts by total pause time and then by the longest pause. Column 7 and the
				// unsorted state get the default weight.
				if (sortIndex.get() > -1) {
					int column = sortIndex.get();
					Team t = (Team) object;
					TeamScheduleWrapper tsw = new TeamScheduleWrapper(t, changes, sh.getEdition());
					Object day = GUI.getSelection(dayViewer);
					if (column == 0) {
						return WeightUtil.team(t);
					} else if (column == 1) {
						CountMap<EditionDay> map = tsw.getMatchCounts();
						if (day instanceof EditionDay) {
							return new Weight(map.get((EditionDay) day));
						} else {
							return new Weight(map.sum());
						}
					} else if (column == 2) {
						if (day instanceof EditionDay) {
							return new Weight(tsw.getFirstGameTime((EditionDay) day));
						} else {
							return new Weight(tsw.getFirstGameTime());
						}
					} else if (column == 3) {
						if (day instanceof EditionDay) {
							return new Weight(tsw.getLastGameTime((EditionDay) day));
						} else {
							return new Weight(tsw.getLastGameTime());
						}
					} else if (column == 4) {
						if (day instanceof EditionDay) {
							List<Integer> pauses = tsw.getPauses((EditionDay) day);
							return new Weight(Util.sum(pauses), Util.max(pauses));
						} else {
							Collection<Integer> pauses = Util.join(tsw.getPauses().values());
							return new Weight(Util.sum(pauses), Util.max(pauses));
						}
					} else if (column == 5) {
						if (day instanceof EditionDay) {
							return new Weight(tsw.getLongestRest((EditionDay) day));
						} else {
							return new Weight(tsw.getLongestRest());
						}
					} else if (column == 6) {
						if (day instanceof EditionDay) {
							return new Weight(tsw.getLongestDay((EditionDay) day));
						} else {
							Tuple<EditionDay, Integer> tuple = tsw.getLongestDay();
							return new Weight(tuple.getSecond());
						}
					} else if (column == 7) {
						super.getWeight(object);
					}

				}
				return super.getWeight(object);
			}

		});

		for (final TableColumn column : infoViewer.getTable().getColumns()) {
			// Clicking the current sort column flips the direction; clicking another column sorts
			// it ascending. For example, two clicks on the pauses column give ascending and then
			// descending.
			column.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					infoViewer.getTable().setSortColumn(column);
					int index = infoViewer.getTable().indexOf(column);

					if (sortIndex.get() == index) {
						sortDirection.set(-sortDirection.get());
					} else {
						sortDirection.set(1);
					}
					sortIndex.set(index);
					infoViewer.getTable().setSortDirection(sortDirection.get() > 0 ? SWT.UP : SWT.DOWN);
					infoViewer.refresh();
				}

			});
		}

		// The summary is registered with changes while it exists and unregistered when its table
		// is disposed.
		changes.addViewer(infoViewer);
		infoViewer.getTable().addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				changes.removeViewer(infoViewer);

			}
		});
		print.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				table.print();
			}
		});
		// The adapter given to createItem removes the match table from changes and from tables.
		final TabItem item = scheduleBody.createItem(common.T.T("Matchtabell"), new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				changes.removeViewer(table);
				tables.remove(table);
			}
		});

		// Selecting the all-categories entry loads every match of the edition and sub-cup and
		// fills the summary with its teams. It also disables the stage and group pickers; the
		// Category listener added at the end of this method enables them again.
		categoryViewer.addSelectionChangedListener(new SelectionChangedListener<String>() {

			@Override
			public void selectionChanged(String object) {
				MatchTableContent result = new AllSearchResult(sh.getEdition(), sh.getSubCup());
				table.setInput(result);
				table.setTitle(result.getLabel());
				List<Team> teams = result.getTeams();
				infoViewer.setInput(teams);
				infoLabelProvider.setColumnFormat(result.getTeamFormat(), 0);
				// The summary is opened and enabled only when there are teams to show.
				infoComposite.setExpanded(!teams.isEmpty());
				infoComposite.setEnabled(!teams.isEmpty());
				parent.setTabContentText(cg, result.getLabel());
				stageViewer.getCombo().setEnabled(false);
				divisionViewer.getCombo().setEnabled(false);
			}
		});

		// The group picker drives the table in three steps. ForwardSelectionListener passes the
		// selection to the table. The next listener replaces the input with the whole category and
		// stage when both are picked. The listener after that retitles the tab and loads that
		// group's teams.
		divisionViewer.addSelectionChangedListener(new ForwardSelectionListener(table));
		divisionViewer.addSelectionChangedListener(new SelectionChangedListener<String>() {
			@Override
			public void selectionChanged(String object) {
				if (GUI.getSelection(categoryViewer) != null && GUI.getSelection(stageViewer) != null) {
					MatchTableContent result = new CategorySearchResult((Category) GUI.getSelection(categoryViewer), (Stage) GUI.getSelection(stageViewer), sh.getEdition(), sh.getSubCup());
					table.setInput(result);
					table.setTitle(result.getLabel());
					List<Team> teams = result.getTeams();
					infoViewer.setInput(teams);
					infoLabelProvider.setColumnFormat(result.getTeamFormat(), 0);
					infoComposite.setExpanded(!teams.isEmpty());
					infoComposite.setEnabled(!teams.isEmpty());
					parent.setTabContentText(cg, result.getLabel());
				}
			}
		});
		divisionViewer.addSelectionChangedListener(new SelectionChangedListener<Division>() {
			public void selectionChanged(Division object) {
				if (object == null) {
					parent.setTabContentText(cg, common.T.T("Matchtabell"));
					table.setTitle(common.T.T("Matchtabell"));
				} else {
					parent.setTabContentText(cg, object.getName().format(sh.getCup().getFormats().format("<*'division_simple'*> <'category.shortName'>")));
					table.setTitle(object.getName().format(sh.getCup().getFormats().format("<*'division_simple'*> <'category.shortName'>")));
					// Keeps only the Team entries of the group's base teams; the converter returns
					// null for any other kind.
					List<Team> teams = Util.filterList(object.getTeams(), new Util.Converter<BaseTeam, Team>() {
						public Team convert(BaseTeam s) {
							if (s instanceof Team) {
								return (Team) s;
							}
							return null;
						}
					});
					infoViewer.setInput(teams);
					infoLabelProvider.setColumnFormat("<*'baseTeam_simple'*>", 0);
					infoComposite.setExpanded(!teams.isEmpty());
					infoComposite.setEnabled(!teams.isEmpty());
				}
			}

		});
		show.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				MatchTableContent result = (MatchTableContent) GUI.getSelection(searchResults);
				if (result != null) {
					table.setInput(result);
					table.setTitle(result.getLabel());
					List<Team> teams = result.getTeams();
					infoLabelProvider.setColumnFormat(result.getTeamFormat(), 0);
					infoViewer.setInput(teams);
					infoComposite.setExpanded(!teams.isEmpty());
					infoComposite.setEnabled(!teams.isEmpty());
					parent.setTabContentText(cg, result.getLabel());
				}
			}
		});

		// Pressing Enter in the search field does the same as the show button and loads the
		// selected search result.
		search.addListener(SWT.DefaultSelection, new Listener() {
			public void handleEvent(Event arg0) {
				MatchTableContent result = (MatchTableContent) GUI.getSelection(searchResults);
				if (result != null) {
					table.setTitle(result.getLabel());
					table.setInput(result);
					List<Team> teams = result.getTeams();
					infoLabelProvider.setColumnFormat(result.getTeamFormat(), 0);
					infoViewer.setInput(teams);
					infoComposite.setExpanded(!teams.isEmpty());
					infoComposite.setEnabled(!teams.isEmpty());
					parent.setTabContentText(cg, result.getLabel());
				}
			}
		});
		item.setControl(cg);
		scheduleBody.setSelection(item);

		if (division == null) {
			categoryViewer.getCombo().setFocus();
		} else {
			categoryViewer.setSelection(new StructuredSelection(division.getLocalCategory().getCategory()));
			stageViewer.setSelection(new StructuredSelection(division.getStage()));
			divisionViewer.setSelection(new StructuredSelection(division));
			table.getTable().setFocus();
		}
		// Registered only after the preset selection above, so presetting a group doesn't trigger
		// this handler, which would pick the stage and group again.
		categoryViewer.addSelectionChangedListener(new SelectionChangedListener<Category>() {
			@Override
			public void selectionChanged(Category object) {
				stageViewer.getCombo().setEnabled(true);
				divisionViewer.getCombo().setEnabled(true);
				stageViewer.refresh();
				if (GUI.getSelection(stageViewer) == null) {
					ViewerHandler.select(stageViewer);
				}
				ViewerHandler.select(divisionViewer);
			}
		});
		parent.setRedraw(true);
		return cg;
	}

	/**
	 * Builds the left panel. At the top is the changes group with auto-save, the match-number
	 * lock, clear, undo all and save all. Below it is a tab folder with the pickers and the round
	 * and match lists, the optional blocks tab, and the tools tab. The tools tab holds the marking
	 * monitors, the colour tags, the playoff lines and the double-booking list. It creates the
	 * viewers and buttons that createBodyPanel wires, so it has to run first.
	 */
	@Override
	protected Composite createButtonPanel(Composite parent) {
		ColumnGrid main = new ColumnGrid(parent, SWT.NONE);
		main.setPack(false);

		saveGroup = main.createControl(ExpandableGroup.class, SWT.NONE, false);
		saveGroup.setText(common.T.T("Ändringar"));
		ColumnGrid grid = saveGroup.createBody(ColumnGrid.class, SWT.NONE);
		RowGrid row = grid.createControl(RowGrid.class, SWT.NONE, false);
		row.removeMargins();
		autoSave = row.createControl(Button.class, SWT.CHECK, true);
		autoSave.setText(common.T.T("Spara ändringar automatiskt"));
		changes.setRefresh(true);

		autoSave.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Turning auto-save on while changes are pending saves all of them, so the user
				// must confirm. Any answer but 0 ("Ja") unticks the box and stores nothing.
				if (autoSave.getSelection() && changes.hasChanges()) {
					int result = QuestionDialog.openQuestion(common.T.T("Spara alla ändringar"), common.T.T("Fortsätter du kommer alla ändringar du gjort hittills att sparas. Vill du fortsätta?"), common.T.T("Ja, spara allt"), common.T.T("Nej, avbryt"));
					if (result != 0) {
						autoSave.setSelection(false);
						return;
					}
				}
				// The choice is stored per user before it is applied, and doRefresh restores it
				// from this setting later.
				Setting setting = Context.getContext().getUser().getSetting("SchedulingPart.AutoSave");
				setting.set(autoSave.getSelection());
				// Turning auto-save on commits the pending edits, so setAutoSave runs inside a
				// progress dialog via SyncRunnable. Turning it off runs setAutoSave directly with
				// a ProgressAdapter.
				if (autoSave.getSelection()) {
					final ProgressDialog dialog = new ProgressDialog(new LocalTask() {
						public void run(final ProgressListener pl) {
							new SyncRunnable<Object>() {

								@Override
								public Object run() {
									setAutoSave(autoSave.getSelection(), pl);
									return null;
								}
							}.start();
						}
					});
					dialog.open();
					dialog.runAsync(new ProgressDialog.ProgressDialogListener() {
						@Override
						public void taskFinished(LocalTask task) {
							dialog.close();
						}
					});

				} else {
					setAutoSave(autoSave.getSelection(), new ProgressAdapter());
				}
				sh.refresh();
			}
		});

		row = grid.createControl(RowGrid.class, SWT.NONE, false);
		row.removeMargins();
		lockMatchNumbers = row.createControl(Button.class, SWT.CHECK, false);
		lockMatchNumbers.setText(common.T.T("Lås matchnummer"));
		lockMatchNumbers.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Confirmation is asked only when the box is ticked while numbers aren't locked
				// yet. Agreeing sets the lock tag; refusing unticks the box. Once locked,
				// doRefresh shows the box ticked and disabled, so the lock can't be lifted here.
				if (lockMatchNumbers.getSelection() && !sh.getEdition().hasStatusTag(sh.getSubCup(), Edition.EditionStatusTags.Matchnumbers_locked)) {
					int result = QuestionDialog.openQuestion(common.T.T("Låsa matchnummer"), common.T.T("Vill du låsa alla matchnummer? Alla matcher kommer i fortsättningen behålla det första matchnummer de får eller det det har!"), common.T.T("Ja, Lås alla matchnummer"), common.T.T("Nej, Ångra"));
					if (result == 0) {
						sh.getEdition().tagEditionStatus(sh.getSubCup(), Edition.EditionStatusTags.Matchnumbers_locked);
					} else {
						lockMatchNumbers.setSelection(false);
					}
				}
			}
		});
		lockMatchNumbersInfo = row.createControl(CLabel.class, SWT.NONE, true);
		GUI.setGray(lockMatchNumbersInfo);

		row = grid.createControl(RowGrid.class, SWT.NONE, false);
		row.removeMargins();

		// The clear link exists only for non-simple cups. Otherwise clear stays null, which
		// doRefresh checks for.
		if (!sh.getCup().uses(Cup.Modules.simple)) {

			clear = row.createControl(DropDownHyperlink.class, SWT.NONE, true, 90);
			clear.setText(common.T.T("Rensa schemat"));
			if (!GUI.isWindows()) {
				GUI.setSmall(clear);
			}
			((GridData) clear.getLayoutData()).verticalIndent = 4;
			((GridData) clear.getLayoutData()).horizontalAlignment = SWT.CENTER;
			((GridData) clear.getLayoutData()).horizontalIndent = 5;
			GUI.setForeground(clear, GUI.SWTColor(GUI.RGB_GRAY_DARK));
		}

		// Undo and save start disabled. setAutoSave enables them only when auto-save is off and
		// changes has pending edits.
		undo = row.createControl(Button.class, SWT.NONE, true, 90);
		undo.setText(common.T.T("Ångra allt"));
		undo.setEnabled(false);
		GUI.setImage(undo, "images/silk/arrows_undo.png");
		undo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				int result = QuestionDialog.openQuestion(common.T.T("Ångra alla ändringar"), common.T.T("Är du säker på att du vill ångra ändringar du gjort?"), common.T.T("Ja, ångra allt"), common.T.T("Nej, avbryt"));
				if (result == 0) {
					matchOverlay.clear();
					changes.revertAllChanges();
					roundViewer.refresh();
					matchViewer.refresh();
					categoryViewer.refresh();
					stageViewer.refresh();
					divisionViewer.refresh();
					updateMatchCount();
				}
			}
		});

		save = row.createControl(Button.class, SWT.NONE, true, 90);
		save.setText(common.T.T("Spara allt"));
		save.setEnabled(false);
		GUI.setImage(save, "images/silk/disks.png");
		save.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				int result = QuestionDialog.openQuestion(common.T.T("Spara alla ändringar"), common.T.T("Är du säker på att du vill spara alla ändringar du gjort?"), common.T.T("Ja, spara allt"), common.T.T("Nej, avbryt"));
				if (result == 0) {
					ProgressDialog dialog = new ProgressDialog(new LocalTask() {
						public void run(ProgressListener pl) {
							changes.manifestChanges(pl);
						}
					});
					dialog.open();
					dialog.run();
					roundViewer.refresh();
					matchViewer.refresh();
					categoryViewer.refresh();
					stageViewer.refresh();
					divisionViewer.refresh();
					updateMatchCount();
				}
			}
		});

		ExpandableGroup itemGroup = main.createControl(ExpandableGroup.class, SWT.NONE, true);
		itemGroup.setText(common.T.T("Schemaläggning:"));
		folder = itemGroup.createBody(ColumnGrid.class, SWT.NONE).createControl(TabFolder.class, SWT.NONE, true);

		TabItem item = new TabItem(folder, SWT.NONE);
		item.setText(common.T.T("Matcher"));
		ColumnGrid column = new ColumnGrid(folder, SWT.NONE);
		item.setControl(column);

		InputGrid input = column.createControl(InputGrid.class, SWT.NONE, false);
		final RowGrid rg = input.createInputControl(common.T.T("Schemalagda\nmatcher:"), RowGrid.class, SWT.NONE);
		GUI.setSmall(input.getLabelControl(rg));
		matchCount = rg.createControl(CLabel.class, SWT.LEFT, true);

		showUnscheduled = rg.createControl(Hyperlink.class, SWT.NONE, false);
		GUI.makeLinky(showUnscheduled);
		showUnscheduled.setText(common.T.T("Visa match utan speltid"));
		if (!GUI.isWindows()) {
			GUI.setSmall(showUnscheduled);
		}
		// A middle-button click (SWT button 2) steps backwards through the unscheduled groups; any
		// other button steps forward.
		showUnscheduled.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseUp(MouseEvent e) {
				if (e.button == 2) {
					showUnscheduledMatch(true);
				} else {
					showUnscheduledMatch(false);
				}

			}

		});
		((GridData) showUnscheduled.getLayoutData()).verticalIndent = 2;
		rg.addControlListener(new ControlListener() {
			public void controlMoved(ControlEvent e) {
			}

			// When the row is narrower than 200 px, the link is hidden and given a zero width hint
			// so the count keeps the space. When it is wider, the default width comes back.
			public void controlResized(ControlEvent e) {
				RowGrid rg = (RowGrid) e.widget;
				if (rg.getSize().x < 200) {
					showUnscheduled.setVisible(false);
					((GridData) showUnscheduled.getLayoutData()).widthHint = 0;
				} else {
					showUnscheduled.setVisible(true);
					((GridData) showUnscheduled.getLayoutData()).widthHint = SWT.DEFAULT;
				}
				rg.layout();
			}
		});

		categoryViewer = input.createInputViewer(common.T.T("Klass:"), ComboViewer.class, SWT.READ_ONLY);
		categoryViewer.getCombo().setVisibleItemCount(30);
		categoryViewer.setContentProvider(new AsyncContentProvider(new ExtraItemProvider(new CategoryProvider(sh)) {
			@Override
			public Object[] getFirst() {
				return new Object[] { ALL };
			}
		}));
		// The group picker is only useful when both the category and the stage pickers hold a real
		// choice. In that case rounds use the short format and a group is picked. Otherwise the
		// group picker is emptied and disabled, and showAllRounds lists rounds across groups in
		// the long format. The stage list is refreshed so its counts follow the new category.
		categoryViewer.addSelectionChangedListener(new SelectionChangedListener<Object>() {
			@Override
			public void selectionChanged(Object object) {
				boolean enabled = GUI.getSelection(stageViewer) != ALL && object != ALL;
				if (enabled) {
					roundLabelProvider.setColumnFormat(simpleRoundFormat, 0);
					divisionViewer.getCombo().setEnabled(true);
					ViewerHandler.select(divisionViewer);
				} else {
					roundLabelProvider.setColumnFormat(advancedRoundFormat, 0);
					divisionViewer.getCombo().setEnabled(false);
					divisionViewer.setSelection(new StructuredSelection());
					showAllRounds();
				}
				stageViewer.refresh(true);
			}
		});
		NameableLabelProvider nlp = new NameableLabelProvider("<'name'>", categoryViewer);
		nlp.setPriority(10);
		// Labels become "name (scheduled/total)". For example, 12 stored plus 3 pending out of 20
		// matches gives "Name (15/20)". A category with no matches keeps its plain name.
		nlp.setDecorator(new LabelDecorator() {
			public String decorate(String original, Object object) {
				if (object instanceof Category) {
					DataSet ds = getScheduledMatchCountCategory.runQuery(sh.getEdition(), sh.getSubCup(), object);
					ds.next();
					int total = ds.getInt("total");
					int scheduled = ds.getInt("scheduled");
					scheduled += changes.getScheduledMatchCount(sh.getEdition(), (Category) object);
					if (total == 0) {
						return original;
					}
					return original + " (" + scheduled + "/" + total + ")";
				}
				return original;
			}
		});
		categoryViewer.setLabelProvider(nlp);

		stageViewer = input.createInputViewer(common.T.T("Stadie:"), ComboViewer.class, SWT.READ_ONLY);

		stageViewer.setContentProvider(new ExtraItemProvider(new StageProvider(sh)) {
			@Override
			public Object[] getFirst() {
				return new Object[] { ALL };
			}
		});

		stageViewer.addSelectionChangedListener(new SelectionChangedListener<Object>() {

			@Override
			public void selectionChanged(Object object) {
				boolean enabled = GUI.getSelection(categoryViewer) != ALL && object != ALL;
				if (enabled) {
					roundLabelProvider.setColumnFormat(simpleRoundFormat, 0);
					divisionViewer.getCombo().setEnabled(true);
					ViewerHandler.select(divisionViewer);
				} else {
					// If the stage is on the all entry but no category has been picked yet,
					// nothing changes.
					if (GUI.getSelection(categoryViewer) != null) {
						roundLabelProvider.setColumnFormat(advancedRoundFormat, 0);
						divisionViewer.getCombo().setEnabled(false);
						divisionViewer.setSelection(new StructuredSelection());
						showAllRounds();
					}
				}
			}

		});

		nlp = new NameableLabelProvider("<'name'>", stageViewer);
		nlp.setPriority(10);
		nlp.setDecorator(new LabelDecorator() {
			public String decorate(String original, Object object) {

				// The count on a stage label depends on the category picker. With all categories
				// it uses the stage-wide query; with a real category it uses the
				// category-and-stage query. With no category picked the label stays plain.
				Object category = GUI.getSelection(categoryViewer);
				if (category == ALL && object instanceof Stage) {
					DataSet ds = getScheduledMatchCountStage.runQuery(sh.getEdition(), sh.getSubCup(), object);
					ds.next();
					int total = ds.getInt("total");
					int scheduled = ds.getInt("scheduled");
					scheduled += changes.getScheduledMatchCount(sh.getEdition(), (Stage) object);
					if (total == 0) {
						return original;
					}
					return original + " (" + scheduled + "/" + total + ")";
				} else if (object instanceof Stage && category instanceof Category) {
					DataSet ds = getScheduledMatchCountCategoryStage.runQuery(sh.getEdition(), sh.getSubCup(), category, object);
					ds.next();

					int total = ds.getInt("total");
					int scheduled = ds.getInt("scheduled");
					scheduled += changes.getScheduledMatchCount(sh.getEdition(), (Category) category, (Stage) object);
					if (total == 0) {
						return original;
					}
					return original + " (" + scheduled + "/" + total + ")";
				}
				return original;

			}
		});
		stageViewer.setLabelProvider(nlp);

		divisionViewer = input.createInputViewer(common.T.T("Grupp:"), ComboViewer.class, SWT.READ_ONLY);
		divisionViewer.setContentProvider(new EntityProvider<Division>(Division.class, query02, sh));
		nlp = new NameableLabelProvider("<'stage.name'> <*'division_simple'*><'area.name' pre=' (' post=')'>", divisionViewer, sh);
		nlp.setPriority(10);
		nlp.setDecorator(new LabelDecorator() {
			public String decorate(String original, Object object) {
				if (object instanceof Division) {
					DataSet ds = getScheduledMatchCountDivision.runQuery(object);
					ds.next();
					int total = ds.getInt("total");
					int scheduled = ds.getInt("scheduled");
					scheduled += changes.getScheduledMatchCount(((Division) object));
					// Clamped at zero in case the pending-change adjustment outweighs the stored
					// count.
					if (scheduled < 0) {
						scheduled = 0;
					}
					if (total == 0) {
						return original;
					}
					return original + " (" + scheduled + "/" + total + ")";
				}
				return original;
			}
		});
		divisionViewer.setLabelProvider(nlp);
		divisionViewer.addSelectionChangedListener(new SelectionChangedListener<Division>() {

			@Override
			public void selectionChanged(Division object) {
				// Clearing the group keeps the previous rounds; only picking a real group reloads
				// them.
				if (object != null) {
					roundViewer.setInput(getRounds.getEntities(Round.class, object));
				}
			}

		});

		ColumnGrid rounds = column.createControl(ColumnGrid.class, SWT.NONE, true);
		rounds.removeSpacing();
		rounds.createControl(Label.class, SWT.CENTER, false).setText(common.T.T("Rundor:"));
		roundViewer = rounds.createViewer(TableViewer.class, SWT.BORDER | SWT.V_SCROLL | SWT.FULL_SELECTION, true, 150);
		roundViewer.setContentProvider(new ListContentProvider());
		// Rounds without matches are hidden. With only-unscheduled on, a round stays only while at
		// least one of its matches has no location: 3 of 4 placed keeps it, 4 of 4 hides it. The
		// LinkedHashSet drops repeated match rows while keeping the query order.
		roundViewer.addFilter(new AsyncFilter(new ViewerFilter() {
			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element) {
				Round r = (Round) element;
				Set<Match> matches = new LinkedHashSet<Match>(query04.getEntities(Match.class, r));
				int total = 0, scheduled = 0;
				for (Match match : matches) {
					total++;
					Location location = changes.getMatchLocation(match);
					if (location != null) {
						scheduled++;
					}
				}

				boolean result = total > 0;

				if (showOnlyUnscheduled) {
					result = result && scheduled < total;
				}

				return result;
			}

		}));
		// Double-clicking a round opens a match table tab preset to its division.
		roundViewer.getTable().addMouseListener(new MouseAdapter() {
			public void mouseDoubleClick(MouseEvent e) {
				Round round = (Round) GUI.getSelection(roundViewer);
				if (round != null) {
					createMatchTable(scheduleBody, round.getDivision());
				}
			}
		});
		sh.addAnonymousViewer(roundViewer);
		TableColumn col = new TableColumn(roundViewer.getTable(), SWT.NONE);
		col.setWidth(150);
		col.setText(common.T.T("Runda"));
		col = new TableColumn(roundViewer.getTable(), SWT.NONE);
		col.setWidth(50);
		col.setText(common.T.T("Klart"));
		col = new TableColumn(roundViewer.getTable(), SWT.NONE);
		col.setWidth(200);
		col.setText(common.T.T("Spelplatser"));

		roundViewer.getTable().setHeaderVisible(true);
		// Starts with the same text as advancedRoundFormat. The pickers switch this column between
		// the two formats as the selection changes.
		roundLabelProvider = new NameableTableLabelProvider(roundViewer, sh, "<'division.category.name'> <*'division_simple' format='source(division)'*> <'placementRankMin' post='-<'placementRankMax'>'><key='playoffrank' format='final(3,sv)'><'divisionrank' pre='Runda ' format='add(1)'><'smalldivision.name' format='remove' pre='<*'division_simple' format='source(smalldivision)'*>'>", "", "<*'arena_simple'*>") {
			@Override
			protected Object getObject(Object object, int column) {
				Round round = (Round) object;
				if (column == 0) {
					return object;
				} else if (column == 1) {
					List<Match> matches = query04.getEntities(Match.class, object);
					int total = 0, scheduled = 0;
					for (Match match : matches) {
						total++;
						Location location = changes.getMatchLocation(match);
						if (location != null) {
							scheduled++;
						}
					}
					return scheduled + "/" + total;
				} else {
					List<Match> matches = query04.getEntities(Match.class, object);
					Set<Location> locations = new HashSet<Location>();
					for (Match match : matches) {
						Location location = changes.getMatchLocation(match);
						if (location != null) {
							locations.add(location);
						}
					}
					return locations;
				}
			}
		};
		roundLabelProvider.setPriority(10);

		roundViewer.setLabelProvider(roundLabelProvider);

		ColumnGrid matches = column.createControl(ColumnGrid.class, SWT.NONE, true);
		matches.removeSpacing();
		matches.createControl(Label.class, SWT.CENTER, false).setText(common.T.T("Matcher:"));
		matchViewer = matches.createViewer(TableViewer.class, SWT.BORDER | SWT.V_SCROLL | SWT.FULL_SELECTION, true, 200);
		matchViewer.getTable().addMouseListener(new MouseAdapter() {
			public void mouseDoubleClick(MouseEvent e) {
				Match match = (Match) GUI.getSelection(matchViewer);
				if (match != null) {
					createMatchTable(scheduleBody, match.getRound().getDivision());
				}
			}
		});

		roundViewer.addSelectionChangedListener(new SelectionChangedListener<Round>() {
			@Override
			public void selectionChanged(Round object) {
				if (object == null) {
					matchViewer.setInput(new ArrayList<Match>());
				} else {
					// Duplicates are removed the same way as in the round filter, keeping query
					// order.
					Set<Match> matches = new LinkedHashSet<Match>(query04.getEntities(Match.class, object));
					matchViewer.setInput(matches);
				}
			}
		});
		col = new TableColumn(matchViewer.getTable(), SWT.NONE);
		col.setWidth(100);
		col.setText(common.T.T("Hemmalag"));
		col = new TableColumn(matchViewer.getTable(), SWT.NONE);
		col.setWidth(100);
		col.setText(common.T.T("Bortalag"));
		col = new TableColumn(matchViewer.getTable(), SWT.NONE);
		col.setWidth(100);
		col.setText(common.T.T("Tid"));
		col = new TableColumn(matchViewer.getTable(), SWT.NONE);
		col.setWidth(100);
		col.setText(common.T.T("Spelplatser"));

		matchViewer.getTable().setHeaderVisible(true);
		matchViewer.setContentProvider(new CollectionContentProvider());
		matchViewer.getControl().setMenu(new ViewerMenuManager(sh).createContextMenu(matchViewer));
		matchViewer.addFilter(new ViewerFilter() {

			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element) {
				// Matches that no longer reload are hidden. With only-unscheduled on, matches that
				// have a location are hidden as well.
				Match match = (Match) element;
				if (EntityFactory.reload(match) != null) {
					if (showOnlyUnscheduled) {
						Location location = changes.getMatchLocation(match);
						if (location != null) {
							return false;
						}
					}

					return true;
				} else {
					return false;
				}
			}
		});
		matchViewer.setLabelProvider(new NameableTableLabelProvider(matchViewer, sh, "<'home.subCup.individual' format='remove' post='<'home.players' post=' - '>'><*'matchActor_short' format='source(home)'*>", "<'away.subCup.individual' format='remove' post='<'away.players' post=' - '>'><*'matchActor_short' format='source(away)'*>", "", "<*'arena_simple'*>") {
			@Override
			protected Object getObject(Object object, int column) {
				Match match = (Match) object;
				if (column == 3) {
					Location location = changes.getMatchLocation(match);
					if (location != null) {
						return location;
					}
					return "";
				} else if (column == 2) {
					// A match with no time skips this branch and hands the match itself to the
					// column's empty format.
					Date date = changes.getMatchTime(match);
					if (date != null) {
						return new SimpleDateFormat("HH:mm dd/MM").format(date);
					}
				}
				return object;
			}
		});

		onlyUnscheduledMatchesCheck = column.createControl(Button.class, SWT.CHECK, false);
		((GridData) onlyUnscheduledMatchesCheck.getLayoutData()).horizontalIndent = 5;
		onlyUnscheduledMatchesCheck.setText(common.T.T("Visa bara ej schemalagda matcher"));
		onlyUnscheduledMatchesCheck.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				// Both lists are refreshed so their filters pick up the new flag.
				showOnlyUnscheduled = onlyUnscheduledMatchesCheck.getSelection();
				roundViewer.refresh();
				matchViewer.refresh();
			}
		});

		// The part's own pickers are connected to the part's selection handler, unlike the pickers
		// in match table tabs, which use a clone.
		sh.connect(categoryViewer);
		sh.connect(stageViewer);
		sh.addCategoryViewer(categoryViewer);
		sh.addStageViewer(stageViewer);
		sh.addViewer(divisionViewer);

		// The blocks tab is added only for a cup whose name contains a particular substring. It
		// starts on the first play day, so the edition needs at least one play day.
		if (Context.getContext().getCup().getNameString().contains("Åhus")) {
			item = new TabItem(folder, SWT.NONE);
			item.setText(common.T.T("Blocks"));
			composite = new ScheduleBlockComposite(folder, SWT.NONE);
			item.setControl(composite);
			composite.setSelectionHandler(sh, changes);
			composite.setEditionDay(sh.getEdition().getPlayDays().get(0));
		}

		item = new TabItem(folder, SWT.NONE);
		item.setText(common.T.T("Hjälpmedel"));

		ColumnGrid grid1 = new ColumnGrid(folder, SWT.NONE);
		grid1.setPack(false);
		item.setControl(grid1);

		snapOn = grid1.createControl(SnapOnControl.class, SWT.NONE, false);
		HeaderComposite hc = grid1.createControl(HeaderComposite.class, 8388609, false);
		hc.setHeaderText(common.T.T("Varningar"));

		ColumnGrid cg = hc.createBody(ColumnGrid.class, SWT.NONE);
		Button b = cg.createControl(Button.class, SWT.CHECK, false);
		b.setText(common.T.T("Markera gömda matcher"));
		b.addSelectionListener(new SelectionAdapter() {
			// The hidden-match monitor is created once, with the edition that is current when this
			// panel is built.
			private HiddenMarkingMonitor monitor = new HiddenMarkingMonitor(sh.getEdition());

			@Override
			public void widgetSelected(SelectionEvent e) {
				Button b = (Button) e.widget;
				if (b.getSelection()) {
					addMonitor(monitor);
				} else {
					removeMonitor(monitor);
				}
			}

		});

		hc = cg.createControl(HeaderComposite.class, 33, false);
		hc.setHeaderText(common.T.T("Matcher med för kort vila"));
		hc.setHeaderColor(null);
		hc.setLayoutAncestor(grid1);
		// The section header's check box adds or removes the short-break monitor.
		// smallBreakMonitor is read at click time, so doRefresh must already have built it.
		hc.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				Button b = (Button) e.widget;
				if (b.getSelection()) {
					addMonitor(smallBreakMonitor);
				} else {
					removeMonitor(smallBreakMonitor);
				}
			}

		});
		ColumnGrid c = hc.createBody(ColumnGrid.class, SWT.NONE);
		RowGrid rg1 = c.createControl(RowGrid.class, SWT.NONE, false);
		rg1.removeMargins();

		// Four check boxes, all ticked by default, choose whom the short-break check covers:
		// teams, players, leaders and others. Each change re-marks the open views.
		b = rg1.createControl(Button.class, SWT.CHECK, false);
		b.setText(common.T.T("Lag"));
		b.setSelection(true);
		b.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				boolean selected = ((Button) e.widget).getSelection();
				smallBreakMonitor.findTeams(selected);
				refreshMonitors();
			}

		});

		b = rg1.createControl(Button.class, SWT.CHECK, false);
		b.setText(common.T.T("Spelare"));
		b.setSelection(true);
		b.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				boolean selected = ((Button) e.widget).getSelection();
				smallBreakMonitor.findPlayers(selected);
				refreshMonitors();
			}

		});

		b = rg1.createControl(Button.class, SWT.CHECK, false);
		b.setText(common.T.T("Ledare"));
		b.setSelection(true);
		b.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				boolean selected = ((Button) e.widget).getSelection();
				smallBreakMonitor.findLeaders(selected);
				refreshMonitors();
			}

		});

		b = rg1.createControl(Button.class, SWT.CHECK, false);
		b.setText(common.T.T("Övrigt"));
		b.setSelection(true);
		b.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				boolean selected = ((Button) e.widget).getSelection();
				smallBreakMonitor.findOther(selected);
				refreshMonitors();
			}

		});

		InputGrid settings = c.createControl(InputGrid.class, SWT.NONE, false);
		settings.removeMargins();
		// Minutes from 0 to 300 in steps of 10, converted to milliseconds for the monitor; 30
		// minutes becomes 1,800,000.
		Spinner slider = settings.createInputControl(common.T.T("Minsta vila (# minuter):"), Spinner.class, SWT.BORDER);
		slider.setMinimum(0);
		slider.setMaximum(300);
		slider.setIncrement(10);
		slider.setPageIncrement(10);
		slider.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				Spinner spinner = (Spinner) event.widget;
				int selection = spinner.getSelection();
				smallBreakMonitor.setTime(selection * 60000);
				refreshMonitors();
			}
		});
		hc.setExpanded(false);

		hc = cg.createControl(HeaderComposite.class, 33, false);
		hc.setHeaderText(common.T.T("Markera lag med sen ankomsttid"));
		hc.setHeaderColor(null);
		hc.setLayoutAncestor(grid1);
		hc.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				Button b = (Button) e.widget;
				if (b.getSelection()) {
					addMonitor(lateArrivalMonitor);
				} else {
					removeMonitor(lateArrivalMonitor);
				}
			}

		});

		settings = hc.createBody(InputGrid.class, SWT.NONE);
		// Works the same way for the late-arrival margin, from 0 to 180 minutes.
		slider = settings.createInputControl(common.T.T("Inledande paus (# min):"), Spinner.class, SWT.BORDER);
		slider.setMinimum(0);
		slider.setMaximum(180);
		slider.setIncrement(10);
		slider.setPageIncrement(10);
		slider.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				Spinner spinner = (Spinner) event.widget;
				int selection = spinner.getSelection();
				lateArrivalMonitor.setTime(selection * 60000);
				refreshMonitors();
			}
		});
		hc.setExpanded(false);

		// Area marking needs the lodging module. Without it areaViewer stays null, and doRefresh
		// allows for that.
		if (sh.getCup().uses(Cup.Modules.lodging)) {
			hc = cg.createControl(HeaderComposite.class, 33, false);
			hc.setHeaderText(common.T.T("Markera lag från ett visst område"));
			hc.setHeaderColor(null);
			hc.setLayoutAncestor(grid1);
			hc.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					Button b = (Button) e.widget;
					if (b.getSelection()) {
						addMonitor(areaMarkingMonitor);
					} else {
						removeMonitor(areaMarkingMonitor);
					}
				}

			});

			settings = hc.createBody(InputGrid.class, SWT.NONE);
			areaViewer = settings.createInputViewer(common.T.T("Område:"), ComboViewer.class, SWT.BORDER | SWT.DROP_DOWN | SWT.READ_ONLY);
			areaViewer.setContentProvider(new CollectionContentProvider());
			areaViewer.setLabelProvider(new NameableLabelProvider("<'name'>", areaViewer));
			areaViewer.addSelectionChangedListener(new SelectionChangedListener<Location>() {
				public void selectionChanged(Location object) {
					areaMarkingMonitor.setArea(object);
					refreshMonitors();
				}
			});
			hc.setExpanded(false);
		}

		hc = grid1.createControl(HeaderComposite.class, 8388609, false);
		hc.setHeaderText(common.T.T("Färg och Linjer"));

		cg = hc.createBody(ColumnGrid.class, SWT.NONE);
		hc = cg.createControl(HeaderComposite.class, 33, false);
		hc.setHeaderText(common.T.T("Färglägg klasser"));
		hc.setHeaderColor(null);
		hc.setLayoutAncestor(grid1);
		// Unticking any colouring section clears every tag on the viewer, not only that section's
		// tags.
		hc.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				Button b = (Button) e.widget;
				if (!b.getSelection()) {
					viewer.clearTags();
				}
			}

		});

		settings = hc.createBody(InputGrid.class, SWT.NONE);
		categoryColorViewer = settings.createInputViewer(common.T.T("Klasser:"), CheckboxCombo.class, SWT.BORDER | SWT.DROP_DOWN | SWT.READ_ONLY);
		categoryColorViewer.setContentProvider(new CollectionContentProvider());
		// A tagged entry shows the tag's first colour as its background and the inverse colour as
		// its text.
		categoryColorViewer.setLabelProvider(new CheckboxComboLabelProvider(new NameableLabelProvider("<'name'>", categoryColorViewer)) {
			public Color getBackground(Object object) {
				Category c = (Category) object;
				if (viewer.isTagged(c)) {
					return viewer.getTagColor(c)[0];
				}
				return null;
			}

			public Color getForeground(Object object) {
				Category c = (Category) object;
				if (viewer.isTagged(c)) {
					return viewer.getInverseTagColor(c);
				}
				return null;
			}
		});
		// Checking an item highlights it in the schedule, and unchecking downlights it. The combo
		// entry is then refreshed to show its new colours.
		categoryColorViewer.addCheckStateListener(new ICheckStateListener() {
			public void checkStateChanged(CheckStateChangedEvent event) {
				Category category = (Category) event.getElement();
				if (event.getChecked()) {
					viewer.highlight(category);
				} else {
					viewer.downlight(category);
				}
				viewer.repaint();
				categoryColorViewer.refresh(category);
			}
		});
		hc.setExpanded(false);
		hc = cg.createControl(HeaderComposite.class, 33, false);
		hc.setHeaderText(common.T.T("Färglägg lagtyper"));
		hc.setHeaderColor(null);
		hc.setLayoutAncestor(grid1);
		hc.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				Button b = (Button) e.widget;
				if (!b.getSelection()) {
					viewer.clearTags();
				}
			}

		});

		settings = hc.createBody(InputGrid.class, SWT.NONE);
		teamTypeColorViewer = settings.createInputViewer(common.T.T("Lagtyper:"), CheckboxCombo.class, SWT.BORDER | SWT.DROP_DOWN | SWT.READ_ONLY);
		teamTypeColorViewer.setContentProvider(new CollectionContentProvider());
		teamTypeColorViewer.setLabelProvider(new CheckboxComboLabelProvider(new NameableLabelProvider("<'name'>", teamTypeColorViewer)) {
			public Color getBackground(Object object) {
				TeamType c = (TeamType) object;
				if (viewer.isTagged(c)) {
					return viewer.getTagColor(c)[0];
				}
				return null;
			}

			public Color getForeground(Object object) {
				TeamType c = (TeamType) object;
				if (viewer.isTagged(c)) {
					return viewer.getInverseTagColor(c);
				}
				return null;
			}
		});

		teamTypeColorViewer.addCheckStateListener(new ICheckStateListener() {
			public void checkStateChanged(CheckStateChangedEvent event) {
				TeamType category = (TeamType) event.getElement();
				if (event.getChecked()) {
					viewer.highlight(category);
				} else {
					viewer.downlight(category);
				}
				viewer.repaint();
				teamTypeColorViewer.refresh(category);
			}
		});
		hc.setExpanded(false);

		hc = cg.createControl(HeaderComposite.class, 33, false);
		hc.setHeaderText(common.T.T("Färglägg deltagaravgifter"));
		hc.setHeaderColor(null);
		hc.setLayoutAncestor(grid1);
		hc.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				Button b = (Button) e.widget;
				if (!b.getSelection()) {
					viewer.clearTags();
				}
			}

		});

		settings = hc.createBody(InputGrid.class, SWT.NONE);
		lodgingAlternativeColorViewer = settings.createInputViewer(common.T.T("Deltagaravgifter:"), CheckboxCombo.class, SWT.BORDER | SWT.DROP_DOWN | SWT.READ_ONLY);
		lodgingAlternativeColorViewer.setContentProvider(new CollectionContentProvider());
		lodgingAlternativeColorViewer.setLabelProvider(new CheckboxComboLabelProvider(new NameableLabelProvider("<'name'>", lodgingAlternativeColorViewer)) {
			public Color getBackground(Object object) {
				LodgingAlternative c = (LodgingAlternative) object;
				if (viewer.isTagged(c)) {
					return viewer.getTagColor(c)[0];
				}
				return null;
			}

			public Color getForeground(Object object) {
				LodgingAlternative c = (LodgingAlternative) object;
				if (viewer.isTagged(c)) {
					return viewer.getInverseTagColor(c);
				}
				return null;
			}
		});

		lodgingAlternativeColorViewer.addCheckStateListener(new ICheckStateListener() {
			public void checkStateChanged(CheckStateChangedEvent event) {
				LodgingAlternative category = (LodgingAlternative) event.getElement();
				if (event.getChecked()) {
					viewer.highlight(category);
				} else {
					viewer.downlight(category);
				}
				viewer.repaint();
				lodgingAlternativeColorViewer.refresh(category);
			}
		});
		hc.setExpanded(false);

		hc = cg.createControl(HeaderComposite.class, 33, false);
		hc.setHeaderText(common.T.T("Färglägg regler"));
		hc.setHeaderColor(null);
		hc.setLayoutAncestor(grid1);
		hc.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				Button b = (Button) e.widget;
				if (!b.getSelection()) {
					viewer.clearTags();
				}
			}

		});

		settings = hc.createBody(InputGrid.class, SWT.NONE);
		scheduleRuleColorViewer = settings.createInputViewer(common.T.T("Regler:"), CheckboxCombo.class, SWT.BORDER | SWT.DROP_DOWN | SWT.READ_ONLY);
		scheduleRuleColorViewer.setContentProvider(new CollectionContentProvider());
		scheduleRuleColorViewer.setLabelProvider(new CheckboxComboLabelProvider(new StandardLabelProvider() {
		}) {
			// A single rule is shown by its name, a list of rules as comma-joined names, and
			// anything else as "...".
			public String getText(Object object) {
				if (object instanceof ScheduleRule) {
					ScheduleRule c = (ScheduleRule) object;
					return c.getNameString();
				}
				if (object instanceof List) {
					@SuppressWarnings("unchecked")
					List<ScheduleRule> rules = (List<ScheduleRule>) object;
					List<String> names = new ArrayList<String>();
					for (ScheduleRule rule : rules) {
						names.add(rule.getNameString());
					}
					return Util.join(names, ", ");
				}
				return "...";
			}

			public Color getBackground(Object object) {
				ScheduleRule c = (ScheduleRule) object;
				if (viewer.isTagged(c)) {
					return viewer.getTagColor(c)[0];
				}
				return null;
			}

			public Color getForeground(Object object) {
				ScheduleRule c = (ScheduleRule) object;
				if (viewer.isTagged(c)) {
					return viewer.getInverseTagColor(c);
				}
				return null;
			}
		});
		scheduleRuleColorViewer.addCheckStateListener(new ICheckStateListener() {
			public void checkStateChanged(CheckStateChangedEvent event) {
				ScheduleRule category = (ScheduleRule) event.getElement();
				if (event.getChecked()) {
					viewer.highlight(category);
				} else {
					viewer.downlight(category);
				}
				viewer.repaint();
				scheduleRuleColorViewer.refresh(category);
			}
		});

		hc.setExpanded(false);

		b = cg.createControl(Button.class, SWT.CHECK, false);
		b.setText(common.T.T("Linjer mellan slutspelmatcher"));
		// The playoff overlay is attached to every overview schedule. select(null) clears any
		// earlier selection before the lines are shown.
		b.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				Button b = (Button) e.widget;
				if (b.getSelection()) {
					playoffOverlay.select(null);
					for (SimpleSchedule overviewSchedule : overviewSchedules) {
						overviewSchedule.addOverlay(playoffOverlay);
					}

				} else {
					for (SimpleSchedule overviewSchedule : overviewSchedules) {
						overviewSchedule.removeOverlay(playoffOverlay);
					}
				}

			}

		});

		hc = grid1.createControl(HeaderComposite.class, 8388609, true);
		hc.setHeaderText(common.T.T("Varningar"));
		cg = hc.createBody(ColumnGrid.class, SWT.NONE);
		warnings = cg.createViewer(TableViewer.class, SWT.BORDER | SWT.FULL_SELECTION, true);
		warnings.setContentProvider(new ListContentProvider());
		// The rows are double-booked matches from updateWarnings: arena, start time and a fixed
		// reason text.
		warnings.setLabelProvider(new NameableTableLabelProvider(warnings, sh, "<*'arena_simple' format='source(arena)'*>", "<'date' format='date(EEEE d/MM HH:mm)..up'>", "") {
			@Override
			protected Object getObject(Object object, int column) {
				if (column == 2) {
					return common.T.T("Dubbelbokning!");
				}
				return object;
			}

		});
		TableColumn column1 = new TableColumn(warnings.getTable(), SWT.NONE);
		column1.setText(common.T.T("Plats"));
		column1.setWidth(120);
		column1 = new TableColumn(warnings.getTable(), SWT.NONE);
		column1.setText(common.T.T("Tid"));
		column1.setWidth(120);
		column1 = new TableColumn(warnings.getTable(), SWT.NONE);
		column1.setText(common.T.T("Orsak"));
		column1.setWidth(120);
		updateWarnings();
		grid1.pack();

		// Registered with the selection handler so that each selection refresh recomputes the
		// double bookings.
		sh.addAnonymousViewer(new SimpleViewer(warnings.getControl()) {
			@Override
			public void refresh() {
				updateWarnings();
			}
		});

		main.pack();
		return main;

	}

	/**
	 * Loads arena clashes through matchCrashes in a background task at PRIORITY_ONLY_ONE and shows
	 * them in the warnings table. When the table goes from empty to non-empty, the side folder
	 * switches to its second tab. The list is therefore brought forward only when warnings first
	 * appear, not on every refresh.
	 */
	private void updateWarnings() {
		new AsyncTask(GUI.PRIORITY_ONLY_ONE) {

			private List<CachedMatch> matches;

			@Override
			protected void updateGUI() {
				int itemCount = warnings.getTable().getItemCount();
				warnings.setInput(matches);
				if (matches.size() > 0 && itemCount == 0) {
					folder.setSelection(1);
				}
			}

			@Override
			protected void runTask() {
				matches = MatchCache.me().readMatches(matchCrashes.runQuery(sh.getEdition()));
			}
		}.start();
	}

	/**
	 * Each monitor goes to the shared schedule viewer and to every open match table, so markings
	 * match everywhere. removeMonitor mirrors this, and refreshMonitors only redraws.
	 */
	private void addMonitor(MarkingMonitor<?> monitor) {
		viewer.getMarkingFactory().addMonitor(monitor);
		viewer.refresh(true);
		for (MatchesTableViewer table : tables) {
			table.getMarkingFactory().addMonitor(monitor);
			table.refresh();
		}
	}

	private void removeMonitor(MarkingMonitor<?> monitor) {
		viewer.getMarkingFactory().removeMonitor(monitor);
		viewer.refresh(true);
		for (MatchesTableViewer table : tables) {
			table.getMarkingFactory().removeMonitor(monitor);
			table.refresh();
		}
	}

	private void refreshMonitors() {
		viewer.refresh(true);
		for (MatchesTableViewer table : tables) {
			table.refresh();
		}
	}

	/**
	 * Lists rounds across groups by filtering getRoundsWithoutDivision on stageId and categoryId.
	 * With a real stage and the all-categories entry, only the stage filter applies. When neither
	 * picker holds a real value, the list is emptied instead of showing every round.
	 */
	private void showAllRounds() {
		DataSet ds = getRoundsWithoutDivision.runQuery(sh.getEdition(), sh.getSubCup());
		List<QueryFilter> filters = new ArrayList<QueryFilter>();
		if (GUI.getSelection(stageViewer) != ALL && GUI.getSelection(stageViewer) != null) {
			filters.add(new QueryFilter("stageId", "" + ((Stage) GUI.getSelection(stageViewer)).getId()));
		}
		if (GUI.getSelection(categoryViewer) != ALL && GUI.getSelection(categoryViewer) != null) {
			filters.add(new QueryFilter("categoryId", "" + ((Category) GUI.getSelection(categoryViewer)).getId()));
		}
		if (!filters.isEmpty()) {
			ds.filter(filters);
			roundViewer.setInput(EntityFactory.getEntities(ds));
		} else {
			roundViewer.setInput(new ArrayList<Round>());
		}
	}

	/**
	 * Builds a composite provider whose CMSCP callbacks drive the match overlay and, for overview
	 * schedules only, the playoff overlay.
	 */
	public ScheduleComponentProvider getScheduleComponentCreator() {
		CompositeScheduleComponentProvider cscp = new CompositeScheduleComponentProvider();
		cscp.addCreator(new CMSCP() {
			@Override
			public void matchSelected(ScheduleMatch match, Schedule schedule) {
				System.err.println("matchSelected");
				matchOverlay.clear();
				// Outside a drag, the overlay is computed in an AsyncTask and the viewer is
				// repainted afterwards. During a drag it is computed at once, so it is ready while
				// the drag continues.
				if (DNDManager.peekDrag() == null) {
					new AsyncTask() {
						@Override
						protected void runTask() {
							matchOverlay.setMatch(match);
						}

						@Override
						protected void updateGUI() {
							viewer.repaint();
						}

					}.start();
				} else {
					matchOverlay.setMatch(match);
					viewer.repaint();
				}
				if (overviewSchedules.contains(schedule)) {
					playoffOverlay.select(match);
				}
			}

			@Override
			public void roundSelected(final ScheduleRound round, Schedule schedule) {
				// Round selections always compute the overlay in the background, with no drag
				// check.
				matchOverlay.clear();
				new AsyncTask() {
					@Override
					protected void runTask() {
						matchOverlay.setRound(round);
					}

					@Override
					protected void updateGUI() {
						viewer.repaint();
					}

				}.start();

				if (overviewSchedules.contains(schedule)) {
					playoffOverlay.select(round);
				}
			}

			@Override
			public void entityUnselected(Schedule schedule) {
				System.err.println("matchUnselected");
				if (overviewSchedules.contains(schedule)) {
					playoffOverlay.select(null);
				}
				new AsyncTask() {
					@Override
					protected void runTask() {
						matchOverlay.clear();
					}

					@Override
					protected void updateGUI() {
						viewer.repaint();
					}
				}.start();

			}
		});

		return cscp;
	}

	/**
	 * Each call builds a new composite entity provider on the selection handler. It adds a CMSEP
	 * over changes and tabAreas and registers the provider with changes. Every
	 * LoadSchedulesTaskImpl constructor calls this.
	 */
	public ScheduleEntityProvider getScheduleEntityCreator() {
		CompositeScheduleEntityProvider csep = new CompositeScheduleEntityProvider(sh);
		csep.addCreator(new CMSEP(changes, tabAreas));
		changes.addProvider(csep);
		return csep;
	}

	/**
	 * Opens the search dialog only when both an edition and a sub-cup are selected.
	 */
	public void search() {
		if (sh.getEdition() == null || sh.getSubCup() == null) {
			return;
		}
		SearchDialog dialog = new SearchDialog(Display.getDefault().getActiveShell(), viewer.getControl());
		dialog.setEdition(sh.getEdition(), sh.getSubCup());
		if (dialog.open() == 0) {

		}
	}

	/**
	 * Brings the side panel up to date for the current edition: pickers, the clear menu, the lock
	 * state, the monitors, auto-save and the counts. It then loads the colour and area choices in
	 * the background.
	 */
	@Override
	protected void doRefresh() {
		// The clear menu is rebuilt on every refresh. It has one item for all days, one per play
		// day, and a submenu with one item per draw category.
		if (clear != null) {
			clear.clearMenu();
		}
		categoryViewer.refresh();
		stageViewer.refresh();
		ViewerHandler.select(roundViewer);

		if (clear != null) {
			boolean schedulingPublished = sh.getEdition().hasStatusTag(sh.getSubCup(), Edition.EditionStatusTags.Scheduling_published);
			MenuItem menuItem = clear.createMenuItem(SWT.NONE, common.T.T("Rensa alla dagar") + (schedulingPublished ? " (" + common.T.T("publicerat") + ")" : ""));
			menuItem.addSelectionListener(new ClearScheduleListener(null, null, changes));
			menuItem.setEnabled(!schedulingPublished);

			for (EditionDay day : sh.getEdition().getPlayDays()) {
				// A day or a category counts as published only when the edition's scheduling is
				// published too. Published items get a label suffix and are disabled.
				boolean published = day.isSchedulePublished() && schedulingPublished;
				menuItem = clear.createMenuItem(SWT.NONE, common.T.T("Rensa den X/Y", day.getDay(), day.getMonth()) + (published ? " (" + common.T.T("publicerat") + ")" : ""));
				menuItem.addSelectionListener(new ClearScheduleListener(day, null, changes));
				menuItem.setEnabled(!published);
			}

			Menu menu = clear.createSubMenu(common.T.T("Rensa klass"));
			for (Category c : TournamentImpl.get(sh.getEdition(), sh.getSubCup()).getLotCategories()) {
				boolean published = c.getLocal(sh.getSubCup(), sh.getEdition()).isSchedulePublished() && schedulingPublished;
				menuItem = new MenuItem(menu, SWT.NONE);
				menuItem.setText(common.T.T("Rensa alla matcher i X", c.getNameString()) + (published ? " (" + common.T.T("publicerat") + ")" : ""));
				menuItem.addSelectionListener(new ClearScheduleListener(null, c, changes));
				menuItem.setEnabled(!published);
			}
		}

		// The match-number lock applies only to a published schedule. There the box reflects the
		// lock and is disabled once numbers are locked. Before publishing it is unticked, disabled
		// and shown with a hint. Clearing is disabled only for an edition that is both published
		// and finished.
		if (sh.getEdition().hasStatusTag(sh.getSubCup(), Edition.EditionStatusTags.Scheduling_published)) {
			lockMatchNumbersInfo.setText("");
			if (sh.getEdition().hasStatusTag(sh.getSubCup(), Edition.EditionStatusTags.Matchnumbers_locked)) {
				lockMatchNumbers.setSelection(true);
				lockMatchNumbers.setEnabled(false);
			} else {
				lockMatchNumbers.setSelection(false);
				lockMatchNumbers.setEnabled(true);
			}
			if (clear != null) {
				clear.setEnabled(!sh.getEdition().hasStatusTag(sh.getSubCup(), Edition.EditionStatusTags.Edition_finished));
			}
		} else {
			lockMatchNumbers.setEnabled(false);
			lockMatchNumbers.setSelection(false);
			lockMatchNumbersInfo.setText(common.T.T("(Schemat måste vara publicerat)"));
			if (!GUI.isWindows()) {
				GUI.setSmall(lockMatchNumbersInfo);
			}
			if (clear != null) {
				clear.setEnabled(true);
			}
		}

		// The marking monitors are built once per edition, so registered monitors and their
		// settings survive refreshes.
		if (smallBreakMonitor == null) {
			smallBreakMonitor = new SmallBreakMarkingMonitor(sh.getEdition(), changes);
			lateArrivalMonitor = new LateArrivalMarkingMonitor(changes);
			areaMarkingMonitor = new AreaMarkingMonitor(sh.getEdition());
		}
		for (SimpleSchedule overviewSchedule : overviewSchedules) {
			overviewSchedule.maximize();
		}
		ViewerHandler.select(SchedulingPart.class.getCanonicalName() + ".division", divisionViewer);

		viewer.refresh();
		for (SimpleSchedule overviewSchedule : overviewSchedules) {
			overviewSchedule.getParent().layout();
		}
		// A stored user choice for auto-save wins. Without one, auto-save is on unless the
		// schedule is published.
		Setting setting = Context.getContext().getUser().getSetting("SchedulingPart.AutoSave");
		if (setting.hasValue()) {
			autoSave.setSelection(setting.isTrue());
			setAutoSave(setting.isTrue(), new ProgressAdapter());
		} else {
			autoSave.setSelection(!sh.getEdition().hasStatusTag(sh.getSubCup(), Edition.EditionStatusTags.Scheduling_published));
			setAutoSave(!sh.getEdition().hasStatusTag(sh.getSubCup(), Edition.EditionStatusTags.Scheduling_published), new ProgressAdapter());
		}
		// When GUI.isLow() holds and auto-save is on, the changes group is collapsed; its save and
		// undo buttons are disabled in that state anyway.
		if (autoSave.getSelection() && GUI.isLow()) {
			saveGroup.setExpanded(false);
		}
		updateMatchCount();

		updateWarnings();
		// The area, category, rule, team-type and lodging-alternative choices are read in a
		// long-running background task and handed to their combos in updateGUI. areaViewer is
		// skipped when the lodging module is off.
		new AsyncTask(GUI.PRIORITY_LONG_RUNNING) {

			private Set<Location> areas;
			private List<LocalCategory> categories;
			private List<ScheduleRuleImpl> rules;
			private Collection<TeamType> teamTypes;
			private List<LodgingAlternative> lodgingAlternatives;

			@Override
			protected void updateGUI() {
				if (areaViewer != null) {
					areaViewer.setInput(areas);
				}
				categoryColorViewer.setInput(categories);
				scheduleRuleColorViewer.setInput(rules);
				teamTypeColorViewer.setInput(teamTypes);
				lodgingAlternativeColorViewer.setInput(lodgingAlternatives);
				if (areaViewer != null) {
					ViewerHandler.select(areaViewer);
				}
			}

			@Override
			protected void runTask() {
				areas = LodgingImpl.getLodgingAreas(sh.getEdition()).keySet();
				categories = TournamentImpl.get(sh.getEdition(), sh.getSubCup()).getLotCategories();
				rules = ScheduleRuleImpl.getRules(sh.getEdition(), sh.getSubCup());
				teamTypes = TeamTypeImpl.getAll(sh.getEdition());
				lodgingAlternatives = LodgingAlternativeImpl.get(sh.getEdition());
			}

		}.start();
	}

	/**
	 * With auto-save on, save and undo are disabled. With it off, they are enabled only while
	 * changes has pending edits. The choice is then passed to changes along with the progress
	 * listener.
	 */
	private void setAutoSave(boolean autoSave, ProgressListener pl) {
		if (autoSave) {
			save.setEnabled(false);
			undo.setEnabled(false);
		} else {
			save.setEnabled(changes.hasChanges());
			undo.setEnabled(changes.hasChanges());

		}
		changes.setAutoSave(autoSave, pl);
	}

	/**
	 * Sets up the pickers of a match table tab on the handler it is given. Categories end with an
	 * all-categories entry, stages get no extra entry, and groups start with an all-groups entry.
	 * The viewers are connected to that handler in the same way as the part's own pickers.
	 */
	private static void setupViewers(SelectionHandler sh, ComboViewer categoryViewer, ComboViewer stageViewer, ComboViewer divisionViewer) {
		categoryViewer.setContentProvider(new ExtraItemProvider(new CategoryProvider()) {
			@Override
			public Object[] getLast() {
				return new Object[] { common.T.T("Alla klasser") };
			}
		});
		categoryViewer.getCombo().setVisibleItemCount(20);
		categoryViewer.setLabelProvider(new NameableLabelProvider("<'name'>", categoryViewer));

		stageViewer.setContentProvider(new ExtraItemProvider(new StageProvider(sh)) {
			@Override
			public Object[] getFirst() {
				return new Object[] {};
			}
		});
		stageViewer.setLabelProvider(new NameableLabelProvider("<'name'>", stageViewer));

		divisionViewer.setContentProvider(new ExtraItemProvider(new EntityProvider<Division>(Division.class, query02, sh)) {
			@Override
			public Object[] getFirst() {
				return new Object[] { common.T.T("Alla grupper") };
			}
		});
		divisionViewer.setLabelProvider(new NameableLabelProvider("<*'division_simple'*><'area.name' pre=' (' post=')'>", divisionViewer, sh));
		divisionViewer.getCombo().setVisibleItemCount(40);

		sh.connect(categoryViewer);
		sh.connect(stageViewer);
		sh.addCategoryViewer(categoryViewer);
		sh.addStageViewer(stageViewer);
		sh.addViewer(divisionViewer);
	}

	/**
	 * Moves the cycle one step forward or back, then selects that division's category, stage and
	 * group. floorMod keeps the index in range even for negative counters: with 3 divisions, a
	 * counter of -1 picks index 2 and a counter of 4 picks index 1. With no unscheduled divisions,
	 * all three pickers are cleared.
	 */
	private void showUnscheduledMatch(boolean backward) {
		List<Division> ds = SchedulingPart.getUnscheduledDivision.getEntities(Division.class, sh.getEdition(), sh.getSubCup());
		if (backward) {
			this.unscheduledMatchCounter--;
		} else {
			this.unscheduledMatchCounter++;
		}
		if (ds.size() > 0) {
			Division d = ds.get(Math.floorMod(this.unscheduledMatchCounter, ds.size()));
			categoryViewer.setSelection(new StructuredSelection(d.getLocalCategory().getCategory()));
			stageViewer.setSelection(new StructuredSelection(d.getStage()));
			divisionViewer.setSelection(new StructuredSelection(d));
		} else {
			categoryViewer.setSelection(new StructuredSelection());
			stageViewer.setSelection(new StructuredSelection());
			divisionViewer.setSelection(new StructuredSelection());
		}

	}

	/**
	 * Counts matches in the background: the stored scheduled ones from getScheduledMatchCount plus
	 * the pending ones from changes. The link to unscheduled matches is disabled when the two
	 * numbers are equal, for example "40/40".
	 */
	private void updateMatchCount() {
		new AsyncTask() {

			private int total;
			private int scheduled;

			@Override
			protected void updateGUI() {
				if (scheduled == total) {
					showUnscheduled.setEnabled(false);
				} else {
					showUnscheduled.setEnabled(true);
				}
				matchCount.setText(scheduled + "/" + total);

			}

			@Override
			protected void runTask() {
				DataSet ds = getScheduledMatchCount.runQuery(sh.getEdition(), sh.getSubCup());
				ds.next();
				this.total = ds.getInt("total");
				this.scheduled = ds.getInt("scheduled");
				this.scheduled += changes.getScheduledMatchCount(sh.getEdition());
			}
		}.start();

	}

	/**
	 * Only the blocks tab follows the selected day; when it doesn't exist, nothing happens.
	 */
	private void setSelectedDay(EditionDay editionDay) {
		if (composite != null) {
			composite.setEditionDay(editionDay);
		}
	}

	/**
	 * A settings change refreshes the part and reloads every schedule tab.
	 */
	@Override
	protected void settingsChanged() {
		refresh();
		new LoadSchedulesTaskImpl(this).start();
	}

	/**
	 * Loads schedule tabs using the part's shared viewer, tab folder, selection handler, spinner
	 * and maps, with opening hours on and a new entity provider per task. It attaches the part's
	 * overlays, records the overview schedules, and builds each schedule's legend and
	 * extra-graphics check box.
	 */
	private class LoadSchedulesTaskImpl extends LoadSchedulesTask {

		public LoadSchedulesTaskImpl(SchedulingPart part) {
			super(part.viewer, part.scheduleBody, getScheduleEntityCreator(), part.sh, part.spinner, part.tables, part.tabContents, part.schedules);
			setUseOpeningHours(true);
		}

		@Override
		protected void schedulesOpened() {
			// The arena and size overlays are refreshed before they are attached. The tab body is
			// then repacked with drawing turned off.
			arenasOverlay.refresh();
			wrongSizeOverlay.refresh();

			for (SimpleSchedule overviewSchedule : overviewSchedules) {
				overviewSchedule.addOverlay(arenasOverlay);
				overviewSchedule.addOverlay(wrongSizeOverlay);
				overviewSchedule.addOverlay(warningOverlay);
				overviewSchedule.addOverlay(matchOverlay);
			}

			scheduleBody.setRedraw(false);
			scheduleBody.pack();
			scheduleBody.getParent().layout();
			scheduleBody.setRedraw(true);

		}

		@Override
		protected void registerSchedule(SimpleSchedule schedule) {
			overviewSchedules.add(schedule);
			// Colouring is turned on for soccer sub-cups and for editions with more than one
			// sub-cup.
			if (sh.getSubCup().getSport().isSoccer() || sh.getEdition().getSubCups().size() > 1) {
				schedule.useColorer();
			}
			// Whenever the Y axis uses a span, the span's start time picks the matching edition
			// day for the blocks tab.
			schedule.getYAxis().addListener(new AxisListener() {
				public void use(AxisSpan span) {
					Calendar calendar = (Calendar) span.get(AxisSpan.SpanType.startTime);
					setSelectedDay(sh.getEdition().getEditionDay(calendar.getTime()));
				}

				public void refresh() {
				}

				public void refresh(AxisSpan span) {
				}

				public void end() {
				}

				public void begin() {
				}
			});

		}

		/**
		 * Recomputes the warning overlay only when extra graphics are being turned on. It then
		 * repaints, hides the spinner and sets every schedule's extra-graphics box to the same
		 * state. Any two instances compare equal, and the constant hashCode keeps hashing
		 * consistent with that.
		 */
		private class RefereshWarningsTask extends AsyncTask {

			private boolean selection;
			private LoadingSpinner spinner;

			public RefereshWarningsTask(boolean selection, LoadingSpinner spinner) {
				super(1000);
				this.selection = selection;
				this.spinner = spinner;
			}

			@Override
			protected void runTask() {
				if (selection) {
					warningOverlay.refresh(sh.getEdition());
				}
			}

			@Override
			protected void updateGUI() {
				viewer.repaint();
				spinner.setVisible(false);
				for (Button b : buttons.values()) {
					b.setSelection(selection);
				}
			}

			@Override
			public boolean equals(Object o) {
				return o instanceof RefereshWarningsTask;
			}

			@Override
			public int hashCode() {
				return 897236487;
			}

		}

		/**
		 * Adds the legend of warning triangles and extra graphics to a schedule's control row,
		 * plus a check box stored in buttons for that schedule. Ticking the box enables the match
		 * and warning overlays and refreshes the warnings in the background. The spinner stays
		 * visible until that refresh ends.
		 */
		@Override
		protected void createControlRow(ButtonGrid rg, SimpleSchedule schedule) {

			LegendControl lc = rg.createControl(LegendControl.class, SWT.NONE, false);
			lc.setText(common.T.T("Dubbelbokning\nav lag"));
			lc.setImage("images/silk/triangle_red.png");

			lc = rg.createControl(LegendControl.class, SWT.NONE, false);
			lc.setText(common.T.T("Kort vila\nför lag"));
			lc.setImage("images/silk/triangle_orange.png");

			lc = rg.createControl(LegendControl.class, SWT.NONE, false);
			lc.setText(common.T.T("Har ankomst/avresa\nsamma dag"));
			lc.setImage("images/silk/triangle_blue.png");

			lc = rg.createControl(LegendControl.class, SWT.NONE, false);
			lc.setText(common.T.T("Speltid före\nankomst"));
			lc.setImage("images/silk/triangle_blue_red.png");

			rg.createSeparator();

			lc = rg.createControl(LegendControl.class, SWT.NONE, false);
			lc.setText(common.T.T("Extra\ngrafik:"));

			lc = rg.createControl(LegendControl.class, SWT.NONE, false);
			lc.setText(common.T.T("Hemmalag\nspelar"));
			lc.setImage("images/silk/schedule_home.png");

			lc = rg.createControl(LegendControl.class, SWT.NONE, false);
			lc.setText(common.T.T("Bortalag\nspelar"));
			lc.setImage("images/silk/schedule_away.png");

			lc = rg.createControl(LegendControl.class, SWT.NONE, false);
			lc.setText(common.T.T("Slutspelskoppling"));
			lc.setImage("images/silk/schedule_playoff.png");

			final LoadingSpinner spinner = rg.getFloat().createControl(LoadingSpinner.class, 64, false);
			spinner.setVisible(false);
			final Button button = rg.getFloat().createControl(Button.class, SWT.CHECK, false);
			button.setText(common.T.T("Visa extra grafik"));
			buttons.put(schedule, button);

			button.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent arg0) {
					matchOverlay.setEnabled(button.getSelection());
					warningOverlay.setEnabled(button.getSelection());
					spinner.setVisible(true);
					new RefereshWarningsTask(button.getSelection(), spinner).start();
				}
			});
		}

		@Override
		protected void matchTableRemoved(MatchesTableViewer matchTable) {
			changes.removeViewer(matchTable);
		}

	}

}
