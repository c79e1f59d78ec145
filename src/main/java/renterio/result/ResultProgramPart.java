/*
 * Result-entry screen for one edition and subcup. It checks that draw and scheduling have started,
 * then builds a body of tabs with a scrollable list of scoreboards. Beside it sits a button panel
 * for picking matches by match number, group or arena and day, and for printing them. A 30-second
 * timer and the shared selection handler both call refreshUnfinishedMatches, which reloads the
 * table of matches still awaiting results and the tie warnings on a background task. Picking a row
 * in that table or a warning steers the pickers, so updateMatches can fill the list again or
 * createMatchTable can open a table tab. The fields hold widgets created in createBodyPanel and
 * createButtonPanel, so both must run before show, refreshArena or updateMatches.
 */
package renterio.result;

import common.EntityWrapper;
import common.ProgressAdapter;
import common.T;
import common.Util;
import common.cache.Cached;
import common.cache.NoCache;
import common.cache.Taints;
import common.context.Context;
import common.log.Logga;
import common.sort.Weight;
import common.sort.WeightUtil;
import common.translation.TranslationContext;

import db.DataSet;
import db.Query;

import java.awt.Image;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import modules.EntityFactory;
import modules.common.UserArenaLimitation;
import modules.common.iface.Setting;
import modules.cup.iface.BestRankConference;
import modules.cup.iface.Category;
import modules.cup.iface.Conference;
import modules.cup.iface.ConferenceStage;
import modules.cup.iface.Cup;
import modules.cup.iface.Division;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.League;
import modules.cup.iface.Match;
import modules.cup.iface.Playoff;
import modules.cup.iface.Stage;
import modules.cup.iface.SubCup;
import modules.cup.impl.LocalCategoryImpl;
import modules.cup.wrap.CachedMatch;
import modules.cup.wrap.ConferencePrintWrapper;
import modules.cup.wrap.ConferenceTeamWrapper;
import modules.cup.wrap.LeaguePrintWrapper;
import modules.cup.wrap.MatchCache;
import modules.cup.wrap.MatchTimeWrapper;
import modules.cup.wrap.MatchesPrintWrapper;
import modules.cup.wrap.PlayoffPrintWrapper;
import modules.print.PrintReport;
import modules.schedule.iface.Arena;
import modules.schedule.impl.ArenaImpl;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

import renterio.ColumnGrid;
import renterio.ExpandableGroup;
import renterio.Group;
import renterio.Icon;
import renterio.ImageButton;
import renterio.InputGrid;
import renterio.LoadingSpinner;
import renterio.RowGrid;
import renterio.ScrolledComposite;
import renterio.SelectionChangedListener;
import renterio.SelectionHandler;
import renterio.TabFolderWithClose;
import renterio.async.ASyncRunnable;
import renterio.async.AsyncSorter;
import renterio.async.AsyncTask;
import renterio.cup.conference.dialog.FixStageTeamRankDialog;
import renterio.cup.conference.dialog.FixTeamRankDialog;
import renterio.dialog.ActionTitleAreaDialog;
import renterio.dialog.ManageDevicesDialog;
import renterio.dialog.MessageDialog;
import renterio.listeners.ForwardSelectionListener;
import renterio.main.SashedProgramPart;
import renterio.providers.ViewerHandler;
import renterio.providers.content.ArrayContentProvider;
import renterio.providers.content.AsyncContentProvider;
import renterio.providers.content.DataSetContentProvider;
import renterio.providers.content.EntityProvider;
import renterio.providers.content.ExtraItemProvider;
import renterio.providers.content.ListContentProvider;
import renterio.providers.content.StageProvider;
import renterio.providers.label.AsyncLabelProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.providers.label.NameableTableLabelProvider;
import renterio.providers.label.StandardLabelProvider;
import renterio.result.warnings.ResultWarning;
import renterio.result.warnings.TiedGroupWarning;
import renterio.result.warnings.TiedPlayoffWarning;
import renterio.result.warnings.TiedStageGroupWarning;
import renterio.schedulenew.PrintSelectionListener;
import renterio.schedulenew.search.AsyncSearchTask;
import renterio.schedulenew.search.MatchTableContent;
import renterio.util.GUI;
import renterio.verifiers.VerifyMaskListener;
import renterio.verifiers.VerifyRegexListener;
import renterio.wizard.WizardDialog;
import renterio.wizard.print.PrintWizard;

@TranslationContext("Resultinmatning")
public class ResultProgramPart extends SashedProgramPart {

	/**
	 * Finds the matches of one edition and subcup whose match number starts with the given text.
	 * The three placeholders take the edition, the subcup and the prefix. The literal '%s%%'
	 * becomes the prefix followed by the SQL % wildcard, so "123456" matches every number
	 * beginning 123456. Rows come back in match-number order.
	 */
	private static Query getMatches = new Query(ResultProgramPart.class, 0, "SELECT m.*, nr.matchNumber AS nr "
			+ "FROM cm.entityView_matches AS m,\n"
			+ "				cm.rounds AS r,\n"
			+ "				cm.divisions AS d,\n"
			+ "				cm.matchNumbers AS nr\n"
			+ "		WHERE m.roundId = r.id AND\n"
			+ "				r.divisionId = d.id AND\n"
			+ "				d.editionId = %d AND\n"
			+ "				d.subcupId = %d AND\n"
			+ "				m.id = nr.matchId AND"
			+ "				nr.matchNumber LIKE '%s%%'\n"
			+ "		ORDER BY nr.matchNumber ASC\n");
	/**
	 * Public lookup by match-number prefix; the prefix is escaped before it is formatted into the
	 * quoted LIKE literal.
	 */
	public static List<Match> getMatchByNr(Edition edition, SubCup subcup, String matchnr){
		return getMatches.getEntities(Match.class, edition, subcup, escapeLiteral(matchnr));
	}

	/**
	 * Doubles every single quote so the value stays inside the surrounding quoted literal, for
	 * example O'Neil becomes O''Neil; null is returned as null.
	 */
	private static String escapeLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	/**
	 * Goals of one match for one actor and period in time order; the actor is formatted into a
	 * quoted literal, and the query is cached under the results taint.
	 */
	@Cached(Taints.results)
	private static final Query getGoals = new Query(ResultProgramPart.class, 1, "SELECT * "
			+ " FROM cm.entityView_goals"
			+ " WHERE matchId = %d AND actor = '%s' AND period = %d"
			+ " ORDER BY time ASC");

	/**
	 * Rows for "matches without a result": unfinished matches grouped per day and arena, with
	 * count, earliest start, live flag and category short names. The six numbers are edition,
	 * subcup, now twice, a cutoff one day back and a show-hidden flag. A non-live match counts
	 * once half its match length has passed; a live match counts once the whole length has passed.
	 * Example: with a 60-minute match starting at 10:00, a non-live match is listed from 10:30 and
	 * a live one from 11:00. Classes that hide results are included only when the flag is 1.
	 */
	@NoCache
	private static final Query getUnfinishedMatches = new Query(ResultProgramPart.class, 9123123,
			"SELECT a.id, cm.day, cm.dayIndex, cm.month, cm.year, a.rank, count(*) AS count, "
			+ "min(starttime) AS time, max(cm.live) AS live, array_agg(categories.shortName) AS categories FROM"
			+ "	cash.matches AS cm, cm.categories, sched.arenas AS a, cm.view_roundSettings AS rs "
			+ "	WHERE cm.arenaId = a.id AND"
			+ "		cm.editionId = %d AND "
			+ "		cm.subcupId = %d AND "
			+ "		((cm.startTime + rs.matchLength/2 < %d AND cm.live = 0) OR (cm.startTime + rs.matchLength < %d AND cm.live = 1)) AND "
			+ "		cm.startTime > %d AND"
			+ "		cm.finished = 0 AND"
			+ "		cm.roundId = rs.roundId AND"
			+ "		cm.categoryId = categories.id AND"
			+ "		(rs.hideMatchResults = 0 OR %d = 1)"
			+ "	GROUP BY cm.year, cm.day, cm.dayIndex, cm.month,  a.rank, a.id ORDER BY year, month, day, dayIndex, count(*) DESC, rank");


	/**
	 * Label for the first choice of the unfinished combo; runTask compares the selected string
	 * with it to pick the query.
	 */
	@TranslationContext("Lite statiska texter")
	private static final String UNFINISHED = common.T.T("Matcher som saknar resultat");

	/**
	 * Unfinished, non-live matches whose start lies between one day ago and now; the parameters
	 * are edition, subcup, now, cutoff and the show-hidden flag, in that order.
	 */
	@NoCache
	private static final Query getMatchesNotLive = new Query(ResultProgramPart.class, 12312319,
			"SELECT a.id, cm.day, cm.dayIndex, cm.month, cm.year, a.rank, count(*) AS count, "
			+ "min(starttime) AS time, max(cm.live) AS live, array_agg(categories.shortName) AS categories FROM"
			+ "	cash.matches AS cm, cm.categories, sched.arenas AS a, cm.view_roundSettings AS rs "
			+ "	WHERE cm.arenaId = a.id AND"
			+ "		cm.editionId = %d AND "
			+ "		cm.subcupId = %d AND "
			+ "		cm.startTime < %d AND"
			+ "		cm.startTime > %d AND"
			+ "		cm.live = 0 AND "
			+ "		cm.finished = 0 AND"
			+ "		cm.roundId = rs.roundId AND"
			+ "		cm.categoryId = categories.id AND"
			+ "		(rs.hideMatchResults = 0 OR %d = 1)"
			+ "	GROUP BY cm.year, cm.day, cm.dayIndex, cm.month,  a.rank, a.id ORDER BY year, month, day, dayIndex, count(*) DESC, rank");

	/**
	 * Label that selects getMatchesNotLive in runTask; offered only when the cup uses the live
	 * module.
	 */
	@TranslationContext("Lite statiska texter")
	private static final String NOT_LIVE = common.T.T("Matcher som borde startat (live)");

	/**
	 * Matches currently marked live and not finished, with no time window and no hidden-results
	 * filter, so only edition and subcup are formatted in.
	 */
	@NoCache
	private static final Query getMatchesLive = new Query(ResultProgramPart.class, 11231,
			"SELECT a.id, cm.day, cm.dayIndex, cm.month, cm.year, a.rank, count(*) AS count, "
			+ "min(starttime) AS time, max(cm.live) AS live, array_agg(categories.shortName) AS categories FROM"
			+ "	cash.matches AS cm, cm.categories, sched.arenas AS a, cm.view_roundSettings AS rs "
			+ "	WHERE cm.arenaId = a.id AND"
			+ "		cm.editionId = %d AND "
			+ "		cm.subcupId = %d AND "
			+ "		cm.live = 1 AND "
			+ "		cm.finished = 0 AND"
			+ "		cm.roundId = rs.roundId AND"
			+ "		cm.categoryId = categories.id "
			+ "	GROUP BY cm.year, cm.day, cm.dayIndex, cm.month,  a.rank, a.id ORDER BY year, month, day, dayIndex, count(*) DESC, rank");

	/**
	 * Label that selects getMatchesLive in runTask; offered only with the live module.
	 */
	@TranslationContext("Lite statiska texter")
	private static final String LIVE = common.T.T("Matcher som spelas nu (live)");

	/**
	 * Finished matches not yet confirmed by phone; the extra join to cm.matches supplies the
	 * confirmedByPhone flag that the cache table lacks in this query.
	 */
	@NoCache
	private static final Query getMatchesNotPhoned = new Query(ResultProgramPart.class, 1231223,
			"SELECT a.id, cm.day, cm.dayIndex, cm.month, cm.year, a.rank, count(*) AS count, "
			+ "min(starttime) AS time, max(cm.live) AS live, array_agg(categories.shortName) AS categories FROM"
			+ "	cm.matches AS m, cash.matches AS cm, cm.categories, sched.arenas AS a, cm.view_roundSettings AS rs "
			+ "	WHERE cm.arenaId = a.id AND"
			+ "		cm.matchId = m.id AND"
			+ "		cm.editionId = %d AND "
			+ "		cm.subcupId = %d AND "
			+ "		m.confirmedByPhone = 0 AND"
			+ "		cm.finished = 1 AND"
			+ "		cm.roundId = rs.roundId AND"
			+ "		cm.categoryId = categories.id "
			+ "	GROUP BY cm.year, cm.day, cm.dayIndex, cm.month,  a.rank, a.id ORDER BY year, month, day, dayIndex, count(*) DESC, rank");

	/**
	 * Label that selects getMatchesNotPhoned in runTask.
	 */
	@TranslationContext("Lite statiska texter")
	private static final String NOT_PHONED = common.T.T("Matcher som inte ringts in");

	/**
	 * Same grouping as the phone query, but it picks finished matches whose confirmedByReport flag
	 * is 0.
	 */
	@NoCache
	private static final Query getMatchesNotReported = new Query(ResultProgramPart.class, 1231233,
			"SELECT a.id, cm.day, cm.dayIndex, cm.month, cm.year, a.rank, count(*) AS count, "
			+ "min(starttime) AS time, max(cm.live) AS live, array_agg(categories.shortName) AS categories FROM"
			+ "	cm.matches AS m, cash.matches AS cm, cm.categories, sched.arenas AS a, cm.view_roundSettings AS rs "
			+ "	WHERE cm.arenaId = a.id AND"
			+ "		cm.matchId = m.id AND"
			+ "		cm.editionId = %d AND "
			+ "		cm.subcupId = %d AND "
			+ "		m.confirmedByReport = 0 AND"
			+ "		cm.finished = 1 AND"
			+ "		cm.roundId = rs.roundId AND"
			+ "		cm.categoryId = categories.id "
			+ "	GROUP BY cm.year, cm.day, cm.dayIndex, cm.month,  a.rank, a.id ORDER BY year, month, day, dayIndex, count(*) DESC, rank");

	/**
	 * Label that selects getMatchesNotReported in runTask.
	 */
	@TranslationContext("Lite statiska texter")
	private static final String NOT_REPORTED = common.T.T("Matcher utan matchrapport");

	/**
	 * Divisions for the group tab's combo, formatted with category, subcup, edition and stage in
	 * that order and sorted by division rank.
	 */
	private static final Query getDivisions = new Query(ResultProgramPart.class, 3, "SELECT * FROM cm.view_divisions \n"
			+ "	WHERE cm.view_divisions.categoryId  = %d \n"
			+ "		AND cm.view_divisions.subCupId   = %d \n"
			+ "		AND cm.view_divisions.editionId = %d \n"
			+ "		AND cm.view_divisions.stageId  = %d  \n"
			+ "	ORDER BY cm.view_divisions.rank\n");
	/**
	 * Categories enabled for a subcup and edition, ordered by gender and then age; the
	 * placeholders take subcup first and edition second.
	 */
	private static final Query getCategories = new Query(ResultProgramPart.class, 4, "SELECT * FROM public.entities, cm.categories, cm.rel_editionCategories \n"
			+ "	WHERE public.entities.id = cm.categories.id \n"
			+ "		AND public.entities.id = cm.rel_editionCategories.categoryId \n"
			+ "		AND cm.rel_editionCategories.subCupId  = %d \n"
			+ "		AND cm.rel_editionCategories.editionId = %d"
			+ "	ORDER BY gender, age\n");

	/**
	 * Sort choices for the unfinished table. The sorter compares sortOrder with these exact String
	 * instances, which works because sortCombo is fed these same constants.
	 */
	@TranslationContext("Sortera på")
	private static final String SORT_MATCHNR = common.T.T("Matchnummer");
	@TranslationContext("Sortera på")
	private static final String SORT_ARENA = common.T.T("Spelplats");
	@TranslationContext("Sortera på")
	private static final String SORT_TIME = common.T.T("Starttid");

	/**
	 * All matches of one division. The LEFT JOIN keeps matches without a match number, and NULLS
	 * LAST puts them after every timed match.
	 */
	private static Query getMatches2 = new Query(ResultProgramPart.class, 5, "SELECT m.* FROM cm.entityView_matches AS m "
			+ "\tLEFT JOIN cm.matchNumbers AS nr ON m.id = nr.matchId, "
			+ "\t\t\tcm.rounds AS r "
			+ "\tWHERE m.roundId = r.id AND "
			+ "\t\t\tr.divisionId = %d  "
			+ "\tORDER BY nr.startTime ASC NULLS LAST");
	/**
	 * Finished playoff matches in which either side's result state is 'tie'; they are fed to
	 * ResultWarning.tiedPlayoffMatches through the match cache.
	 */
	@Cached(Taints.match)
	private static final Query getTiedPlayoffMatches = new Query(ResultProgramPart.class, 6,  " SELECT * FROM cash.matches WHERE editionId = %d AND subcupId = %d AND"
			+ "\t\tdivisionId IN (SELECT id FROM cm.playoffs WHERE id = divisionId)"
			+ "\t\tAND finished = 1 AND (homeResultState = 'tie' OR awayResultState = 'tie')");
	/**
	 * Category list for the match-table tabs; it matches getCategories without the join on
	 * public.entities, and takes subcup then edition.
	 */
	private static final Query query01 = new Query(ResultProgramPart.class, 7, "SELECT * FROM cm.categories, cm.rel_editionCategories \n"
			+ "\tWHERE categories.id = cm.rel_editionCategories.categoryId \n"
			+ "\t\tAND cm.rel_editionCategories.subCupId  = %d \n"
			+ "\t\tAND cm.rel_editionCategories.editionId = %d ORDER BY categories.gender, categories.age\n");
	/**
	 * Division list for the match-table tabs, with the same filters and placeholder order as
	 * getDivisions; setupViewers extends it with best-rank entries.
	 */
	private static final Query query02 = new Query(ResultProgramPart.class, 8, "SELECT * FROM cm.view_divisions \n"
			+ "\tWHERE cm.view_divisions.categoryId  = %d \n"
			+ "\t\tAND cm.view_divisions.subCupId   = %d \n"
			+ "\t\tAND cm.view_divisions.editionId = %d \n"
			+ "\t\tAND cm.view_divisions.stageId  = %d  \n"
			+ "\tORDER BY cm.view_divisions.rank\n");
	/**
	 * Arenas linked to an edition, ordered by lft; it feeds the arena combo, whose input show sets
	 * to the current edition.
	 */
	public static final Query getAllByEdition = new Query(ResultProgramPart.class, 9, "SELECT a.* FROM sched.entityView_arenas AS a,\n"
			+ "\t\t\t\tcm.rel_editionLocations AS el\n"
			+ "\t\tWHERE a.id = el.locationId AND\n"
			+ "\t\t\t  el.editionId = %d ORDER BY lft\n");
	/**
	 * Conferences flagged as tied whose matches are all finished, because NOT EXISTS rejects any
	 * conference that still has an unfinished match.
	 */
	@Cached(Taints.division)
	private static final Query getTiedGroups = new Query(ResultProgramPart.class, 10, " SELECT DISTINCT (c.*) FROM cash.conferenceResults, cm.entityView_conferences AS c WHERE"
			+ "\tconferenceId = c.id AND c.editionId = %d AND c.subcupid = %d AND conferencetied = 1 "
			+ "AND NOT EXISTS (SELECT 1 FROM cash.matches WHERE divisionId = c.id AND finished = 0) ");
	/**
	 * Category, stage and rank of tied ranks across a conference stage. It is listed only when no
	 * match of that stage and category is unfinished, and when a pseudo stage team at that rank is
	 * also present in view_teamDivisions.
	 */
	@Cached(Taints.division)
	private static final Query getTiedStageGroups = new Query(ResultProgramPart.class, 139118, "SELECT DISTINCT c.categoryId, c.stageId, conferenceResults.rank"
			+ "\tFROM cash.conferenceResults, cm.entityView_conferences AS c  "
			+ "\t\tWHERE conferenceId = c.id  "
			+ "\t\t\tAND c.editionId = %d "
			+ "\t\t\tAND c.subcupId = %d  "
			+ "\t\t\tAND ranktied = 1  "
			+ "\t\t\tAND NOT EXISTS (SELECT 1 FROM cash.matches  "
			+ "\t\t\t\t\tWHERE matches.stageId = c.stageId  "
			+ "\t\t\t\t\t\tAND matches.editionId = c.editionId  "
			+ "\t\t\t\t\t\tAND matches.subcupId = c.subcupId  "
			+ "\t\t\t\t\t\tAND matches.categoryId = c.categoryId  "
			+ "\t\t\t\t\t\tAND finished = 0) "
			+ "\t\t\tAND EXISTS (SELECT 1 FROM cm.entityView_pseudoStageTeams AS pst  "
			+ "\t\t\t\t\tWHERE c.stageId = pst.conferencestageid "
			+ "\t\t\t\t\t\tAND pst.editionId = c.editionid  "
			+ "\t\t\t\t\t\tAND pst.subcupId = c.subcupId  "
			+ "\t\t\t\t\t\tAND pst.categoryId = c.categoryId "
			+ "\t\t\t\t\t\tAND pst.conferencerank = conferenceResults.rank"
			+ "\t\t\t\t\t\tAND pst.id IN (SELECT teamId FROM cm.view_teamDivisions WHERE pst.id = teamId))");

	/**
	 * Match-number field; both numbering schemes attach their lookup listener to it, and the
	 * unfinished table writes a prefix into it when no edition day is found.
	 */
	private Text matchnr;
	private boolean newMatch = false;

	/**
	 * Current sort choice, set from sortCombo. While it is null, the sorter falls through to the
	 * match-number ordering.
	 */
	private String sortOrder;

	/**
	 * Folder holding the fixed match-list tab plus closable tabs for match tables, cards and
	 * scoreboards.
	 */
	private TabFolderWithClose tabFolder;
	/**
	 * Column of Scoreboard controls inside the scrolled composite; updateMatches clears and
	 * refills it.
	 */
	private ColumnGrid simpleBody;
	/**
	 * Date and arena labels exist only under the standard numbering scheme, and categoryText and
	 * groupText only under the norwaycup scheme; the other pair stays null, which is why show
	 * checks each for null.
	 */
	private CLabel date;
	private CLabel arena;
	private CLabel categoryText;
	private CLabel groupText;
	/**
	 * Table of grouped unfinished matches; each row is a map of column name to string from the
	 * DataSet.
	 */
	private TableViewer unfinished;
	private ComboViewer categoryViewer;
	private ComboViewer stageViewer;
	private ComboViewer divisionViewer;
	private ComboViewer arenaViewer;
	private ComboViewer dateViewer;
	/**
	 * Print buttons, each enabled only while its tab has something to print.
	 */
	private Button printNumber;
	private Button divisionPrint;
	private Button arenaPrint;
	private Arena selectedArena;
	private TableViewer warnings;
	/**
	 * Set once the user resizes the warning group; from then on, refreshes stop expanding or
	 * collapsing it automatically.
	 */
	private boolean lockExpandedState = false;
	private ExpandableGroup warningGroup;

	/**
	 * The fixed match-list tab; updateMatches selects it so new scoreboards come into view.
	 */
	private TabItem simpleItem;

	private TabItem arenaTab;
	/**
	 * Inner tab folder switching between match number, group and arena pickers; the unfinished
	 * table selects arenaTab on it.
	 */
	private TabFolder folder;
	private ComboViewer unfinishedCombo;
	private ComboViewer sortCombo;
	private Button showNoResultsMatches;

	public ResultProgramPart() {
		super(SWT.VERTICAL, 0);
	}


	/**
	 * Refuses to open the part, after telling the user why, unless the edition has both the
	 * draw-started and scheduling-started tags for the current subcup; the draw tag is checked
	 * first.
	 */
	@Override
	public boolean prepare() throws Exception {
		if (!sh.getEdition().hasStatusTag(sh.getSubCup(), Edition.EditionStatusTags.Lot_started)){
			MessageDialog.openMessage(common.T.T("Resultatinmatning"), common.T.T("Du kan inte mata in resultat förrän efter du börjat lotta och schemalägga dina matcher."));
			return false;
		}
		if (!sh.getEdition().hasStatusTag(sh.getSubCup(), Edition.EditionStatusTags.Scheduling_started)){
			MessageDialog.openMessage(common.T.T("Resultatinmatning"), common.T.T("Du kan inte mata in resultat förrän efter du börjat schemalägga dina matcher."));
			return false;
		}
		return true;
	}

	@Override
	protected Composite createBodyPanel(Composite parent) {
		tabFolder = new TabFolderWithClose(parent, SWT.NONE);
		tabFolder.getExtraButton().setToolTipText(T.T("Öppna match/resultattabell"));
		tabFolder.getExtraButton().setImage("images/silk/table.png");
		tabFolder.getExtraButton().addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				createMatchTable(tabFolder, null);
			}});

		// Vertical-only scrolling; the inner grid sizes itself to the viewport width.
		final ScrolledComposite sc = new ScrolledComposite(tabFolder.getFolder(), SWT.VERTICAL);

		simpleBody = new ColumnGrid(sc, SWT.NONE){
			@Override
			public Point computeSize(int hint, int hint2) {
				// Width hint is the scrolled parent's width less 60 pixels, so scoreboards wrap to
				// the visible width instead of growing sideways.
				Point p = super.computeSize(getParent().getSize().x-60, hint2);
				return p;
			}
		};

		sc.setContent(simpleBody);
		simpleBody.setPack(false);
		simpleItem = tabFolder.createItem(common.T.T("Matchlista"), false);
		simpleItem.setControl(sc);

		// Registers SimpleViewer with the selection handler, so that refreshes through the handler
		// reload the unfinished matches.
		sh.addAnonymousViewer(new SimpleViewer());

		// Starts now and repeats every 30000 ms (30 seconds); each tick hands the reload to an
		// ASyncRunnable, and any exception from the reload is discarded.
		GUI.timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				new ASyncRunnable() {

					@Override
					public void run() {
						Logga.Debug("ResultPart", "Refresh unfinished matches...");
						try {
							refreshUnfinishedMatches();
						} catch (Exception e) {
						}
					}
				};
			}
		}, new Date(), 30000);

		return tabFolder;
	}

	@Override
	protected Composite createButtonPanel(Composite parent) {
		// Builds the side panel of expandable groups: optional device handling, the three match
		// pickers with print buttons, print-all, cards, the unfinished-matches table and the
		// warnings table.
		ColumnGrid grid = new ColumnGrid(parent, SWT.NONE);
		
		/**
		 * 
		 * External devices
		 */
		if (sh.getCup().uses(Cup.Modules.live)){
			// The device dialog is offered only when the cup uses the live module and the current
			// user holds the cupAdmin resource.
			if (sh.getCup().hasResource(Context.getContext().getUser(), Cup.Resources.cupAdmin)){
				ExpandableGroup group = grid.createControl(ExpandableGroup.class, SWT.NONE, false);
				group.setText(T.T("Externa enheter"));

				ColumnGrid cg = group.createBody(ColumnGrid.class, SWT.NONE);

				Button b = cg.createControl(Button.class, SWT.NONE, false);
				b.setText(T.T("Hantera enheter..."));
				b.addSelectionListener(new SelectionAdapter(){
					@Override
					public void widgetSelected(SelectionEvent e) {
						// Opened without blocking, so refresh runs right after open while the
						// dialog is showing.
						ManageDevicesDialog dialog = new ManageDevicesDialog();
						dialog.setBlockOnOpen(false);
						dialog.setSelectionHandler(sh);
						dialog.open();
						dialog.refresh();
					}
				});
			}
		}

		/**
		 * 
		 * Select matches
		 */
		ExpandableGroup group = grid.createControl(ExpandableGroup.class, SWT.NONE, false);
		group.setText(T.T("Välj matcher"));

		folder = group.createBody(ColumnGrid.class, SWT.NONE).createControl(TabFolder.class, SWT.NONE, false);

		TabItem matchnrTab = new TabItem(folder, SWT.NONE);
		matchnrTab.setText(T.T("Matchnummer"));
		TabItem groupTab = new TabItem(folder, SWT.NONE);
		groupTab.setText(T.T("Grupp"));
		arenaTab = new TabItem(folder, SWT.NONE);
		arenaTab.setText(T.T("Spelplats"));

		// Matchnr
		ColumnGrid cg = new ColumnGrid(folder, SWT.NONE);
		matchnrTab.setControl(cg);

		Group g = cg.createControl(Group.class, SWT.NONE, false);
		g.setText(T.T("Matchnummer (första 6 siffrorna)"));
		InputGrid ig = g.createBody(InputGrid.class, SWT.NONE);
		matchnr = ig.createInputControl(T.T("Matchnr:"), Text.class, SWT.BORDER);
		GUI.setMedium(matchnr);

		// The norwaycup scheme uses a masked number field and shows class and group labels; the
		// other schemes use a plain digit field and show date and arena labels.
		if (Context.getContext().getCup().getCustomMatchnumberScheme() == Cup.MatchnumberSchemes.norwaycup){
			this.categoryText = ig.createInputControl(T.T("Klass:"), CLabel.class, SWT.NONE);
			this.groupText = ig.createInputControl(T.T("Grupp:"), CLabel.class, SWT.NONE);

			// Placeholder text using x for each position the mask allows; the modify listener
			// strips those x's again before querying.
			matchnr.setText("x xx x xx xxx");
			matchnr.addVerifyListener(new VerifyMaskListener("%d %d%d %d %d%d %d%d%d","x xx x xx xxx"));
			matchnr.addModifyListener(new ModifyListener(){

				@Override
				public void modifyText(ModifyEvent arg0) {
					
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					// Drops placeholder x's and outer spaces but keeps inner spaces, so the query
					// prefix has the same spacing as the stored number.
					String text = matchnr.getText().replaceAll("x", "").trim();
					// The lookup runs only once more than eight characters remain; shorter text
					// clears the labels and disables printing.
					if (text.length() > 8){
						List<Match> matches = getMatches.getEntities(Match.class, sh.getEdition(), sh.getSubCup(), escapeLiteral(text));
						
						if (matches.isEmpty()){
							refreshMatch(null);
							categoryText.setText("");
							groupText.setText("");
							printNumber.setEnabled(false);
						} else {
							printNumber.setEnabled(true);
							// Group label uses the cup's division_simple format, taken from the
							// first match, since all matches under one prefix are shown as one
							// group.
							String f = Context.getContext().getCup().getFormats().format("<*'division_simple'*>");
							
							categoryText.setText(matches.get(0).getRound().getDivision().getLocalCategory().getNameString());
							groupText.setText(matches.get(0).getRound().getDivision().getName().format(f));
							// updateMatches rebuilds the list and switches tabs, so focus is put
							// back on the field to let the user keep typing.
							updateMatches(matches);
							matchnr.setFocus();
						}
					} else {
						refreshMatch(null);
						categoryText.setText("");
						groupText.setText("");
						printNumber.setEnabled(false);
					}
				}
				
			});
		} else {
			// Standard scheme: the date and arena of the first found match are shown beside the
			// field.
			this.date = ig.createInputControl(T.T("Datum:"), CLabel.class, SWT.NONE);
			this.arena = ig.createInputControl(T.T("Spelplats:"), CLabel.class, SWT.NONE);



			// Accepts only digits, at most eight of them.
			matchnr.addVerifyListener(new VerifyRegexListener("\\d{0,8}"));
			matchnr.addModifyListener(new ModifyListener(){

				@Override
				public void modifyText(ModifyEvent arg0) {

					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					// A lookup starts from six digits (more than five), which matches the group
					// label's "first six digits".
					if (matchnr.getText().length() > 5){
						List<Match> matches = getMatches.getEntities(Match.class, sh.getEdition(), sh.getSubCup(), escapeLiteral(matchnr.getText()));

						if (matches.isEmpty()){
							refreshMatch(null);
							arena.setText("");
							date.setText("");
							printNumber.setEnabled(false);
						} else {
							printNumber.setEnabled(true);
							// Arena and date are taken from the first match only; the arena name
							// uses the cup's arena_simple format and the date prints as
							// yyyy-MM-dd.
							MatchTimeWrapper mtw = new MatchTimeWrapper(matches.get(0), sh.getEdition());
							arena.setText(mtw.getLocation().getName().format(sh.getCup().getFormats().format("<*'arena_simple'*>")));
							date.setText(sdf.format(mtw.getDate().getTime()));

							updateMatches(matches);
							matchnr.setFocus();
						}
					} else {
						refreshMatch(null);
						arena.setText("");
						date.setText("");
						printNumber.setEnabled(false);
					}
				}
			});
		}

		// Prints the matches under the current prefix. It stays disabled until a lookup finds at
		// least one match.
		printNumber = cg.createControl(ColumnGrid.class, SWT.NONE, false).createControl(Button.class, SWT.NONE, false);
		printNumber.setText(T.T("Skriv ut matcher"));
		GUI.setImage(printNumber, "images/silk/printer.png");
		printNumber.setEnabled(false);
		printNumber.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Repeats the lookup with the same x stripping; standard-scheme text has no x, so
				// the same expression serves both schemes.
				List<Match> matches = getMatches.getEntities(Match.class, sh.getEdition(), sh.getSubCup(), escapeLiteral(matchnr.getText().replaceAll("x", "").trim()));
				if (!matches.isEmpty()){

					MatchTimeWrapper mtw = new MatchTimeWrapper(matches.get(0), sh.getEdition());
					SimpleDateFormat sdf = new SimpleDateFormat("EEE yyyy-MM-dd");
					// Title is arena name, " - ", then weekday and date of the first match, for
					// example "Sat 2021-07-24" after the arena.
					String title = mtw.getLocation().getName().format(sh.getCup().getFormats().format("<*'arena_simple'*>"));
					title += " - " + sdf.format(mtw.getDate().getTime());

					MatchesPrintWrapper mpw = new MatchesPrintWrapper(title, matches, sh.getCup());
					PrintReport pr = new PrintReport(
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
							"templates/matchreport_quad.xslt",
							"templates/arenas.xslt");
					// Passing null to getPrintData lets the wrapper choose its defaults.
					pr.addPrintData(mpw.getPrintData(null));

					PrintWizard wizard = new PrintWizard(pr);
					WizardDialog dialog = new WizardDialog(null);
					dialog.setWizard(wizard);
					dialog.open();
				}
			}
		});

		// Group tab: category, stage and division combos; choosing a division lists all its
		// matches.
		cg = new ColumnGrid(folder, SWT.NONE);

		groupTab.setControl(cg);

		g = cg.createControl(Group.class, SWT.NONE, true);
		g.setText(T.T("Visa matcher från grupp:"));
		InputGrid input = g.createBody(InputGrid.class, SWT.NONE);
		this.categoryViewer = input.createInputViewer(T.T("Klass:"), ComboViewer.class, SWT.READ_ONLY);
		// Categories load asynchronously through getCategories; the selection handler supplies the
		// edition and subcup parameters.
		categoryViewer.setContentProvider(new AsyncContentProvider(new EntityProvider<Category>(Category.class, getCategories, sh)));
		categoryViewer.setLabelProvider(new NameableLabelProvider("<'name'>", categoryViewer));

		this.stageViewer = input.createInputViewer(T.T("Stadie:"), ComboViewer.class, SWT.READ_ONLY);
		stageViewer.setContentProvider(new AsyncContentProvider(new StageProvider(sh)));

		stageViewer.setLabelProvider(new NameableLabelProvider("<'name'>", stageViewer));

		this.divisionViewer = input.createInputViewer(T.T("Grupp:"), ComboViewer.class, SWT.READ_ONLY);

		// Divisions come from getDivisions and are labelled by stage name followed by the
		// division_simple format.
		divisionViewer.setContentProvider(new EntityProvider<Division>(Division.class, getDivisions, sh));
		divisionViewer.setLabelProvider(new NameableLabelProvider("<'stage.name'> <*'division_simple'*>", divisionViewer, sh));
		divisionViewer.addSelectionChangedListener(new SelectionChangedListener<Division>(){

			@Override
			public void selectionChanged(Division object) {
				// A null selection empties the match list and disables printing, so the button
				// never prints without a division.
				if (object != null){
					List<Match> matches = getMatches2.getEntities(Match.class, object);
					updateMatches(matches);
					divisionPrint.setEnabled(true);
				} else {
					simpleBody.clear();
					divisionPrint.setEnabled(false);
				}
			}
		});

		divisionPrint = cg.createControl(ColumnGrid.class, SWT.NONE, false).createControl(Button.class, SWT.NONE, false);
		divisionPrint.setText(T.T("Skriv ut matcher"));
		GUI.setImage(divisionPrint, "images/silk/printer.png");
		divisionPrint.setEnabled(false);
		divisionPrint.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Prints the selected division; the data wrapper depends on whether it is a
				// league, playoff or conference.
				Division d = GUI.getSelection(divisionViewer);
				PrintReport pr = new PrintReport(
						"templates/divisions_mixed.xslt",
						"templates/divisions_mixed_compact.xslt",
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

				if (d instanceof League){
					pr.addPrintData(new LeaguePrintWrapper((League)d, sh.getCup(), sh.getEdition(), sh.getSubCup()).getPrintData());
				} else if (d instanceof Playoff) {
					// Playoffs get their own template list, which includes the playoff ladder and
					// leaves out the landscape player report.
					pr= new PrintReport(
							"templates/divisions_mixed.xslt",
							"templates/divisions_mixed_compact.xslt",
							"templates/matchReport.xslt",
							"templates/matchReport_soccer.xslt",
							"templates/matchReport_handball.xslt",
							"templates/matchReport_six.xslt",
							"templates/matchReport_players.xslt",
							"templates/matchReport_players_floorball.xslt",
							"templates/matchReport_double.xslt",
							"templates/matchReport_double_referees.xslt",
							"templates/matchreport_quad.xslt",
							"templates/playoff_ladder.xslt");

					pr.addPrintData(new PlayoffPrintWrapper((Playoff)d, sh.getCup(), sh.getEdition(), sh.getSubCup()).getPrintData());
				} else if (d instanceof Conference){
					// A division of any other type adds no print data, and the wizard opens with
					// just the templates.
					pr.addPrintData(new ConferencePrintWrapper((Conference)d, sh.getCup(), sh.getEdition(), sh.getSubCup()).getPrintData());

				}

				PrintWizard wizard = new PrintWizard(pr);
				WizardDialog dialog = new WizardDialog(null);
				dialog.setWizard(wizard);
				dialog.open();
			}
		});

		// Hooks the combos into the shared selection handler, so a category choice reloads stages
		// and divisions through their providers.
		sh.connect(categoryViewer);
		sh.connect(stageViewer);
		sh.addCategoryViewer(categoryViewer);
		sh.addStageViewer(stageViewer);
		sh.addViewer(divisionViewer);

		// Arenas
		cg = new ColumnGrid(folder, SWT.NONE);

		arenaTab.setControl(cg);

		cg = new ColumnGrid(folder, SWT.NONE);

		arenaTab.setControl(cg);

		g = cg.createControl(Group.class, SWT.NONE, true);
		g.setText(T.T("Visa matcher från spelplats:"));
		input = g.createBody(InputGrid.class, SWT.NONE);
		this.arenaViewer = input.createInputViewer(T.T("Spelplan"), ComboViewer.class, SWT.READ_ONLY);
		// Arenas of the edition, whose input show sets; the combo shows 25 rows at a time and
		// sorts by WeightUtil.arena.
		arenaViewer.setContentProvider(new EntityProvider<Arena>(Arena.class, getAllByEdition, sh));
		arenaViewer.setLabelProvider(new NameableLabelProvider("<*'arena_simple'*>", arenaViewer, sh));
		arenaViewer.getCombo().setVisibleItemCount(25);
		arenaViewer.addSelectionChangedListener(new SelectionChangedListener<Arena>(){

			@Override
			public void selectionChanged(Arena object) {
				refreshArena();
			}});
		arenaViewer.setSorter(new AsyncSorter(){

			@Override
			public Weight getWeight(Object object) {
				return WeightUtil.arena((Arena)object);
			}});

		this.dateViewer = input.createInputViewer(T.T("Datum:"), ComboViewer.class, SWT.READ_ONLY);
		// Days come from the edition's play days, set as input in show; either combo's change
		// calls refreshArena, which needs both to be chosen.
		dateViewer.setContentProvider(new ListContentProvider());
		dateViewer.setLabelProvider(new NameableLabelProvider("<'date' format='date(EEE)..up'> " + T.T("Dag") + " <'index'>", dateViewer));
		dateViewer.addSelectionChangedListener(new SelectionChangedListener<EditionDay>(){

			@Override
			public void selectionChanged(EditionDay object) {
				refreshArena();
			}});

		arenaPrint = cg.createControl(ColumnGrid.class, SWT.NONE, false).createControl(Button.class, SWT.NONE, false);
		arenaPrint.setText(T.T("Skriv ut matcher"));
		GUI.setImage(arenaPrint, "images/silk/printer.png");
		arenaPrint.setEnabled(false);
		// Prints the chosen arena's matches for the chosen day. It assumes both combos have a
		// selection, which holds because refreshArena enables the button only in that case.
		arenaPrint.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				PrintReport pr = new PrintReport(
						"templates/matches.xslt",
						"templates/matches_referees.xslt",
						"templates/matchReport_soccer.xslt",
						"templates/matchReport_handball.xslt",
						"templates/matchReport_six.xslt",
						"templates/matchReport.xslt",
						"templates/matchReport_players.xslt",
						"templates/matchReport_players_floorball.xslt",
						"templates/matchreport_landscape_players.xslt",
						"templates/matchReport_double.xslt",
						"templates/matchReport_double_referees.xslt",
						"templates/matchreport_quad.xslt",

						"templates/arenas.xslt");
				Arena arena = (Arena)GUI.getSelection(arenaViewer);
				EditionDay day = (EditionDay)GUI.getSelection(dateViewer);
				arenaPrint.setEnabled(true);
				// Matches come from the match cache for the arena and calendar day, and are
				// converted back to Match entities for the print wrapper.
				List<CachedMatch> matches = MatchCache.me().getArenaDayMatches(arena.getId(), day.getYear(), day.getMonth(), day.getDay());
				List<Match> _matches = Util.convertList(matches, new EntityWrapper.EntityWrapperConverter());

				SimpleDateFormat sdf = new SimpleDateFormat("EEE yyyy-MM-dd");
				String title = arena.getName().format(sh.getCup().getFormats().format("<*'arena_simple'*>"));
				title += " - " + sdf.format(day.getDate());

				MatchesPrintWrapper mpw = new MatchesPrintWrapper(title, _matches, sh.getCup());
				pr.addPrintData(mpw.getPrintData(null));

				PrintWizard wizard = new PrintWizard(pr);
				WizardDialog dialog = new WizardDialog(null);
				dialog.setWizard(wizard);
				dialog.open();
			}
		});

		group = grid.createControl(ExpandableGroup.class, SWT.NONE, false);
		group.setText(T.T("Skriv ut allt:"));
		cg = group.createBody(ColumnGrid.class, SWT.NONE);
		Button b = cg.createControl(Button.class, SWT.NONE, false);
		b.setText(T.T("Skriv ut spelschema..."));
		// PrintSelectionListener opens the printing of the whole schedule for the handler's
		// current selection.
		b.addSelectionListener(new PrintSelectionListener(sh));
		GUI.setImage(b, "images/silk/printer.png");

		// The cards group is left out for cups using the simple module; each click opens a new
		// closable tab holding a PenaltyGrid.
		if(!sh.getCup().uses(Cup.Modules.simple)){
			group = grid.createControl(ExpandableGroup.class, SWT.NONE, false);
			group.setText(T.T("Gula/Röda kort:"));
			cg = group.createBody(ColumnGrid.class, SWT.NONE);
			b = cg.createControl(Button.class, SWT.NONE, false);
			b.setText(T.T("Visa alla utdelade kort..."));
			b.addSelectionListener(new SelectionAdapter(){
				@Override
				public void widgetSelected(SelectionEvent arg0) {
					final TabItem item = tabFolder.createItem(T.T("Kort"), new SelectionAdapter(){});
					PenaltyGrid grid = new PenaltyGrid(tabFolder.getFolder(), SWT.NONE);
					grid.setSelectionHandler(sh);
					item.setControl(grid);
					tabFolder.setSelection(item);
				}});

		}
		// Unfinished-matches group: a query chooser, a checkbox for classes with hidden results, a
		// sort chooser and the table.
		group = grid.createControl(ExpandableGroup.class, SWT.NONE, true);
		group.setText(T.T("Matcher som vill ha resultat:"));
		cg = group.createBody(ColumnGrid.class, SWT.NONE);

		ig = cg.createControl(InputGrid.class, SWT.NONE, false);
		ig.removeMargins();

		unfinishedCombo = ig.createInputViewer(T.T("Visa:"), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
		unfinishedCombo.setContentProvider(new ArrayContentProvider());
		// The live-only choices appear only when the cup uses the live module; their labels double
		// as query keys in runTask.
		if (sh.getCup().uses(Cup.Modules.live)){
			unfinishedCombo.setInput(new String[]{UNFINISHED, NOT_LIVE, LIVE, NOT_PHONED, NOT_REPORTED});
		} else {
			unfinishedCombo.setInput(new String[]{UNFINISHED, NOT_PHONED, NOT_REPORTED});
		}
		// Preselects a choice so that the first refresh has a query to run; runTask returns early
		// while the combo is empty.
		ViewerHandler.select(unfinishedCombo);

		unfinishedCombo.addSelectionChangedListener(new SelectionChangedListener<String>(){
			@Override
			public void selectionChanged(String object) {
				refreshUnfinishedMatches();
			}});

		this.showNoResultsMatches = ig.createInputControl("", Button.class, SWT.CHECK);
		showNoResultsMatches.setText(T.T("Visa även klasser där resultat inte publiceras"));
		// Stores the checkbox in the user setting ShowNoResultsUnfinishedMatches and reloads only
		// when the value actually changed, which also stops show's setSelection from causing a
		// second reload.
		showNoResultsMatches.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				Setting s = Context.getContext().getUser().getSetting("ShowNoResultsUnfinishedMatches");
				if (s.isTrue(false) != showNoResultsMatches.getSelection()){
					s.set(showNoResultsMatches.getSelection());
					refreshUnfinishedMatches();
				}
			}
		});

		this.sortCombo = ig.createInputViewer(T.T("Sortera efter:"), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
		sortCombo.setContentProvider(new ArrayContentProvider());
		sortCombo.setInput(new String[]{SORT_MATCHNR, SORT_ARENA, SORT_TIME});

		sortCombo.addSelectionChangedListener(new SelectionChangedListener<String>(){
			@Override
			public void selectionChanged(String object) {
				// Only the sort key changes, so refreshing the table re-sorts the rows already
				// loaded, without another query.
				sortOrder = object;
				unfinished.refresh();
			}});

		unfinished = cg.createViewer(TableViewer.class, SWT.FULL_SELECTION | SWT.BORDER, true);

		unfinished.setContentProvider(new ExtraItemProvider(new DataSetContentProvider()){

		});
		// Sort weight per row map. Time sorts on the start millis; arena sorts on parent name,
		// name, index and index2 of the arena entity; anything else sorts on the match-number
		// prefix.
		unfinished.setSorter(new AsyncSorter(){

			@Override
			public Weight getWeight(Object object) {
				@SuppressWarnings("unchecked")
				Map<String, String> map = (Map<String, String>)object;
				if (sortOrder == SORT_TIME){
					return new Weight("", 0, Util.toLong(map.get("time")));
				} else if (sortOrder == SORT_ARENA){
					Arena arena = (Arena) ArenaImpl.SQL.getEntity(Util.toInt(map.get("id")));
					return new Weight(arena.getParent().getName().format("<'name'>"), arena.getName().format("<'name'>"), Util.toInt(arena.getName().format("<'index'>")),  Util.toInt(arena.getName().format("<'index2'>")));
				} else {
					// Prefix is day, month and arena rank, each padded to two digits, plus "--".
					// For example day 5, month 7, rank 3 gives "050703--".
					return new Weight(Util.pad(map.get("day"),"0",2) + Util.pad(map.get("month"),"0",2) + Util.pad(map.get("rank"),"0",2) +"--", 0, 0);
				}
			}});

		Table table = unfinished.getTable();
		TableColumn column = new TableColumn(table, SWT.NONE);
		column.setText(T.T("Matchnr"));
		// Under a non-standard numbering scheme the prefix column gets width 0, since that prefix
		// is built for the standard scheme.
		if (sh.getCup().getCustomMatchnumberScheme() == Cup.MatchnumberSchemes.standard){
			column.setWidth(60);
		} else {
			column.setWidth(0);
		}

		column = new TableColumn(table, SWT.NONE);
		column.setText(T.T("Datum"));
		column.setWidth(50);

		column = new TableColumn(table, SWT.NONE);
		column.setText(T.T("Spelplats"));
		column.setWidth(115);

		column = new TableColumn(table, SWT.NONE);
		column.setText(T.T("Antal"));
		column.setWidth(45);

		column = new TableColumn(table, SWT.NONE);
		column.setText(T.T("Matchstart"));
		column.setWidth(100);

		column = new TableColumn(table, SWT.NONE);
		column.setText(T.T("Klass"));
		column.setWidth(100);

		table.setHeaderVisible(true);

		// Each column maps a value from the row map. Only column 2 returns an Arena entity, which
		// the arena_simple format in the label-provider list then formats.
		unfinished.setLabelProvider(new NameableTableLabelProvider(unfinished, sh, "", "", "<*'arena_simple'*>", "", "", ""){
			@SuppressWarnings("unchecked")
			@Override
			protected Object getObject(Object object, int column) {
				Map<String, String> map = (Map<String, String>)object;
				if ( column == 0){
					// Same "050703--" style prefix as the sorter's default key, shown as the
					// match-number column.
					return Util.pad(map.get("day"),"0",2) + Util.pad(map.get("month"),"0",2) + Util.pad(map.get("rank"),"0",2) +"--";
				} else if (column == 1){
					return Util.pad(map.get("day"),"0",2) + "/" + Util.pad(map.get("month"),"0",2);
				} else if (column == 2){
					return ArenaImpl.SQL.getEntity(Util.toInt(map.get("id")));
				} else if (column == 3){
					return map.get("count");
				} else if (column == 4){
					// Start time is epoch millis as text, shown as HH:mm; " (live)" is added when
					// the live column is "1".
					long time = Util.toLong(map.get("time"));
					if ("1".equals(map.get("live"))){
						return new SimpleDateFormat("HH:mm").format(new Date(time)) + " (live)";
					} else {
						return new SimpleDateFormat("HH:mm").format(new Date(time));
					}
				} else if (column == 5){
					String cats = map.get("categories");
					if (cats.length() > 2){
						// Drops the first and last character of the aggregated text and spaces the
						// commas, so "{P12,F14}" becomes "P12, F14"; text of two characters or
						// fewer shows as empty.
						return cats.substring(1, cats.length() - 1).replace(",", ", ");
					} else {
						return "";
					}
				}
				return "??";
			}
		});

		// For users restricted to certain arenas, rows for arenas they cannot access are hidden.
		if (UserArenaLimitation.isLimited(Context.getContext().getUser())){
			unfinished.addFilter(new ViewerFilter(){

				@SuppressWarnings("unchecked")
				@Override
				public boolean select(Viewer viewer, Object parentElement, Object element) {
					HashMap<String, String> map = (HashMap<String, String>)element;
					int arenaId = Util.toInt(map.get("id"));
					Arena arena = EntityFactory.get(arenaId, ArenaImpl.class);
					return UserArenaLimitation.currentUserHasAccessToArena(arena);
				}});
		}

		unfinished.addSelectionChangedListener(new SelectionChangedListener<Map<String, String>>(){
			@Override
			public void selectionChanged(Map<String, String> map) {
				// When no edition day matches the row's day index, the row's match-number prefix
				// is written into the number field, whose modify listener performs the lookup.
				// Otherwise the arena tab is set to that day and arena.
				if (map != null){
					Arena a = (Arena)ArenaImpl.SQL.getEntity(Util.toInt(map.get("id")));
					EditionDay day = sh.getEdition().getEditionDay(Util.toInt(map.get("dayindex")));
					if (day == null){
						String mnr = Util.pad(map.get("day"),"0",2) + Util.pad(map.get("month"),"0",2) + Util.pad(map.get("rank"),"0",2);
						matchnr.setText(mnr);
					} else {
						// The arena is cleared before the day is set. When the day change calls
						// refreshArena, it then sees no arena and only disables printing, instead
						// of loading the old arena for the new day.
						arenaViewer.setSelection(new StructuredSelection());
						dateViewer.setSelection(new StructuredSelection(day));
						arenaViewer.setSelection(new StructuredSelection(a));

						folder.setSelection(arenaTab);
						// Explicit reload, as setting the same arena again may not report a
						// change.
						refreshArena();
					}
				}
			}});

		warningGroup = grid.createControl(ExpandableGroup.class, SWT.NONE, false);
		warningGroup.setText(T.T("Varningar (Inga varningar just nu)"));
		// Any resize by the user locks the expanded state against the automatic toggling in
		// refreshUnfinishedMatches.
		warningGroup.addResizeListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				lockExpandedState  = true;
			}});
		cg = warningGroup.createBody(ColumnGrid.class, SWT.NONE);
		// Warnings table, 250 pixels high; its rows are ResultWarning objects.
		warnings = cg.createViewer(TableViewer.class, SWT.FULL_SELECTION | SWT.BORDER, true, 250);
		warnings.setContentProvider(new ListContentProvider());
		table = warnings.getTable();

		column = new TableColumn(table, SWT.NONE);
		column.setText(T.T("Fel"));
		column.setWidth(150);

		column = new TableColumn(table, SWT.NONE);
		column.setText(T.T("Klass/Grupp"));
		column.setWidth(120);

		column = new TableColumn(table, SWT.NONE);
		column.setText(T.T("Matchnr"));
		if (sh.getCup().getCustomMatchnumberScheme() == Cup.MatchnumberSchemes.standard){
			column.setWidth(60);
		} else {
			column.setWidth(0);
		}

		table.setHeaderVisible(true);

		// Columns show the warning description, the division as category short name plus
		// division_short, and the match number; the last column is hidden under non-standard
		// numbering.
		warnings.setLabelProvider(new NameableTableLabelProvider(warnings, sh, "", "<'category.shortName'> <*'division_short'*>", "<'nr'>"){
			@Override
			protected Object getObject(Object object, int column) {
				ResultWarning warning = (ResultWarning)object;
				if (column == 0){
					return warning.getDescription();
				} else if (column == 1){
					return warning.getDivision();
				} else { // 2
					return warning.getMatch();
				}
			}
		});

		// One listener per warning kind: a tied playoff shows that match, while a tied group or
		// tied best-rank group opens a match table for it.
		warnings.addSelectionChangedListener(new SelectionChangedListener<TiedPlayoffWarning>(){
			@Override
			public void selectionChanged(TiedPlayoffWarning tpw) {
				if (tpw != null){
					refreshMatch(tpw.getMatch());
				}
			}});

		warnings.addSelectionChangedListener(new SelectionChangedListener<TiedGroupWarning>(){

			@Override
			public void selectionChanged(TiedGroupWarning tpw) {
				if (tpw != null){
					createMatchTable(tabFolder, tpw.getDivision());
				}
			}});

		warnings.addSelectionChangedListener(new SelectionChangedListener<TiedStageGroupWarning>(){

			@Override
			public void selectionChanged(TiedStageGroupWarning tpw) {
				if (tpw != null){
					createMatchTable(tabFolder, tpw.getBestRankConference());
				}
			}});

		// Starts collapsed; the first reload expands the group if there are warnings and the user
		// has not resized it yet.
		warningGroup.setExpanded(false);
		refreshUnfinishedMatches();
		// Selecting a sort choice here sets sortOrder through its listener, so the table is sorted
		// by it from the start.
		ViewerHandler.select(sortCombo);
		return grid;
	}

	@SuppressWarnings("unused")
	private Control createMatchTable(final TabFolderWithClose parent, Division division) {
		ColumnGrid cg = new ColumnGrid(parent.getFolder(), SWT.NONE);
		cg.setMargin(12);
		RowGrid rg = cg.createControl(RowGrid.class, SWT.NONE, false);

		// Clones the handler so this tab's pickers move independently of the main panel and of
		// other open tabs.
		final SelectionHandler sh = this.sh.clone();
		CLabel l = rg.createControl(CLabel.class, SWT.NONE, false);
		l.setText(T.T("Klass:"));
		ComboViewer categoryViewer = rg.createViewer(ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY, true, 48);
		l = rg.createControl(CLabel.class, SWT.NONE, false);
		l.setText(T.T("Stadie:"));
		ComboViewer stageViewer = rg.createViewer(ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY, true, 48);
		l = rg.createControl(CLabel.class, SWT.NONE, false);
		l.setText(T.T("Grupp:"));
		ComboViewer divisionViewer = rg.createViewer(ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY, true, 48);

		// The combos are wired to the cloned handler through setupViewers.
		setupViewers(sh, categoryViewer, stageViewer, divisionViewer);

		l = rg.createControl(CLabel.class, SWT.RIGHT, true);

		Icon i = rg.createControl(Icon.class, SWT.NONE, false);

		GUI.setImage(i, "images/silk/magnifier.png");
		final Text search = rg.createControl(Text.class, SWT.BORDER, false, 150);
		final LoadingSpinner spinner =  rg.createControl(LoadingSpinner.class, SWT.WRAP, false);
		spinner.setVisible(false);
		final ComboViewer searchResults = rg.createViewer(ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY, false, 150);
		searchResults.setContentProvider(new ListContentProvider());
		searchResults.getCombo().setVisibleItemCount(30);
		searchResults.setLabelProvider(new AsyncLabelProvider(searchResults, new StandardLabelProvider(){

			@Override
			public String getText(Object element) {
				if (element == null){
					return "";
				} else {
					return ((MatchTableContent)element).getLabel();
				}
			}}));

		// Each keystroke restarts the search with the new text and shows the spinner; the task
		// fills searchResults and is given the spinner so it can hide it.
		final AsyncSearchTask searchTask = new AsyncSearchTask(searchResults, sh);
		searchTask.setSpinner(spinner);
		search.addModifyListener(new ModifyListener(){
			@Override
			public void modifyText(ModifyEvent arg0) {
				searchTask.setQuery(search.getText());
				spinner.setVisible(true);
				searchTask.start("SchedulingPart.Search");
			}});

		final ImageButton show = rg.createControl(ImageButton.class, SWT.NONE, false);
		show.setToolTipText(T.T("Visa matcher"));
		show.setImage("images/silk/accept.png");

		l = rg.createControl(CLabel.class, SWT.NONE, false);

		final ImageButton print = rg.createControl(ImageButton.class, SWT.NONE, false);
		print.setToolTipText(T.T("Skriv ut tabell"));
		print.setImage("images/silk/printer.png");

		// Standings table starts hidden and collapsed; the conference and best-rank listeners
		// below show it and the other selections collapse it again.
		final ConferenceResultTable crt = cg.createViewer(ConferenceResultTable.class, SWT.BORDER, false, 200);
		crt.setSelectionHandler(sh);
		((GridData)crt.getControl().getLayoutData()).heightHint = -30;

		crt.getControl().setVisible(false);
		/**
		 * Conference fixing with SelectioNAdapter
		 */
		RowGrid conferenceButtons = cg.createControl(RowGrid.class, SWT.NONE, false);
		((GridData)conferenceButtons.getLayoutData()).heightHint = -30;
		// Opens a dialog to fix the order of tied teams, then shows the tie warning if the
		// division is finished and still has tied teams.
		final Button fixedResultButton  = conferenceButtons.createControl(Button.class, SWT.NONE, false);

		((GridData)fixedResultButton.getLayoutData()).grabExcessVerticalSpace = false;
		((GridData)fixedResultButton.getLayoutData()).verticalAlignment = SWT.CENTER;
		final Icon warningIcon = conferenceButtons.createControl(Icon.class, SWT.NONE, false);
		warningIcon.setBackgroundImage(GUI.loadImage("images/silk/warning.png", false));
		warningIcon.setVisible(false);
		final CLabel warningLabel = conferenceButtons.createControl(CLabel.class, SWT.WRAP, true);
		warningLabel.setText(T.T("Två lag hamnar på samma plats med den nuvarande resultatsorteringen.\nFör att lagen ska gå vidare måste du sätta en fast resultatordning"));
		warningLabel.setVisible(false);


		GUI.setImage(fixedResultButton, "images/silk/table.png");
		fixedResultButton.setText(T.T("Ordna lagen i gruppen i en fast resultatordning..."));

		fixedResultButton.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				Division d = (Division)GUI.getSelection(divisionViewer);
				if (d instanceof Conference){
					ActionTitleAreaDialog dialog = new FixTeamRankDialog((Conference)d);
					// The change is started only when the dialog ends with OK; the task runs with
					// a plain ProgressAdapter.
					if (dialog.open() == Window.OK){
						dialog.getTask().start(new ProgressAdapter());
					}

					if (d.isFinished() && ((Conference)d).hasTiedTeams()){
						warningIcon.setVisible(true);
						warningLabel.setVisible(true);
					} else {
						warningIcon.setVisible(false);
						warningLabel.setVisible(false);
					}
				} else {
					// Any division that is not a Conference is cast to BestRankConference; the
					// button is visible only after a conference or a best-rank selection.
					ActionTitleAreaDialog dialog = new FixStageTeamRankDialog((BestRankConference)d);
					if (dialog.open() == Window.OK){
						dialog.getTask().start(new ProgressAdapter());
					}

					if (d.isFinished() && ((BestRankConference)d).hasTiedTeams()){
						warningIcon.setVisible(true);
						warningLabel.setVisible(true);
					} else {
						warningIcon.setVisible(false);
						warningLabel.setVisible(false);
					}
				}

			}});

		// Match table for the tab; a double click on a match opens its detailed scoreboard tab.
		final MatchResultTable table = cg.createViewer(MatchResultTable.class, SWT.BORDER, true);
		table.setSelectionHandler(sh);
		table.getTable().addMouseListener(new MouseAdapter(){

			@Override
			public void mouseDoubleClick(MouseEvent e) {
				Match match = GUI.getSelection(table);
				if (match != null){
					createAdvancedScoreboard(match);
				}
			}});
		table.setEdition(sh.getEdition(), sh.getSubCup());

		/**
		 * 
		 * Crossref
		 */
		table.addSelectionChangedListener(new SelectionChangedListener<Match>(){

			@Override
			public void selectionChanged(Match object) {
				crt.highlight(object);
			}});

		crt.addSelectionChangedListener(new SelectionChangedListener<ConferenceTeamWrapper>(){

			@Override
			public void selectionChanged(ConferenceTeamWrapper object) {

				if (object == null){
					table.highlight(null);
				} else {
					table.highlight(object.getTeam());
				}
			}});
		print.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				table.print();
			}});
		// The tab is created before the listeners so they can rename it; it starts with a
		// placeholder title until a division or search result is chosen.
		final TabItem item = tabFolder.createItem(T.T("Ny tabell"), new SelectionAdapter(){

			@Override
			public void widgetSelected(SelectionEvent e) {
				
			}});

		// Forwards every division choice to the match table so it lists that division's matches.
		divisionViewer.addSelectionChangedListener(new ForwardSelectionListener(table));
		// For a conference, loads and shows the standings with the fixed-order button and updates
		// the tie warning. Redraw is paused so the layout change shows at once.
		divisionViewer.addSelectionChangedListener(new SelectionChangedListener<Conference>(){

			@Override
			public void selectionChanged(Conference object) {

				if (object != null){
					parent.setRedraw(false);
					crt.setInput(object);
					((GridData)crt.getControl().getLayoutData()).heightHint = 200;
					((GridData)conferenceButtons.getLayoutData()).heightHint = -1;
					crt.getControl().setVisible(true);
					fixedResultButton.setText(T.T("Ordna lagen i gruppen efter en fast resultatordning..."));
					if (object.isFinished() && object.hasTiedTeams()){
						warningIcon.setVisible(true);
						warningLabel.setVisible(true);
					} else {
						warningIcon.setVisible(false);
						warningLabel.setVisible(false);
					}
					cg.layout();

					parent.setRedraw(true);
				}
			}});

		// A playoff has no standings, so the table and the button row are collapsed again.
		divisionViewer.addSelectionChangedListener(new SelectionChangedListener<Playoff>(){

			@Override
			public void selectionChanged(Playoff object) {
				parent.setRedraw(false);
				((GridData)crt.getControl().getLayoutData()).heightHint = -30;
				((GridData)conferenceButtons.getLayoutData()).heightHint = -30;

				crt.getControl().setVisible(false);
				cg.layout();
				parent.setRedraw(true);
			}});

		// For a best-rank group, the standings and a button text carrying the rank are shown, and
		// the tie warning is updated.
		divisionViewer.addSelectionChangedListener(new SelectionChangedListener<BestRankConference>(){

			@Override
			public void selectionChanged(BestRankConference object) {

				if (object != null){
					parent.setRedraw(false);
					crt.setInput(object);
					((GridData)crt.getControl().getLayoutData()).heightHint = 200;
					((GridData)conferenceButtons.getLayoutData()).heightHint = -1;

					crt.getControl().setVisible(true);
					fixedResultButton.setText(T.T("Ordna bästa X\\:orna efter en fast resultatordning...", object.getRank()));
					if (object.isFinished() && object.hasTiedTeams()){
						warningIcon.setVisible(true);
						warningLabel.setVisible(true);
					} else {
						warningIcon.setVisible(false);
						warningLabel.setVisible(false);
					}
					cg.layout();
					parent.setRedraw(true);
				}
			}});

		// Tab title follows the division, in the division_simple format plus category short name,
		// or a generic title when cleared.
		divisionViewer.addSelectionChangedListener(new SelectionChangedListener<Division>(){
			@Override
			public void selectionChanged(Division object) {
				if (object == null){
					parent.setTabText(item, T.T("Matchtabell"));
				} else {
					parent.setTabText(item, object.getName().format(
							sh.getCup().getFormats().format("<*'division_simple'*> <'category.shortName'>")));
				}
			}});

		// Loads the chosen search result into the match table, names the tab after it and
		// collapses the standings, which apply only to divisions.
		show.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				MatchTableContent result = GUI.getSelection(searchResults);

				if (result != null){
					table.setInput(result);

					table.setTitle(result.getLabel());
					parent.setTabText(item, result.getLabel());
					parent.setRedraw(false);
					((GridData)crt.getControl().getLayoutData()).heightHint = -30;
					((GridData)conferenceButtons.getLayoutData()).heightHint = -30;

					crt.getControl().setVisible(false);
					cg.layout();
					parent.setRedraw(true);
				}
			}});

		// Pressing Enter in the search box does the same as the show button.
		search.addListener(SWT.DefaultSelection, new Listener(){

			@Override
			public void handleEvent(Event arg0) {
				MatchTableContent result = GUI.getSelection(searchResults);
				if (result != null){
					table.setTitle(result.getLabel());
					table.setInput(result);

					parent.setTabText(item, result.getLabel());
					parent.setRedraw(false);
					((GridData)crt.getControl().getLayoutData()).heightHint = -30;
					((GridData)conferenceButtons.getLayoutData()).heightHint = -30;

					crt.getControl().setVisible(false);
					cg.layout();
					parent.setRedraw(true);
				}
			}});

		item.setControl(cg);
		tabFolder.setSelection(item);

		// With no division, focus goes to the category combo. Otherwise category, stage and
		// division are selected in that order, because the division list is queried by the chosen
		// category and stage.
		if (division == null){
			categoryViewer.getCombo().setFocus();
		} else {
			categoryViewer.setSelection(new StructuredSelection(division.getLocalCategory().getCategory()));
			stageViewer.setSelection(new StructuredSelection(division.getStage()));
			divisionViewer.setSelection(new StructuredSelection(division));
			table.getTable().setFocus();
		}

		return cg;
	}

	/**
	 * Reloads the unfinished-matches table and the warning list on an AsyncTask: runTask queries
	 * off the UI thread, then updateGUI applies the results.
	 */
	private void refreshUnfinishedMatches() {

		new AsyncTask(){
			private DataSet ds;
			private List<ResultWarning> warnings;

			@Override
			protected void updateGUI() {
				// ds stays null if runTask returned early or failed, and the table is then given
				// null input. The warning list changes only when warnings were computed.
				unfinished.setInput(ds);
				unfinished.refresh();
				if (warnings != null){
					ResultProgramPart.this.warnings.setInput(warnings);
					if (!lockExpandedState){
						ResultProgramPart.this.warningGroup.setExpanded(!warnings.isEmpty());
					}
					// Group title shows the warning count, and the group expands only when
					// warnings exist and the user has not resized it.
					warningGroup.setText(T.T("Varningar (X varning(ar)):", T.nr(warnings.size())));
				}
			}

			@Override
			protected void runTask() {
				try {
				String whatToShow = GUI.getSelection(unfinishedCombo);
				// Nothing is queried while the chooser has no selection.
				if (whatToShow == null){ return; }
				// Current time converted with the cup's time zone before the query compares it
				// with match start times.
				long now = Util.moveFromTimeZone(System.currentTimeMillis(), Context.getContext().getCup().getTimeZone().getID());
				System.err.println(now - System.currentTimeMillis());
				Setting s = Context.getContext().getUser().getSetting("ShowNoResultsUnfinishedMatches");
				boolean showNoResultsMatches = s.isTrue(false);
				if (whatToShow.equals(UNFINISHED)){
					// The cutoff 24*3600*1000 is 86,400,000 ms, one day, so only matches starting
					// within the last day are listed.
					ds = getUnfinishedMatches.runQuery(sh.getEdition(), sh.getSubCup(), now, now, now - (24*3600*1000), showNoResultsMatches ? 1 : 0);
				} else if (whatToShow.equals(NOT_LIVE)){
					ds = getMatchesNotLive.runQuery(sh.getEdition(), sh.getSubCup(),now, now - (24*3600*1000), showNoResultsMatches ? 1 : 0);
				} else if (whatToShow.equals(LIVE)){
					ds = getMatchesLive.runQuery(sh.getEdition(), sh.getSubCup());
				} else if (whatToShow.equals(NOT_PHONED)){
					ds = getMatchesNotPhoned.runQuery(sh.getEdition(), sh.getSubCup());
				} else if (whatToShow.equals(NOT_REPORTED)){
					ds = getMatchesNotReported.runQuery(sh.getEdition(), sh.getSubCup());
				}
				// Builds the warning list in a fixed order: tied playoff matches read back through
				// the match cache, then tied groups, then tied best-rank ranks.
				warnings = ResultWarning.tiedPlayoffMatches(MatchCache.me().readMatches(getTiedPlayoffMatches.runQuery(sh.getEdition(), sh.getSubCup())));
				warnings.addAll(ResultWarning.tiedGroups(getTiedGroups.getEntities(Conference.class, sh.getEdition(), sh.getSubCup())));
				warnings.addAll(ResultWarning.tiedStageGroups(getTiedStageGroups.runQuery(sh.getEdition(), sh.getSubCup()), sh.getEdition(), sh.getSubCup()));

				} catch (Exception e){
					e.printStackTrace();
				}
			}}.start();
		}

	/**
	 * Shows a single match in the list; null only disables the print button and leaves the list as
	 * it is.
	 */
	void refreshMatch(Match match) {
		printNumber.setEnabled(match != null);
		if (match != null){

			List<Match> list = new ArrayList<Match>();
			list.add(match);
			updateMatches(list);
		}
	}

	/**
	 * Loads the matches of the selected arena and day from the match cache; printing is enabled
	 * only when both are chosen.
	 */
	private void refreshArena() {
		Arena arena = GUI.getSelection(arenaViewer);
		EditionDay day = GUI.getSelection(dateViewer);
		if (arena != null && day != null){
			arenaPrint.setEnabled(true);
			List<CachedMatch> matches = MatchCache.me().getArenaDayMatches(arena.getId(), day.getYear(), day.getMonth(), day.getDay());
			updateMatches(Util.convertList(matches, new EntityWrapper.EntityWrapperConverter()));
		} else {
			arenaPrint.setEnabled(false);
		}
	}

	/**
	 * Rebuilds the list with one Scoreboard per match, in the given order, with redraw off during
	 * the rebuild. Each scoreboard's advanced link opens the detailed tab for its match.
	 */
	private void updateMatches(List<Match> matches) {
		simpleBody.setRedraw(false);

		simpleBody.clear();
		Control firstToShow = null;
		for (final Match m : matches) {

			Scoreboard sb = simpleBody.createControl(Scoreboard.class, SWT.NONE, false);

			sb.setMatch(m, sh);

			// Remembers the first unfinished match, so that after layout the view scrolls to where
			// results are still missing.
			if (firstToShow == null && !m.isFinished()){
				firstToShow = sb;
			}

			sb.addAdvancedSelectionListener(new SelectionAdapter(){

				@Override
				public void widgetSelected(SelectionEvent e) {
					createAdvancedScoreboard(m);
				}});
		}
		// Switches to the list tab before layout, so the scroll position is computed on the
		// visible control.
		tabFolder.setSelection(simpleItem);

		simpleBody.getParent().layout();
		simpleBody.layout();
		simpleBody.setRedraw(true);
		if (firstToShow != null){
			((ScrolledComposite)simpleBody.getParent()).scrollTo(firstToShow.getLocation().y);
		}

	}

	/**
	 * Opens a closable tab named after the match number. It holds an AdvancedScoreBoard when the
	 * cup uses live or the rule template registers green cards, and a PlayerScoreBoard otherwise;
	 * the tab title follows later match changes.
	 */
	public void createAdvancedScoreboard(Match m) {
		if (sh.getCup().uses(Cup.Modules.live) || m.getRuleTemplate().registerGreenCards()){
			final TabItem tab = tabFolder.createItem(m.getMatchNumber().getMatchNr(), new SelectionAdapter(){

				@Override
				public void widgetSelected(SelectionEvent e) {

				}});
			AdvancedScoreBoard asb = new AdvancedScoreBoard(tabFolder.getFolder(), SWT.NONE);
			tab.setControl(asb);
			tabFolder.setItem(tab);
			asb.setMatch(m, sh);
			asb.layout();
			asb.addSelectionChangedListener(new SelectionChangedListener<Match>(){
				@Override
				public void selectionChanged(Match object) {
					tabFolder.setTabText(tab, object.getMatchNumber().getMatchNr());
				}});
		} else {
			final TabItem tabb = tabFolder.createItem(m.getMatchNumber().getMatchNr(), new SelectionAdapter(){

				@Override
				public void widgetSelected(SelectionEvent e) {

				}});

			PlayerScoreBoard psb = new PlayerScoreBoard(tabFolder.getFolder(), SWT.NONE);
			tabb.setControl(psb);
			tabFolder.setItem(tabb);
			psb.setMatch(m, sh);
			psb.layout();

			psb.addSelectionChangedListener(new SelectionChangedListener<Match>(){
				@Override
				public void selectionChanged(Match object) {
					tabFolder.setTabText(tabb, object.getMatchNumber().getMatchNr());
				}});
		}
	}

	/**
	 * Always allows the part to be closed.
	 */
	@Override
	public boolean dispose() {
		return true;
	}

	@Override
	protected void doRefresh() {
		if (sh.getSubCup() == null || sh.getEdition() == null){
			return;
		} else {
		}
	}

	@Override
	public Color getButtonColor() {
		return GUI.getSystemTriade()[1];
	}

	@Override
	public String getButtonLabel() {
		return T.T("Resultat");
	}
	@Override
	protected Image loadImage() {
		return null;
	}

	/**
	 * Resets the panel when it is shown: clears the list and whichever labels this numbering
	 * scheme created, reloads arenas and play days for the current edition, syncs the checkbox
	 * with the user setting and reloads unfinished matches.
	 */
	@Override
	public void show() {
		simpleBody.clear();

		if (arena != null){
			arena.setText("");
		}
		if (date != null){
		date.setText("");
		}
		if (categoryText != null) {
			categoryText.setText("");
		}
		if (groupText != null) {
			groupText.setText("");
		}
		refresh();
		selectedArena = null;
		arenaViewer.setInput(sh.getEdition());
		dateViewer.setInput(sh.getEdition().getPlayDays());
		// Selects a day so that choosing an arena alone is enough to load matches.
		ViewerHandler.select(dateViewer);
		
		Setting s = Context.getContext().getUser().getSetting("ShowNoResultsUnfinishedMatches");
		showNoResultsMatches.setSelection(s.isTrue(false));
		
		refreshUnfinishedMatches();
	}

	/**
	 * Wires the three match-table combos to a handler. Categories of the Registration type are
	 * hidden. For a conference stage, the division list ends with that stage's best-rank groups;
	 * the combos are then connected so the handler cascades category and stage changes.
	 */
	private static void setupViewers(final SelectionHandler sh, ComboViewer categoryViewer, ComboViewer stageViewer, final ComboViewer divisionViewer) {
		categoryViewer.setContentProvider(new ExtraItemProvider(new EntityProvider<Category>(Category.class, query01, sh)){

			@Override
			public Object[] getFirst() {
				// No extra entries before the queried categories, and the same holds for stages
				// below.
				return new Object[] {};
			}});
		categoryViewer.addFilter(new ViewerFilter(){

			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element) {
				Category c = (Category)element;
				return c.getLocal(sh.getSubCup(), sh.getEdition()).getCategoryType() != LocalCategoryImpl.CategoryType.Registration;
			}});

		categoryViewer.getCombo().setVisibleItemCount(20);
		categoryViewer.setLabelProvider(new NameableLabelProvider("<'name'>", categoryViewer));

		stageViewer.setContentProvider(new ExtraItemProvider(new StageProvider(sh)){

			@Override
			public Object[] getFirst() {
				return new Object[] {};
			}});
		stageViewer.setLabelProvider(new NameableLabelProvider("<'name'>", stageViewer));


		divisionViewer.setContentProvider(new ExtraItemProvider(new EntityProvider<Division>(Division.class, query02, sh)){

			@Override
			public Object[] getLast(Object input) {
				// The provider input is an array of category, subcup, edition and stage in that
				// order; best-rank entries are added only when the stage is a ConferenceStage.
				Object[] inputs = (Object[])input;
				Category category = (Category)inputs[0];
				SubCup subcup = (SubCup)inputs[1];
				Edition edition = (Edition)inputs[2];
				Stage stage = (Stage)inputs[3];
				if (stage instanceof ConferenceStage){
					ConferenceStage conferenceStage = (ConferenceStage)stage;
					return conferenceStage.getBestRankCategories(edition, subcup, category).toArray();
				} else {
					return new Object[0];
				}
			}});
		// Divisions are labelled in the division_simple format, followed by the area name in
		// brackets when there is one.
		divisionViewer.setLabelProvider(new NameableLabelProvider("<*'division_simple'*><'area.name' pre=' (' post=')'>", divisionViewer, sh));
		divisionViewer.getCombo().setVisibleItemCount(40);

		sh.connect(categoryViewer);
		sh.connect(stageViewer);
		sh.addCategoryViewer(categoryViewer);
		sh.addStageViewer(stageViewer);
		sh.addViewer(divisionViewer);
	}

	/**
	 * Handler-facing viewer whose refresh reloads the unfinished matches and warnings; it reports
	 * the body's tab folder as its control.
	 */
	public class SimpleViewer extends renterio.providers.label.SimpleViewer {

		@Override
		public Control getControl() {
			return tabFolder;
		}

		@Override
		public void refresh() {
			refreshUnfinishedMatches();
		}

	}

}
