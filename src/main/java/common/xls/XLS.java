/*
 * Builds Excel (HSSF, .xls) workbooks of tournament match schedules, referee assignments and
 * disciplinary cards. Every public export method except exportCards wraps its arguments in a
 * nested Task, runs it through TaskManager with a ClientTaskProgressListener around the caller's
 * listener, and takes the HSSFWorkbook out of the HSSFWorkbookResult the task returns. The list
 * tasks build their cell styles once per workbook, write a bold header row and then one row per
 * match. They resolve each match's location through getLocation before comparing it with the
 * selected arenas. The grid task instead lays out arenas as blocks of rows against start times as
 * columns, with one sub-row per referee position.
 */
package common.xls;

import common.CountMap;
import common.HashMatrix;
import common.ProgressListener;
import common.T;
import common.Util;
import common.cache.Cached;
import common.cache.Taints;
import common.name.Format;
import common.sort.Weight;
import common.task.ClientTaskProgressListener;
import common.task.Local;
import common.task.LocalWhenDeveloping;
import common.task.Task;
import common.task.TaskListener;
import common.task.TaskManager;
import common.task.TaskProgressListener;
import common.task.TaskResult;

import db.Filter;
import db.Query;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.common.iface.Location;
import modules.cup.iface.Category;
import modules.cup.iface.Division;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.Match;
import modules.cup.iface.Stage;
import modules.cup.iface.SubCup;
import modules.cup.iface.TournamentPenalty;
import modules.cup.impl.MatchImpl;
import modules.cup.impl.RedCard;
import modules.cup.impl.RuleTemplateImpl;
import modules.cup.impl.TournamentPenaltyImpl;
import modules.cup.impl.YellowCard;
import modules.cup.wrap.MatchTimeWrapper;
import modules.referee.iface.Referee;
import modules.referee.iface.Referee.RefereePositions;
import modules.schedule.iface.Arena;
import modules.schedule.iface.Size;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFComment;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFPatriarch;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BuiltinFormats;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.WorkbookUtil;

public class XLS {
	@Cached({Taints.schedule, Taints.location})
	@Filter("entityId = %d")
	private static final Query getLocations = new Query(XLS.class, 0, "" +
			"SELECT locs.*, ents.entityId " +
			"\tFROM public.entityView_locations AS locs, " +
			"\tsched.scheduleEntities AS ents," +
			"\tcm.rel_editionLocations AS el\n" +
			"  WHERE locs.id = ents.locationId AND" +
			"\t\t locs.id = el.locationId AND" +
			"\t\t el.editionId = %d ");

	/**
	 * Runs the per-category export as a task and returns the workbook from its result. The cast
	 * holds because ExportMatchesByCategory.run returns an HSSFWorkbookResult.
	 */
	public static HSSFWorkbook exportMatchesByCategory(Edition edition, SubCup subcup, List<Category> categories, List<Stage> stages, List<EditionDay> days, List<Arena> arenas, ProgressListener pl)
	{
		HSSFWorkbookResult result = (HSSFWorkbookResult)TaskManager.me().run(new ExportMatchesByCategory(edition, subcup, categories, stages, days, arenas), new ClientTaskProgressListener(pl));
		return result.getWorkbook();
	}

	/**
	 * Writes one sheet per selected category, with a row for each match in the selected stages.
	 * The fields hold the constructor arguments until run reads them.
	 */
	@LocalWhenDeveloping
	public static class ExportMatchesByCategory extends Task
	{
		private static final long serialVersionUID = 193582352509517298L;

		private Edition edition;
		private SubCup subcup;
		private List<Category> categories;
		private List<Stage> stages;
		private List<EditionDay> days;
		private List<Arena> arenas;

		public ExportMatchesByCategory(Edition edition, SubCup subcup, List<Category> categories, List<Stage> stages, List<EditionDay> days, List<Arena> arenas)
		{
			this.edition = edition;
			this.subcup = subcup;
			this.categories = categories;
			this.stages = stages;
			this.days = days;
			this.arenas = arenas;
		}

		@Override
		public TaskResult run(TaskListener listener) throws Exception {

			// Progress is nested: the outer phase counts one unit per category, and each category
			// opens an inner phase of size zero that is closed before work(1) advances the outer
			// phase.
			TaskProgressListener pl = new TaskProgressListener(listener);
			HSSFWorkbook workbook = new HSSFWorkbook();

			// The format strings are resolved once from the cup's formats and reused for every
			// row's name formatting.
			Format formats = edition.getCup().getFormats();
			String divisionFormat = formats.format("<*'division_simple'*>");
			String homeTeamFormat =  formats.format("<*format='source(home)' 'matchActor_simple'*>");
			String awayTeamFormat =  formats.format("<*format='source(away)' 'matchActor_simple'*>");
			String roundFormat =  formats.format("<*format='source(round)' 'round_simple'*>");
			String arenaFormat = formats.format("<*'arena_simple'*>");


			// Styles are created once per workbook and shared by all cells. The unlocked style
			// here is the outer class's yellow-filled, grey-bordered one.
			HSSFCellStyle unlocked = createUnlockedStyle(workbook);

			HSSFCellStyle header = createHeaderStyle(workbook);


			pl.begin(T.T("Exporterar klasser"), T.T("Går igenom varje klass..."), categories.size());

			for (Category category: categories)
			{
				pl.begin(T.T("Exporterar X", category.getName().get("name")), "", 0);

				// createSafeSheetName turns the category short name into a legal sheet name.
				// createSheet rejects a duplicate name, so two categories whose sanitised short
				// names match would make the task fail.
				HSSFSheet sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(category.getName().get("shortName")));

				sheet.createRow(0);

				// i is the running column index. The two player columns appear only for individual
				// sports, which shifts the columns after them. For team sports the day, time and
				// arena headers land in columns 6, 7 and 8; for individual sports they land in 8,
				// 9 and 10.
				int i = 0;
				styled(header, sheet.getRow(0).createCell(i++)).setCellValue(T.T("Match-ID"));
				styled(header, sheet.getRow(0).createCell(i++)).setCellValue(T.T("MatchNr"));
				styled(header, sheet.getRow(0).createCell(i++)).setCellValue(T.T("Grupp"));
				styled(header, sheet.getRow(0).createCell(i++)).setCellValue(T.T("Runda"));
				styled(header, sheet.getRow(0).createCell(i++)).setCellValue(T.T("Hemmalag"));
				if (subcup.getSport().isIndividual())
					styled(header, sheet.getRow(0).createCell(i++)).setCellValue(T.T("Hemmaspelare"));
				styled(header, sheet.getRow(0).createCell(i++)).setCellValue(T.T("Bortalag"));
				if (subcup.getSport().isIndividual())
					styled(header, sheet.getRow(0).createCell(i++)).setCellValue(T.T("Bortspelare"));
				styled(header, sheet.getRow(0).createCell(i++)).setCellValue(T.T("Dag (dd/MM)"));
				styled(header, sheet.getRow(0).createCell(i++)).setCellValue(T.T("Tid (HH:mm)"));
				styled(header, sheet.getRow(0).createCell(i++)).setCellValue(T.T("Spelplan"));

				// Row 0 is the header, so match rows start at 1. rowIndex advances only for
				// matches that pass the filter, which leaves no gaps between rows.
				int rowIndex = 1;
				for (Stage stage : stages)
				{
					LocalCategory lcat = category.getLocal(subcup, edition, stage);
					for (Division d : lcat.getDivisions())
					{
						for (Match m : d.getMatches())
						{
							MatchTimeWrapper mtw = new MatchTimeWrapper(m, edition);

							// Only scheduled matches are tested. A scheduled match is skipped when
							// its arena, as returned by getLocation, is not selected or its day is
							// not selected. Unscheduled matches pass straight through and are
							// written.
							if (mtw.isScheduled() && (!arenas.contains(getLocation(m, edition)) || !days.contains(edition.getEditionDay(mtw.getDate().getTime()))))
								continue;

							// Resetting i puts each match row's cells under the same columns as
							// the header, including the optional player columns.
							i = 0;
							HSSFRow row1 = sheet.createRow(rowIndex++);
							row1.createCell(i++).setCellValue(m.getId());
							row1.createCell(i++).setCellValue(m.getMatchNumber().getMatchNr());
							row1.createCell(i++).setCellValue(d.getName().format(divisionFormat));
							row1.createCell(i++).setCellValue(m.getName().format(roundFormat));
							row1.createCell(i++).setCellValue(m.getName().format(homeTeamFormat));

							if (subcup.getSport().isIndividual())
								row1.createCell(i++).setCellValue(m.getName().format("<'home.players'>"));

							row1.createCell(i++).setCellValue(m.getName().format(awayTeamFormat));

							if (subcup.getSport().isIndividual())
								row1.createCell(i++).setCellValue(m.getName().format("<'away.players'>"));

							Calendar date = mtw.getDate();
							Location l = mtw.getLocation();

							// The day, time and arena cells get the unlocked style even when no
							// value is written, so every row has these three styled cells.
							HSSFCell dayCell = styled(unlocked, row1.createCell(i++)), timeCell = styled(unlocked, row1.createCell(i++)), arenaCell = styled(unlocked, row1.createCell(i++));

							// A zero epoch time is treated like a missing date, and the day and
							// time cells are left blank.
							if (date != null && date.getTimeInMillis() != 0)
							{
								dayCell.setCellValue(new SimpleDateFormat("dd/MM").format(date.getTime()));
								timeCell.setCellValue(new SimpleDateFormat("HH:mm").format(date.getTime()));
							}
							if (l != null)
								arenaCell.setCellValue(l.getName().format(arenaFormat));
						}
					}
				}
				pl.end(null);
				pl.work(1);
			}

			pl.end(null);

			// Only columns 0 to 29 of each sheet are auto-sized; any columns past that keep their
			// default width.
			for (int s = 0; s < workbook.getNumberOfSheets(); s++)
			{
				HSSFSheet sheet = workbook.getSheetAt(s);
				for (int c = 0; c < 30; c++)
					sheet.autoSizeColumn(c);
			}

			return new HSSFWorkbookResult(workbook);
		}
	}

	/**
	 * Returns the match's hashed location, lifted to its parent when that parent is an Arena. A
	 * sub-location inside an arena therefore compares equal to the arena in the selected-arena
	 * lists. The hashed location must be non-null, since getParent is called on it.
	 */
	private static Location getLocation(Match match, Edition edition) {

		MatchTimeWrapper mtw = new MatchTimeWrapper(match, edition);
		Location l = mtw.getHashedLocation();

		if (l.getParent() instanceof Arena)
			return l.getParent();
		return l;
	}

	/**
	 * Runs the per-day export task and returns its workbook.
	 */
	public static HSSFWorkbook exportMatchesByArenaAndDay(Edition edition, SubCup subcup, List<Category> categories, List<Stage> stages, List<EditionDay> days, List<Arena> arenas, ProgressListener pl)
	{
		HSSFWorkbookResult result = (HSSFWorkbookResult)TaskManager.me().run(new ExportMatchesByArenaAndDay(edition, subcup, categories, stages, days, arenas), new ClientTaskProgressListener(pl));
		return result.getWorkbook();
	}

	@LocalWhenDeveloping
	public static class ExportMatchesByArenaAndDay extends Task
	{
		private static final long serialVersionUID = -5059719957195824211L;

		private Edition edition;
		private SubCup subcup;
		private List<Category> categories;
		private List<Stage> stages;
		private List<EditionDay> days;
		private List<Arena> arenas;

		public ExportMatchesByArenaAndDay(Edition edition, SubCup subcup, List<Category> categories, List<Stage> stages, List<EditionDay> days, List<Arena> arenas)
		{
			this.edition = edition;
			this.subcup = subcup;
			this.categories = categories;
			this.stages = stages;
			this.days = days;
			this.arenas = arenas;
		}

		@Override
		public TaskResult run(TaskListener listener) throws Exception {

			// Writes one sheet per selected day; the outer progress phase counts one unit per day.
			ProgressListener pl = new TaskProgressListener(listener);
			HSSFWorkbook workbook = new HSSFWorkbook();

			Format formats = edition.getCup().getFormats();
			// Here the group column prefixes the division with its category short name, since a
			// single day's sheet mixes categories.
			String divisionFormat = formats.format("<'category.shortName'> <*'division_simple'*>");
			String homeTeamFormat =  formats.format("<*format='source(home)' 'matchActor_simple'*>");
			String awayTeamFormat =  formats.format("<*format='source(away)' 'matchActor_simple'*>");
			String roundFormat =  formats.format("<*format='source(round)' 'round_simple'*>");
			String arenaFormat =  formats.format("<*'arena_simple'*>");


			HSSFCellStyle unlocked = createUnlockedStyle(workbook);

			HSSFCellStyle header = createHeaderStyle(workbook);

			pl.begin(T.T("Exporterar speldagar"), T.T("Exporterar matcher från turneringens speldagar..."), days.size());

			for (EditionDay day: days)
			{
				pl.begin(T.T("Exporterar från den X", T.date_12jul2015(day.getDate())), "", 0);

				// The sheet is named from the day's date formatted as weekday, day and month, then
				// sanitised for use as a sheet name.
				HSSFSheet sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(day.getName().format("<'date' format='date(EEEE dd MMM)'>")));

				int i = 0;
				styled(header, sheet.createRow(0).createCell(i++)).setCellValue(T.T("Match-ID"));
				styled(header, sheet.getRow(0).createCell(i++)).setCellValue(T.T("MatchNr"));
				styled(header, sheet.getRow(0).createCell(i++)).setCellValue(T.T("Grupp"));
				styled(header, sheet.getRow(0).createCell(i++)).setCellValue(T.T("Runda"));
				styled(header, sheet.getRow(0).createCell(i++)).setCellValue(T.T("Hemmalag"));
				if (subcup.getSport().isIndividual())
					styled(header, sheet.getRow(0).createCell(i++)).setCellValue(T.T("Hemmaspelare"));
				styled(header, sheet.getRow(0).createCell(i++)).setCellValue(T.T("Bortalag"));
				if (subcup.getSport().isIndividual())
					styled(header, sheet.getRow(0).createCell(i++)).setCellValue(T.T("Bortspelare"));
				styled(header, sheet.getRow(0).createCell(i++)).setCellValue(T.T("Dag (dd/MM)"));
				styled(header, sheet.getRow(0).createCell(i++)).setCellValue(T.T("Tid (HH:mm)"));
				styled(header, sheet.getRow(0).createCell(i++)).setCellValue(T.T("Spelplan"));


				// Matches come from the day itself rather than from category divisions. rowIndex
				// restarts at 1 below each sheet's header.
				List<Match> matches = day.getMatches();
				int rowIndex = 1;

				for (Match m : matches) {
					MatchTimeWrapper mtw = new MatchTimeWrapper(m, edition);

					// A scheduled match is skipped only when its arena is not selected;
					// unscheduled matches are written without a check.
					if (mtw.isScheduled() && !arenas.contains(getLocation(m, edition)))
						continue;

					i = 0;
					HSSFRow row = sheet.createRow(rowIndex++);
					row.createCell(i++).setCellValue(m.getId());
					row.createCell(i++).setCellValue(m.getMatchNumber().getMatchNr());
					// The division is reached through the match's round, because the matches here
					// are not iterated per division.
					row.createCell(i++).setCellValue(m.getRound().getDivision().getName().format(divisionFormat));
					row.createCell(i++).setCellValue(m.getName().format(roundFormat));
					row.createCell(i++).setCellValue(m.getName().format(homeTeamFormat));
					if (subcup.getSport().isIndividual()) row.createCell(i++).setCellValue(m.getName().format("<'home.players'>"));
					row.createCell(i++).setCellValue(m.getName().format(awayTeamFormat));
					if (subcup.getSport().isIndividual()) row.createCell(i++).setCellValue(m.getName().format("<'away.players'>"));

					Calendar date = mtw.getDate();
					Location l = mtw.getLocation();
					// The day, time and arena cells follow the same optional-column layout as the
					// header: 6 to 8 for team sports and 8 to 10 for individual sports.
					HSSFCell dayCell = styled(unlocked, row.createCell(i++)), timeCell = styled(unlocked, row.createCell(i++));
					HSSFCell arenaCell = styled(unlocked, row.createCell(i++));

					if (date != null && date.getTimeInMillis() != 0)
					{
						dayCell.setCellValue(new SimpleDateFormat("dd/MM").format(date.getTime()));
						timeCell.setCellValue(new SimpleDateFormat("HH:mm").format(date.getTime()));
					}
					if (l != null)
						arenaCell.setCellValue(l.getName().format(arenaFormat));
				}
				pl.end(null);
				pl.work(1);
			}
			pl.end(null);

			for (int s = 0; s < workbook.getNumberOfSheets(); s++)
			{
				HSSFSheet sheet = workbook.getSheetAt(s);
				for (int c = 0; c < 30; c++)
					sheet.autoSizeColumn(c);
			}

			return new HSSFWorkbookResult(workbook);
		}
	}

	/**
	 * Runs the referee export per category and returns its workbook.
	 */
	public static HSSFWorkbook exportRefereeMatchesByCategory(Edition edition, SubCup subcup, List<Category> categories, List<Stage> stages, List<EditionDay> days, List<Arena> arenas, ProgressListener pl)
	{

		HSSFWorkbookResult result = (HSSFWorkbookResult)TaskManager.me().run(new ExportRefereeMatchesByCategory(edition, subcup, categories, stages, days, arenas), new ClientTaskProgressListener(pl));
		return result.getWorkbook();
	}

	/**
	 * Writes one sheet per category. Each sheet lists scheduled matches in the selected arenas and
	 * days, with fixed match columns 0 to 8. Referee-number columns start at 9, and each position
	 * gets as many columns as the most referees any listed match has for it.
	 */
	@Local @LocalWhenDeveloping
	public static class ExportRefereeMatchesByCategory extends Task
	{
		private static final long serialVersionUID = 1434945703154579L;

		private Edition edition;
		private SubCup subcup;
		private List<Category> categories;
		private List<Stage> stages;
		private List<EditionDay> days;
		private List<Arena> arenas;

		public ExportRefereeMatchesByCategory(Edition edition, SubCup subcup, List<Category> categories, List<Stage> stages, List<EditionDay> days, List<Arena> arenas)
		{
			this.edition = edition;
			this.subcup = subcup;
			this.categories = categories;
			this.stages = stages;
			this.days = days;
			this.arenas = arenas;
		}

		@Override
		public TaskResult run(TaskListener listener) throws Exception {

			ProgressListener pl = new TaskProgressListener(listener);
			HSSFWorkbook workbook = new HSSFWorkbook();

			Format formats = edition.getCup().getFormats();
			String divisionFormat = formats.format("<*'division_simple'*>");
			String homeTeamFormat =  formats.format("<*format='source(home)' 'matchActor_simple'*>");
			String awayTeamFormat =  formats.format("<*format='source(away)' 'matchActor_simple'*>");
			String roundFormat =  formats.format("<*format='source(round)' 'round_simple'*>");
			String arenaFormat =  formats.format("<*'arena_simple'*>");

			HSSFCellStyle unlocked = createUnlockedStyle(workbook);

			HSSFCellStyle header  = createHeaderStyle(workbook);

			// The positions come from the rule templates. None is appended when absent, so
			// referees filed under None still get a column. The add requires the returned list to
			// accept additions.
			List<RefereePositions> positions = RuleTemplateImpl.getAllRefereePositions(edition, subcup);

			if (!positions.contains(RefereePositions.None))
				positions.add(RefereePositions.None);

			// names and maxI span all sheets. Each row's referee names are stored here and written
			// after every sheet is built, in the column just past the widest referee block seen on
			// any sheet.
			Map<HSSFRow, String> names = new HashMap<HSSFRow, String>();
			int maxI = 0;

			pl.begin(T.T("Exporterar matcher"), T.T("Exporterar matcher från turneringens klasser..."), categories.size());

			for (Category category: categories)
			{
				pl.begin(T.T("Exporterar matcher från X", category.getName().get("name")), "", 0);

				// Matches are collected first because the column count of each position depends on
				// all of them, and that count must be known before the header can be written.
				List<Match> matches = new ArrayList<Match>();
				for (Stage stage : stages)
				{
					LocalCategory lcat = category.getLocal(subcup, edition, stage);
					for (Division d: lcat.getDivisions())
					{
						for (Match m : MatchImpl.byDivision.getEntities(Match.class, d))
						{
							MatchTimeWrapper mtw = new MatchTimeWrapper(m, edition);
							// Unscheduled matches are excluded here. The && evaluates the arena
							// test before the day test, so getDate is read only for scheduled
							// matches in a selected arena.
							if (mtw.isScheduled() && (arenas.contains(getLocation(m, edition)) && days.contains(edition.getEditionDay(mtw.getDate().getTime()))))
								matches.add(m);
						}
					}
				}

				HSSFSheet sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(category.getName().get("shortName")));

				sheet.createRow(0);
				// Fixed literal indices 0 to 8 are used because this export has no player columns.
				styled(header, sheet.getRow(0).createCell(0)).setCellValue(T.T("Match-ID"));
				styled(header, sheet.getRow(0).createCell(1)).setCellValue(T.T("MatchNr"));
				styled(header, sheet.getRow(0).createCell(2)).setCellValue(T.T("Grupp"));
				styled(header, sheet.getRow(0).createCell(3)).setCellValue(T.T("Runda"));
				styled(header, sheet.getRow(0).createCell(4)).setCellValue(T.T("Hemmalag"));
				styled(header, sheet.getRow(0).createCell(5)).setCellValue(T.T("Bortalag"));
				styled(header, sheet.getRow(0).createCell(6)).setCellValue(T.T("Dag (dd/MM)"));
				styled(header, sheet.getRow(0).createCell(7)).setCellValue(T.T("Tid (hh:mm)"));
				styled(header, sheet.getRow(0).createCell(8)).setCellValue(T.T("Spelplan"));

				// poscount starts every configured position at one column. Each match's referee
				// sets then pass the larger of their size and the current count to put, so that
				// every match's referees fit inside the position's block.
				CountMap<RefereePositions> poscount = new CountMap<RefereePositions>();
				for (RefereePositions p : positions)
					poscount.put(p, 1);

				for (Match m : matches)
				{
					MatchTimeWrapper mtw = new MatchTimeWrapper(m, edition);
					Map<RefereePositions, Set<Referee>> referees = mtw.getRefereePositions();
					for (Map.Entry<RefereePositions, Set<Referee>> e : referees.entrySet())
					{
						int refs = e.getValue().size();
						RefereePositions pos = e.getKey();
						poscount.put(pos, Math.max(refs, poscount.get(pos)));
					}
				}

				// None is given a column even if the position list did not contain it.
				if (!poscount.containsKey(Referee.RefereePositions.None))
					poscount.put(Referee.RefereePositions.None, 1);

				// The header loop walks poscount's keys in iteration order and gives each position
				// as many columns as its count, labelled with a running index over the total. For
				// example, counts summing to 4 produce labels (1/4) through (4/4) in columns 9 to
				// 12. The row loop below walks the same keySet, which keeps each referee cell
				// under its header.
				int nrPositions = poscount.sum();
				int i = 0;
				for (RefereePositions pos : poscount.keySet())
				{
					Integer refs = poscount.get(pos);
					for (int j = 0; j < refs; j++)
					{
						styled(header, sheet.getRow(0).createCell(9 + i)).setCellValue(translate(pos) + " (" + (i + 1) + "/" + nrPositions + ")");
						i++;
					}
				}

				int rowIndex = 1;

				for (Match m : matches)
				{
					Division d = m.getRound().getDivision();
					MatchTimeWrapper mtw = new MatchTimeWrapper(m, edition);

					HSSFRow row = sheet.createRow(rowIndex++);
					row.createCell(0).setCellValue(m.getId());
					row.createCell(1).setCellValue(m.getMatchNumber().getMatchNr());
					row.createCell(2).setCellValue(d.getName().format(divisionFormat));
					row.createCell(3).setCellValue(m.getName().format(roundFormat));
					row.createCell(4).setCellValue(m.getName().format(homeTeamFormat));
					row.createCell(5).setCellValue(m.getName().format(awayTeamFormat));

					Calendar date = mtw.getDate();
					Location l = mtw.getLocation();

					// A zero epoch time leaves the day and time cells uncreated.
					if (date.getTimeInMillis() != 0)
					{
						row.createCell(6).setCellValue(new SimpleDateFormat("dd/MM").format(date.getTime()));
						row.createCell(7).setCellValue(new SimpleDateFormat("HH:mm").format(date.getTime()));
					}
					if (l != null)
						row.createCell(8).setCellValue(l.getName().format(arenaFormat));

					// Referee sets are looked up in poscount's key order. A position with no entry
					// gives null and is filled only with padding cells.
					Map<RefereePositions, Set<Referee>> referees = mtw.getRefereePositions();
					i = 0;

					List<String> _names = new ArrayList<String>();
					// Each position takes one cell per referee assigned to it, padded with empty
					// unlocked cells up to that position's column count.
					for (RefereePositions pos : poscount.keySet())
					{
						int start = i;
						Set<Referee> refs = referees.get(pos);
						if (refs != null)
							for (Referee ref : refs)
							{
								HSSFCell cell = styled(unlocked, row.createCell(9 + i));
								cell.setCellValue(ref.getRefereeNr());
								_names.add(ref.getNameString());
								i++;
							}

						while (i - start < poscount.get(pos))
						{
							HSSFCell cell = styled(unlocked, row.createCell(9 + i));
							cell.setCellValue("");
							i++;
						}

					}
					// Names are gathered in the same position order as the numbers and joined into
					// one string for the trailing names column.
					names.put(row, Util.join(_names, ", ", ", "));
					// maxI is the first column after the widest referee block; a block of 4
					// columns gives 9 + 4 = 13.
					maxI = Math.max(maxI, 9 + i);
				}
				pl.end(null);
				pl.work(1);
			}

			// The names are written after the loop because maxI is final only once every row of
			// every sheet is known. All names cells share that column, even on sheets with
			// narrower blocks.
			for (HSSFRow row : names.keySet())
				row.createCell(maxI).setCellValue(names.get(row));

			pl.end(null);

			for (int s = 0; s < workbook.getNumberOfSheets(); s++)
			{
				HSSFSheet sheet = workbook.getSheetAt(s);
				for (int c = 0; c < 30; c++)
					sheet.autoSizeColumn(c);
			}

			return new HSSFWorkbookResult(workbook);
		}
	}

	/**
	 * Runs the grid export task over each selected day and pitch size, and returns its workbook.
	 */
	public static HSSFWorkbook exportRefereeMatchGrid(Edition edition, SubCup subcup, List<EditionDay> days, List<Size> sizes, ProgressListener pl)
	{
		HSSFWorkbookResult result = (HSSFWorkbookResult)TaskManager.me().run(new ExportRefereeMatchesGrid(edition, subcup, days, sizes), new ClientTaskProgressListener(pl));
		return result.getWorkbook();
	}

	/**
	 * Builds one grid sheet per day and size. Arenas run down the sheet as blocks of rows and
	 * start times run across it. Each block has a category row followed by one row per referee
	 * position, holding referee numbers.
	 */
	@Local @LocalWhenDeveloping
	public static class ExportRefereeMatchesGrid extends Task
	{
		private static final long serialVersionUID = 1434154569L;

		private Edition edition;
		private SubCup subcup;
		private List<EditionDay> days;
		private List<Size> sizes;
		/**
		 * Referee positions, filled in the constructor and rebuilt in run with None appended.
		 * createArenaRow uses the list's size and order for the referee rows.
		 */
		private List<RefereePositions> positions;

		/**
		 * The format strings and styles are transient and are assigned at the start of run, so the
		 * helper methods below must only be called after that. The styles belong to the workbook
		 * that run creates.
		 */
		private transient String divisionFormat, awayTeamFormat, homeTeamFormat, roundFormat, arenaFormat;
		private transient HSSFCellStyle categoryStyle, arenaStyle, timeStyle, noMatchStyle, unlockedStyle;

		public ExportRefereeMatchesGrid(Edition edition, SubCup subcup, List<EditionDay> days, List<Size> sizes)
		{
			this.edition = edition;
			this.subcup = subcup;
			this.days = days;
			this.sizes = sizes;
			this.positions = RuleTemplateImpl.getAllRefereePositions(edition, subcup);
		}

		@Override
		public TaskResult run(TaskListener listener) throws Exception {
			ProgressListener pl = new TaskProgressListener(listener);
			HSSFWorkbook workbook = new HSSFWorkbook();

			Format formats = edition.getCup().getFormats();
			divisionFormat = formats.format("<*'division_simple'*>");
			homeTeamFormat =  formats.format("<*format='source(home)' 'matchActor_simple'*>");
			awayTeamFormat =  formats.format("<*format='source(away)' 'matchActor_simple'*>");
			roundFormat =  formats.format("<*'round_simple'*>");
			arenaFormat =  formats.format("<*'arena_simple'*>");

			arenaStyle = createArenaStyle(workbook);
			timeStyle = createTimeStyle(workbook);
			noMatchStyle = createNoMatchStyle(workbook);
			// Inside this class the nested createUnlockedStyle shadows the outer one. Referee
			// cells therefore get the small, centred text style rather than the yellow-filled one.
			unlockedStyle = createUnlockedStyle(workbook);
			categoryStyle = createCategoryStyle(workbook);

			positions = RuleTemplateImpl.getAllRefereePositions(edition, subcup);

			if (!positions.contains(RefereePositions.None))
				positions.add(RefereePositions.None);

			// The progress total is one unit per day-and-size pair, matching the work(1) after
			// each sheet.
			pl.begin(T.T("Exporterar matcher"), T.T("Exporterar matcher från turneringens dagar..."), days.size()*sizes.size());

			for (EditionDay day : days)
				for (Size size : sizes)
				{
					// When only one size is exported, singleSize drops the size short name from
					// the sheet name.
					createDayWorksheet(day, size, sizes.size() == 1, workbook, pl);
					pl.work(1);
				}

			return new HSSFWorkbookResult(workbook);
		}

		/**
		 * Reads the day's matches for one size into a matrix keyed by arena and start minute, then
		 * writes the sorted start times as a header row. Each arena block is handed to
		 * createArenaRow. The title and the column width are set last.
		 */
		private void createDayWorksheet(EditionDay day, Size size, boolean singleSize, HSSFWorkbook workbook, ProgressListener pl)
		{
			String title = String.format("%d/%d/%d %s %s", day.getDay(), day.getMonth(), day.getYear(), new SimpleDateFormat("EEEE").format(day.getDate()), size.getName().get("name"));
			String name = null;

			// With several sizes, appending the size's short name keeps the sheet names of the
			// same day distinct.
			if (!singleSize)
				name = String.format("%s %s", new SimpleDateFormat("dd MMMM").format(day.getDate()), size.getName().get("shortName"));
			else
				name = String.format("%s", new SimpleDateFormat("dd MMMM").format(day.getDate()));


			HSSFSheet sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(name));

			// One drawing patriarch per sheet is needed to attach the cell comments created in
			// createArenaRow.
			HSSFPatriarch patriarch = sheet.createDrawingPatriarch();

			HSSFRow titleRow = sheet.createRow(0);
			HSSFRow timeHeaderRow = sheet.createRow(1);

			// Freezes the arena column and the title and time rows, so they stay visible while
			// scrolling.
			sheet.createFreezePane( 1, 2 );

			List<Match> matches = MatchImpl.byDayAndSize(day, size);
			HashMatrix<Arena, Integer, Match> matchGrid = new HashMatrix<Arena, Integer, Match>();

			pl.begin(T.T("Läser in matcher"), T.T("Läser in matcher för den X", name), matches.size());

			for (Match m : matches)
			{
				MatchTimeWrapper mtw = new MatchTimeWrapper(m, edition);
				// The hashed location is cast to Arena, so every match from byDayAndSize must be
				// placed at an Arena. The date is read without a null check, so it must be set.
				Arena a = (Arena) mtw.getHashedLocation();
				Calendar c = mtw.getDate();

				// The start time is stored as minutes since midnight and used as the matrix row
				// key: 14:35 becomes 14*60+35 = 875.
				int time = c.get(Calendar.HOUR_OF_DAY)*60+c.get(Calendar.MINUTE);
				matchGrid.put(a, time, m);
				pl.work(1);
			}

			pl.end(null);

			// Arenas are the matrix columns and start times are its rows. Only arenas and times
			// that have at least one match appear in the grid.
			List<Arena> arenas = new ArrayList<Arena>(matchGrid.columnKeySet());
			List<Integer> times = new ArrayList<Integer>(matchGrid.rowKeySet());

			Collections.sort(times);

			// Arenas are ordered by comparing the Weight objects that getWeight builds.
			Collections.sort(arenas, new Comparator<Arena>() {
				@Override
				public int compare(Arena o1, Arena o2) {
					return getWeight(o1).compareTo(getWeight(o2));
				}
			});

			// Time headers start at column 1, leaving column 0 for arena names. 875 prints as
			// 14:35, and 545 prints as 09:05 because each part is padded to two digits.
			for (int i = 0; i < times.size(); i++)
			{
				int time = times.get(i);
				HSSFCell cell = timeHeaderRow.createCell(i+1);
				cell.setCellValue(String.format("%s:%s", Util.pad(time/60, "0", 2), Util.pad(time%60, "0", 2)));
				cell.setCellStyle(timeStyle);
			}

			pl.begin(T.T("Skriver rader för den X", name), T.T("Skriver rader till excelfilen"), arenas.size());

			for (int i = 0; i < arenas.size(); i++)
			{
				createArenaRow(sheet, patriarch, day, arenas.get(i), i, times, matchGrid);
				pl.work(1);
			}

			pl.end(null);

			// The auto-size is followed by a fixed width, so column 0 ends at 3825, which is about
			// 15 characters in POI's 1/256-character units.
			sheet.autoSizeColumn(0);

			sheet.setColumnWidth(0, 3825);

			HSSFCell titleCell = titleRow.createCell(0);
            titleCell.setCellValue(title);

            // The title style is created per sheet, which adds one cell style and one font to the
            // workbook for each sheet.
            HSSFCellStyle titleStyle= sheet.getWorkbook().createCellStyle();
            HSSFFont font = sheet.getWorkbook().createFont();
            font.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
            font.setFontHeightInPoints((short)15);
            titleStyle.setFont(font);
            titleCell.setCellStyle(titleStyle);
		}

		/**
		 * Writes arena number row as a block of refCount + 1 rows. The first row holds the arena
		 * name and one cell per time slot. Each following row holds referee numbers for one
		 * position.
		 */
		private void createArenaRow(HSSFSheet sheet, HSSFPatriarch patriarch, EditionDay day, Arena a, int row, List<Integer> times, HashMatrix<Arena, Integer, Match> matchGrid)
		{
			// This positions is the field, refilled in run() with None added, so refCount
			// includes None.
			int refCount = positions.size();
			int startOffset = 2;
			int subRowCount = refCount + 1;

			// Start of the block for the given arena index. With three positions (None included),
			// subRowCount is 4, so arena 0 starts at row 2, arena 1 at row 6 and arena 2 at row
			// 10. Rows 0 and 1 are the title and the time header.
			int rowOffset = startOffset + row*subRowCount;

			HSSFRow categoryRow = sheet.createRow(rowOffset);
			// The category row is only 9 points high. The arena name cell in column 0 is merged
			// over the whole block at the end of this method.
			categoryRow.setHeightInPoints(9);


			HSSFCell arenaCell = categoryRow.createCell(0);
			arenaCell.setCellValue(a.getName().format(arenaFormat));
			arenaCell.setCellStyle(arenaStyle);

			for (int i = 0; i < times.size(); i++)
			{
				HSSFCell cell = categoryRow.createCell(i+1);
				Match m = matchGrid.get(a, times.get(i));
				// Time slots with no match at this arena get the grey no-match fill.
				if (m == null)
					cell.setCellStyle(noMatchStyle);
				else
				{
					CreationHelper createHelper = sheet.getWorkbook().getCreationHelper();

					int time = times.get(i);

					// The cell text is a newline, the local category short name, another newline,
					// then a bracket holding the match id, the HH:mm start, the arena id and the
					// day id. A second bracket lists all positions. For match 57 at minute 875,
					// the first bracket begins [57,14:35,. The position list matches the order of
					// the referee rows below.
					String categoryCellValue = String.format("\n%s\n[%s,%s,%s,%s],[%s]",
							m.getRound().getDivision().getLocalCategory().getShortName(),
							""+m.getId(), Util.pad(time/60, "0", 2) + ":" + Util.pad(time%60, "0", 2),
							""+a.getId(), ""+day.getId(),
							Util.join(positions, ","));

					cell.setCellValue(categoryCellValue);
					cell.setCellStyle(categoryStyle);

					// The comment box is anchored from column 4, row 2 to column 9, row 6. It
					// shows home - away, then the round and the division.
					HSSFComment comment = patriarch.createComment(new HSSFClientAnchor(0,0,0,0, (short)4,2,(short)9,6));
					RichTextString string = createHelper.createRichTextString(String.format("%s - %s\n%s %s",
							m.getName().format(homeTeamFormat),
							m.getName().format(awayTeamFormat),
							m.getRound().getName().format(roundFormat),
							m.getRound().getDivision().getName().format(divisionFormat)
							));

					comment.setString(string);
					cell.setCellComment(comment);
				}
			}

			// Referee row i belongs to positions.get(i), so the row order matches the position
			// list written into the category cell.
			for (int i = 0; i < refCount; i++) {
				HSSFRow refRow = sheet.createRow(rowOffset+1+i);

				for (int j = 0; j < times.size(); j++) {
					Match m = matchGrid.get(a, times.get(j));
					HSSFCell cell = refRow.createCell(j+1);
					cell.setCellType(Cell.CELL_TYPE_STRING);
					if (m == null)
						cell.setCellStyle(noMatchStyle);
					else {
						cell.setCellStyle(unlockedStyle);
						MatchTimeWrapper mtw = new MatchTimeWrapper(m, edition);
						// A new wrapper per cell reads the match's referees for this row's
						// position. Slots without a match stay grey and empty.
						Set<Referee> refs = mtw.getRefereePositions().get(positions.get(i));
						if (refs != null && !refs.isEmpty()) {
							// Only the first referee in the position's set is shown, even when
							// several are assigned.
							Referee referee = refs.iterator().next();
							cell.setCellValue(referee.getRefereeNr());
						}
					}
				}
			}

			// Merges column 0 across the category row and all referee rows; for rowOffset 10 and
			// subRowCount 4, that covers rows 10 to 13.
			sheet.addMergedRegion(new CellRangeAddress(rowOffset, rowOffset+subRowCount-1, 0, 0));
		}

		/**
		 * Bold, 8-point, grey-filled, wrapped and centred both ways; used for the merged arena
		 * name cell.
		 */
		private static HSSFCellStyle createArenaStyle(HSSFWorkbook workbook) {
	        HSSFCellStyle header = workbook.createCellStyle();
        	HSSFFont font = workbook.createFont();
            font.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
            font.setFontHeightInPoints((short)8);
            header.setFont(font);
            header.setFillForegroundColor(new HSSFColor.GREY_25_PERCENT().getIndex());
            header.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
            header.setWrapText(true);
            header.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);
            header.setAlignment(HSSFCellStyle.ALIGN_CENTER);
            return header;
		}

		/**
		 * Grey fill with no font change; marks time slots where the arena has no match.
		 */
		private static HSSFCellStyle createNoMatchStyle(HSSFWorkbook workbook) {
	        HSSFCellStyle header = workbook.createCellStyle();
            header.setFillForegroundColor(new HSSFColor.GREY_25_PERCENT().getIndex());
            header.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
            return header;
		}

		/**
		 * Bold, 8-point, grey, horizontally centred style for the time header row.
		 */
		private static HSSFCellStyle createTimeStyle(HSSFWorkbook workbook) {
	        HSSFCellStyle header = workbook.createCellStyle();
        	HSSFFont font = workbook.createFont();
            font.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
            font.setFontHeightInPoints((short)8);
            header.setFont(font);
            header.setFillForegroundColor(new HSSFColor.GREY_25_PERCENT().getIndex());
            header.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
            header.setAlignment(HSSFCellStyle.ALIGN_CENTER);
            return header;
		}

		/**
		 * 6-point wrapped text with medium left, right and top borders. Together with the side
		 * borders of the referee cells below, each match reads as one boxed column.
		 */
		private static HSSFCellStyle createCategoryStyle(HSSFWorkbook workbook) {
	        HSSFCellStyle header = workbook.createCellStyle();
        	HSSFFont font = workbook.createFont();
        	font.setFontHeightInPoints((short)6);
            header.setFont(font);
            header.setAlignment(HSSFCellStyle.ALIGN_CENTER);
            header.setBorderLeft(HSSFCellStyle.BORDER_MEDIUM);
            header.setBorderRight(HSSFCellStyle.BORDER_MEDIUM);
            header.setBorderTop(HSSFCellStyle.BORDER_MEDIUM);
            header.setWrapText(true);
            return header;
		}


		/**
		 * Small, centred style with the text data format and medium side borders. The cleared lock
		 * flag takes effect only when the sheet is protected.
		 */
		private static HSSFCellStyle createUnlockedStyle(HSSFWorkbook workbook) {

			HSSFCellStyle unlocked = workbook.createCellStyle();

			unlocked.setLocked(false);
	        HSSFFont font = workbook.createFont();
	        font.setFontHeightInPoints((short)8);
	        unlocked.setFont(font);
	        unlocked.setAlignment(HSSFCellStyle.ALIGN_CENTER);
	        unlocked.setBorderLeft(HSSFCellStyle.BORDER_MEDIUM);
	        unlocked.setBorderRight(HSSFCellStyle.BORDER_MEDIUM);
	        unlocked.setDataFormat((short) BuiltinFormats.getBuiltinFormat("text"));
	        return unlocked;
		}

		/**
		 * Sort key for an arena, built from the location's lft value, the name, the parent index
		 * and the arena index. How these combine in the order is decided by Weight.compareTo.
		 */
		private Weight getWeight(Arena a)
		{
			return new Weight(a.getLocation().getLft(), a.getName().get("name"), a.getParentIndex(), a.getIndex());
		}

	}

	/**
	 * Writes one sheet per day with matches filtered by arena and category. Its referee columns
	 * are sized from all of that day's matches.
	 */
	@Local @LocalWhenDeveloping
	public static class ExportRefereeMatchesByArenaAndDay extends Task
	{
		private static final long serialVersionUID = -4290521947750156447L;

		private Edition edition;
		private SubCup subcup;
		private List<Category> categories;
		private List<Stage> stages;
		private List<EditionDay> days;
		private List<Arena> arenas;

		public ExportRefereeMatchesByArenaAndDay(Edition edition, SubCup subcup, List<Category> categories, List<Stage> stages, List<EditionDay> days, List<Arena> arenas)
		{
			this.edition = edition;
			this.subcup = subcup;
			this.categories = categories;
			this.stages = stages;
			this.days = days;
			this.arenas = arenas;
		}

		@Override
		public TaskResult run(TaskListener listener) throws Exception {
			ProgressListener pl = new TaskProgressListener(listener);

			// The progress total is days + 1: one unit for setup, reported once the styles and
			// positions are ready, and one unit per day.
			pl.begin(T.T("Hämtar matcher från dagar"), T.T("Hämtar matcher från de valda dagarna..."), days.size()+1);

			HSSFWorkbook workbook = new HSSFWorkbook();

			Format formats = edition.getCup().getFormats();
			String divisionFormat = formats.format("<'category.shortName'> <*'division_simple'*>");
			String homeTeamFormat =  formats.format("<*format='source(home)' 'matchActor_simple'*>");
			String awayTeamFormat =  formats.format("<*format='source(away)' 'matchActor_simple'*>");
			String roundFormat =  formats.format("<*format='source(round)' 'round_simple'*>");
			String arenaFormat =  formats.format("<*'arena_simple'*>");


			HSSFCellStyle unlocked = createUnlockedStyle(workbook);

			HSSFCellStyle header  = createHeaderStyle(workbook);

			List<RefereePositions> positions = RuleTemplateImpl.getAllRefereePositions(edition, subcup);

			if (!positions.contains(RefereePositions.None))
				positions.add(RefereePositions.None);

			// maxI and names are shared across all day sheets and used after the loop for the
			// names column.
			int maxI = 0;

			pl.work(1);
			Map<HSSFRow, String> names = new HashMap<HSSFRow, String>();

			for (EditionDay day : days)
			{
				HSSFSheet sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(day.getName().format("<'date' format='date(EEEE dd MMM)'>")));

				sheet.createRow(0);
				styled(header, sheet.getRow(0).createCell(0)).setCellValue(T.T("Match-ID"));
				styled(header, sheet.getRow(0).createCell(1)).setCellValue(T.T("MatchNr"));
				styled(header, sheet.getRow(0).createCell(2)).setCellValue(T.T("Grupp"));
				styled(header, sheet.getRow(0).createCell(3)).setCellValue(T.T("Runda"));
				styled(header, sheet.getRow(0).createCell(4)).setCellValue(T.T("Hemmalag"));
				styled(header, sheet.getRow(0).createCell(5)).setCellValue(T.T("Bortalag"));
				styled(header, sheet.getRow(0).createCell(6)).setCellValue(T.T("Dag (dd/MM)"));
				styled(header, sheet.getRow(0).createCell(7)).setCellValue(T.T("Tid (hh:mm)"));
				styled(header, sheet.getRow(0).createCell(8)).setCellValue(T.T("Spelplan"));

				CountMap<RefereePositions> poscount = new CountMap<RefereePositions>();
				for (RefereePositions p : positions)
					poscount.put(p, 1);

				// Column counts are taken over every match of the day, including those filtered
				// out below, so a block may be wider than the written rows need.
				List<Match> matches = day.getMatches();
				for (Match m : matches)
				{
					MatchTimeWrapper mtw = new MatchTimeWrapper(m, edition);
					Map<RefereePositions, Set<Referee>> referees = mtw.getRefereePositions();
					for (Map.Entry<RefereePositions, Set<Referee>> e : referees.entrySet())
					{
						int refs = e.getValue().size();
						RefereePositions pos = e.getKey();
						poscount.put(pos, Math.max(refs, poscount.get(pos)));
					}
				}

				if (!poscount.containsKey(Referee.RefereePositions.None))
					poscount.put(Referee.RefereePositions.None, 1);

				int nrPositions = poscount.sum();
				int i = 0;
				for (RefereePositions pos : poscount.keySet())
				{
					Integer refs = poscount.get(pos);
					for (int j = 0; j < refs; j++)
					{
						styled(header, sheet.getRow(0).createCell(9 + i)).setCellValue(translate(pos) + " (" + (i + 1) + "/" + nrPositions + ")");
						i++;
					}
				}

				// The inner phase counts the day's matches. Skipped matches also report work, so
				// the phase reaches its total.
				pl.begin(T.T("Hämtar alla matcher under X", T.date_monday(day.getDate())), "", matches.size());
				int rowIndex = 1;
				for (Match m : matches)
				{
					MatchTimeWrapper mtw = new MatchTimeWrapper(m, edition);

					// A match is written only if its arena, as returned by getLocation, is
					// selected and its division's local category is found in categories. Whether
					// the match is scheduled is not checked.
					if (!(arenas.contains(getLocation(m, edition)) && categories.contains(m.getRound().getDivision().getLocalCategory())))
					{
						pl.work(1);
						continue;
					}

					HSSFRow row = sheet.createRow(rowIndex++);
					row.createCell(0).setCellValue(m.getId());
					row.createCell(1).setCellValue(m.getMatchNumber().getMatchNr());
					row.createCell(2).setCellValue(m.getRound().getDivision().getName().format(divisionFormat));
					row.createCell(3).setCellValue(m.getName().format(roundFormat));
					row.createCell(4).setCellValue(m.getName().format(homeTeamFormat));
					row.createCell(5).setCellValue(m.getName().format(awayTeamFormat));

					Calendar date = mtw.getDate();
					Location l = mtw.getLocation();

					// A zero epoch time leaves the day and time cells uncreated.
					if (date.getTimeInMillis() != 0)
					{
						row.createCell(6).setCellValue(new SimpleDateFormat("dd/MM").format(date.getTime()));
						row.createCell(7).setCellValue(new SimpleDateFormat("HH:mm").format(date.getTime()));
					}
					if (l != null)
						row.createCell(8).setCellValue(l.getName().format(arenaFormat));

					Map<RefereePositions, Set<Referee>> referees = mtw.getRefereePositions();
					i = 0;

					List<String> _names = new ArrayList<String>();
					// Each position writes exactly its column count of cells: referee j fills slot
					// j, and the remaining slots are empty unlocked cells. Copying the set into a
					// list gives the referees an index, in the set's iteration order.
					for (RefereePositions pos : poscount.keySet())
					{
						Integer refcount = poscount.get(pos);

						List<Referee> refs = new ArrayList<Referee>();
						Set<Referee> refset = referees.get(pos);
						if (refset != null) refs.addAll(refset);

						for (int j = 0; j < refcount; j++)
						{
							HSSFCell cell = styled(unlocked, row.createCell(9 + i));
							if (j < refs.size()) {
								Referee ref = refs.get(j);
								cell.setCellValue(ref.getRefereeNr());
								_names.add(ref.getNameString());
							}
							else cell.setCellValue("");
							i++;
						}
					}

					// maxI is the first column after the widest referee block written on any day's
					// sheet.
					maxI = Math.max(maxI, i+9);
					names.put(row, Util.join(_names, ", ", ", "));
					pl.work(1);
				}
				pl.end(null);
				pl.work(1);
			}

			pl.end(null);

			// The names are written once all sheets are done, so every names cell uses the final
			// maxI.
			for (HSSFRow row : names.keySet())
				row.createCell(maxI).setCellValue(names.get(row));

			for (int s = 0; s < workbook.getNumberOfSheets(); s++)
			{
				HSSFSheet sheet = workbook.getSheetAt(s);
				for (int c = 0; c < 30; c++)
					sheet.autoSizeColumn(c);
			}

			return new HSSFWorkbookResult(workbook);
		}
	}

	/**
	 * Runs the per-day referee export task and returns its workbook.
	 */
	public static HSSFWorkbook exportRefereeMatchesByArenaAndDay(Edition edition, SubCup subcup, List<Category> categories, List<Stage> stages, List<EditionDay> days, List<Arena> arenas, ProgressListener pl)
	{
		HSSFWorkbookResult result = (HSSFWorkbookResult)TaskManager.me().run(new ExportRefereeMatchesByArenaAndDay(edition, subcup, categories, stages, days, arenas), new ClientTaskProgressListener(pl));
		return result.getWorkbook();
	}

	/**
	 * Column labels use the position's description().
	 */
	private static String translate(RefereePositions position) {
		return position.description();
	}

	/**
	 * Sets the style and returns the same cell, so that creating, styling and setting a value fit
	 * in one chained expression.
	 */
	public static HSSFCell styled(HSSFCellStyle style, HSSFCell cell)
	{
		cell.setCellStyle(style);
		return cell;
	}

	/**
	 * Yellow fill, thin grey borders on all four sides and a cleared lock flag. The list exports
	 * use it for day, time and arena cells and for referee cells.
	 */
	private static HSSFCellStyle createUnlockedStyle(HSSFWorkbook workbook) {
		HSSFCellStyle unlocked = workbook.createCellStyle();
		unlocked.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
		unlocked.setFillForegroundColor(new HSSFColor.LIGHT_YELLOW().getIndex());

		unlocked.setBorderBottom(HSSFCellStyle.BORDER_THIN);
		unlocked.setBottomBorderColor(new HSSFColor.GREY_25_PERCENT().getIndex());

		unlocked.setBorderLeft(HSSFCellStyle.BORDER_THIN);
		unlocked.setLeftBorderColor(new HSSFColor.GREY_25_PERCENT().getIndex());

		unlocked.setBorderRight(HSSFCellStyle.BORDER_THIN);
		unlocked.setRightBorderColor(new HSSFColor.GREY_25_PERCENT().getIndex());

		unlocked.setBorderTop(HSSFCellStyle.BORDER_THIN);
		unlocked.setTopBorderColor(new HSSFColor.GREY_25_PERCENT().getIndex());

		unlocked.setLocked(false);
		return unlocked;
	}

	/**
	 * Bold font and no other formatting; used for the header row of every list sheet.
	 */
	private static HSSFCellStyle createHeaderStyle(HSSFWorkbook workbook)
	{
		HSSFCellStyle header = workbook.createCellStyle();
		HSSFFont font = workbook.createFont();
		font.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
		header.setFont(font);
		return header;
	}

	/**
	 * Builds the card workbook directly, without a task. The red-card sheet comes first and the
	 * yellow-card sheet second, each with a bold header and one row per card returned for the
	 * edition and sub-cup.
	 */
	public static HSSFWorkbook exportCards(Edition edition, SubCup subCup)
	{
		HSSFWorkbook workbook = new HSSFWorkbook();

		Format formats = edition.getCup().getFormats();
		String teamFormat = formats.format("<*'team_cat'*>");

		createUnlockedStyle(workbook);

		HSSFCellStyle header = createHeaderStyle(workbook);

		List<YellowCard> yellows = YellowCard.getCards(edition, subCup);
		List<RedCard> reds = RedCard.getCards(edition, subCup);

		HSSFSheet sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(T.T("Röda kort")));


		sheet.createRow(0);
		int i = 0;
		styled(header, sheet.getRow(0).createCell(i++)).setCellValue(T.T("Förening"));
		styled(header, sheet.getRow(0).createCell(i++)).setCellValue(T.T("Lag"));
		styled(header, sheet.getRow(0).createCell(i++)).setCellValue(T.T("Matchnr"));
		styled(header, sheet.getRow(0).createCell(i++)).setCellValue(T.T("Tröjnummer"));
		styled(header, sheet.getRow(0).createCell(i++)).setCellValue(T.T("Spelarnamn"));
		styled(header, sheet.getRow(0).createCell(i++)).setCellValue(T.T("Från gula kort?"));
		styled(header, sheet.getRow(0).createCell(i++)).setCellValue(T.T("Avstängning"));


		// The suspension column is filled only when the red card has a tournament penalty, so rows
		// without one end after the yellow-card column.
		int rowIndex = 1;
		for (RedCard red : reds) {
			i = 0;
			HSSFRow row = sheet.createRow(rowIndex++);
			row.createCell(i++).setCellValue(red.getTeam().getRegClub().getNameString());
			row.createCell(i++).setCellValue(red.getTeam().getName().format(teamFormat));
			row.createCell(i++).setCellValue(red.getMatch().getMatchNumber().getMatchNr());
			row.createCell(i++).setCellValue(red.getShirtNumber());
			// A card without a player gets an empty name cell.
			row.createCell(i++).setCellValue(red.getPlayer() == null ? "" : red.getPlayer().getNameString());
			row.createCell(i++).setCellValue(red.isFromYellowCards() ? T.T("Ja") : T.T("Nej"));

			TournamentPenalty tp = TournamentPenaltyImpl.getPenalty(red);
			if (tp != null)
				row.createCell(i++).setCellValue(T.T("X matcher", tp.getNumberOfMatches()));
		}

		// The sheet variable is reused for the second sheet, and row numbering restarts at 1 below
		// its header.
		sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(T.T("Gula kort")));
		sheet.createRow(0);
		i = 0;
		styled(header, sheet.getRow(0).createCell(i++)).setCellValue(T.T("Förening"));
		styled(header, sheet.getRow(0).createCell(i++)).setCellValue(T.T("Lag"));
		styled(header, sheet.getRow(0).createCell(i++)).setCellValue(T.T("Matchnr"));
		styled(header, sheet.getRow(0).createCell(i++)).setCellValue(T.T("Tröjnummer"));
		styled(header, sheet.getRow(0).createCell(i++)).setCellValue(T.T("Spelarnamn"));
		styled(header, sheet.getRow(0).createCell(i++)).setCellValue(T.T("Gav rött kort"));

		rowIndex = 1;
		for (YellowCard yellow : yellows) {
			i = 0;
			HSSFRow row = sheet.createRow(rowIndex++);
			row.createCell(i++).setCellValue(yellow.getTeam().getRegClub().getNameString());
			row.createCell(i++).setCellValue(yellow.getTeam().getName().format(teamFormat));
			row.createCell(i++).setCellValue(yellow.getMatch().getMatchNumber().getMatchNr());
			row.createCell(i++).setCellValue(yellow.getShirtNumber());
			row.createCell(i++).setCellValue(yellow.getPlayer() == null ? "" : yellow.getPlayer().getNameString());
			row.createCell(i++).setCellValue(yellow.isInvolvedInPenalty() ? "Ja" : "Nej");
		}


		// Columns 0 to 29 of both card sheets are auto-sized after all rows exist.
		for (int s = 0; s < workbook.getNumberOfSheets(); s++)
		{
			sheet = workbook.getSheetAt(s);
			for (int c = 0; c < 30; c++)
				sheet.autoSizeColumn(c);
		}

		return workbook;
	}


}
