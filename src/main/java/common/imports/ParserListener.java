/*
 * Declares the callbacks a spreadsheet import uses: choosing sheets, mapping columns, filtering
 * rows, resolving lookup cells into objects, and turning each row into a task. Defaults add no row
 * offset, no row limit and no-op hooks. The sheet and column dialogs run through SyncRunnable,
 * whose start returns the value that run produced, and the chosen data flows back into the import.
 */
package common.imports;

import common.ProgressListener;
import common.task.Task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

import renterio.SyncRunnable;
import renterio.regman.manager.imports.ChooseColumnsDialog;
import renterio.regman.manager.imports.ChooseSheetDialog;

public abstract class ParserListener {
  
  /**
   * Maps each column label to the column index chosen in the dialog, together with the chosen
   * first and last row.
   */
  public static class ImportSheetData {
    public Map<String, Integer> columns = new HashMap<String, Integer>();
    
    public int firstRow;
    
    public int lastRow;
  }
  
  public abstract Sheet[] handleSheets(XLSParser parser, Sheet sheets[], ProgressListener pl);
  
  public abstract void initSheet(Sheet sheet);
  
  public abstract ImportSheetData getColumnIndices(Sheet sheet, ImportSheetData savedData, int sheetIndex);
  
  /**
   * Any positive dialog result counts as an abort and ends the import with an exception. Otherwise
   * the user's mapping and row range are returned as new data.
   */
  public ImportSheetData chooseColumnIndices(final Sheet sheet, final ImportSheetData savedData,
      final String... names) {
    return new SyncRunnable<ImportSheetData>() {
      @Override
      public ImportSheetData run() {
        ChooseColumnsDialog dialog = new ChooseColumnsDialog(null, savedData, sheet, names);
        if (dialog.open() > 0)
          throw new RuntimeException("User aborted!");
        
        ImportSheetData data = new ImportSheetData();
        data.columns = dialog.getMap();
        data.firstRow = dialog.getFirstRow();
        data.lastRow = dialog.getLastRow();
        return data;
      }
    }.start();
  }
  
  public void modifyPersistantObjects(XLSParser parser) {
  }
  
  public int getRowOffset() {
    return 0;
  }
  
  public int getMaxRowCount() {
    return Integer.MAX_VALUE;
  }
  
  public abstract Task getRealizeRowTask(Map<String, String> values, Map<String, Object> objects, int sheetIndex);
  
  public abstract boolean discardRow(Map<String, String> rowValues, int sheetIndex);
  
  public abstract void realizeObjects(Map<String, String> rowValues, RowObjectStore store);
  
  public abstract ImportObject realizeObject(String fieldkey, String valueKey, Map<String, String> rowValues,
      Map<String, Object> realObjects);
  
  public void realizeRow(Map<String, String> values, Map<String, Object> objects, int sheetIndex) {
  }
  
  public abstract void done(List<Row> rows);
  
  /**
   * With exactly one sheet no dialog opens; an empty array fails on sheets[0].
   */
  public Sheet chooseSheet(final Sheet sheets[]) {
    return new SyncRunnable<Sheet>() {
      @Override
      public Sheet run() {
        if (sheets.length > 1) {
          ChooseSheetDialog dialog = new ChooseSheetDialog(null, sheets);
          if (dialog.open() > 0)
            throw new RuntimeException("User aborted!");
          return dialog.getSheet();
        }
        return sheets[0];
      }
    }.start();
  }
}
