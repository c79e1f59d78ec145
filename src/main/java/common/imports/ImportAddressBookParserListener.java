/*
 * Drives an address book import from a spreadsheet through the ParserListener hooks. It keeps only
 * the sheet that chooseSheet returns, maps five named columns, and drops rows whose email lacks an
 * @. realizeObject resolves the language column through the subclass's getLanguage. Each kept row
 * becomes an ImportAddressBookTask that adds one entry to the address book of the edition's cup.
 */
package common.imports;

import common.ProgressListener;
import common.T;
import common.Util;
import common.context.Context;
import common.mail.AddressBook;
import common.task.LocalWhenDeveloping;
import common.task.Task;
import common.task.TaskListener;
import common.task.TaskResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import modules.common.iface.Language;
import modules.cup.iface.Edition;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

public abstract class ImportAddressBookParserListener extends ParserListener
{
	private AddressBook addressBook;
	/**
	 * These strings key the column mapping and also the values and objects maps that the task
	 * reads.
	 */
	private static final String NAME = T.T("Namn", T.RETURN_ORIGINAL);
	private static final String EMAIL = T.T("Epost", T.RETURN_ORIGINAL);
	private static final String LANGUAGE = T.T("Språk", T.RETURN_ORIGINAL);
	private static final String CATEGORIES = T.T("Kategorier", T.RETURN_ORIGINAL);
	private static final String CLUBNAME = T.T("Klubbnamn", T.RETURN_ORIGINAL);
	protected Edition edition;
	
	public ImportAddressBookParserListener(AddressBook addressBook, Edition edition)
	{
		this.addressBook = addressBook;
		this.edition = edition;
	}

	/**
	 * Turns a language cell value into an import object; realizeObject delegates here.
	 */
	public abstract ImportObject<Language> getLanguage(String value);

	@Override
	public Sheet[] handleSheets(XLSParser xlsParser, Sheet[] sheets, ProgressListener pl)
	{
		return new Sheet[] { chooseSheet(sheets) };
	}

	@Override
	public void initSheet(Sheet sheet)
	{
	}

	@Override
	public common.imports.ParserListener.ImportSheetData getColumnIndices(Sheet sheet, ImportSheetData savedData, int sheetIndex)
	{
		return chooseColumnIndices(sheet, savedData, NAME, EMAIL, LANGUAGE,CATEGORIES,CLUBNAME);
	}

	@Override
	public Task getRealizeRowTask(Map<String, String> values, Map<String, Object> objects, int sheetIndex)
	{
		return new ImportAddressBookTask(edition, values, objects);
	}

	@LocalWhenDeveloping
	public static class ImportAddressBookTask extends Task
	{
		private static final long serialVersionUID = 3626369570805172109L;

		private Edition edition;

		private Map<String, String> values;
		private Map<String, Object> objects;

		public ImportAddressBookTask(Edition edition, Map<String, String> values, Map<String, Object> objects)
		{
			this.values = values;
			this.objects = objects;
			this.edition = edition;
		}

		@Override
		public TaskResult run(TaskListener listener) throws Exception
		{
			String name = this.values.get(NAME);
			String club = this.values.get(CLUBNAME);
			String email = this.values.get(EMAIL);
			email = email.trim();
			Language language = (Language) this.objects.get(ImportAddressBookParserListener.LANGUAGE);

			if (StringUtils.isEmpty(name) && !StringUtils.isEmpty(club))
				name = club;
			
			if (StringUtils.isEmpty(club))
				club = "";

			if (StringUtils.isEmpty(name))
				name = email.substring(0, email.indexOf("@"));
			
			String categoriesString = values.get(CATEGORIES);
			// The categories cell is split on commas and each part is trimmed, with blanks
			// skipped, so 'A, ,B' gives A and B.
			categoriesString = Util.coalesce(categoriesString, "");
			
			List<String> categories = new ArrayList<>();
			for(String cat: categoriesString.split(","))
			{
				cat = cat.trim();
				if(!cat.isEmpty())
					categories.add(cat);
			}
			
			// Adds the entry to the address book looked up for the edition's cup, tagged with the
			// edition id.
			AddressBook.get(edition.getCup()).add(name, email, club,language,categories,edition.getId());
			
			// Each row task waits two seconds before returning.
			Thread.sleep(2000);

			return null;
		}

	}

	@Override
	public boolean discardRow(Map<String, String> row, int sheetIndex)
	{
		// A missing email becomes an empty string, so the row is dropped like any value without an
		// @.
		String email = Util.coalesce(row.get(EMAIL),"");
		if (!email.contains("@"))
			return true;
		return false;
	}

	@Override
	public void realizeObjects(Map<String, String> row, RowObjectStore store)
	{

		// The task reads this Language back from its objects map under the same LANGUAGE key.
		store.requestObject(Context.getContext().getCup(), "languageKeys", ImportAddressBookParserListener.LANGUAGE);
	}

	@Override
	public ImportObject realizeObject(String key, String value, Map<String, String> values, Map<String, Object> objects)
	{
		if (key.equals(ImportAddressBookParserListener.LANGUAGE))
		{
			return getLanguage(value);
		}
		throw new RuntimeException("Could not create Object for " + key + " AND " + value);
	}

	@Override
	public void done(List<Row> failedRows)
	{
	}

}
