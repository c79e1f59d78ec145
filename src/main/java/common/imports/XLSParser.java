package common.imports;

import common.HashMatrix;
import common.ProgressListener;
import common.T;
import common.Tuple;
import common.Util;
import common.context.Context;
import common.log.Logga;
import common.task.Task;
import common.task.TaskManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import modules.common.iface.Entity;
import modules.common.iface.Setting;

import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Reads a workbook through a ParserListener. For each sheet, the first pass collects every row's
 * column values and resolves its objects. The second pass realizes the accepted rows. Objects
 * resolved by value are cached per entity and per listener-prefixed key, and the persistent cache
 * is saved after each sheet.
 */
public class XLSParser {

	/**
	 * The key/value map to store all persistant objects
	 */
	private HashMatrix<Entity, String, PersistantImportMap> maps;

	/**
	 * Keeps the persistant objects for the current run only
	 */
	private HashMatrix<Entity, String, PersistantImportMap> tempMaps;

	/**
	 * The indices of the columns to read
	 */
	protected Map<String, Integer> columnIndices;

	/**
	 * The first and last row
	 */
	protected int firstRow;
	protected int lastRow;

	/**
	 * Creates a new, empty XLSParser
	 */
	public XLSParser() {
		maps = new HashMatrix<Entity, String, PersistantImportMap>();
		tempMaps = new HashMatrix<Entity, String, PersistantImportMap>();
		columnIndices = new HashMap<String, Integer>();
	}

	/**
	 * Reads the given file and realizes all objects.
	 * Objects are saved if specified.
	 *
	 * @param filename The name of the file to read
	 * @throws InvalidFormatException
	 * @throws EncryptedDocumentException
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public void parse(String filename, ParserListener listener, ProgressListener pl) throws FileNotFoundException, IOException, EncryptedDocumentException, InvalidFormatException {
		Workbook workbook = WorkbookFactory.create(new FileInputStream(filename));

		int nbrSheets = workbook.getNumberOfSheets();
		Sheet[] sheets = new Sheet[nbrSheets];

		for(int i = 0; i < nbrSheets; i++)
			sheets[i] = workbook.getSheetAt(i);

		listener.modifyPersistantObjects(this);
		// The listener may replace, drop or reorder sheets; only the returned array is parsed.
		sheets = listener.handleSheets(this, sheets, pl);

		// Settings are keyed by the listener class name, so each listener type keeps its own
		// column layout and row range.
		Setting columnsSetting = Context.getContext().getCup().getSetting(listener.getClass().getName()+".Columns");
		Setting firstRowSetting = Context.getContext().getCup().getSetting(listener.getClass().getName()+".FirstRow");
		Setting lastRowSetting = Context.getContext().getCup().getSetting(listener.getClass().getName()+".LastRow");

		ParserListener.ImportSheetData savedData = new ParserListener.ImportSheetData();

		HashMap<String,Integer> savedColumns = new HashMap<String,Integer>();
		if(columnsSetting.hasValue())
			savedColumns = (HashMap<String,Integer>) Util.toObject(columnsSetting.get());
		savedData.columns = savedColumns;
		// Defaults: the first data row is sheet index 1, and a lastRow of -1 means no upper limit.
		savedData.firstRow = 1;
		if(firstRowSetting.hasValue())
			savedData.firstRow = firstRowSetting.getInt();
		savedData.lastRow = -1;
		if(lastRowSetting.hasValue())
			savedData.lastRow = lastRowSetting.getInt();


		for(int i = 0; i < sheets.length; i++) {
			// Every sheet receives the values loaded from settings before this loop, not those
			// chosen for an earlier sheet.
			ParserListener.ImportSheetData data = listener.getColumnIndices(sheets[i], savedData, i);
			columnIndices = data.columns;
			firstRow = data.firstRow;
			lastRow = data.lastRow;

			// Only the first sheet's layout is written back to the settings.
			if(i == 0) {
				// Copied into a plain HashMap so the stored object matches the HashMap cast used
				// when it is read back.
				columnsSetting.set(Util.fromObject(new HashMap<String,Integer>(columnIndices)));
				savedColumns = new HashMap<String,Integer>(columnIndices);
				firstRowSetting.set(firstRow);
				lastRowSetting.set(lastRow);
			}

			parse(sheets[i], i, listener, pl);
		}

	}


	/**
	 * Reads the given sheet and realizes all objects.
	 * Objects are saved if specified.
	 *
	 * @param pl The progress listener
	 */
	private void parse(Sheet sheet, int sheetIndex, ParserListener listener, ProgressListener pl) {
		// Tell the listener we're about to get started
		listener.initSheet(sheet);

		// Save which rows need to be parsed later
		Map<Row, Tuple<Map<String, String>, Map<String, Object>>> parsedRows = new LinkedHashMap<Row, Tuple<Map<String, String>, Map<String, Object>>>();

		// The rows that failed for one reason or another
		List<Row> failedRows = new ArrayList<Row>();

		// Get all the rows in the sheet
		Iterator<Row> rows = sheet.rowIterator();

		// Determine how many rows there's to parse
		int count = 0;
		// Counts only rows the sheet physically holds, including those before firstRow, as the
		// progress total.
		while( rows.hasNext() ) {
			rows.next();
			count++;
		}

		rows = sheet.rowIterator();

		// Update the progress listener
		pl.begin(
				T.T("Går igenom filen"),
				T.T("Går igenom varje rad i filen och samlar information från dig..."),
				count);

		// In case we set a first row, skip the ones before
		int offset = firstRow-1;

		count = 0;
		int i = 0;
		while(rows.hasNext()) {
			// Counts accepted loop rounds, not sheet row numbers; the discard message reports this
			// count.
			i++;
			Row row = null;

			// If the iterator runs out while skipping, row keeps the last skipped row, and the
			// check below ends the loop.
			while( rows.hasNext() ) {
				row = rows.next();
				if(row.getRowNum() > offset)
					break;
			}

			if(row.getRowNum() <= offset)
				break;

			// With lastRow 10, reading stops at index 9, so indices up to 8 are read.
			if(lastRow > -1 && row.getRowNum() >= lastRow-1)
				break;

			// Get the value of each column per row
			final Map<String, String> rowValues = parse(row);

			final Map<String, Object> rowObjects = new HashMap<String, Object>();

			// Create the objects/get them from the map when needed, they are filled here
			try {
				// Any exception from the listener marks the row failed and skips its progress
				// step, but the sheet goes on.
				if(!listener.discardRow(rowValues, sheetIndex)) {
					listener.realizeObjects(rowValues, new RowObjectStore() {
						@Override
						public void requestObject(Entity holder, String settingsKey, String columnKey, String value) {
							// Same prefixing as getPersistantObjects, so both reach the same
							// cached map.
							settingsKey = listener.getClass().getName()+"."+settingsKey;

							// Lookup order is saved map, then this run's temp map, then the
							// listener. A save flag keeps the object across imports; tempSave
							// keeps it only in this parser instance.
							Object object = getMap(holder, settingsKey).get(value);

							if(object == null)
								object = getTempMap(holder, settingsKey).get(value);

							if(object == null) {
								// The returned ImportObject must not be null; its object may be,
								// and is then stored as null for the column.
								ImportObject<?> io = listener.realizeObject(columnKey, value, rowValues, rowObjects);
								if(io.save)
									getMap(holder, settingsKey).put(value, io.object);
								if(io.tempSave)
									getTempMap(holder, settingsKey).put(value, io.object);
								object = io.object;
							}

							rowObjects.put(columnKey, object);
						}

						/* (non-Javadoc)
						 * @see common.imports.RowObjectStore#requestObjects(modules.common.iface.Entity, java.lang.String, java.lang.String, java.lang.String)
						 */
						@Override
						public void requestObjects(Entity holder, String settingsKey, String columnKey, String value, String separator) {
							settingsKey = listener.getClass().getName()+"."+settingsKey;
							List<Object> objects = new ArrayList<Object>();
							// The separator is used as a regular expression, so characters such as
							// . or | act as regex syntax. Whitespace around each separator is
							// dropped, so "a , b" gives "a" and "b".
							String[] values = value == null ? new String[0] : value.split("\\s*"+separator+"\\s*");
							for(String v : values) {
								Object object = getMap(holder, settingsKey).get(v);

								if(object == null)
									object = getTempMap(holder, settingsKey).get(v);

								if(object == null) {
									ImportObject<?> io = listener.realizeObject(columnKey, v, rowValues, rowObjects);
									if(io.save)
										getMap(holder, settingsKey).put(v, io.object);
									if(io.tempSave)
										getTempMap(holder, settingsKey).put(v, io.object);
									object = io.object;
								}

								// Unlike the single-value request, null results are left out of
								// the list.
								if(object != null)
									objects.add(object);
							}

							rowObjects.put(columnKey, objects);
						}

						@Override
						public void requestObject(Entity holder, String settingsKey, String columnKey) {
							requestObject(holder, settingsKey, columnKey, rowValues.get(columnKey));
						}

						@Override
						public void requestObjects(Entity holder, String settingsKey, String columnKey, String separator) {
							requestObjects(holder, settingsKey, columnKey, rowValues.get(columnKey), separator);
						}
					});

					// Later, the rows will be parsed
					parsedRows.put(row, Tuple.create(rowValues, rowObjects));
					count++;
				} else {
					// Report that this row is discarded
					System.err.println("Row discarded.");

					pl.message(T.T("Discarded rows"), ProgressListener.ProgressPriority.Warning, T.T("Discarded row #X", i), 1);

					failedRows.add(row);
				}

				// Increase the progress listener's progress
				pl.work(1);
			} catch (Exception e) {
				e.printStackTrace();
				failedRows.add(row);
			}
		}

		pl.end(null);

		// The second pass total is the number of accepted rows.
		pl.begin(T.T("Går igenom filen"), T.T("går igenom varje rad i filen, det kan ta ett tag..."), count);

		for(Row row : parsedRows.keySet()) {
			// Bulk reading is off only while the listener builds the task, and is left on
			// afterwards whatever it was before.
			Context.getContext().setReadInBulk(false);
			Task task = listener.getRealizeRowTask(parsedRows.get(row).getFirst(), parsedRows.get(row).getSecond(), sheetIndex);
			Context.getContext().setReadInBulk(true);

			if(task != null) {
				try {
					TaskManager.me().runUnhandled(task);
				} catch (Exception e) {
					e.printStackTrace();
					failedRows.add(row);
				}
			} else {
				// With no task the row is realized directly; exceptions here are not caught and
				// end the whole parse.
				listener.realizeRow(parsedRows.get(row).getFirst(), parsedRows.get(row).getSecond(), sheetIndex);
			}

			pl.work(1);
			pl.increase(T.T("Imported rows"), 1);
		}

		// done() receives both discarded rows and rows whose realization failed. Only the
		// persistent maps are saved; temp maps stay in memory for later sheets.
		pl.end(null);

		// Tell the listener that we're done
		listener.done(failedRows);

		// Make sure to save the maps
		save();
	}


	/**
	 * Returns the values as they are defined per column in the given row
	 *
	 * @param row
	 * @return
	 */
	private Map<String, String> parse(Row row) {
		// Create a map to read in all columnvalues
		Map<String, String> rowValues = new HashMap<String, String>();

		// Read all columns that are set in columnindices
		for(String key : columnIndices.keySet()) {
			// Blank cells are left out of the map entirely. "CM_EMPTY" is stored as an explicit
			// null, so the key is present with no value.
			String value = getValue(row, key).trim();
			if(!value.isEmpty()) {
				if(value.equals("CM_EMPTY")) {
					value = null;
				}
				rowValues.put(key, value);
			}
		}

		return rowValues;
	}

	/**
	 * Integral numbers lose their ".0". Date cells keep their display text only for times or
	 * day/month; other dates become "dd/MM", without the year.
	 */
	public static String getCellContent(Cell cell) {
		if(cell == null)
			return "";

		switch (cell.getCellType()) {
			case Cell.CELL_TYPE_STRING:
			    return cell.getRichStringCellValue().getString();
			case Cell.CELL_TYPE_NUMERIC:
				String value;
			    if (DateUtil.isCellDateFormatted(cell)) {
			    	value = new DataFormatter().formatCellValue(cell);
			        if(value.matches("\\d\\d:\\d\\d") || value.matches("\\d:\\d\\d") || value.matches("\\d\\d/\\d\\d"))
			        	return value;
			        else
			        	return new SimpleDateFormat("dd/MM").format(cell.getDateCellValue());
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
				} else if(cell.getCachedFormulaResultType() == Cell.CELL_TYPE_BOOLEAN) {
					return ""+cell.getBooleanCellValue();
				}
				return "";
			case Cell.CELL_TYPE_ERROR:
				return "";
		}
		// Blank cells fall through to a string read.
		return cell.getRichStringCellValue().getString();
	}

	/**
	 * Returns the value in the column with the given name
	 *
	 * @param row The row
	 * @param column The name of the column
	 * @return The String value
	 */
	private String getValue(Row row, String column) {
		Logga.Debug("XLSPARSER", "Column: "+column+" = "+getCellContent(row.getCell(indexOf(column))).replaceAll("\"", ""));
		// All double quotes are stripped from the cell text.
		return getCellContent(row.getCell(indexOf(column))).replaceAll("\"", "");
	}

	/**
	 * Returns the index of the column with the given name
	 *
	 * @param name The name
	 * @return The index of the column with the given name
	 */
	private int indexOf(String name) {
		if(columnIndices.containsKey(name))
			return columnIndices.get(name);
		// -1 means the column has no configured index.
		return -1;
	}

	/**
	 * Returns the map of persistant objects for the given entity and key
	 *
	 * @param entity The entity (class) that the map belongs to
	 * @param key The key (column) that the map belongs to
	 * @return The map
	 */
	private PersistantImportMap getMap(Entity entity, String key) {
		// See if the key is already in the map
		if(maps.containsKey(entity, key))
			return maps.get(entity,  key);

		// Create a new map
		PersistantImportMap map = new PersistantImportMap(entity, key);
		maps.put(entity, key, map);
		return map;
	}

	/**
	 * Returns the map of persistant objects for the given entity and key that are only to be kept in
	 * memory during the import, not stored persistently.
	 *
	 * @param entity The entity (class) that the map belongs to
	 * @param key The key (column) that the map belongs to
	 * @return The map
	 */
	private PersistantImportMap getTempMap(Entity entity, String key) {
		// See if the key is already in the map
		if(tempMaps.containsKey(entity, key))
			return tempMaps.get(entity,  key);

		// Create a new map
		PersistantImportMap map = new PersistantImportMap(entity, key);
		tempMaps.put(entity, key, map);
		return map;
	}

	/**
	 * Returns a map of all persistant objects for the given key and entity
	 *
	 * @param listener The listener whose class name prefixes the key
	 * @param holder The entity (class) that the map belongs to
	 * @param settingsKey The key (column) that the map belongs to
	 * @return A map with all persistant objects for the given key and entity
	 */
	public Map<String, Serializable> getPersistantObjects(ParserListener listener, Entity holder, String settingsKey) {
		// Lets a listener inspect or edit the saved objects, for example from
		// modifyPersistantObjects.
		settingsKey = listener.getClass().getName()+"."+settingsKey;
		return getMap(holder, settingsKey).getInternalMap();
	}

	/**
	 * Saves the persistent maps
	 */
	private void save() {
		for(PersistantImportMap map : maps.values())
			map.save();
	}

}
