/*
 * Reads referee reassignments from every sheet of a workbook and applies them to the matches of
 * one edition and sub-cup. Each row holds a match number, the referee number to replace (or a
 * position code HD, AD1 or AD2) and the new referee number. parse stores the edition and sub-cup,
 * then parseSheet turns each row into a RefereeChange and raises the foundMissingNr and
 * foundConflict flags. Only after every sheet is read does parse ask for confirmation if a flag is
 * set, then apply the changes grouped by match. The changes list and the flags stay on the
 * instance across calls to parse.
 */
package common.imports;

import common.ProgressListener;
import common.T;
import common.Util;
import common.context.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.Match;
import modules.cup.iface.SubCup;
import modules.cup.impl.MatchImpl;
import modules.referee.iface.Referee;
import modules.referee.impl.RefereeImpl;
import modules.schedule.iface.Arena;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class XLSRefereeSwitchParser {
	private Edition edition;
	private SubCup subcup;

	/**
	 * One pending change for a match. The constructor that takes an old referee clears
	 * positionMode, so only that referee is removed; the other leaves oldReferee null and sets
	 * positionMode, so whoever holds the position is removed. The three number strings keep the
	 * raw sheet text.
	 */
	public static class RefereeChange {
		public final Match match;
		public final Referee referee;
		public final Referee oldReferee;
		public final Referee.RefereePositions position;

		private String matchnr;
		private String oldrefnr;
		private String newrefnr;
		private boolean positionMode = false;



		public RefereeChange(String matchnr, String oldRefNr, String newRefNr, Match match, Referee oldReferee, Referee newRef, Referee.RefereePositions position) {
			this.match = match;
			this.referee = newRef;
			this.oldReferee = oldReferee;
			this.position = position;
			this.matchnr = matchnr;
			this.oldrefnr = oldRefNr;
			this.newrefnr = newRefNr;

			positionMode = false;
		}

		public RefereeChange(String matchnr, String oldRefNr, String newRefNr, Match match, Referee newRef, Referee.RefereePositions position) {
			this.match = match;
			this.referee = newRef;
			this.oldReferee = null;
			this.position = position;
			this.matchnr = matchnr;
			this.oldrefnr = oldRefNr;
			this.newrefnr = newRefNr;

			positionMode = true;
		}
	}

	/**
	 * Filled by parseSheet for every sheet and applied only at the end of parse, so a cancelled
	 * import changes nothing.
	 */
	private List<RefereeChange> changes = new ArrayList<RefereeChange>();

	/**
	 * Set when a referee number does not resolve to a referee; each flag triggers a confirmation
	 * before any change is applied.
	 */
	private boolean foundMissingNr;
	private boolean foundConflict;

	public void parse(String filename, Edition edition, SubCup subcup, ProgressListener pl) throws FileNotFoundException, IOException, EncryptedDocumentException, InvalidFormatException {
		this.edition = edition;
		this.subcup = subcup;

		Workbook workbook = WorkbookFactory.create(new FileInputStream(filename));

		int nbrSheets = workbook.getNumberOfSheets();

		// One unit per sheet plus one more, which is the work(1) done after the saving phase.
		pl.begin(T.T("Importera domartillsättning"), T.T("Går igenom Excel-filens blad"), nbrSheets+1);
		pl.set(T.T("Antal förändrade tillsättningar"), 0);

		for(int i = 0; i < nbrSheets; i++) {

			parseSheet(workbook.getSheetAt(i), pl);
			pl.work(1);
		}

		// A confirm result of -1 is treated as a cancel, and the return comes before any
		// unassignment.
		if(foundMissingNr) {
			int choice = pl.confirm(T.T("Det finns domarnummer i excelfilen som inte motsvarar domare i Cup Manager. Vill du fortsätta och ignorera dessa domarnummer?"), T.T("Ja, fortsätt"));
			if(choice == -1) {
				pl.message(T.T("Domarimporten avbröts"), ProgressListener.ProgressPriority.Error, T.T("Domarimporten avbröts innan att några förändringar i domarschemat gjordes!"), null);
				pl.end(null);
				return;
			}
		}

		if(foundConflict) {
			int choice = pl.confirm(T.T("Det finns matcher i CupManager som inte har domaren som är skrivet i filen. Vill du fortsätta och ignorera dessa matcher?"), T.T("Ja, fortsätt"));
			if(choice == -1) {
				pl.message(T.T("Domarimporten avbröts"), ProgressListener.ProgressPriority.Error, T.T("Domarimporten avbröts innan att några förändringar i domarschemat gjordes!"), null);
				pl.end(null);
				return;
			}
		}

		// Perform the changes last, to make sure nothing was missed
		pl.begin(T.T("Sparar ändringar"), T.T("Sparar alla inlästa ändringar från excelfilen..."), changes.size()*2);

		// Map all changes per match
		Map<Match, Set<RefereeChange>> matchChanges = Util.map(changes, new Util.Mapper<Match, RefereeChange>() {
			@Override
			public Match map(RefereeChange thing) {
				return thing.match;
			}
		});

		for(Match match : matchChanges.keySet()) {
			Set<RefereeChange> _changes = matchChanges.get(match);

			// Unassign all
			for(RefereeChange change : _changes) {
				if(change.positionMode) {
					// In position mode, every referee currently holding that position on the match
					// is removed, not just one.
					List<Referee> refs = RefereeImpl.getReferees(change.match.getId(), change.position);
					for(Referee r : refs) {
						r.unAssignMatch(match, change.position);
					}
				} else {
					change.oldReferee.unAssignMatch(change.match, change.position);
				}

				pl.work(1);
			}

			// Now, assign all
			for(RefereeChange change : _changes) {
				if(change.positionMode) {
					change.referee.assignMatch(change.match, change.position);
				} else {
					change.referee.assignMatch(change.match, change.position);
				}

				pl.work(1);
			}
		}
		pl.end(null);

		pl.work(1);

		pl.end(null);

	}

	/**
	 * Row 0 is skipped as a header. getLastRowNum is the zero-based index of the last row, so the
	 * loop bound is inclusive.
	 */
	private void parseSheet(Sheet sheet, ProgressListener pl) {
		int lastRow = sheet.getLastRowNum();
		int firstRow = 1;

		pl.begin("Går igenom blad", null, lastRow);

		for(int i = firstRow; i <= lastRow; i++) {
			Row row = sheet.getRow(i);

			// Rows that were never written are missing from the sheet
			String matchnr = row == null ? "" : getCellContent(row.getCell(0));
			// Rows without a match number, including rows absent from the sheet, count as progress
			// and are skipped.
			if(StringUtils.isBlank(matchnr)) {
				pl.work(1);
				continue;
			}
			String oldRefNr = getCellContent(row.getCell(1));
			String newRefNr = getCellContent(row.getCell(2));

			Match match = MatchImpl.getMatchByNr(edition, subcup, matchnr);
			// An unknown match only gives a warning; no flag is set, so it never triggers a
			// confirmation.
			if(match == null) {
				pl.message("Borttagen match", ProgressListener.ProgressPriority.Warning, T.T("Matchen med matchnr X i excelfilen finns inte längre i Cup Manager", matchnr), null);
				pl.work(1);
				continue;
			}

			Referee oldRef = RefereeImpl.getRefereeByNr(edition, subcup, oldRefNr);
			Referee newRef = RefereeImpl.getRefereeByNr(edition, subcup, newRefNr);
			// The position comes from the old referee's current assignment on this match and stays
			// null if that referee is not assigned to it.
			Referee.RefereePositions position = oldRef == null ? null : oldRef.getPosition(match, null);
			// A position code in the old column overrides the lookup. For example, row "12, AD1,
			// 34" replaces whoever is AssistingJudge2's neighbour AssistingJudge on match 12 with
			// referee 34, and the old referee is never checked.
			if(oldRefNr.equals("HD") || oldRefNr.equals("AD1") || oldRefNr.equals("AD2")) {
				if(oldRefNr.equals("HD"))
					position = Referee.RefereePositions.MainJudge;
				else if(oldRefNr.equals("AD1"))
					position = Referee.RefereePositions.AssistingJudge;
				else if(oldRefNr.equals("AD2"))
					position = Referee.RefereePositions.AssistingJudge2;

				if(newRef == null) {
					foundMissingNr = true;
					pl.message("Ingen domare", ProgressListener.ProgressPriority.Warning, T.T("Det finns ingen domare med domarnummer X i Cup Manager", newRefNr), null);
				}

				// Read in the data
				if(newRef != null) {
					RefereeChange change = new RefereeChange(matchnr, oldRefNr, newRefNr, match, newRef, position);
					changes.add(change);
				}

			} else {
				// All three checks run independently so that every problem in a row is reported. A
				// change is recorded only when both referees resolve and the old one holds a
				// position on the match.
				if(oldRef == null) {
					foundMissingNr = true;
					pl.message("Ingen domare", ProgressListener.ProgressPriority.Warning, T.T("Det finns ingen domare med domarnummer X i Cup Manager", oldRefNr), null);
				}
				if(newRef == null) {
					foundMissingNr = true;
					pl.message("Ingen domare", ProgressListener.ProgressPriority.Warning, T.T("Det finns ingen domare med domarnummer X i Cup Manager", newRefNr), null);
				}
				if(oldRef != null && position == null) {
					foundConflict = true;
					pl.message("Ej tillsatt domare", ProgressListener.ProgressPriority.Warning, T.T("På match X är inte domare Y tillsatt i Cup Manager", matchnr, oldRefNr), null);
				}

				if(oldRef != null && newRef != null && position != null) {
					// Read in the data
					RefereeChange change = new RefereeChange(matchnr, oldRefNr, newRefNr, match, oldRef, newRef, position);
					changes.add(change);
				}
			}

			pl.work(1);
		}

		pl.end(null);
	}

	/**
	 * Converts a cell to text. A null cell, a blank or error cell, or a formula whose cached
	 * result is neither numeric nor string gives "". Whole numbers lose their decimals, so 7.0
	 * becomes "7", while 7.5 stays "7.5". Date-formatted cells are returned as DataFormatter
	 * renders them.
	 */
	public static String getCellContent(Cell cell) {
		if(cell == null)
			return "";

		switch (cell.getCellType()) {
			case Cell.CELL_TYPE_STRING:
			    return cell.getRichStringCellValue().getString();
			case Cell.CELL_TYPE_NUMERIC:
			    if (DateUtil.isCellDateFormatted(cell)) {
			    	return new DataFormatter().formatCellValue(cell);
			    } else if(Util.isInt(cell.getNumericCellValue())){
			    	return (new Integer((int)cell.getNumericCellValue())).toString();
			    } else {
			    	return ""+cell.getNumericCellValue();
			    }
			case Cell.CELL_TYPE_BOOLEAN:
			    return ""+cell.getBooleanCellValue();
			case Cell.CELL_TYPE_FORMULA:
				if(cell.getCachedFormulaResultType() == Cell.CELL_TYPE_NUMERIC) {
					if(Util.isInt(cell.getNumericCellValue())) {
						return (new Integer((int)cell.getNumericCellValue())).toString();
					} else {
						return ""+cell.getNumericCellValue();
					}
				} else if(cell.getCachedFormulaResultType() == Cell.CELL_TYPE_STRING) {
					return cell.getStringCellValue();
				}
		}
		return "";
	}

	/**
	 * Warns and returns false when the match is null, otherwise returns true. The time is split
	 * into hours and minutes with /60 and %60 and each part is padded to two digits, so 605 is
	 * shown as 10:05. Day and arena are only read when the match is null.
	 */
	private boolean check(ProgressListener pl, Match match, final long time, Arena arena, EditionDay day, List<Referee.RefereePositions> positions) {
		if(match == null) {
			pl.message("Borttagen match", ProgressListener.ProgressPriority.Warning,
					T.T("Matchen kl X den Y/Z i W i excelfilen finns inte längre i Cup Manager",
							String.format("%s:%s", Util.pad(time/60, "0", 2), Util.pad(time%60, "0", 2)),
							day.getDay(),
							day.getMonth(),
							arena.getName().format(Context.getContext().getCup().getFormats().format("<*'arena_simple'*>"))), null);
			return false;
		}

		return true;
	}

}
