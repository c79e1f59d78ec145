/*
 * Imports one team's players from a spreadsheet, one player per row, into the team wrapper given
 * at construction. The listener picks one sheet and the five player columns, and drops rows that
 * have no player name. It then hands each remaining row to an ImportTeamPlayerTask. That task adds
 * the player to the team, fills in birth date, shirt number and height, marks the entry pending
 * and manifests it.
 */
package common.imports;

import common.ProgressListener;
import common.Util;
import common.task.Local;
import common.task.LocalWhenDeveloping;
import common.task.Task;
import common.task.TaskListener;
import common.task.TaskResult;

import java.util.HashMap;
import java.util.Map;

import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.regman.iface.Revision;
import modules.regman.wrap.team.TeamPlayerSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Sheet;

public abstract class ImportSingleTeamPlayersParserListener extends ParserListener {

	/**
	 * These strings name the columns in chooseColumnIndices and are also the keys of each row's
	 * value map, so both uses must stay the same.
	 */
	private static final String PLAYER_NAME      = common.T.T("Spelarens namn", common.T.RETURN_ORIGINAL);
	private static final String PLAYER_SURNAME   = common.T.T("Spelarens efternamn", common.T.RETURN_ORIGINAL);
	private static final String PLAYER_SHIRTNR   = common.T.T("Spelarens tröjnr", common.T.RETURN_ORIGINAL);
	private static final String PLAYER_HEIGHT    = common.T.T("Spelarens längd", common.T.RETURN_ORIGINAL);
	private static final String PLAYER_BIRTH     = common.T.T("Spelarens födelsedatum", common.T.RETURN_ORIGINAL);
	
	
	/**
	 * These are passed unchanged to every row task.
	 */
	protected Edition      edition;
	protected SubCup       subcup;
	protected TeamSubPostWrapper tspw;
	
	public ImportSingleTeamPlayersParserListener(Edition edition, SubCup subcup, TeamSubPostWrapper tspw){
		this.edition = edition;
		this.subcup  = subcup;
		this.tspw    = tspw;
	}
	
	@Override	
	public Sheet[] handleSheets(XLSParser parser, Sheet[] sheets, ProgressListener pl) {
		// Only the single sheet returned by chooseSheet is parsed; any other sheets are ignored.
		Sheet sheet = chooseSheet(sheets);		
		return new Sheet[] {sheet};		
	}

	@Override
	public ImportSheetData getColumnIndices(Sheet sheet, ImportSheetData savedData, int sheetIndex) {
		return chooseColumnIndices(
				sheet, savedData, 
				PLAYER_NAME,
				PLAYER_SURNAME,
				PLAYER_SHIRTNR,
				PLAYER_HEIGHT,
				PLAYER_BIRTH
			);
	}	

	@Override
	public boolean discardRow(Map<String, String> rowValues, int sheetIndex) {
		// Keeping only rows with a player-name key lets the task's run use that value without
		// checking for it.
		return !rowValues.containsKey(PLAYER_NAME);		
	}
	
	@Override
	public void realizeObjects(Map<String, String> rowValues, RowObjectStore store) {
		
	}
	
	@Override
	public ImportObject<?> realizeObject(String key, String csvValue, Map<String, String> rowValues, Map<String, Object> resolvedObjects) {
		
		
		// This always throws, because no keys are registered as objects to resolve.
		throw new RuntimeException("Could not create Object for " + key + " AND " + csvValue);
		
	}

	@Override
	public Task getRealizeRowTask(Map<String, String> values, Map<String, Object> objects, int sheetIndex) {
		// One task is built per kept row, sharing the listener's edition, subcup and team wrapper.
		return new ImportTeamPlayerTask(edition, subcup, tspw, values, objects);
	}
	
	
@Local @LocalWhenDeveloping
	public static class ImportTeamPlayerTask extends Task{
		
		private static final long serialVersionUID = -196029453208298L;
		
		private Edition edition;
		private SubCup subcup;
		private TeamSubPostWrapper tspw;
		private Map<String, String> values;
		private Map<String,Object>  objects;
		
		public ImportTeamPlayerTask(Edition edition, SubCup subcup, TeamSubPostWrapper tspw, Map<String, String> values, Map<String,Object> objects){
			this.edition = edition;
			this.subcup  = subcup;
			this.tspw    = tspw;
			// The row maps are copied, so the task keeps its own entries even if the caller's maps
			// are reused for later rows.
			this.values  = new HashMap<String, String>(values);
			this.objects = new HashMap<String,Object>(objects);
		}
		
		public boolean has(String key){
			return values.containsKey(key);
		}
		
		public String get(String key){
			return values.get(key);
		}
		
		@Override
		public TaskResult run(TaskListener listener) throws Exception {
			
			String name = null;
			
			// The surname is appended after a space only when that column exists, e.g. "Anna" and
			// "Berg" give "Anna Berg".
			if( has(PLAYER_SURNAME) ){
				name = get(PLAYER_NAME) + " " + get(PLAYER_SURNAME);
			}else{
				name = get(PLAYER_NAME);
			}
			
			// If addPlayer returns null, no field is set and the row has no effect.
			TeamPlayerSubPostWrapper tpspw = this.tspw.addPlayer(name);
			if(tpspw != null){
				tpspw.setName(name);
				String birthDate = get(PLAYER_BIRTH);
				tpspw.setBirthDate(birthDate, true);
				String shirtNrString = get(PLAYER_SHIRTNR);
				if( !StringUtils.isBlank(shirtNrString) ) {
					// Non-digits are stripped before the numeric check, so "#10" becomes "10"; a
					// value with no digits becomes empty and no shirt number is set.
					shirtNrString = shirtNrString.replaceAll("[^0-9]", "");
					if( Util.isNumeric( shirtNrString )){
						tpspw.setShirtNr( Util.toInt(shirtNrString) );
					}
				}				
				// Unlike the shirt number, height is not stripped, so it is set only if
				// Util.isNumeric accepts the raw cell text.
				if( Util.isNumeric( get(PLAYER_HEIGHT) )){
					tpspw.setHeight( Util.toInt(get(PLAYER_HEIGHT)) );
				}
				// The player is set to pending before manifest, and the overage wrapper is updated
				// only after manifest has run.
				tpspw.setStatus(Revision.Status.PENDING);
				tpspw.manifest();
				tpspw.getOverageWrapper().update();
			}
					
			// No result object is produced for the row.
			return null;
		}
				
	}
}
