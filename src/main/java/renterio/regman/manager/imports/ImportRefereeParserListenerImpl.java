/*
 * Maps raw cells of a referee import to licences, nations, referee roles and dorms for the
 * listener's edition, subcup and form. Licence and nation cells are first looked up directly, and
 * a selection dialog is shown only on a miss. Role and dorm cells always go through their dialog.
 * Each dialog result comes back wrapped in an ImportObject whose flag records whether the user
 * chose to save the mapping. Any dialog closed with a positive code aborts the import with a
 * RuntimeException.
 */
package renterio.regman.manager.imports;

import common.T;
import common.imports.ImportObject;
import common.imports.ImportRefereeParserListener;
import common.imports.XLSParser;

import modules.common.iface.Nation;
import modules.common.impl.NationImpl;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.referee.iface.License;
import modules.referee.impl.LicenseImpl;
import modules.regman.iface.LocalRefereeForm;

import renterio.SyncRunnable;

public class ImportRefereeParserListenerImpl extends ImportRefereeParserListener {
	
	public ImportRefereeParserListenerImpl(Edition edition, SubCup subcup, LocalRefereeForm form) {
		super(edition, subcup, form);
	}
	
	
	
	
	public ImportObject<License> getLicense(final String _value) {
		return new SyncRunnable<ImportObject<License>>() {
			public ImportObject<License> run() {
				boolean save = false;
				// The cell is trimmed and lowercased before lookup, so " FIFA " and "fifa" match
				// the same licence.
				String value = _value.trim().toLowerCase();
				
				License license = LicenseImpl.getLicense(edition,subcup,value);
				// Only an unknown licence triggers the dialog. A direct hit returns with save
				// false.
				if (license == null) {
					ChooseLicenseDialog d = new ChooseLicenseDialog(null, form, value);
					if (d.open() > 0)
						throw new RuntimeException("User aborted!");
					
					license = d.getLicense();
					save = d.shouldSave();
				}
				return new ImportObject<License>(license, save);
			}
		}.start();
	}
	
	public ImportObject<Nation> getNation(final String _value) {
		return new SyncRunnable<ImportObject<Nation>>() {
			public ImportObject<Nation> run() {
				
				// The lookup uses the raw, untrimmed cell value. Only the dialog gets the
				// normalised text.
				Nation nation = (Nation) NationImpl.getByCodes.getEntity(_value);
				boolean save = false;
				
				// An empty cell gives a null nation and never saves a mapping.
				if (_value == null){
					return new ImportObject<Nation>(null,false);
				}
				
				String value = _value.trim().toLowerCase();
				
				
				if (nation == null) {
					ChooseNationDialog d = new ChooseNationDialog(null, value);
					if (d.open() > 0)
						throw new RuntimeException("User aborted!");
					
					nation = d.getNation();
					save = d.shouldSave();
				}
				return new ImportObject<Nation>(nation,save);
			}
		}.start();
	}
	
	/**
	 * No direct lookup exists for roles, so the user picks the role for every value passed in.
	 */
	public ImportObject<LocalRefereeForm.RefereeRole> getRefereeRole(final String value) {
		return new SyncRunnable<ImportObject<LocalRefereeForm.RefereeRole>>() {
			public ImportObject<LocalRefereeForm.RefereeRole> run() {
				boolean save = false;
				LocalRefereeForm.RefereeRole role = null;
				
				ChooseRefereeRoleDialog d = new ChooseRefereeRoleDialog(null,value);
				if (d.open() > 0)
					throw new RuntimeException("User aborted!");
				
				role = d.getRole();
				save = d.shouldSave();
				
				return new ImportObject<LocalRefereeForm.RefereeRole>(role,save);
			}
		}.start();
	}
	
	/**
	 * The dorm is always chosen in the dialog, scoped to the edition.
	 */
	public ImportObject<RefereeDorm> getRefereeDorm(final String value) {
		return new SyncRunnable<ImportObject<RefereeDorm>>() {
			public ImportObject<RefereeDorm> run() {
				ChooseRefereeDormDialog d = new ChooseRefereeDormDialog(null, edition, value);
				if (d.open() > 0)
					throw new RuntimeException("User aborted!");
				boolean save = d.shouldSave();
				return new ImportObject<RefereeDorm>(d.getDorm(),save);
			}
		}.start();
	}
	
	/**
	 * Offers the user the saved nation, licence, role and room mappings held on the cup, so stale
	 * ones can be unchecked before the import.
	 */
	public void modifyPersistantObjects(XLSParser parser) {
		Cup cup = edition.getCup();
		
		final ModifyPersistantObjectsDialog dialog = new ModifyPersistantObjectsDialog(null, parser, this);
		dialog.addObjectType(T.T("Nationer:"), cup, "nationKeys");
		dialog.addObjectType(T.T("Licenser:"), cup, "licenseKeys");
		dialog.addObjectType(T.T("Roller:"), cup, "roleKeys");
		dialog.addObjectType(T.T("Rum:"), cup, "roomKeys");
		
		if (!dialog.hasPersistantObjects())
			return;
		
		// The dialog is opened through SyncRunnable, as the other dialogs in this listener are.
		new SyncRunnable<Object>() { public Object run() { // sync
			dialog.open();
			return null;
		}}.start();
		
	}
}
