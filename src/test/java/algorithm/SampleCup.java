package algorithm;

import common.ProgressAdapter;
import common.Util;
import common.client.Client;
import common.context.Context;
import common.server.TestServer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import modules.EntityFactory;
import modules.common.iface.Capability;
import modules.common.iface.Currency;
import modules.common.iface.Language;
import modules.common.iface.Location;
import modules.common.iface.Nation;
import modules.common.impl.CurrencyImpl;
import modules.common.impl.EntityAddressWrapper;
import modules.common.impl.LanguageImpl;
import modules.common.impl.LocationImpl;
import modules.common.impl.NationImpl;
import modules.cup.iface.Cup;
import modules.cup.iface.RegistrationClub;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.RuleTemplate.Settings;
import modules.cup.iface.Sport;
import modules.cup.iface.SubCup;
import modules.cup.iface.Team;
import modules.cup.impl.EditionImpl;
import modules.cup.impl.EditionLocationWrapper;
import modules.cup.impl.LocalCategoryImpl;
import modules.cup.impl.RegistrationClubImpl;
import modules.cup.impl.SportImpl;
import modules.cup.impl.Transitions;
import modules.cup.usercup.UserCupManager;
import modules.cup.util.CupBuilder;
import modules.cup.util.EditionBuilder;
import modules.cup.util.SubCupBuilder;
import modules.regman.iface.Revision;
import modules.regman.impl.PostImpl;
import modules.regman.impl.forms.club.StandardFormImpl;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.RegClubTeamsWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.schedule.iface.Arena;
import modules.schedule.iface.Size;
import modules.schedule.impl.ArenaImpl;
import modules.schedule.impl.Surface;
import modules.schedule.impl.sizes.SoccerSmall;
import modules.schedule.impl.surface.PlasticSurface;

import renterio.settings.dialog.models.StageTransitionsModel;
import renterio.settings.dialog.models.StagesModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.CategoriesModel;

/**
 * A small sample cup for the lotter and schedule tests, built as the program builds one: the cup,
 * edition and sub-cup as CreateCupWizard does (CupBuilder, EditionBuilder, SubCupBuilder), then one
 * category, the stages of a game template, arenas and registered teams through the settings
 * models, the location wizard's steps and the registration form, as the setup of a test cup in
 * NewCustomersResource does. Addresses are not geocoded (an outside service).
 */
public class SampleCup {

	private static boolean connected;

	public Cup cup;
	public Edition edition;
	public SubCup subCup;
	public StandardFormImpl form;
	/** The category in the edition's initial stage. */
	public LocalCategory category;
	public Location area;
	public List<Arena> arenas = new ArrayList<Arena>();
	public List<Team> teams = new ArrayList<Team>();

	public static synchronized void connect() throws Exception {
		if (connected)
			return;
		TestServer.connect();
		TestServer.createUser("lotter@algorithm.test", "secret");
		if (!Client.login("lotter@algorithm.test", "secret"))
			throw new IllegalStateException("login failed");
		connected = true;
	}

	/**
	 * A cup of one two-day edition (1 and 2 June 2030) with the given game template, one category
	 * (conferences of four or three, matches of 20 + 5 minutes), the given number of arenas open 08:00 to
	 * 18:00 and the given number of teams, each of its own club, ranked in registration order.
	 */
	public static SampleCup build(String name, Edition.GameTemplates template, int arenaCount, int teamCount) throws Exception {
		connect();
		SampleCup s = new SampleCup();
		Language sv = language("sv", "Svenska");
		language("en", "English");
		Currency sek = CurrencyImpl.getByCode.getEntity("sek");
		if (sek == null)
			sek = CurrencyImpl.createCurrency("sek", "Svenska kronor");
		Nation sweden = NationImpl.getByCode.getEntity("se");
		if (sweden == null)
			sweden = EntityFactory.construct(NationImpl.class, "Sverige", "se", sv, sek);

		// CupBuilder.build, up to the geocoding of the address
		s.cup = UserCupManager.me().createCup(name, null, sv, null);
		Context.getContext().setCupId(s.cup.getId());
		s.cup.setAlphaName(Util.toAlphaName(name).replaceAll("[^\\w0-9]", ""));
		new EntityAddressWrapper(s.cup).setNation(sweden);
		s.cup.setAdminLanguage(sv);
		s.cup.setDefaultCurrency(sek);

		Calendar day = Calendar.getInstance();
		day.clear();
		day.set(2030, Calendar.JUNE, 1);
		s.edition = new EditionBuilder(s.cup, "2030").day(day.getTimeInMillis()).day(day.getTimeInMillis() + 24 * 3600 * 1000L).build();
		s.subCup = new SubCupBuilder(s.cup, sport()).edition(s.edition).build();
		s.form = CupBuilder.createForm(s.edition, s.subCup);

		// categories and lot settings, as the settings dialog saves them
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
		c.gender = modules.cup.iface.Category.Gender.men;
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
		s.category = new LocalCategoryImpl(c.category.getCategory(), s.subCup, s.edition, s.edition.getInitialStage());

		// arenas, as the location wizard creates them
		EditionLocationWrapper elw = new EditionLocationWrapper(s.edition);
		s.area = EntityFactory.construct(LocationImpl.class, s.cup);
		s.area.support(Capability.Feature.Area);
		s.area.setName("Idrottsplatsen");
		LocationImpl.getEarth().appendChild(s.area);
		elw.useLocation(s.area);
		EntityAddressWrapper eaw = new EntityAddressWrapper(s.area);
		eaw.setNation(sweden);
		eaw.setLatitude(57.7);
		eaw.setLongitude(11.97);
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

		// teams, registered and approved as the registration form does it
		for (int i = 1; i <= teamCount; i++) {
			RegClubPostWrapper rcpw = s.form.createPost();
			rcpw.setName("Klubb " + i);
			rcpw.setContactName("Kontakt " + i);
			rcpw.setContactEmail("klubb" + i + "@" + s.cup.getAlphaName() + ".test");
			rcpw.setStreet("");
			rcpw.setPostal("");
			rcpw.setCity("Stad " + i);
			rcpw.setNationId(sweden.getId());
			rcpw.setStatus(Revision.Status.PENDING);
			// the club with its address already geocoded, which the manifestation then takes over
			RegistrationClub club = EntityFactory.construct(RegistrationClubImpl.class, rcpw.getPost(), s.edition, s.subCup);
			EntityAddressWrapper address = club.getAddress();
			address.setStreet("");
			address.setPostal("");
			address.setCity("Stad " + i);
			address.setNation(sweden);
			address.setLatitude(57.7);
			address.setLongitude(11.97);
			rcpw.manifest();
			TeamSubPostWrapper tspw = s.form.getTeamSubForm().createPost();
			tspw.setParent(rcpw);
			tspw.relateEntityPost(s.category.getCategory(), PostImpl.RelationTypes.TeamCategory);
			RegClubTeamsWrapper.calcAndSetSuffix(tspw);
			tspw.setTeamRank(i);
			tspw.setStatus(Revision.Status.APPROVED);
			s.teams.add((Team) tspw.manifest());
			rcpw.setStatus(Revision.Status.APPROVED);
		}
		return s;
	}

	private static Language language(String code, String name) {
		Language l = LanguageImpl.getByCode.getEntity(code);
		return l != null ? l : EntityFactory.construct(LanguageImpl.class, code, name);
	}

	/**
	 * Seven-a-side football on plastic pitches, with the rule defaults a sport carries.
	 */
	private static Sport sport() {
		Sport sport = SportImpl.byAlphaName("testfotboll7");
		if (sport != null)
			return sport;
		Size size = (Size) Surface.SQLByClass.getEntity(SoccerSmall.class);
		if (size == null)
			size = EntityFactory.construct(SoccerSmall.class, Capability.Feature.Size.name());
		Surface surface = (Surface) Surface.SQLByClass.getEntity(PlasticSurface.class);
		if (surface == null)
			surface = EntityFactory.construct(PlasticSurface.class, Capability.Feature.Surface.name());
		SportImpl s = EntityFactory.construct(SportImpl.class);
		s.setName("Fotboll 7");
		s.setAlphaName("testfotboll7");
		String[][] rules = { { "arenaSize", "" + size.getId() }, { "arenaSurface", "" + surface.getId() }, { "roundCount", "1" },
				{ "matchLength", "20" }, { "pauseLength", "5" }, { "pointsWin", "3" }, { "pointsTie", "1" }, { "pointsLoss", "0" },
				{ "winBy", "goals" }, { "resultOrder", "points,goalDiff,goalsWon" }, { "vscount", "1" }, { "periodcount", "2" },
				{ "dealer", "Spread" }, { "sortOrder", "Ranking" }, { "roundTemplate", "Round" }, { "conferenceSizes", "4,3" },
				{ "resultPresentation", "Result" } };
		for (String[] rule : rules)
			s.getRuleSetting(Settings.valueOf(rule[0])).set(rule[1]);
		return s;
	}
}
