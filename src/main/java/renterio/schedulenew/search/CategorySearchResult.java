/*
 * Lists the matches of one category within an edition and sub-cup, read through queries that join
 * matches to rounds and divisions. Without an edition day every such match is returned. With one,
 * a second query also joins schedule entries and keeps only matches whose start time falls on that
 * day. Labels use the category's short name, and the team list comes from the category's local
 * view for the sub-cup and edition.
 */
package renterio.schedulenew.search;

import common.T;
import common.cache.Cached;
import common.cache.Taints;

import db.Query;

import java.util.List;

import modules.cup.iface.Category;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.Match;
import modules.cup.iface.Stage;
import modules.cup.iface.SubCup;
import modules.cup.iface.Team;

public class CategorySearchResult extends MatchTableContent {
	/**
	 * Placeholders are filled in argument order: category, edition, then sub-cup, as getAllMatches
	 * passes them.
	 */
	private final static Query getMatches = new Query(CategorySearchResult.class, 0, 
			"SELECT m.* FROM cm.entityView_matches AS m, cm.rounds AS r, cm.divisions AS d" +
				"\tWHERE m.roundId = r.id AND r.divisionId = d.id AND" +
				"\t\td.categoryId = %d AND" +
				"\t\td.editionId = %d AND" +
				"\t\td.subcupId = %d");
	/**
	 * The fourth placeholder is the day, compared with cm.get_editionDayId of the schedule start
	 * time; the inner join on schedule entries leaves out matches that have none.
	 */
	@Cached({Taints.schedule, Taints.general})
	private final static Query getMatchesByDay = new Query(CategorySearchResult.class, 1, 
			"SELECT m.* FROM cm.entityView_matches AS m, cm.rounds AS r, cm.divisions AS d," +
				"\t\t\tsched.scheduleEntities AS se" +
				"\tWHERE m.roundId = r.id AND r.divisionId = d.id AND" +
				"\t\td.categoryId = %d AND" +
				"\t\td.editionId = %d AND" +
				"\t\td.subcupId = %d AND" +
				"\t\tm.id = se.entityId AND" +
				"\t\t%d = cm.get_editionDayId(0,d.editionId,se.starttime) "
			);
	private Category category;
	private Edition edition;
	private SubCup subcup;
	private Stage stage;
	
	public CategorySearchResult(Category c, Edition e, SubCup sc) {
		category = c; edition = e; subcup = sc;
	}
	
	public CategorySearchResult(Category category, Stage stage, Edition edition, SubCup subCup) {
		this.category = category;
		this.edition = edition;
		this.subcup = subCup;
		this.stage = stage;
	}
	
	public List<Match> getAllMatches() {
		return getMatches.getEntities(Match.class, category, edition, subcup);
	}
	
	public List<Match> getMatches(EditionDay day) {
		return getMatchesByDay.getEntities(Match.class, category, edition, subcup, day);
	}
	
	public String getLabel(EditionDay day) {
		return category.getName().get("shortName") + ", " + getDayLabel();
	}
	
	public String getBaseLabel() {
		return T.T("Alla matcher i X", category.getName().get("shortName"));
	}
	
	public List<Team> getTeams() {
		return category.getLocal(subcup, edition).getTeams();
	}
	
	public String getTeamFormat() {
		return "<*'baseTeam_simple'*> <*'division_simple' format='source(division)'*>";
	}
}
