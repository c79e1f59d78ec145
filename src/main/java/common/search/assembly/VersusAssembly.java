/*
 * Builds a head-to-head summary box for two clubs found by a search. It takes the first name club
 * and pairs it with the first later club whose name differs enough by edit distance. It then
 * fetches the matches between them twice, with the two clubs swapped in the query, and narrows
 * both lists by gender, age and date. Match, finished, win and tie counts go into a CompositeName
 * that the box templates read, and the box is added to the versus group of the result. Nothing is
 * added when there are fewer than two clubs, no club differs enough, or a filter leaves both lists
 * empty.
 */
package common.search.assembly;

import common.cache.CacheSession;
import common.cache.Cached;
import common.cache.Taints;
import common.log.Logga;
import common.name.composite.CompositeName;
import common.search.LevenshteinDistance;
import common.search.SearchData;
import common.search.result.SearchBox;
import common.search.result.SearchResult;
import common.search.result.TitledLinksBody;

import db.Prepare;
import db.Query;

import java.util.ArrayList;
import java.util.List;

import modules.cup.iface.Category;
import modules.cup.iface.Cup;
import modules.cup.iface.NameClub;
import modules.cup.impl.CategoryImpl;
import modules.cup.wrap.CachedMatch;
import modules.cup.wrap.MatchCache;

/**
 * Creates versus information boxes.
 */
public class VersusAssembly implements AssemblyPoint {

	/**
	 * The six %d slots are filled in call order: home edition, away edition, home subcup, away
	 * subcup, away name club, home name club.
	 */
	@Prepare
	@Cached({Taints.general, Taints.nameClub})
	static private Query getMatches= new Query(VersusAssembly.class, 1,
			"SELECT cam.* FROM cash.matches AS cam,\n" +
			"\t\t\t\t cm.teams AS ht,\n" +
			"\t\t\t\t cm.baseTeams AS hbt,\n" +
			"\t\t\t\t club.registrationClubs AS hrc,\n" +
			"\t\t\t\t club.rel_nameclubs AS hc,\n" +
			"\t\t\t\t cm.teams AS at,\n" +
			"\t\t\t\t cm.baseTeams AS abt,\n" +
			"\t\t\t\t club.registrationClubs AS arc,\n" +
			"\t\t\t\t club.rel_nameclubs AS ac\n" +
			"\tWHERE cam.homeId = ht.id AND\n" +
			"\t\t  ht.id = hbt.id AND" +
			"\t\t  ht.clubId = hrc.id AND" +
			"\t\t  hrc.id = hc.registrationClubId AND" +
			"\t\t  cam.awayId = at.id AND\n" +
			"\t\t  at.id = abt.id AND\n" +
			"\t\t  at.clubId = arc.id AND\n" +
			"\t\t  arc.id = ac.registrationClubId AND" +
			"\t\t  hbt.editionId = %d AND" +
			"\t\t  abt.editionId = %d AND" +
			"\t\t  hbt.subcupId = %d AND" +
			"\t\t  abt.subcupId = %d AND" +
			"\t\t  ac.nameClubId = %d AND" +
			"\t\t  hc.nameClubId = %d");

	@Override
	public void assemble(SearchData data, SearchResult result, CacheSession session) {

		// Find suitable nameclubs
		List<NameClub> clubs = new ArrayList<NameClub>(data.getNameClubs());
		
		// With fewer than two clubs there is no pair to compare, so the method adds nothing.
		if(clubs.size() > 1) {
			// Removing the first club means the loop below compares it only against the remaining
			// clubs.
			NameClub adam = clubs.remove(0);
			NameClub eve = null;
			
			String name_adam = adam.getName().get("name");
			String name_eve = null;
			// The threshold is half the first name's length when hasVersus is set, otherwise that
			// length minus two; for an 8-letter name, a candidate must differ by more than 4 or
			// more than 6 edits.
			int min_distance = data.hasVersus() ? name_adam.length() / 2 : name_adam.length() - 2;
			
			// Pick first eve different enough
			for (NameClub club : clubs) {
				name_eve = club.getName().get("name");
				if(LevenshteinDistance.distance(name_adam, name_eve) > min_distance) {
					eve = club;
					break;
				}
			}
			// No candidate passed the distance test, so no box is built.
			if(eve == null) {
				return;
			}
			
			// Get matches
			MatchCache mc = MatchCache.me();
			// The second query swaps the two clubs, so the two lists cover the pairings with the
			// clubs in opposite query slots.
			List<CachedMatch> adams = mc.readMatches(getMatches.runQuery(data.edition, data.edition,data.subcup,data.subcup, adam, eve));
			List<CachedMatch> eves = mc.readMatches(getMatches.runQuery(data.edition,data.edition,data.subcup,data.subcup, eve, adam));

			// Filter both lists; stop when neither has matches left
			Logga.Debug("Search","Found " + (eves.size() + adams.size()) + " matches between " + name_adam + " and " + name_eve);
			// The non-short-circuit & runs both filters even when the first list is already empty.
			// The method returns only when both lists end up empty, e.g. 0 and 2 remaining matches
			// still continue.
			if(!filterGender(data, adams) & !filterGender(data, eves)) return;
			if(!filterAge(data, adams) & !filterAge(data, eves)) return;
			if(!filterDate(data, adams) & !filterDate(data, eves)) return;
			
			// Create searchbox
			int matchCount = eves.size() + adams.size(); 
			int finishedCount = finishedCount(eves) + finishedCount(adams);
			int adamWinCount = winCount(adams) + lossCount(eves);
			int eveWinCount = winCount(eves) + lossCount(adams);
			// Ties are summed from both lists, since a tie counts for neither club.
			int tieCount = tieCount(adams) + tieCount(eves);
			Category.Gender gender = data.getGender();
			Category category = data.getCategory();
			
			Logga.Debug("Search",eves.size() + adams.size() + " matches remain between " + name_adam + " and " + name_eve + " after filtering");
			Logga.Debug("Search", "\nmatchCount:" + matchCount + "\n" + "finishedCount:" + finishedCount + "\n" + "adamWinCount(" + name_adam + "):" + adamWinCount + "\n" + "eveWinCount(" + name_eve + "):" + eveWinCount + "\n" + "tieCount:" + tieCount + "\n" + "gender:" + gender + "\n" + "category:" + category + "\n");

			// Give name values to search box
			
			CompositeName name = new CompositeName();
			// These keys are the placeholders the templates in createSearchBox reference, such as
			// <'adam.id'>, <'eve.name'> and <'matchCount'>.
			name.add("adam",adam.getName());
			name.add("eve",eve.getName());
			name.add("matchCount",matchCount);
			name.add("f_count",finishedCount);
			name.add("a_count",adamWinCount);
			name.add("e_count",eveWinCount);
			name.add("t_Count",tieCount);
			name.add("gender",gender);
			// Without a category the key is left out, so templates must not require it.
			if(category != null) {
				name.add("category", category.getName());
			}
			name.add("edition", data.edition.getName());
			name.add("subcup", data.subcup.getName());

			// Add searchbox to result
			result.add(SearchResult.SearchBoxGroups.versus, createSearchBox(name,data.cup));
		}
	}

	/**
	 * Formats the title and the body text through the cup's formats. Of the name keys, only adam,
	 * eve and matchCount are referenced here.
	 */
	private SearchBox createSearchBox(CompositeName name, Cup cup) {

		SearchBox box = new SearchBox();
		box.setTitle(name.format("<link='/result/club/<'adam.id'>' title='<'adam.name'>'>\n-\n<link='/result/club/<'eve.id'>' title='<'eve.name'>'>",cup.getFormats()));

		TitledLinksBody body = new TitledLinksBody();
		body.setText(name.format("<link='/result/club/<'adam.id'>' title='<'adam.name'>'> and <link='/result/club/<'eve.id'>' title='<'eve.name'>'> have played a total of <'matchCount'> games against each other.", cup.getFormats()));
		box.setBody(body);
	
		return box;
	}

	/**
	 * Delegates to SearchData, which narrows the list in place; the result tells whether any match
	 * remains.
	 */
	private boolean filterDate(SearchData data, List<CachedMatch> matches) {
		data.filterDate(matches);
		return !matches.isEmpty();
	}

	/**
	 * Gender none disables the filter. Iterating a copy lets matches be removed from the original
	 * list without disturbing the loop, and each match's category is looked up by its id.
	 */
	private boolean filterGender(SearchData data, List<CachedMatch> matches) {
		if (data.getGender() != Category.Gender.none) {
			for (CachedMatch m : new ArrayList<CachedMatch>(matches)) {
				Category c = (Category) CategoryImpl.SQL.getEntity(m.getCategoryId());
				if (c.getGender() != data.getGender()) {
					matches.remove(m);
				}
			}
		}
		return !matches.isEmpty();
	}

	private boolean filterAge(SearchData data, List<CachedMatch> matches) {
		if(data.hasAge()) {
			for (CachedMatch m : new ArrayList<CachedMatch>(matches)) {
				Category c = (Category) CategoryImpl.SQL.getEntity( m.getCategoryId() );
				// A match is kept if its category age equals either of the first two entries of
				// getAge, so that array must hold at least two values whenever hasAge is true.
				if( c.getAge() != data.getAge()[0] && c.getAge() != data.getAge()[1]) {
					matches.remove(m);
				}
			}
		}
		return !matches.isEmpty();
	}
	
	/**
	 * Counts finished matches; copying the list is not needed for reading but does no harm to the
	 * count.
	 */
	private int finishedCount(List<CachedMatch> matches) {
		int count = 0;
		for (CachedMatch m : new ArrayList<CachedMatch>(matches)) {
			if(m.isFinished()) {
				count++;
			}
		}
		return count;
	}
	
	/**
	 * Counts only finished matches whose home result state is "win"; unfinished matches never
	 * count, whatever their state.
	 */
	private int winCount(List<CachedMatch> matches) {
		int count = 0;
		for (CachedMatch m : new ArrayList<CachedMatch>(matches)) {
			if(m.isFinished() && m.getHomeResultState().equals("win")) {
				count++;
			}
		}
		return count;
	}
	
	/**
	 * Same as winCount but for a home result state of "loss".
	 */
	private int lossCount(List<CachedMatch> matches) {
		int count = 0;
		for (CachedMatch m : new ArrayList<CachedMatch>(matches)) {
			if(m.isFinished() && m.getHomeResultState().equals("loss")) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Same as winCount but for a home result state of "tie".
	 */
	private int tieCount(List<CachedMatch> matches) {
		int count = 0;
		for (CachedMatch m : new ArrayList<CachedMatch>(matches)) {
			if(m.isFinished() && m.getHomeResultState().equals("tie")) {
				count++;
			}
		}
		return count;
	}

}
