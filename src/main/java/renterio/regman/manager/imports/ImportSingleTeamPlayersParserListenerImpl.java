/*
 * Listener for importing the players of one given team. It passes the edition, subcup and team to
 * the base listener and adds no work when a sheet starts or when parsing finishes.
 */
package renterio.regman.manager.imports;

import common.imports.ImportSingleTeamPlayersParserListener;

import java.util.List;

import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.regman.wrap.team.TeamSubPostWrapper;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

public class ImportSingleTeamPlayersParserListenerImpl extends ImportSingleTeamPlayersParserListener {
	public ImportSingleTeamPlayersParserListenerImpl(Edition edition, SubCup subcup, TeamSubPostWrapper team) {
		super(edition, subcup,team);
	}

	@Override
	public void initSheet(Sheet sheet) {
		
	}

	@Override
	public void done(List<Row> failedRows) {
		
	}
}
