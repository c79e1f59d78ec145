/*
 * Reads a match schedule from spreadsheet rows and applies it to a ScheduleChanges object. Each
 * row gives a match id, a day and month, a time and an arena; getRealizeRowTask writes the new
 * time and arena straight into the changes and returns no task. initSheet turns refresh off on the
 * changes and done turns it back on, so refreshing happens once after all rows. Every sheet is
 * parsed with the columns chosen on the first one, and arena names are resolved through the
 * abstract getArena.
 */
package common.imports;

import common.ProgressListener;
import common.T;
import common.Tuple;
import common.Util;
import common.log.Logga;
import common.task.Task;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.Match;
import modules.cup.iface.SubCup;
import modules.cup.impl.MatchImpl;
import modules.schedule.iface.Arena;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

import renterio.schedulenew.bundle.cupmanager.ScheduleChanges;

public abstract class ImportScheduleParserListener extends ParserListener {

    protected Edition edition;
    protected SubCup subcup;

    private ScheduleChanges changes;

    /**
     * Column header labels passed to chooseColumnIndices and used as keys of the row value and
     * object maps.
     */
    private static final String MATCH_ID = T.T("Match-ID", T.RETURN_ORIGINAL);
    private static final String DAY = T.T("Dag/Månad (dd/MM)", T.RETURN_ORIGINAL);
    private static final String TIME = T.T("Tid (HH:mm)", T.RETURN_ORIGINAL);
    private static final String ARENA = T.T("Spelplats", T.RETURN_ORIGINAL);

    public ImportScheduleParserListener(Edition edition, SubCup subcup, ScheduleChanges changes) {
        this.edition = edition;
        this.subcup = subcup;
        this.changes = changes;
    }

    @Override
    public Sheet[] handleSheets(XLSParser xlsParser, Sheet[] sheets, ProgressListener pl) {
        return sheets;
    }

    @Override
    public void initSheet(Sheet sheet) {
        changes.setRefresh(false);
    }

    @Override
    public ImportSheetData getColumnIndices(Sheet sheet, ImportSheetData savedData, int sheetIndex) {
        List<String> columns = new ArrayList<String>();

        columns.add(MATCH_ID);
        columns.add(DAY);
        columns.add(TIME);
        columns.add(ARENA);

        // Later sheets reuse the columns chosen for the first sheet
        if (sheetIndex > 0) {
            return savedData;
        } else {
            return chooseColumnIndices(sheet, savedData, columns.toArray(new String[0]));
        }
    }

    @Override
    public Task getRealizeRowTask(Map<String, String> values, Map<String, Object> objects, int sheetIndex) {
        // An id that matches no match is logged and the row skipped without touching the changes.
        int matchId = Util.toInt(values.get(MATCH_ID));
        Match match = MatchImpl.SQL.getEntity(matchId);
        
        if (match == null) {
            Logga.Debug("ImportScheduleParser", "Match is null. Id was " + matchId);
            return null;
        }

        Arena arena = (Arena) objects.get(ARENA);
        String dayString = values.get(DAY);
        Tuple<Integer, Integer> dayMonth = Util.parseDaySlashMonth(dayString);
        int day = dayMonth.getFirst();
        int month = dayMonth.getSecond();

        Tuple<Integer, Integer> time = Util.parseTimeToTuple(values.get(TIME));
        int hour = time.getFirst();
        int minute = time.getSecond();

        // The calendar starts at the beginning of the match edition's first play day, so the year
        // comes from there; Calendar months are zero based, so a cell month of 7 sets MONTH to 6.
        Calendar calendar = match.getEdition().getPlayDays().get(0).getBeginningOfDay();
        calendar.set(Calendar.MONTH, month - 1);
        calendar.set(Calendar.DATE, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);

        // Both the time and the arena are recorded; the arena is null when the row had no arena
        // column, since realizeObjects only requests it when present.
        changes.schedule(match, calendar);
        changes.schedule(match, arena);

        return null;
    }

    @Override
    public boolean discardRow(Map<String, String> row, int sheetIndex) {
        // Rows missing a match id or time, or whose time Util.parseTime gives as 0, are dropped
        // before any lookup.
        return !row.containsKey(MATCH_ID) || !row.containsKey(TIME) || Util.parseTime(row.get(TIME)) == 0;
    }

    @Override
    public void realizeObjects(Map<String, String> row, RowObjectStore store) {
        Cup cup = edition.getCup();
        if (row.containsKey(ARENA)) {
            store.requestObject(cup, "arenaKeys", ARENA);
        }
    }

    public abstract ImportObject<Arena> getArena(String value);

    @Override
    public ImportObject<?> realizeObject(String key, String value, Map<String, String> values, Map<String, Object> objects) {
        if (key.equals(ARENA)) {
            return getArena(value);
        }

        // Only the arena column is resolved here; any other key throws.
        throw new RuntimeException("Could not create Object for " +
                key + " AND " + value);
    }

    @Override
    public void done(List<Row> failedRows) {
        // Turns refresh back on after every sheet has been processed.
        changes.setRefresh(true);
    }
}
