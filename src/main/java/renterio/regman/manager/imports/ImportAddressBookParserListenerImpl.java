/*
 * Answers the address-book parser's language question by opening ChooseLanguageDialog inside a
 * SyncRunnable. The choice and its remember flag come back as an ImportObject through start().
 */
package renterio.regman.manager.imports;

import common.imports.ImportAddressBookParserListener;
import common.imports.ImportObject;
import common.mail.AddressBook;

import modules.common.iface.Language;
import modules.cup.iface.Edition;

import renterio.SyncRunnable;

/**
 * Asks the user which language an imported address book text stands for.
 */
public class ImportAddressBookParserListenerImpl extends ImportAddressBookParserListener {

	public ImportAddressBookParserListenerImpl(AddressBook addressBook, Edition edition) {
		super(addressBook, edition);
	}

	@Override
	public ImportObject<Language> getLanguage(final String value) {
		return new SyncRunnable<ImportObject<Language>>() {
			public ImportObject<Language> run() {
				ChooseLanguageDialog d = new ChooseLanguageDialog(null, value);
				// Any result above 0, such as Cancel, throws, so the import stops instead of going
				// on without a language.
				if (d.open() > 0)
					throw new RuntimeException("User aborted!");
				return new ImportObject<Language>(d.getLanguage(), d.shouldSave());
			}
		}.start();
	}
}
