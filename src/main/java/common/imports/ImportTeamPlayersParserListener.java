/*
 * Imports players for many teams from a spreadsheet, with each row tied to a registration club
 * through a team-ID column. Each kept row becomes an ImportTeamPlayerTask. The task looks up the
 * club by import id, or by a positive numeric team id matched against post rank. Next it looks for
 * an earlier player post under that club with the same player import id. If none exists, it adds a
 * new player to the club's only non-removed team. It then sets the player fields, saves the import
 * id, marks the entry pending and manifests it.
 */
package common.imports;

import common.ProgressListener;
import common.Util;
import common.cache.Cached;
import common.cache.CachedId;
import common.cache.Taints;
import common.task.Local;
import common.task.LocalWhenDeveloping;
import common.task.Task;
import common.task.TaskListener;
import common.task.TaskResult;

import db.Query;

import java.util.HashMap;
import java.util.Map;

import modules.cup.iface.Edition;
import modules.cup.iface.RegistrationClub;
import modules.cup.iface.SubCup;
import modules.regman.collection.PostCollection;
import modules.regman.iface.Post;
import modules.regman.iface.RegClubForm;
import modules.regman.iface.Revision;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.TeamPlayerSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

import org.apache.poi.ss.usermodel.Sheet;

public abstract class ImportTeamPlayersParserListener extends ParserListener {

	/**
	 * This finds the registration club whose club post has the given import id within the given
	 * form, with the arguments filled in as (import id string, form).
	 */
	@Cached({Taints.general, Taints.post_formId, Taints.registrationClub, Taints.settings}) @CachedId({-1,1,-1,-1})
	private static final Query byID = new Query(ImportTeamPlayersParserListener.class, 56,
				"SELECT rc.* FROM club.entityView_registrationClubs AS rc, regman.view_regclubposts AS rcpw WHERE"
					+ "\t\trcpw.importId = '%s' AND"
					+ "\t\trcpw.id = rc.postId AND rcpw.formId = %d"
			);
	/**
	 * This matches a team number against post rank plus 1000 within a form, e.g. team id 1005
	 * finds the post with rank 5.
	 */
	@Cached({Taints.post_formId}) @CachedId({1})
	private static final Query byRank = new Query(ImportTeamPlayersParserListener.class, 95157211,
	            "SELECT c.* FROM club.entityView_registrationClubs AS c, regman.posts AS p WHERE p.rank+1000 = %d AND p.formId = %d  AND p.id = c.postId"    
	        );
	
	
	/**
	 * This finds a player post under a given ancestor post and form whose latest revision holds an
	 * import.id value equal to the given string.
	 */
	@Cached({Taints.general, Taints.post_formId}) @CachedId({-1,1})
	private static final Query query_playerByAncestorFormAndImportId = new Query(
			ImportTeamPlayersParserListener.class, 3, "" 
				+ "SELECT * FROM regman.posts, regman.values " 
				+ "\tWHERE posts.ancestorId = %d "
				+ "\tAND posts.formId = %d "
				+ "\tAND values.revisionId = posts.lastRevisionId "
				+ "\tAND values.name = 'import.id' "
				+ "\tAND values.value = '%s'" 

		);
	
	
	/**
	 * These strings are both the column names offered for selection and the keys of each row's
	 * value map.
	 */
	private static final String TEAMID = common.T.T("Lag-ID", common.T.RETURN_ORIGINAL);
	private static final String PLAYER_ID = common.T.T("Spelarens ID", common.T.RETURN_ORIGINAL);
	private static final String PLAYER_NAME = common.T.T("Spelarens namn", common.T.RETURN_ORIGINAL);
	private static final String PLAYER_SHIRTNR = common.T.T("Spelarens tröjnr", common.T.RETURN_ORIGINAL);
	private static final String PLAYER_HEIGHT = common.T.T("Spelarens längd", common.T.RETURN_ORIGINAL);
	private static final String PLAYER_BIRTH = common.T.T("Spelarens födelsedatum", common.T.RETURN_ORIGINAL);
	
	protected Edition        edition;
	protected SubCup         subcup;
	protected RegClubForm<?> form;
	
	public ImportTeamPlayersParserListener(Edition edition, SubCup subcup, RegClubForm<?> form){
		this.edition = edition;
		this.subcup  = subcup;
		this.form = form;
	}
	
	@Override	
	public Sheet[] handleSheets(XLSParser parser, Sheet[] sheets, ProgressListener pl) {
		Sheet sheet = chooseSheet(sheets);		
		return new Sheet[] {sheet};		
	}

	@Override
	public ImportSheetData getColumnIndices(Sheet sheet, ImportSheetData savedData, int sheetIndex) {
		return chooseColumnIndices(
				sheet, savedData, 
				TEAMID,
				PLAYER_ID,
				PLAYER_NAME,
				PLAYER_SHIRTNR,
				PLAYER_HEIGHT,
				PLAYER_BIRTH
			);
	}	

	@Override
	public boolean discardRow(Map<String, String> rowValues, int sheetIndex) {
		// Rows are kept only when they carry a team-ID key, since every lookup in run starts from
		// it.
		return !rowValues.containsKey(TEAMID);
	}
	
	@Override
	public void realizeObjects(Map<String, String> rowValues, RowObjectStore store) {
		
	}
	
	@Override
	public ImportObject<?> realizeObject(String key, String csvValue, Map<String, String> rowValues, Map<String, Object> resolvedObjects) {
		
		
		throw new RuntimeException("Could not create Object for " + key + " AND " + csvValue);
		
	}

	@Override
	public Task getRealizeRowTask(Map<String, String> values, Map<String, Object> objects, int sheetIndex) {
		// One task per kept row, sharing the listener's edition, subcup and form.
		return new ImportTeamPlayerTask(edition, subcup, form, values, objects);
	}
	
	
@Local @LocalWhenDeveloping
	public static class ImportTeamPlayerTask extends Task{
		
		private static final long serialVersionUID = -196029453208298L;
		
		private Edition edition;
		private SubCup  subcup;
		private RegClubForm<?> form;
		
		private Map<String, String> values;
		private Map<String,Object>  objects;
		
		public ImportTeamPlayerTask(Edition edition, SubCup subcup, RegClubForm<?> form, Map<String, String> values, Map<String,Object> objects){
			this.edition = edition;
			this.subcup  = subcup;
			this.form = form;
			// The task takes its own copies of the row maps instead of holding the caller's
			// instances.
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
			RegistrationClub rc = null;
			RegClubPostWrapper spw = null;
			
			// The first lookup treats the team-ID cell as a club post's import id.
			rc = (RegistrationClub)byID.getEntity( get(TEAMID), 
				 form );  

			if(rc == null){
				int teamid = Util.toInt(get(TEAMID));
				// The fallback is tried only when the cell converts to a positive integer, which
				// is then treated as a rank-based team number.
				if(teamid > 0){
					rc = (RegistrationClub)byRank.getEntity(teamid, form);
				}
			}
			
			// If neither lookup finds a club, the row is skipped without any error.
			if(rc != null){
				spw = rc.getPostWrapped();
				// Searching by the club's post id, the player sub-form and the player's import id
				// lets a re-import update an existing player instead of adding a duplicate.
				modules.regman.iface.Post post = (Post)query_playerByAncestorFormAndImportId.
						getEntity(rc.getPost().getId(), form.getTeamSubForm().getPlayerSubForm(), get(PLAYER_ID));
				TeamPlayerSubPostWrapper tpspw = null;
				if(post != null){
					tpspw = new TeamPlayerSubPostWrapper(post);
				}else{
					//no valid tpspw found, create new
					PostCollection<TeamSubPostWrapper> teams = spw.getTeams().without("removed");
					
					// A new player is created only when exactly one non-removed team exists; with
					// none or several, the row changes nothing.
					if(teams.size() == 1){//we know which team, add directly
						TeamSubPostWrapper tspw = teams.get(0);
						tpspw = tspw.addPlayer(get(PLAYER_NAME));					
					}
				}
				
				if(tpspw != null){
					// These fields overwrite the values on existing players as well as setting
					// them on newly added ones.
					tpspw.setName( get(PLAYER_NAME) );
					tpspw.setBirthDate( get(PLAYER_BIRTH) );
					if( Util.isNumeric( get(PLAYER_SHIRTNR) )){
						tpspw.setShirtNr( Util.toInt(get(PLAYER_SHIRTNR)) );
					}
					if( Util.isNumeric( get(PLAYER_HEIGHT) )){
						tpspw.setHeight( Util.toInt(get(PLAYER_HEIGHT)) );
					}
					
					//store import id					
					tpspw.getPost().getValue("import.id").set(get(PLAYER_ID));				

					tpspw.setStatus(Revision.Status.PENDING);
					// Setting the status to pending comes before manifest, so the stored revision
					// carries both the new values and the pending status.
					tpspw.manifest();
				}
			}
						
					
			// The task returns no result object.
			return null;
		}
				
	}
}
