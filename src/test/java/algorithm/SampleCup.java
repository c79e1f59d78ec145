package algorithm;

import common.ProgressAdapter;
import common.client.Client;
import common.context.Context;
import common.server.TestServer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.EntityFactory;
import modules.common.iface.Capability;
import modules.common.iface.Location;
import modules.common.iface.Nation;
import modules.common.impl.EntityAddressWrapper;
import modules.common.impl.LocationImpl;
import modules.common.impl.NationImpl;
import modules.cup.iface.Category;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.RuleTemplate.Settings;
import modules.cup.iface.Sport;
import modules.cup.iface.Stage;
import modules.cup.iface.SubCup;
import modules.cup.iface.Team;
import modules.cup.impl.EditionImpl;
import modules.cup.impl.EditionLocationWrapper;
import modules.cup.impl.LocalCategoryImpl;
import modules.cup.impl.SportImpl;
import modules.cup.impl.Transitions;
import modules.cup.util.CupBuilder;
import modules.cup.util.EditionBuilder;
import modules.cup.util.SubCupBuilder;
import modules.lodging.iface.Lodging;
import modules.lodging.iface.LodgingType;
import modules.lodging.impl.LodgingImpl;
import modules.lodging.impl.LodgingTypeImpl;
import modules.regman.iface.LodgingAlternative;
import modules.regman.iface.Revision;
import modules.regman.impl.LodgingAlternativeImpl;
import modules.regman.impl.PostImpl;
import modules.regman.impl.forms.club.StandardFormImpl;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.RegClubTeamsWrapper;
import modules.regman.wrap.team.LodgingSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.schedule.iface.Arena;
import modules.schedule.iface.Size;
import modules.schedule.impl.ArenaImpl;
import modules.schedule.impl.SizeImpl;
import modules.schedule.impl.Surface;
import modules.schedule.impl.sizes.SoccerSmall;
import modules.schedule.impl.surface.PlasticSurface;

import renterio.settings.dialog.models.StageTransitionsModel;
import renterio.settings.dialog.models.StagesModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.CategoriesModel;

/**
 * The sample cups of the lotter and schedule tests, built as the program builds a cup: the cup,
 * edition and sub-cup as CreateCupWizard does, the category and the stages of a game template
 * through the settings models (as the setup of a test cup in NewCustomersResource), the lot and
 * scheduling started as the lot part starts them, arenas as the location wizard makes them, and
 * teams registered and approved through the registration form. Each kind is built once per test
 * JVM and shared; a test draws again what it needs.
 */
public class SampleCup {

	private static final Map<String, SampleCup> built = new HashMap<String, SampleCup>();
	private static boolean loggedIn;

	public Cup cup;
	public Edition edition;
	public SubCup subCup;
	public StandardFormImpl form;
	/** The category, in the edition's initial stage. */
	public LocalCategory category;
	/** The area the arenas are in. */
	public Location area;
	public List<Arena> arenas = new ArrayList<Arena>();
	/** The lodgings, each in its own area; the teams take them in turn. */
	public List<Lodging> lodgings = new ArrayList<Lodging>();
	/** The teams, best ranked first. */
	public List<Team> teams = new ArrayList<Team>();

	/**
	 * A cup of one two-day edition (1 and 2 June 2030) with the given game template (a second stage
	 * takes the two best of each conference, a third the rest), one category P12 (conferences of
	 * four or three, one round, matches of 20 + 5 minutes), the given number of arenas open 08:00
	 * to 18:00 and the given number of teams, each of its own club, registered from the lowest ranked
	 * to the best. With lodgings, the cup schedules by lodging, and each team books a school
	 * lodging and chooses the lodgings in turn.
	 */
	public static synchronized SampleCup get(Edition.GameTemplates template, int arenaCount, int teamCount, int lodgingCount) throws Exception {
		String key = template + "/" + arenaCount + "/" + teamCount + "/" + lodgingCount;
		SampleCup s = built.get(key);
		if (s == null) {
			s = build("Algoritmcupen " + (built.size() + 1), template, arenaCount, teamCount, lodgingCount);
			built.put(key, s);
		}
		// the client works in one cup at a time
		Context.getContext().setCupId(s.cup.getId());
		return s;
	}

	/** The stage of the given rank (1 is the initial stage) of this cup's category. */
	public LocalCategory stage(int rank) {
		for (Stage stage : new Transitions(edition.getInitialStage()).getAllTargets())
			if (stage.getRank() == rank)
				return new LocalCategoryImpl(category.getCategory(), subCup, edition, stage);
		throw new IllegalArgumentException("no stage " + rank);
	}

	private static SampleCup build(String name, Edition.GameTemplates template, int arenaCount, int teamCount, int lodgingCount) throws Exception {
		if (!loggedIn) {
			TestServer.connect();
			TestServer.createUser("lotter@algorithm.test", "secret");
			loggedIn = Client.login("lotter@algorithm.test", "secret");
		}
		SampleCup s = new SampleCup();
		Nation sweden = NationImpl.getByCode.getEntity("se");
		s.cup = new CupBuilder(name, null, sweden.getDefaultLanguage()).address("Storgatan 1", "411 05", "Göteborg", sweden).build();
		Context.getContext().setCupId(s.cup.getId());
		Calendar day = Calendar.getInstance();
		day.clear();
		day.set(2030, Calendar.JUNE, 1);
		s.edition = new EditionBuilder(s.cup, "2030").day(day.getTimeInMillis()).day(day.getTimeInMillis() + 24 * 3600 * 1000L).build();
		s.subCup = new SubCupBuilder(s.cup, sport()).edition(s.edition).build();
		s.form = CupBuilder.createForm(s.edition, s.subCup);

		// the category and the lot settings, as the settings dialog saves them
		SuperModel supermodel = new SuperModel(s.edition, s.subCup);
		CategoriesModel categories = supermodel.categoriesModel();
		StagesModel stages = supermodel.stagesModel();
		StageTransitionsModel transitions = supermodel.stageTransitionsModel();
		supermodel.buildModel(categories);
		supermodel.buildModel(supermodel.ruleTemplateModel());
		supermodel.buildModel(stages);
		supermodel.buildModel(transitions);
		CategoriesModel.CategoryModelTemplate c = categories.create();
		c.name = "Pojkar 12";
		c.shortName = "P12";
		c.age = 12;
		c.gender = Category.Gender.men;
		stages.setGameTemplate(template);
		List<StagesModel.StageModelTemplate> stageTemplates = stages.getCurrent(true);
		for (int i = 1; i < stageTemplates.size(); i++) {
			StageTransitionsModel.StageTransitionModelTemplate t = transitions.create();
			t.from = stageTemplates.get(0);
			t.to = stageTemplates.get(i);
			t.maxTeamRank = i == 1 ? 2 : 0;
			t.type = Transitions.StageLink.TransitionType.ordinary;
		}
		supermodel.manifest(new ProgressAdapter());
		s.edition = EditionImpl.SQL.getEntity(s.edition.getId());
		s.edition.tagEditionStatus(s.subCup, Edition.EditionStatusTags.Lot_started);
		s.edition.tagEditionStatus(s.subCup, Edition.EditionStatusTags.Scheduling_started);
		s.category = new LocalCategoryImpl(c.category.getCategory(), s.subCup, s.edition, s.edition.getInitialStage());

		// arenas in an area, as the location wizard creates them
		EditionLocationWrapper elw = new EditionLocationWrapper(s.edition);
		s.area = EntityFactory.construct(LocationImpl.class, s.cup);
		s.area.support(Capability.Feature.Area);
		s.area.setName("Idrottsplatsen");
		LocationImpl.getEarth().appendChild(s.area);
		elw.useLocation(s.area);
		new EntityAddressWrapper(s.area).setNation(sweden);
		Size size = s.subCup.getSport().getArenaSize();
		for (int i = 1; i <= arenaCount; i++) {
			ArenaImpl arena = EntityFactory.construct(ArenaImpl.class, s.cup);
			arena.setName("Plan " + i);
			arena.getOpeningHours().init(s.edition);
			for (EditionDay d : s.edition.getPlayDays())
				arena.getOpeningHours().setClosingTime(d, 18 * 3600 * 1000L);
			s.area.appendChild(arena);
			elw.useLocation(arena);
			arena.setSurface((Surface) Surface.SQLByClass.getEntity(PlasticSurface.class));
			arena.addSupportedSize(size);
			s.arenas.add(arena);
		}

		// lodgings in areas of their own, as the location wizard creates them
		LodgingAlternative school = null;
		if (lodgingCount > 0) {
			s.cup.addModule(Cup.Modules.lodgingSchedule);
			s.cup.useModule(Cup.Modules.lodgingSchedule);
			LodgingType type = LodgingTypeImpl.getByName("Skola");
			school = EntityFactory.construct(LodgingAlternativeImpl.class, "Skola", type, s.edition);
			for (int i = 1; i <= lodgingCount; i++) {
				Location area = EntityFactory.construct(LocationImpl.class, s.cup);
				area.support(Capability.Feature.Area);
				area.setName("Stadsdel " + i);
				LocationImpl.getEarth().appendChild(area);
				elw.useLocation(area);
				LodgingImpl lodging = EntityFactory.construct(LodgingImpl.class, type, s.cup);
				lodging.setName("Skola " + i);
				area.appendChild(lodging);
				elw.useLocation(lodging);
				s.lodgings.add(lodging);
			}
		}

		// teams, registered and approved as the registration form does it
		for (int i = 1; i <= teamCount; i++) {
			RegClubPostWrapper rcpw = s.form.createPost();
			rcpw.setName("Klubb " + i);
			rcpw.setContactName("Kontakt " + i);
			rcpw.setContactEmail("klubb" + i + "@" + s.cup.getAlphaName() + ".test");
			rcpw.setCity("Stad " + i);
			rcpw.setNationId(sweden.getId());
			rcpw.setStatus(Revision.Status.PENDING);
			rcpw.manifest();
			TeamSubPostWrapper tspw = s.form.getTeamSubForm().createPost();
			tspw.setParent(rcpw);
			tspw.relateEntityPost(s.category.getCategory(), PostImpl.RelationTypes.TeamCategory);
			RegClubTeamsWrapper.calcAndSetSuffix(tspw);
			tspw.setTeamRank(teamCount + 1 - i);
			if (school != null) {
				LodgingSubPostWrapper lspw = tspw.addLodging(school, null);
				lspw.setPersons(12);
				lspw.setStatus(Revision.Status.PENDING);
				tspw.setChosenLodging(s.lodgings.get(i % lodgingCount));
			}
			tspw.setStatus(Revision.Status.APPROVED);
			s.teams.add(0, (Team) tspw.manifest());
			rcpw.setStatus(Revision.Status.APPROVED);
		}
		return s;
	}

	/**
	 * Seven-a-side football on plastic pitches, with the rule defaults a sport carries.
	 */
	private static Sport sport() {
		Sport sport = SportImpl.byAlphaName("testfotboll7");
		if (sport != null)
			return sport;
		Size size = null;
		for (Size s : SizeImpl.getSoccerSizes())
			if (s instanceof SoccerSmall)
				size = s;
		SportImpl s = EntityFactory.construct(SportImpl.class);
		s.setName("Fotboll 7");
		s.setAlphaName("testfotboll7");
		String[][] rules = { { "arenaSize", "" + size.getId() }, { "arenaSurface", "" + Surface.SQLByClass.getEntity(PlasticSurface.class).getId() },
				{ "roundCount", "1" }, { "matchLength", "20" }, { "pauseLength", "5" }, { "pointsWin", "3" }, { "pointsTie", "1" },
				{ "pointsLoss", "0" }, { "winBy", "goals" }, { "resultOrder", "points,goalDiff,goalsWon" }, { "vscount", "1" },
				{ "periodcount", "2" }, { "seedGroups", "EliteTeamSeedGroup,PseudoTeamSeedGroup,RealTeamSeedGroup" }, { "dealer", "Spread" }, { "sortOrder", "Ranking" }, { "roundTemplate", "Round" },
				{ "conferenceSizes", "4,3" }, { "resultPresentation", "Result" } };
		for (String[] rule : rules)
			s.getRuleSetting(Settings.valueOf(rule[0])).set(rule[1]);
		return s;
	}
}
