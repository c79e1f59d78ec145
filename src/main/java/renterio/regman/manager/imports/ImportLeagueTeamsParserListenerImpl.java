/*
 * Each get method turns one imported cell value into an ImportObject that pairs the value with a
 * save flag. The lookup and any dialog run inside a SyncRunnable, and its start returns the result
 * of run to the parser. Only getNation looks in the stored codes first. Every other get method
 * always opens its Choose dialog. A dialog result above zero throws instead of returning.
 * modifyPersistantObjects lets the user edit the stored keys of four types after a parse.
 */
package renterio.regman.manager.imports;

import common.T;
import common.imports.ImportObject;
import common.imports.ImportLeagueTeamsParserListener;
import common.imports.XLSParser;

import java.util.List;

import modules.common.iface.Nation;
import modules.common.impl.NationImpl;
import modules.cup.iface.Category;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.SubCup;
import modules.cup.impl.ClubUtils;
import modules.lodging.iface.Lodging;
import modules.regman.iface.LeagueForm;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

import renterio.SyncRunnable;

/**
 * Asks the user, through the import dialogs, for the values of a league import that the stored
 * keys do not give.
 */
public class ImportLeagueTeamsParserListenerImpl extends ImportLeagueTeamsParserListener {
	/**
	 * Edition, sub-cup and form go to the parent listener; modifyPersistantObjects reads the
	 * edition from there.
	 */
	public ImportLeagueTeamsParserListenerImpl(Edition edition, SubCup subcup, LeagueForm form) {
		super(edition, subcup, form);
	}
	
	public ImportObject<Nation> getNation(final String _value) {
		return new SyncRunnable<ImportObject<Nation>>() {
			public ImportObject<Nation> run() {
				
				// The raw cell text is looked up. Only the trimmed, lower-cased text is passed to
				// the dialog.
				Nation nation = (Nation) NationImpl.getByCodes.getEntity(_value);
				boolean save = false;
				
				String value = _value.trim().toLowerCase();
				if (nation == null) {
					ChooseNationDialog d = new ChooseNationDialog(null, value);
					// A result above zero counts as an abort, so the RuntimeException leaves run
					// and no ImportObject is made.
					if (d.open() > 0)
						throw new RuntimeException("User aborted!");
					
					nation = d.getNation();
					// A nation found by its code keeps save false; only a dialog can set it.
					save = d.shouldSave();
				}
				return new ImportObject<Nation>(nation,save);
			}
		}.start();
	}
	
	public ImportObject<ChooseColorDialog.ShirtColors> getColor(final String csv) {
		return new SyncRunnable<ImportObject<ChooseColorDialog.ShirtColors>>() {
			public ImportObject<ChooseColorDialog.ShirtColors> run() {
				boolean save = false;
				ChooseColorDialog.ShirtColors colors = null;
				
				// For example, red,blue gives two parts and is kept as it is, while red/blue gives
				// one part, which is then split on the slash into red and blue.
				String[] values = csv.split(",");
				if (values.length < 2) 
					values = values[0].split("/");
				
				if (colors == null) {
					ChooseColorDialog d = new ChooseColorDialog(null, values);
					if (d.open() > 0)
						throw new RuntimeException("User aborted!");
					
					colors = d.getColors();
					save = d.shouldSave();
				}
				
				return new ImportObject<ChooseColorDialog.ShirtColors>(colors,save);
			}
		}.start();
	}
	
	public ImportObject<Lodging> getLodging(final Edition edition, final String name) {
		return new SyncRunnable<ImportObject<Lodging>>() {
			public ImportObject<Lodging> run() {
				// The name is never looked up; the dialog always decides the lodging, which may be
				// null if the dialog gives none.
				ChooseLodgingDialog d = new ChooseLodgingDialog(null, edition, name);
				Lodging l = null;
				boolean save = false;
				
				if (d.open() > 0)
					throw new RuntimeException("User aborted!");
				
				l = d.getLodging();
				save = d.shouldSave();
				return new ImportObject<Lodging>(l,save);
			}
		}.start();
	}
	
	public ImportObject<ClubUtils.ShirtTypes> getShirtType(final String value){
		return new SyncRunnable<ImportObject<ClubUtils.ShirtTypes>>() {
			public ImportObject<ClubUtils.ShirtTypes> run() {
				
				ClubUtils.ShirtTypes shirtType = null;
				boolean save = false;
				
				// The raw text goes to the dialog with no lookup of a stored shirt type.
				ChooseShirtTypeDialog d = new ChooseShirtTypeDialog(null,value);
				
				if (d.open() > 0)
					throw new RuntimeException("User aborted!");
				
				shirtType = d.getShirtType();
				save = d.shouldSave();
				
				return new ImportObject<ClubUtils.ShirtTypes>(shirtType,save);
			}
		}.start();
	}
	
	public ImportObject<Category> getCategory(final Edition edition, final SubCup subcup, final String name) {
		return new SyncRunnable<ImportObject<Category>>() {
			public ImportObject<Category> run() {
				Category category = null;
				boolean save = false;
				
				// The edition and sub-cup go to the dialog along with the imported name.
				ChooseCategoryDialog d = new ChooseCategoryDialog(null,edition,subcup,name);
				if (d.open() > 0) 
					throw new RuntimeException("User aborted!");
				
				category = d.getCategory();
				save = d.shouldSave();
				
				return new ImportObject<Category>(category,save);
			}
		}.start();
	}
	@Override
	public ImportObject<EditionDay> getEditionArrivalDay(final Edition edition, final String name) {
		return new SyncRunnable<ImportObject<EditionDay>>() {
			public ImportObject<EditionDay> run() {
				EditionDay day = null;
				boolean save = false;
				
				if (day == null) {
					// The day name from the file goes to the dialog together with the edition.
					ChooseDayDialog d = new ChooseDayDialog(null, edition, name);
					if (d.open() > 0)
						throw new RuntimeException("User aborted!");
					
					day = d.getDay();
					save = d.shouldSave();
				}
				return new ImportObject<EditionDay>(day,save);
			}
		}.start();
	}
	
	/**
	 * Nothing is prepared per sheet, and failed rows are not reported here.
	 */
	@Override
	public void initSheet(Sheet sheet) {
		
	}
	
	public void done(List<Row> failedRows) {
		
	}
	
	/**
	 * Nations, shirt types and colours are saved per cup. Categories are saved per edition. The holder passed here must match where each column is stored.
	 */
	public void modifyPersistantObjects(XLSParser parser) {
		Cup cup = edition.getCup();
		
		final ModifyPersistantObjectsDialog dialog = new ModifyPersistantObjectsDialog(null, parser, this);
		dialog.addObjectType(T.T("Nationer:"), cup, "nationKeys");
		dialog.addObjectType(T.T("Tröjtyper:"), cup, "shirtTypeKeys");
		dialog.addObjectType(T.T("Tröjfärger:"), cup, "colorKeys");
		dialog.addObjectType(T.T("Klasser:"), edition, "categoryKeys");
		
		// With no stored keys of any of the four types, no dialog is shown.
		if (!dialog.hasPersistantObjects())
			return;
		
		// The edit dialog is opened through SyncRunnable, as the lookup dialogs are.
		new SyncRunnable<Object>() { public Object run() { // sync
			dialog.open();
			return null;
		}}.start();
		
	}
	
}
