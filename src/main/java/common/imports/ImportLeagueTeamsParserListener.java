/*
 * Imports league teams from one spreadsheet sheet, one team per row. The column headings below
 * serve as the keys of both the row value map and the resolved object map. realizeObjects names
 * which columns need objects, realizeObject turns each into an ImportObject, and the row task
 * reads the results back under the same keys. The task then finds or creates a league post, copies
 * the row onto it, makes sure it holds a team and marks it approved. Subclasses decide how a name
 * becomes a nation, colour, shirt type or category.
 */
package common.imports;

import common.ProgressListener;
import common.Util;
import common.cache.Cached;
import common.cache.CachedId;
import common.cache.Taints;
import common.context.Context;
import common.task.Local;
import common.task.Task;
import common.task.TaskListener;
import common.task.TaskResult;

import db.Query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.common.iface.Nation;
import modules.cup.iface.Category;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.RegistrationClub;
import modules.cup.iface.SubCup;
import modules.cup.impl.CategoryImpl;
import modules.cup.impl.ClubUtils;
import modules.lodging.iface.Lodging;
import modules.regman.collection.PostCollection;
import modules.regman.iface.LeagueForm;
import modules.regman.iface.Revision;
import modules.regman.wrap.club.LeaguePostWrapper;
import modules.regman.wrap.team.StandbyList;
import modules.regman.wrap.team.TeamSubPostWrapper;

import org.apache.poi.ss.usermodel.Sheet;

import renterio.regman.manager.imports.ChooseColorDialog;

/**
 * This listener is responsible for recreating a document to it's object
 * structure.
 */
public abstract class ImportLeagueTeamsParserListener extends ParserListener {

	/**
	 * Finds the registration club whose post carries the given import ID within the given form;
	 * the ID is formatted in as a quoted string and the form as a number.
	 */
	@Cached({ Taints.general, Taints.post_formId, Taints.registrationClub, Taints.settings })
	@CachedId({ -1, 1, -1, -1 })
	private static final Query byID = new Query(ImportLeagueTeamsParserListener.class, 56,
			"SELECT rc.* FROM club.entityView_registrationClubs AS rc, regman.view_regclubposts AS rcpw WHERE\t\trcpw.importid = '%s' AND\t\trcpw.id = rc.postId AND rcpw.formId = %d");
	/**
	 * Headings the user maps to sheet columns; TEAMCOLORS is also the object key under which the
	 * combined colour list is resolved.
	 */
	private static final String TEAMID = common.T.T("Lag-ID", common.T.RETURN_ORIGINAL);
	private static final String TEAMNAME = common.T.T("Lagnamn", common.T.RETURN_ORIGINAL);
	private static final String TEAMCOLORS = common.T.T("Alla Tr\u00f6jf\u00e4rger", common.T.RETURN_ORIGINAL);
	private static final String TEAMCOLOR1 = common.T.T("Tr\u00f6jf\u00e4rg 1", common.T.RETURN_ORIGINAL);
	private static final String TEAMCOLOR2 = common.T.T("Tr\u00f6jf\u00e4rg 2", common.T.RETURN_ORIGINAL);
	private static final String TEAMCOLOR3 = common.T.T("Byxf\u00e4rg", common.T.RETURN_ORIGINAL);
	private static final String TEAMSHIRT = common.T.T("Tr\u00f6jtyp", common.T.RETURN_ORIGINAL);
	private static final String CATEGORY = common.T.T("Klass", common.T.RETURN_ORIGINAL);
	private static final String LEADERNAME = common.T.T("Kontakt namn", common.T.RETURN_ORIGINAL);
	private static final String LEADERPHONE = common.T.T("Kontakt telefonnummer", common.T.RETURN_ORIGINAL);
	private static final String LEADEREMAIL = common.T.T("Kontakt epost", common.T.RETURN_ORIGINAL);
	private static final String LEADERNATION = common.T.T("Land", common.T.RETURN_ORIGINAL);
	private static final String LEADERADDRESS = common.T.T("Adress", common.T.RETURN_ORIGINAL);
	private static final String LEADERPOSTAL = common.T.T("Postkod", common.T.RETURN_ORIGINAL);
	private static final String LEADERCITY = common.T.T("Stad", common.T.RETURN_ORIGINAL);
	private static final String RESERVE = common.T.T("Reserv (1=Ja)", common.T.RETURN_ORIGINAL);
	private static final String NOTES = common.T.T("Noteringar", common.T.RETURN_ORIGINAL);

	/**
	 * Passed on to every row task and used to resolve categories.
	 */
	protected Edition edition;
	protected SubCup subcup;
	protected LeagueForm form;

	public ImportLeagueTeamsParserListener(Edition edition, SubCup subcup, LeagueForm form) {
		this.edition = edition;
		this.subcup = subcup;
		this.form = form;
	}

	@Override
	public Sheet[] handleSheets(XLSParser parser, Sheet[] sheets, ProgressListener pl) {
		// Only the chosen sheet is returned, so any other sheet in the workbook is not imported.
		Sheet sheet = chooseSheet(sheets);
		return new Sheet[] { sheet };
	}

	@Override
	public ImportSheetData getColumnIndices(Sheet sheet, ImportSheetData savedData,
			int sheetIndex) {
		return chooseColumnIndices(sheet, savedData, TEAMID, TEAMNAME, TEAMCOLORS, TEAMCOLOR1,
				TEAMCOLOR2, TEAMCOLOR3, TEAMSHIRT, CATEGORY, LEADERNAME, LEADERPHONE, LEADEREMAIL,
				LEADERNATION, LEADERADDRESS, LEADERPOSTAL, LEADERCITY, RESERVE, NOTES);
	}

	public abstract ImportObject<Nation> getNation(String name);

	public abstract ImportObject<ChooseColorDialog.ShirtColors> getColor(String name);

	public abstract ImportObject<ClubUtils.ShirtTypes> getShirtType(String name);

	public abstract ImportObject<Lodging> getLodging(Edition edition, String name);

	public abstract ImportObject<EditionDay> getEditionArrivalDay(Edition edition, String name);

	public abstract ImportObject<Category> getCategory(Edition edition, SubCup subcup, String name);

	@Override
	public boolean discardRow(Map<String, String> rowValues, int sheetIndex) {
		// A row without a team ID is skipped, since the ID is what links the row to an existing
		// post on re-import.
		return rowValues.containsKey(TEAMID) == false;
	}

	@Override
	public void realizeObjects(Map<String, String> rowValues, RowObjectStore store) {
		Cup cup = edition.getCup();
		// Objects are requested only for columns present in the row, except category, which is
		// always requested because the task cannot build a team without it.
		if (rowValues.containsKey(LEADERNATION)) {
			store.requestObject(cup, "nationKeys", LEADERNATION);
		}
		if (rowValues.containsKey(TEAMSHIRT)) {
			store.requestObject(cup, "shirtTypeKeys", TEAMSHIRT);
		}
		// Colour 2 is read only after colour 1 and colour 3 only after colour 2, so a row with
		// colours 1 and 3 but no 2 yields just colour 1. For example, colours red and white give
		// the single value "red,white" under TEAMCOLORS.
		if (rowValues.containsKey(TEAMCOLOR1)) {
			List<String> values = new ArrayList<String>();
			values.add(rowValues.get(TEAMCOLOR1));
			if (rowValues.containsKey(TEAMCOLOR2)) {
				values.add(rowValues.get(TEAMCOLOR2));
				if (rowValues.containsKey(TEAMCOLOR3)) {
					values.add(rowValues.get(TEAMCOLOR3));
				}
			}
			store.requestObject(cup, "colorKeys", TEAMCOLORS, Util.join(values, ","));
		}
		store.requestObject(edition, "categoryKeys", CATEGORY);
	}

	@Override
	public ImportObject<?> realizeObject(String key, String value, Map<String, String> values,
			Map<String, Object> objects) {
		// Keys must match those requested in realizeObjects; any other key throws.
		if (key.equals(LEADERNATION)) {
			return getNation(value);
		}
		if (key.equals(TEAMSHIRT)) {
			return getShirtType(value);
		}
		if (key.equals(CATEGORY)) {
			// Calls the one-argument overload, which tries a lookup by name before asking the
			// subclass.
			return getCategory(value);
		}
		if (key.equals(TEAMCOLORS)) {
			return getColor(value);
		}
		throw new RuntimeException("Could not create Object for " + key + " AND " + value);
	}

	@Override
	public Task getRealizeRowTask(Map<String, String> values, Map<String, Object> objects,
			int sheetIndex) {
		// Each row gets its own task holding copies of its values and objects.
		return new ImportLeagueTeamTask(edition, subcup, form, values, objects);
	}

	@Local
	public static class ImportLeagueTeamTask extends Task {

		private static final long serialVersionUID = -196029453208297L;
		private Edition edition;
		private SubCup subcup;
		private LeagueForm form;
		private Map<String, String> values;
		private Map<String, Object> objects;

		public ImportLeagueTeamTask(Edition edition, SubCup subcup, LeagueForm form,
				Map<String, String> values, Map<String, Object> objects) {
			this.edition = edition;
			this.subcup = subcup;
			this.form = form;
			// The maps are copied so later changes by the caller do not reach the task; the copied
			// entries themselves are shared.
			this.values = new HashMap<String, String>(values);
			this.objects = new HashMap<String, Object>(objects);
		}

		public boolean has(String key) {
			return values.containsKey(key);
		}

		public String get(String key) {
			return values.get(key);
		}

		@Override
		public TaskResult run(TaskListener listener) throws Exception {
			Context.getContext().getUser();
			RegistrationClub rc = null;
			LeaguePostWrapper lpw = null;
			// Re-importing a row with the same team ID in the same form updates that post; only
			// when no club or wrapped post is found is a new one created.
			rc = (RegistrationClub) byID.getEntity(get(TEAMID), form);
			if (rc != null) {
				lpw = (LeaguePostWrapper) rc.getPostWrapped();
			}
			if (lpw == null) {
				lpw = form.createPost();
			}
			// These fields are set even when their column is absent, in which case get returns
			// null and the stored value is overwritten with it.
			lpw.setName(get(TEAMNAME));
			lpw.setContactName(get(LEADERNAME));
			lpw.setContactPhone(get(LEADERPHONE));
			lpw.setContactEmail(get(LEADEREMAIL));
			lpw.setStreet(get(LEADERADDRESS));
			lpw.setPostal(get(LEADERPOSTAL));
			lpw.setCity(get(LEADERCITY));
			lpw.setNation((Nation) objects.get(LEADERNATION));
			lpw.setImportId(get(TEAMID));
			// Notes, unlike the fields above, keep their current value when the column is missing.
			if (has(NOTES)) {
				lpw.setNotes(get(NOTES));
			}
			// Colours apply only if colour 1 resolved, and colours 2 and 3 overwrite only when
			// present, so an existing second or third colour survives a row that lacks them.
			ChooseColorDialog.ShirtColors colors = (ChooseColorDialog.ShirtColors) objects.get(TEAMCOLORS);
			if (colors != null && colors.color1 != null) {
				lpw.setColor1(colors.color1);
				if (colors.color2 != null) {
					lpw.setColor2(colors.color2);
				}
				if (colors.color3 != null) {
					lpw.setColor3(colors.color3);
				}
			}
			// Throws when no category was resolved, which stops this row before the status is set.
			getTeam(edition, lpw, (Category) objects.get(CATEGORY), get(RESERVE));
			// An already approved post has its status set again only when isRevised(true) returns
			// true.
			if (lpw.isRevised(true) || lpw.getStatus() != Revision.Status.APPROVED) {
				lpw.setStatus(Revision.Status.APPROVED);
			}
			return null;
		}
	}

	/**
	 * Returns the first team not marked removed; a team is created only when none exists, so on
	 * re-import the category and reserve values do not change an existing team. A new team with
	 * reserve "1" goes on the standby list; any other value, or no reserve column, manifests it.
	 */
	private static TeamSubPostWrapper getTeam(Edition edition, LeaguePostWrapper spw,
			Category category, String reserve) {
		if (category == null) {
			throw new RuntimeException("No category!");
		}
		TeamSubPostWrapper tspw = null;
		PostCollection<TeamSubPostWrapper> tspws = spw.getTeams().without("removed");
		if (tspws.isEmpty()) {
			tspw = spw.getTeamWrapper().addTeam(category, null);
			tspw.setStatus(Revision.Status.APPROVED);
			if (reserve != null) {
				if (!Util.equals(reserve, "1")) {
					tspw.manifest();
				} else {
					new StandbyList(tspw).addTeam(tspw);
				}
			} else {
				tspw.manifest();
			}
		} else {
			tspw = tspws.get(0);
		}
		return tspw;
	}

	/**
	 * Looks the category up by name in the subcup and edition, passing the name twice, wraps it
	 * with save false, and falls back to the subclass's getCategory when nothing is found.
	 */
	private ImportObject<Category> getCategory(String categoryName) {
		ImportObject<Category> category = new ImportObject<Category>(
				(Category) CategoryImpl.getCategoryByName.getEntity(subcup, edition, categoryName, categoryName),
				false);
		if (category.object == null) {
			category = getCategory(edition, subcup, categoryName);
		}
		return category;
	}

}
