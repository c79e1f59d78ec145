/*
 * Reads referee assignments from an Excel workbook and applies them to the matches of one edition
 * and subcup. parse walks every sheet. parseSheet finds cells holding a bracketed match key, check
 * confirms the match still exists, and parseMatch reads one referee number per position from the
 * cells below, resolving unknown numbers through SearchRefereeDialog. Nothing is saved while
 * reading: wanted assignments and removals are queued in changes, and warnings raise the found
 * flags. Afterwards each raised flag group asks the user to confirm, and the queued changes are
 * applied only if no prompt is declined.
 */
package common.imports;

import common.ProgressListener;
import common.ProgressListener.ProgressPriority;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import modules.common.iface.Nation;
import modules.common.impl.EntityAddressWrapper;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.Match;
import modules.cup.iface.RegistrationClub;
import modules.cup.iface.SubCup;
import modules.cup.impl.EditionDayImpl;
import modules.cup.impl.MatchImpl;
import modules.cup.wrap.MatchTimeWrapper;
import modules.referee.iface.License;
import modules.referee.iface.Referee;
import modules.referee.iface.Referee.RefereePositions;
import modules.referee.impl.RefereeImpl;
import modules.schedule.iface.Arena;
import modules.schedule.impl.ArenaImpl;

import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import renterio.SyncRunnable;

public class XLSGridParser
{
    /**
     * Set by parse and used by parseMatch for referee lookups and match wrappers.
     */
    private Edition edition;
    private SubCup subcup;

    /**
     * One pending edit: put referee on match at position, or clear that position when referee is
     * null.
     */
    public static class RefereeChange
    {
        public final Match match;
        public final Referee referee;
        public final RefereePositions position;

        public RefereeChange(Match match, Referee referee, RefereePositions position)
        {
            this.match = match;
            this.referee = referee;
            this.position = position;
        }
    }

    /**
     * Filled while the sheets are read, then applied at the end of parse in insertion order.
     */
    private List<RefereeChange> changes = new ArrayList<RefereeChange>();
    /**
     * Flags raised during reading that decide which confirmation prompts parse shows; they are
     * only ever set to true.
     */
    private boolean foundRemoved;
    private boolean foundErroneous;
    private boolean foundChangedMatch;
    private boolean foundTimeConflict;
    private boolean foundLicenseConflict;
    private boolean foundClubConflict;
    private boolean foundNationConflict;
   
    /**
     * pl receives progress, every warning and the confirmation prompts; edition and subcup must be
     * given before reading because parseMatch depends on them.
     */
    public void parse(String filename, Edition edition, SubCup subcup, ProgressListener pl) throws FileNotFoundException,
            IOException, EncryptedDocumentException, InvalidFormatException
    {
        this.edition = edition;
        this.subcup = subcup;
        // The whole workbook is loaded before any sheet is read; WorkbookFactory accepts both .xls
        // and .xlsx files.
        Workbook workbook = WorkbookFactory.create(new FileInputStream(filename));
        int nbrSheets = workbook.getNumberOfSheets();
        // The total is one step per sheet plus one final step.
        pl.begin(T.T("Importera domartillsättning"), T.T("Går igenom Excel-filens blad"), nbrSheets + 1);
        pl.set(T.T("Antal ändrade tillsättningar"), 0);
        for (int i = 0; i < nbrSheets; i++) {
            Sheet sheet = workbook.getSheetAt(i);
            parseSheet(sheet, pl);
            pl.work(1);
        }

        // Prompts come in a fixed order: unknown numbers, unmatched matches, removals, then one
        // shared prompt for all conflict warnings. A choice of -1 from any of them ends the import
        // before any change is applied.
        if (foundErroneous) {
            int choice = pl
                .confirm(
                    T.T("Det finns domarnummer i excelfilen som inte motsvarar domare i Cup Manager. Vill du fortsätta och ignorera dessa domarnummer?"),
                    T.T("Ja, fortsätt"));
            if (choice == -1) {
                pl.message(T.T("Domarimporten avbröts"), ProgressPriority.Error,
                    T.T("Domarimporten avbröts innan att några förändringar i domarschemat gjordes!"), null);
                pl.end(null);
                return;
            }
        }

        if (foundChangedMatch) {
            int choice = pl
                .confirm(
                    T.T("Det finns matcher i excelfilen som inte stämmer med de matcher som finns i Cup Manager. Vill du fortsätta och ignorera dessa matcher?"),
                    T.T("Ja, fortsätt"));
            if (choice == -1) {
                pl.message(T.T("Domarimporten avbröts"), ProgressPriority.Error,
                    T.T("Domarimporten avbröts innan att några förändringar i domarschemat gjordes!"), null);
                pl.end(null);
                return;
            }
        }

        if (foundRemoved) {
            int choice = pl
                .confirm(
                    T.T("Det finns matcher i excelfilen utan domare, som har domare tillsatta i Cup Manager. Vill du fortsätta och stryka domarna från de matcherna?"),
                    T.T("Ja, fortsätt"));
            if (choice == -1) {
                pl.message(T.T("Domarimporten avbröts"), ProgressPriority.Error,
                    T.T("Domarimporten avbröts innan några förändringar i domarschemat gjordes!"), null);
                pl.end(null);
                return;
            }
        }
                
        // The four conflict kinds share one prompt, which refers back to the warnings already sent
        // to pl.
        if (foundTimeConflict || foundClubConflict || foundNationConflict || foundLicenseConflict) {
            int choice = pl
                    .confirm(
                        T.T("Vill du fortsätta trots varningarna ovan?"),
                        T.T("Ja, fortsätt"));
                if (choice == -1) {
                    pl.message(T.T("Domarimporten avbröts"), ProgressPriority.Error,
                        T.T("Domarimporten avbröts innan några förändringar i domarschemat gjordes!"), null);
                    pl.end(null);
                    return;
                }
            
        }
        
        // Applying starts a new progress run with one step per queued change.
        pl.begin(T.T("Sparar ändringar"), T.T("Sparar alla inlästa ändringar från excelfilen..."), changes.size());
        // Each change first unassigns every referee currently on that position, then assigns the
        // new one. So a null referee leaves the position empty, and a later change for the same
        // match and position replaces an earlier one.
        for (RefereeChange change : changes) {
            MatchTimeWrapper mtw = new MatchTimeWrapper(change.match, edition);
            Map<RefereePositions, Set<Referee>> referees = mtw.getRefereePositions();
            Set<Referee> positionReferees = referees.get(change.position);
            if (positionReferees != null) {
                for (Referee r : positionReferees) 
                    r.unAssignMatch(change.match);                                                                        
            }
            if (change.referee != null)
                change.referee.assignMatch(change.match, change.position);
            pl.work(1);
        }
        pl.end(null);

        pl.work(1);
        pl.end(null);
    }

    // Match cell: [matchId,HH:MM,arenaId,dayId],[positions]
    private static Pattern matchCellPattern = Pattern.compile("\\[(\\d+),(\\d\\d:\\d\\d),(\\d+),(\\d+)\\],\\[(.*)\\]$");

    /**
     * Scans rows from index 2 and columns from index 1, skipping missing rows and cells. Any cell
     * whose text contains '[' is matched from that bracket to the end. For example, "Final
     * [123,09:45,7,3],[...]" yields match 123, time 09:45, arena 7, day 3, plus the text inside
     * the second brackets as the position list.
     */
    private void parseSheet(Sheet sheet, ProgressListener pl)
    {
        int lastRow = sheet.getLastRowNum();
        int firstRow = 2;
        // Progress for a sheet is counted in rows, one step per row index.
        pl.begin("Går igenom blad", null, lastRow);
        for (int i = firstRow; i <= lastRow; i++) {
            Row row = sheet.getRow(i);
            if (row == null) {
                pl.work(1);
                continue;
            }
            int lastColumn = row.getLastCellNum();
            int firstColumn = 1;
            // POI's getLastCellNum is one past the last cell index, so j < lastColumn reaches the
            // last cell.
            for (int j = firstColumn; j < lastColumn; j++) {
                Cell cell = row.getCell(j);
                if (cell == null)
                    continue;
                String value = getCellContent(cell);
                if (value.contains("[")) {
                    // matches() must fit the whole substring, so text after the closing bracket
                    // rejects the cell, while text before the first '[' is ignored.
                    Matcher m = matchCellPattern.matcher(value.substring(value.indexOf('[')));
                    if (m.matches()) {
                        Match match = (Match) MatchImpl.SQL.getEntity(Util.toInt(m.group(1)));
                        // Every later use treats this value as minutes of the day: time/60 gives
                        // the hour and time%60 the minute.
                        long time = Util.parseTime(m.group(2)) / 60000;
                        Arena arena = (Arena) ArenaImpl.SQL.getEntity(Util.toInt(m.group(3)));
                        EditionDay day = (EditionDay) EditionDayImpl.SQL.getEntity(Util.toInt(m.group(4)));
                        String positionsString = m.group(5);
                        // The order of this list decides which cell below the key belongs to which
                        // position.
                        List<RefereePositions> positions = Util.toEnumListStrict(positionsString, RefereePositions.class);

                        // A missing match raises foundChangedMatch, and its referee cells are not
                        // read.
                        if (check(pl, match, time, arena, day, positions))
                            parseMatch(sheet, pl, match, day, time, arena, positions, i, j);
                        else
                            foundChangedMatch = true;
                    }
                }
            }
            pl.work(1);
        }
        pl.end(null);
    }

    /**
     * Position i is read from the cell i+1 rows below the key cell, in the same column. For
     * example, with the key in row 5 and two positions, rows 6 and 7 hold their numbers. Each cell
     * ends in one of five ways: a queued assignment with conflict checks, nothing if that referee
     * already holds the position, an unknown-number warning, a queued removal when the cell is
     * empty but the position is staffed, or nothing at all.
     */
    private void parseMatch(Sheet sheet, ProgressListener pl, final Match match, final EditionDay day, final long time,
        final Arena arena, List<RefereePositions> positions, int rowNumber, int columnNumber)
    {
        for (int i = 0; i < positions.size(); i++) {
            Row row = sheet.getRow(i + rowNumber + 1);
            Cell cell = row == null ? null : row.getCell(columnNumber);
            // A missing row or cell reads as an empty string, which means no referee for that
            // position.
            final String value = getCellContent(cell).trim();
            Referee referee = RefereeImpl.byId(value, edition, subcup);
            if (referee == null && !Util.isNullOrEmpty(value)) {
                // An unknown, non-empty number opens SearchRefereeDialog through SyncRunnable. The
                // referee picked there, or null, replaces the failed lookup.
                referee = new SyncRunnable<Referee>()
                {
                    @Override
                    public Referee run()
                    {
                        SearchRefereeDialog dialog = new SearchRefereeDialog(edition, subcup, match, value, time, day);
                        dialog.open();
                        return dialog.getReferee();
                    }
                }.start();

                // A substitute is reported so the user sees which number it replaced.
                if (referee != null) {
                    pl.message(T.T("Utbytt domare"), ProgressPriority.Information, T.T(
                        "X valdes som domare eftersom ingen domare hade Y som domarnummer", referee.getName().get("name"),
                        value), null);
                }
            }

            if (referee != null) {
                MatchTimeWrapper mtw = new MatchTimeWrapper(match, edition);
                Map<RefereePositions, Set<Referee>> referees = mtw.getRefereePositions();
                Set<Referee> positionReferees = referees.get(positions.get(i));
                // Only referees not already on this position become changes, so re-listing a
                // current assignment queues nothing.
                if (positionReferees == null || !positionReferees.contains(referee)) {
                    changes.add(new RefereeChange(match, referee, positions.get(i)));

                    // The referee's nation comes from its local post wrapper and the club from
                    // getRefereeClub; both feed the conflict checks below.
                    Nation nation = referee.getLocalRefereePostWrapper().getNation();
                    String club = referee.getRefereeClub();

                    // The nation check runs only when the referee's nation differs from the nation
                    // of the cup's own address. A non-null result from getNationConflict is
                    // reported as a warning.
                    if (!Util.equals(nation, new EntityAddressWrapper(Context.getContext().getCup()).getNation())) {
                        RegistrationClub team = RefereeImpl.getNationConflict(nation, match, edition.getId());
                        if (team != null) {
                            pl.message(T.T("Samma ursprungsland som lag"), ProgressPriority.Warning, T.T(
                                "X: Både domaren Y och laget Z kommer från W", match.getMatchNumber().getMatchNr(),
                                referee.getNameString() + " (" + referee.getRefereeNr() + ")", team.getName().format(
                                    "<'name'>"), nation.getName().get("name"))
                                + getTimeAndPlace(mtw), null);
                            foundNationConflict = true;
                        }
                    }
                    // The club check runs for every new assignment, whatever the nation.
                    RegistrationClub club2 = RefereeImpl.getClubConflict(nation, club, match, edition.getId());
                    if (club2 != null) {
                        pl.message(T.T("Samma förening som lag"), ProgressPriority.Warning, T.T(
                            "X: Både domaren Y och laget Z kommer från föreningen", match.getMatchNumber().getMatchNr(),
                            referee.getNameString() + " (" + referee.getRefereeNr() + ")", club2.getName().format(
                                "<'name'>"), club) + getTimeAndPlace(mtw), null);
                        foundClubConflict = true;
                    }
                    // The warning names the referee's first license for this position when there
                    // is one; otherwise it states that the referee has none for it.
                    if(!referee.isQualifiedFor(match, positions.get(i))) {                     
                        List<License> licenses = referee.getLicenses(positions.get(i));
                        if(!licenses.isEmpty())  pl.message(T.T("Har inte rätt licens"), ProgressPriority.Warning, 
                            T.T("X: {Y}s licens Z räcker inte för att döma som W i {5}", 
                            match.getMatchNumber().getMatchNr(),
                            referee.getNameString() + " (" + referee.getRefereeNr() + ")",
                            licenses.get(0).getNameString(), positions.get(i).description(),
                            match.getName().get("category.shortName"))
                            + getTimeAndPlace(mtw), null);
                        else     pl.message(T.T("Har inte rätt licens"), ProgressPriority.Warning, 
                                T.T("X: Y har inga licenser som Z", 
                                match.getMatchNumber().getMatchNr(),
                                referee.getNameString() + " (" + referee.getRefereeNr() + ")",
                                positions.get(i).description())
                                + getTimeAndPlace(mtw), null);
                        foundLicenseConflict = true;                                                
                    }
                    
                    // An unavailable referee is still queued; the warning and flag only lead to
                    // the shared confirmation prompt.
                    if (!referee.hasTimeFor(match)) {
                        pl.message(T.T("Är inte tillgänglig"), ProgressPriority.Warning, T.T(
                            "X: Y är inte tillgänglig för att döma matchen", match.getMatchNumber().getMatchNr(),
                            referee.getNameString() + " (" + referee.getRefereeNr() + ")") + getTimeAndPlace(mtw), null);
                        foundTimeConflict = true;
                    }
                    
                    // Counts new assignments only; removals have their own counter below.
                    pl.increase(T.T("Antal ändrade tillsättningar"), 1);
                }
            }
            else if (!value.isEmpty()) {
                pl.message(T.T("Felaktiga domarnummer"), ProgressPriority.Warning, T.T(
                    "Ingen domare i systemet har X som domarnummer", value), null);
                foundErroneous = true;
            }
            else {
                // An empty cell means the position should be empty. A removal is queued only if
                // someone holds it now, and it is reported with the time, day and arena taken from
                // the key cell.
                MatchTimeWrapper mtw = new MatchTimeWrapper(match, edition);
                Map<RefereePositions, Set<Referee>> referees = mtw.getRefereePositions();
                Set<Referee> positionReferees = referees.get(positions.get(i));
                if (!Util.isNullOrEmpty(positionReferees)) {
                    pl.message(
                        T.T("Borttagna domare"),
                        ProgressPriority.Information,
                        T.T("X har tagits bort från matchen kl Y den Z/W i {5}", positions.get(i).description(),
                            String.format("%s:%s", Util.pad(time / 60, "0", 2), Util.pad(time % 60, "0", 2)),
                            day.getDay(), day.getMonth(), arena.getName().format(
                                Context.getContext().getCup().getFormats().format("<*'arena_simple'*>"))), null);

                    changes.add(new RefereeChange(match, null, positions.get(i)));
                    foundRemoved = true;
                    pl.increase(T.T("Antal strukna domare"), 1);
                }
            }

        }

    }

    /**
     * Builds the suffix added to conflict warnings: the match date through Util.formatTime and the
     * location name in the cup's arena_simple format, in parentheses.
     */
    private static String getTimeAndPlace(MatchTimeWrapper mtw)
    {
        String format = Context.getContext().getCup().getFormats().format("<*'arena_simple'*>");
        return "(" + Util.formatTime(mtw.getDate()) + ", " + mtw.getLocation().getName().format(format) + ")";
    }

    /**
     * Turns any cell into the text used for match keys and referee numbers, returning "" for a
     * null or blank cell. Values that Util.isInt accepts lose their fraction, so a number cell
     * holding 1042.0 gives "1042", while 4.5 gives "4.5".
     */
    public static String getCellContent(Cell cell)
    {
        if(cell == null) return "";
        switch (cell.getCellType()) {
        // Formulas use their cached result; cached types other than number or string break out to
        // the final empty string.
        case Cell.CELL_TYPE_FORMULA:
            if (cell.getCachedFormulaResultType() == Cell.CELL_TYPE_NUMERIC) {
                if (Util.isInt(cell.getNumericCellValue()))
                    return new Integer((int) cell.getNumericCellValue()).toString();
                else
                    return "" + cell.getNumericCellValue();
            }
            else if (cell.getCachedFormulaResultType() == Cell.CELL_TYPE_STRING) {
                return cell.getStringCellValue();
            } 
            break;                
        case Cell.CELL_TYPE_BOOLEAN:        
            return "" + cell.getBooleanCellValue();            
        case Cell.CELL_TYPE_NUMERIC:
            // Date-formatted numbers are rendered by POI's DataFormatter as the sheet would
            // display them.
            if (DateUtil.isCellDateFormatted(cell)) {
                DataFormatter formatter = new DataFormatter();
                return formatter.formatCellValue(cell);
            }
            else if (Util.isInt(cell.getNumericCellValue()))
                return new Integer((int) cell.getNumericCellValue()).toString();
            else
                return "" + cell.getNumericCellValue();
        case Cell.CELL_TYPE_STRING:
            return cell.getRichStringCellValue().getString();
        }
        return "";
    }

    /**
     * Only checks that the match still exists. time, day and arena come from the key cell and
     * serve only to describe a missing match, so day and arena must resolve in that case because
     * they are dereferenced in the message.
     */
    private boolean check(ProgressListener pl, Match m, long time, Arena arena, EditionDay day,
        List<RefereePositions> positions)
    {
        if (m == null) {
            pl.message(
                "Borttagen match",
                ProgressPriority.Warning,
                T.T("Matchen kl X den Y/Z i W i excelfilen finns inte längre i Cup Manager",
                    String.format("%s:%s", Util.pad(time / 60, "0", 2), Util.pad(time % 60, "0", 2)), day.getDay(), day
                        .getMonth(),
                    arena.getName().format(Context.getContext().getCup().getFormats().format("<*'arena_simple'*>"))),
                null);
            return false;
        }

        return true;
    }

}
