/*
 * Builds a short localized prose description of one club, for one edition and sub-cup, as up to
 * four paragraphs handed to the Describer base class. The first paragraph covers the club's nation
 * and this edition's registrations. The second covers the previous edition that included the same
 * sub-cup. The third covers the distance to the cup and nearby clubs, and the fourth holds the
 * club's own general-info text. Each part fills named values into a CompositeName and renders a
 * message template in the request language. The previous-edition state is loaded lazily and shared
 * by the two last-year methods.
 */
package common.text;

import common.cache.Cached;
import common.cache.Taints;
import common.name.Format;
import common.name.Nameable;
import common.name.composite.CompositeName;

import db.Query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.EntityFactory;
import modules.common.iface.Nation;
import modules.common.iface.Text;
import modules.common.impl.CompositeTextImpl;
import modules.common.impl.EntityAddressWrapper;
import modules.common.impl.EntityDescriptionWrapper;
import modules.common.impl.PhysicalAddress;
import modules.common.impl.StringTextImpl;
import modules.common.impl.TextImpl;
import modules.cup.iface.Category;
import modules.cup.iface.Edition;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.Match;
import modules.cup.iface.NameClub;
import modules.cup.iface.Stage;
import modules.cup.iface.Team;
import modules.cup.impl.CategoryImpl;
import modules.cup.impl.StageImpl;
import modules.cup.impl.TeamComparator;
import modules.cup.impl.TournamentImpl;
import modules.cup.wrap.CachedMatch;
import modules.cup.wrap.MatchCache;
import modules.regman.impl.forms.club.RegClubFormImpl;
import modules.web.core.WebRequest;
import modules.web.core.util.generator.UrlGenerator;

public class ClubDescriber extends Describer {

	/**
	 * Counts distinct clubs of one nation that have at least one row in rel_nameClubs, for the
	 * given edition and sub-cup; the placeholders take edition, sub-cup and nation in that order.
	 */
	@Cached({Taints.regman, Taints.general, Taints.nameClub})
	static private final Query query_getNationClubs = new Query(ClubDescriber.class,1
			,"SELECT count(DISTINCT nameClubs.id) AS clubCount"
			+" \tFROM club.nameClubs , club.rel_nameClubs as rel"
			+" \t\tWHERE rel.nameClubId = nameClubs.id"
			+" \t\tAND nameClubs.editionId = %d"
			+"\t\tAND nameClubs.subCupId = %d"
			+"\t\tAND nameClubs.nationId = %d"
		);
	
	// clubs whose coordinates lie within a small great-circle angle of the given point
	@Cached({Taints.general, Taints.nameClub, Taints.address})
	static private final Query query_getAreaClubs = new Query(ClubDescriber.class,11
			,"SELECT nameclubs.*"
			+"    FROM club.entityview_nameclubs AS nameclubs, club.nameclubs_coordinates AS a2"
			+" \tWHERE acos(least(greatest("
			+"\t\t\t\tsin(radians(%s))*sin(radians(a2.latitude))+"
			+"\t\t\t\tcos(radians(%s))*cos(radians(a2.latitude))*"
			+"\t\t\t\tcos(radians(%s-a2.longitude)),0.0),1.0)) < 0.006"
			+"\t\tAND a2.nameClubId = nameClubs.id"
			+" \t\tAND a2.editionId = nameClubs.editionId AND nameClubs.editionId = %d"
			+" \t\tAND a2.subcupId = nameClubs.subcupId AND nameClubs.subcupId = %d"
		);
	
	/**
	 * The club being described; its edition and sub-cup become the base class's edition and
	 * subCup.
	 */
	private NameClub nameClub;
	/**
	 * Nearest earlier edition that contains this sub-cup; it stays null until prepareLastYear
	 * finds one.
	 */
	private Edition prevEdition;
	/**
	 * Last-year teams sorted by TeamComparator; prepareLastYear sets it to an empty list first, so
	 * it is never null afterwards.
	 */
	private List<Team> lastYearTeams;

	public ClubDescriber(WebRequest wr, NameClub club) {
		super(wr,wr.getLanguage(),club.getEdition(),club.getSubCup());
		nameClub = club;
	}

	// generate desired description
	@Override
	public void generateParagraphs() {
		// The general-info text is fetched up front but appended only as the last paragraph, and
		// only when it exists in the request language.
		EntityDescriptionWrapper edw = new EntityDescriptionWrapper(nameClub);
		Text text = edw.getText(EntityDescriptionWrapper.EntityDescriptionContext.GeneralInfo);
		// Registration details are shown only once teams are published for this sub-cup; otherwise
		// an empty string is passed.
		boolean showCategories = edition.hasStatusTag(subCup,
				Edition.EditionStatusTags.Teams_published);
		String participation = "";
		if (showCategories) {
			participation = getParticipation();
		}
		addParagraph(getOrigin(),participation," ",getThisYearPerformance());
		// Java evaluates arguments left to right, so getLastYearRegistrations runs prepareLastYear
		// before getLastYearPerformance reads lastYearTeams.
		addParagraph(getLastYearRegistrations(),getLastYearPerformance());
		addParagraph(getDistanceDescription(),getAreaDescription());
		if (text.has(lang))
			addParagraph(text.get(lang));
	}
	
	private void prepareLastYear() {
		// Skips the lookup once a previous edition was found. When none exists, the search repeats
		// on every call but yields the same empty list.
		if (prevEdition != null) return;
		lastYearTeams = new ArrayList<Team>();
		
		prevEdition = edition.getPrevious();
		// Walks back past editions that lack this sub-cup. For example, if the sub-cup was absent
		// one edition ago but present two ago, the older one is used.
		while (prevEdition != null && !prevEdition.getSubCups().contains(subCup) )
			prevEdition = prevEdition.getPrevious();		
		if (prevEdition == null || prevEdition.isDemo())
			return;
		// Maps the club onto the earlier edition; with no counterpart, lastYearTeams stays empty.
		NameClub prevnc = nameClub.rebase(prevEdition,subCup);
		if (prevnc == null) return;
		lastYearTeams = prevnc.getTeams();
		Collections.sort(lastYearTeams,new TeamComparator());
	}
		
	private String getLastYearRegistrations() {
		prepareLastYear();
		if (lastYearTeams.isEmpty()) return null;
		// A LinkedHashSet keeps each category once, in sorted team order. The full lot-category
		// list lets addAll pick among the four templates by how the registered categories relate
		// to all of them.
		Set<Category> categories = new LinkedHashSet<Category>();
		List<LocalCategory> allCategories = TournamentImpl.get(prevEdition, subCup)
				.getLotCategories();
		for (Team team:lastYearTeams)
			categories.add(team.getLocalCategory());
		// Link to the previous edition's results page, filled into the template as clubAddress.
		UrlGenerator url = new UrlGenerator(wr);
		url.getIdsGenerator().editionName(prevEdition.getId());
		url.setPath("/result/");
		CompositeName name = new CompositeName();
		name.add("edition", prevEdition.getName());
		name.add("club", nameClub.getName());
		name.add("clubAddress",url.getUrl());
		name.add("teamCount", lastYearTeams.size());
		CompositeTextImpl categoryTexts = new CompositeTextImpl(
				CompositeTextImpl.Concatenations.respectively);
		categoryTexts.addAll(categories, allCategories, "<'name'>", new Format(),
				name, "Describers.GlobalClub.AllCategories",
				"Describers.GlobalClub.AllButSomeCategories",
				"Describers.GlobalClub.FractionOfCategories",
				"Describers.GlobalClub.SomeCategories");
		name.add("categories",categoryTexts.get(lang));
		String lastYearRegistrations = name.formatText(
				"Describers.GlobalClub.LastYearRegistrations").get(lang);
		return lastYearRegistrations;
	}
	
	private String getLastYearPerformance() {
		return getPerformance(lastYearTeams);
	}
	
	private String getThisYearPerformance() {
		if (getTense().equals("past"))
			return getPerformance(nameClub.getTeams());
		else
			return null;
	}
	
	/**
	 * Uses each team's latest match and keeps only the furthest ones. A match replaces the set
	 * when its stage rank is below the current best, or the stage ranks tie and its round rank is
	 * below the current best. It joins the set when both
	 * ranks tie. The large starting ranks make the first match always replace the set.
	 */
	private String getPerformance(List<Team> teams) {
		// Every latest match is recorded in matchTeams, not only the best ones, so the comparator
		// and the text below can find the team that played each best match.
		MatchCache matchCache = MatchCache.me();
		Set<CachedMatch> bestMatchesSet = new LinkedHashSet<CachedMatch>();
		final Map<CachedMatch,Team> matchTeams = new LinkedHashMap<CachedMatch,Team>();
		int bestRank = 100000;
		int bestStageRank = 10000;
		Stage bestStage = null;
		for (Team team:teams) {
			CachedMatch latestMatch = matchCache.getLatestTeamMatch(team.getId(),true);
			if (latestMatch == null) continue;
			Match match = latestMatch.getMatch();
			Stage stage = StageImpl.SQL.getEntity(latestMatch.getStageId());
			int stageRank = stage.getRank();
			int roundRank = match.getRound().rank();
			// Trace with stage/round ranks A(2,3), B(2,1), C(2,1): A replaces the initial set, B
			// replaces it because round 1 < 3, and C joins, leaving {B, C}.
			if (stageRank<bestStageRank || (stageRank==bestStageRank && roundRank<bestRank)) {
				bestMatchesSet.clear();
				bestMatchesSet.add(latestMatch);
				bestRank = roundRank;
				bestStageRank = stageRank;
				bestStage = stage;
			} else if (roundRank==bestRank && stageRank==bestStageRank) {
				bestMatchesSet.add(latestMatch);
			}
			matchTeams.put(latestMatch, team);
		}
		if (bestMatchesSet.isEmpty())
			return null;
		List<CachedMatch> bestMatches = new ArrayList<CachedMatch>(bestMatchesSet);
		// Puts matches the club's team won before all others. Collections.sort is stable, so ties
		// keep their set order.
		Collections.sort(bestMatches, new Comparator<CachedMatch>(){
			@Override
			public int compare(CachedMatch o1, CachedMatch o2) {
				String state1 = o1.getResultState(matchTeams.get(o1).getId());
				String state2 = o2.getResultState(matchTeams.get(o2).getId());
				boolean win1 = state1.equals("win");
				boolean win2 = state2.equals("win");
				if (win1 == win2)
					return 0;
				if (win1)
					return -1;
				return 1;
			}});

		boolean sameResultState = true;
		String lastResultState = "";
		// Checks whether all best matches share one result state; the first state seen becomes the
		// reference.
		for (CachedMatch m: bestMatches) {
			String state = m.getResultState(matchTeams.get(m).getId());
			if (lastResultState.isEmpty())
				lastResultState = state;
			else if (!lastResultState.equals(state)) {
				sameResultState = false;
				break;
			}
		}
		Category randomCategory = null;
		Set<Integer> categories = new HashSet<Integer>();
		// Counts distinct categories among the best matches and loads the category of the first
		// one, which fills the randomCategory value.
		for (CachedMatch match:bestMatchesSet) {
			categories.add(match.getCategoryId());
			if (randomCategory == null)
				randomCategory = CategoryImpl.SQL.getEntity(match.getCategoryId());
		}
		boolean sameCategory = (categories.size() == 1);
		
		// generate record summary
		CompositeName name = new CompositeName();
		name.add("bestMatches",bestMatches.size());
		name.add("stage",bestStage.getName());
		name.add("randomRound",bestMatches.get(0).getMatch().getRound().getName());
		name.add("randomCategory",randomCategory.getName());
		name.add("singleCategory",sameCategory);
		if (bestMatches.size() == 1) {
			CachedMatch onlyMatch = bestMatches.get(0);
			Team team = matchTeams.get(onlyMatch);
			name.add("match", onlyMatch.getName());
			// The empty string marks a win and null marks any other result, letting the template
			// tell the two apart.
			name.add("teamWon", onlyMatch.getResultState(team.getId()).equals("win") ? "" : null);
			// Goals are swapped by side, so goals is always the club team's score and oppGoals the
			// opponent's.
			if (onlyMatch.getHomeId() == team.getId()) {
				Nameable nameable = new Nameable(EntityFactory.get(
						onlyMatch.getAwayId(), EntityFactory.fetchClass(onlyMatch.getAwayClass())));
				name.add("opponent", nameable.getName());
				name.add("goals", onlyMatch.getHomeResult());
				name.add("oppGoals", onlyMatch.getAwayResult());
			}
			if (onlyMatch.getAwayId() == team.getId()) {
				Nameable nameable = new Nameable(EntityFactory.get(
						onlyMatch.getHomeId(), EntityFactory.fetchClass(onlyMatch.getHomeClass())));
				name.add("opponent", nameable.getName());
				name.add("goals", onlyMatch.getAwayResult());
				name.add("oppGoals", onlyMatch.getHomeResult());
			}
			return name.format("Describer.GlobalClub.LastYearPerformance_Single",formats).get(lang);
		} else {
			CompositeTextImpl winners = new CompositeTextImpl();
			// With exactly two matches and differing results, the win sorts first, so the text
			// reads as a win contrasted with the other result.
			if (!sameResultState && bestMatches.size() == 2)
				winners.setConcatenate(CompositeTextImpl.Concatenations.but);
			List<Text> texts = new ArrayList<Text>();
			for (CachedMatch m: bestMatches) {
				CompositeName matchName = new CompositeName();
				Team _team= matchTeams.get(m);
				matchName.add("team", _team.getName());
				matchName.add("match", m.getName());
				Text mName = null;
				if (m.getHomeId() == _team.getId())
					mName = matchName.format("Describer.GlobalClub.LastYearPerformance_Match_Home", formats);
				if (m.getAwayId() == _team.getId())
					mName = matchName.format("Describer.GlobalClub.LastYearPerformance_Match_Away", formats);
				texts.add(mName);
			}
			winners.addAll(texts);
			name.add("winners", winners.get(lang));
			return name.format("Describer.GlobalClub.LastYearPerformance_Multiple",formats).get(lang);			
		}
	}

	public String getOrigin() {
		Nation nation = nameClub.getNation();
		// Counts clubs from the same nation for the clubCount value.
		int clubCount = query_getNationClubs.getIntValue(edition,subCup,nation);
		
		CompositeName name = new CompositeName();
		name.add("club", nameClub.getName());
		name.add("clubCount", clubCount);
		name.add("edition", edition.getName());
		name.add("tense", getTense());
		// Without a nation, no origin sentence is produced.
		if (nation == null)
			return "";
		String nationCode = nation.getCode();
		// The nation phrase comes from a static text keyed by the nation code.
		Text t = TextImpl.getStatic("Common.Nation.From."+nationCode);
		name.add("nation", t.get(lang));
		name.add("clubTerm", RegClubFormImpl.getForm(edition,subCup).getClubTerm());
		return name.formatText("Describers.GlobalClub.Origin").get(lang);
	}
	
	public String getParticipation() {
		// The flag tells getTeams whether the lot is published for this sub-cup.
		List<Team> teams = nameClub.getTeams(
				edition.hasStatusTag(subCup,Edition.EditionStatusTags.Lot_published));
		Collections.sort(teams,new TeamComparator());
		// Returns null so addParagraph drops the sentence when the club has no teams.
		if (teams.isEmpty()) return null;
		Set<Category> categories = new LinkedHashSet<Category>();
		List<LocalCategory> allCategories = TournamentImpl.get(edition, subCup)
				.getLotCategories();
		for (Team team:teams)
			categories.add(team.getLocalCategory());
		CompositeName name = new CompositeName();
		name.add("teamCount",teams.size());
		name.add("edition", edition.getName());
		CompositeTextImpl categoryTexts = new CompositeTextImpl(
				CompositeTextImpl.Concatenations.respectively);
		// Category names become wiki links to each category's result page.
		categoryTexts.addAll(categories, allCategories,
				"[[/result/category/<'id'>::<'name'>]]", new Format(), name,
				"Describers.GlobalClub.AllCategories",
				"Describers.GlobalClub.AllButSomeCategories",
				"Describers.GlobalClub.FractionOfCategories",
				"Describers.GlobalClub.SomeCategories");
		name.add("categories",categoryTexts.get(lang));
		name.add("tense",getTense());
		String participation = name.formatText("Describers.GlobalClub.ThisYearRegistrations").get(lang);
		return participation;
	}

	public String getDistanceDescription() {

		PhysicalAddress eaw_club = nameClub.getAddress();
		EntityAddressWrapper eaw_cup = new EntityAddressWrapper(edition.getCup());

		// With either city unknown, the distance paragraph gets an empty sentence.
		if (eaw_club.getCity()==null||eaw_cup.getCity()==null) return "";
		// Matching cities, ignoring case, gives the same-city sentence instead of a distance.
		if (eaw_club.getCity().equalsIgnoreCase(eaw_cup.getCity()))
		{
			CompositeName name = new CompositeName();
			name.add("club", nameClub.getName());
			name.add("edition", edition.getName());
			name.add("clubAddress", eaw_club.getName());
			return name.format("Describers.GlobalClub.SameCity", formats).get(lang);
		}
		else
		{
			double distance = eaw_club.getDistance(eaw_cup);
			// round to two significant digits
			double zeros = Math.floor(Math.log10(distance)-1.0);
			distance = Math.round((distance)/Math.pow(10.0, zeros))*Math.pow(10.0, zeros);
			
			CompositeName name = new CompositeName();
			// Dividing by 1000 and casting truncates toward zero.
			name.add("distance", (int)(distance/1000));
			name.add("club", nameClub.getName());
			name.add("clubAddress", eaw_club.getName());
			name.add("cupAddress", eaw_cup.getName());
			name.add("edition", edition.getName());
			return name.format("Describers.GlobalClub.Distance", formats).get(lang);
		}
		
	}
	
	public String getAreaDescription() {
		PhysicalAddress addr = nameClub.getAddress();
		double lat = addr.getLatitude();
		double lng = addr.getLongitude();
		List<NameClub> clubs = query_getAreaClubs.getEntities(NameClub.class,lat,lat,lng,edition,subCup);
		// The query also matches the club itself, so it is removed before counting neighbours.
		clubs.remove(nameClub);
		// Only the first ten entries are checked. After a removal, i is decremented so the club
		// that shifted into slot i is tested next. Clubs past the tenth are never filtered, but
		// they still count toward the count value.
		for (int i=0;i<10&&i<clubs.size();i++) {
			NameClub nc = clubs.get(i);
			boolean hasteams = !nc.getTeams(edition.hasStatusTag(
					subCup,Edition.EditionStatusTags.Lot_published)).isEmpty();
			if (!hasteams) {
				clubs.remove(nc);
				i--;
			}
		}
		if (clubs.isEmpty())
			return null;
		CompositeName name = new CompositeName(nameClub.getName());
		name.add("address",nameClub.getAddress().getName());
		name.add("count",clubs.size());
		name.add("edition", edition.getName());
		if (clubs.size() == 1) {
			name.add("other",clubs.get(0).getName());
			name.add("tense",getTense());
			return name.format("Describers.GlobalClub.OneNeighbour",true).get(lang);
		} else {
			List<Text> texts = new ArrayList<Text>();
			for (int i=0;i<10 && i<clubs.size();i++) {
				NameClub nc = clubs.get(i);
				// Each neighbour becomes a wiki link to its club result page.
				texts.add(new StringTextImpl("[[/result/club/"+nc.getId()
						+"::"+nc.getName().get("name")+"]]"));
			}
			CompositeTextImpl text = new CompositeTextImpl();
			// When more than ten clubs remain, a static prefix text comes first, since only ten
			// links are listed.
			if (clubs.size()>10)
				text.add(TextImpl.getStatic("Describers.GlobalClub.Ex"));
			text.addAll(texts);
			name.add("clubs",text.get(lang));
			name.add("tense",getTense());
			name.add("clubTerm", RegClubFormImpl.getForm(edition,subCup).getClubTerm());
			return name.format("Describers.GlobalClub.ManyNeighbours",true).get(lang);
		}
	}
}
