/*
 * Listener for importing players into teams of a club registration form. It forwards its context
 * to the base listener and leaves the sheet-start and completion hooks empty.
 */
package renterio.regman.manager.imports;

import common.imports.ImportTeamPlayersParserListener;

import java.util.List;

import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.regman.iface.RegClubForm;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

public class ImportTeamPlayersParserListenerImpl extends ImportTeamPlayersParserListener {
	
	public ImportTeamPlayersParserListenerImpl(Edition edition, SubCup subcup, RegClubForm<?> regClubForm) {
		super(edition, subcup, regClubForm);
	}

	@Override
	public void initSheet(Sheet sheet) {
		
	}

	@Override
	public void done(List<Row> failedRows) {
		
	}
}
