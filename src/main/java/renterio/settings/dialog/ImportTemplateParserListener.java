/*
 * ImportTemplateParserListener drives a spreadsheet import into ObjectTemplate instances of one
 * class, configured by annotations. The constructor reads @Unique, @ImportField and @ImportMethod
 * to build the column-to-field, required, store and unique-key tables. The parser then uses those
 * tables to pick one sheet and its columns, discard rows missing required columns, and turn store
 * columns into objects through static import methods. For each row, realizeRow reuses the existing
 * template whose unique values match, or creates one, and writes the row's objects and strings
 * onto its fields. Row writing and object creation run inside SyncRunnable instances.
 */
package renterio.settings.dialog;

import common.FieldObject;
import common.ProgressListener;
import common.T;
import common.Util;
import common.imports.ImportObject;
import common.imports.ParserListener;
import common.imports.RowObjectStore;
import common.imports.XLSParser;
import common.log.Logga;
import common.task.Task;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.cup.iface.Cup;
import modules.cup.iface.Edition;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

import renterio.SyncRunnable;
import renterio.regman.manager.imports.ModifyPersistantObjectsDialog;
import renterio.settings.dialog.annotations.ImportField;
import renterio.settings.dialog.annotations.ImportMethod;
import renterio.settings.dialog.annotations.Unique;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

public class ImportTemplateParserListener extends ParserListener {
	private Class<? extends ObjectTemplate> templateClass;
	private SuperModel supermodel;
	/**
	 * Column name to public field. The insertion order follows getFields and is the order of the
	 * column list offered in getColumnIndices.
	 */
	private Map<String, Field> columns = new LinkedHashMap<String, Field>();
	private Set<String> required = new HashSet<String>();
	/**
	 * Column name to storeKey for columns whose value is realized as an object instead of set as a
	 * string.
	 */
	private Map<String, String> stores = new LinkedHashMap<String, String>();
	private Map<String, Method> importMethods = new LinkedHashMap<String, Method>();
	private ObjectTemplateModel<?> model;
	private List<Field> uniqueFields = new ArrayList<Field>();
	private List<String> uniqueColumns = new ArrayList<String>();
	
	public ImportTemplateParserListener(SuperModel supermodel, Class<? extends ObjectTemplate> templateClass, ObjectTemplateModel model) {
		this.supermodel = supermodel;
		this.templateClass = templateClass;
		
		this.model = model;
		
		// importField.column() is read without a null check, so every field named in @Unique has
		// to carry @ImportField.
		Unique unique = templateClass.getAnnotation(Unique.class);
		if(unique != null) {
			for(String f : unique.value()) {
				Field field = FieldObject.getFieldByName(templateClass, f);
				uniqueFields.add(field);
				ImportField importField = field.getAnnotation(ImportField.class);
				uniqueColumns.add(importField.column());
			}	
		}
		
		for(Field field : templateClass.getFields()) {
			ImportField importField = field.getAnnotation(ImportField.class);
			
			if(importField != null) {
				columns.put(importField.column(), field);
				
				if(importField.require()) {
					required.add(importField.column());
				}
				
				if(!Util.isNullOrEmpty(importField.storeKey())) {
					stores.put(importField.column(), importField.storeKey());
					
					// Links each store column to a public method whose @ImportMethod value equals
					// the column name. If several methods match, the last one found is kept.
					for(Method m : templateClass.getMethods()) {
						ImportMethod importMethod = m.getAnnotation(ImportMethod.class);
						
						if(importMethod != null && Util.equals(importMethod.value(), importField.column())) {
							importMethods.put(importField.column(), m);
						}
					}	
				}
			}
		}
	}

	@Override
	public Sheet[] handleSheets(XLSParser xlsParser, Sheet[] sheets, ProgressListener pl) {
		// Exactly one sheet, picked by chooseSheet, is returned to the parser.
		return new Sheet[] { chooseSheet(sheets) };
	}

	@Override
	public void initSheet(Sheet sheet) {
		return;
	}

	@Override
	public ParserListener.ImportSheetData getColumnIndices(Sheet sheet, ImportSheetData savedData, int sheetIndex) {
		// The columns offered for mapping are the @ImportField column names.
		return chooseColumnIndices(sheet, savedData, columns.keySet().toArray(new String[0]));
	}

	@Override
	public Task getRealizeRowTask(Map<String, String> values, Map<String, Object> objects, int sheetIndex) {
		return null;
	}
	
	@Override
	public void realizeRow(final Map<String, String> values, final Map<String, Object> objects, int sheetIndex) {
		new SyncRunnable<Object>() {
		public Object run() {
			ObjectTemplate template = null;
			
			// Both getValue overloads build a HashSet, so the match ignores order and duplicates.
			// With unique fields name and club, a row with "A" and "B" matches a template holding
			// club "A" and name "B". The first match wins.
			if(!uniqueColumns.isEmpty()) {
				Object value = getValue(values, objects);

				for(ObjectTemplate t : model.getCurrent(true)) {
					try {
						Object otherValue = getValue(t);
						if(Util.equals(value, otherValue)) {
							template = t;
							break;
						}
					} catch (IllegalArgumentException e) {
						Logga.Crash(e);
					} catch (IllegalAccessException e) {
						Logga.Crash(e);
					}
				}
			}
		
			// When there are no unique columns or nothing matched, a new template comes from
			// model.create().
			if(template == null) {
				template = model.create();
			}
			
			// Realized objects are written first. The raw strings below are then written only for
			// columns without an object, so an object always takes precedence over its cell text.
			// A string written into a field of another type raises IllegalArgumentException, which
			// is logged.
			for(String column : objects.keySet()) {
				try {
					columns.get(column).set(template, objects.get(column));
				} catch (IllegalArgumentException e) {
					Logga.Crash(e);
				} catch (IllegalAccessException e) {
					Logga.Crash(e);
				}
			}
			
			for(String column : values.keySet()) {
				if(!objects.containsKey(column)) {
					try {
						columns.get(column).set(template, values.get(column));
					} catch (IllegalArgumentException e) {
						Logga.Crash(e);
					} catch (IllegalAccessException e) {
						Logga.Crash(e);
					}
				}
			}
			return null;
		}
		}.start();
	}
	
	private Object getValue(ObjectTemplate template) throws IllegalArgumentException, IllegalAccessException {
		Set<Object> values = new HashSet<Object>();
		for(Field field : uniqueFields) {
			values.add(field.get(template));
		}
		return values;
	}
	
	/**
	 * For each unique column, the realized object is preferred over the raw cell string, in the
	 * same way realizeRow writes fields.
	 */
	private Object getValue(Map<String, String> values, Map<String, Object> objects) {
		Set<Object> _values = new HashSet<Object>();
		for(String column : uniqueColumns) {
			if(objects.containsKey(column)) {
				_values.add(objects.get(column));
			} else {
				_values.add(values.get(column));
			}
		}
		return _values;
	}

	@Override
	public boolean discardRow(Map<String, String> row, int sheetIndex) {
		// Only the key's presence is checked, so a required column present with an empty string
		// still keeps the row.
		for(String column : required) {
			if(!row.containsKey(column)) return true;
		}
		return false;
	}

	@Override
	public void realizeObjects(Map<String, String> row, RowObjectStore store) {
		// Requests one object per store column for every row, keyed by the cup and that column's
		// storeKey.
		for(String column : stores.keySet()) {
			store.requestObject(supermodel.getCup(), stores.get(column), column);
		}
	}

	/**
	 * Handed to import methods. It holds the same maps given to realizeObject, not copies.
	 */
	public static class ImportRealizationContext {
		public final SuperModel supermodel;
		public final Map<String, String> values;
		public final Map<String, Object> objects;

		public ImportRealizationContext(SuperModel supermodel, Map<String, String> values, Map<String, Object> objects) {
			this.supermodel = supermodel;
			this.values = values;
			this.objects = objects;
		}
	}
	
	@Override
	public ImportObject realizeObject(final String key, final String value, final Map<String, String> values, final Map<String, Object> objects) {
		// Invokes the column's static import method with the cell value and a context. A
		// reflection failure is logged and yields null. A key that is not a store column throws a
		// RuntimeException.
		if(stores.containsKey(key)) {
			return new SyncRunnable<ImportObject>() {
				public ImportObject run() {
					Method method = importMethods.get(key);
					try {
						ImportRealizationContext context = new ImportRealizationContext(supermodel, values, objects);
						return (ImportObject)method.invoke(null, value, context);
					} catch (IllegalAccessException e) {
						Logga.Crash(e);
					} catch (IllegalArgumentException e) {
						Logga.Crash(e);
					} catch (InvocationTargetException e) {
						Logga.Crash(e);
					}
					
					return null;
				}
			}.start();
		}
		throw new RuntimeException("Could not create Object for " + key + " AND " + value);
	}

	@Override
	public void done(List<Row> failedRows) {
		return;
	}

	@Override
	public void modifyPersistantObjects(XLSParser parser) {
		// Registers four cup properties with the dialog by name and opens it only when the dialog
		// reports persistent objects to modify.
		final Edition edition = supermodel.getEdition();
		final Cup cup = edition.getCup();
		
		final ModifyPersistantObjectsDialog dialog = new ModifyPersistantObjectsDialog(null, parser, this);
		
		dialog.addObjectType(T.T("Nationer:"), cup, "nationKeys");
		dialog.addObjectType(T.T("Distrikt:"), cup, "district");
		dialog.addObjectType(T.T("Distrikts:"), cup, "districts");
		dialog.addObjectType(T.T("districtKeys:"), cup, "districtKeys");
		
		if(!dialog.hasPersistantObjects()) return;

		new SyncRunnable<Object>() {
			public Object run() {
				dialog.open();
				return null;
			}
		}.start();
	}
}
