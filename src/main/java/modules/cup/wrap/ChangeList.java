/*
 * Holds the edition and sub-cup for one change listing, along with a map from category to subject
 * id to changes. The query reads cm.changes rows for one edition and sub-cup id, limited by a date
 * cutoff and sorted by category, subject and date modulo 86400.
 */
package modules.cup.wrap;

import db.Query;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.cup.iface.Category;
import modules.cup.iface.Change;
import modules.cup.iface.Conference;
import modules.cup.iface.Edition;
import modules.cup.iface.Match;
import modules.cup.iface.SubCup;
import modules.cup.iface.Team;

public class ChangeList {
	private static final Query getChanges = new Query(ChangeList.class, 0,
		"SELECT * FROM cm.changes WHERE " + 
		"\teditionId = %d AND " + 
		"\tsubcupId = %d AND" + 
		"\tdate < extract(epoch from now())*1000-3600*3" + 
		"\tORDER BY categoryId, subjectId, (date % (3600*24))"
	);

	@SuppressWarnings("unused") private Edition edition = null;
	@SuppressWarnings("unused") private SubCup subcup = null;
	/**
	 * Changes keyed first by category, then by subject id.
	 */
	@SuppressWarnings("unused")
	private Map<Category, Map<Integer, List<Change>>> changes = new HashMap<Category, Map<Integer, List<Change>>>();
	
	/**
	 * Only this constructor stores anything; the others leave every field at its default.
	 */
	public ChangeList(Edition edition, SubCup subcup) {
		this.edition = edition;
		this.subcup = subcup;
	}

	public ChangeList(Match match) {
	}

	public ChangeList(Team team) {
	}

	public ChangeList(Conference conference) {
	}

	public ChangeList(Category category) {
	}

}
