package modules.web.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import common.ProgressAdapter;
import common.client.Client;
import common.context.Context;
import common.server.TestServer;
import common.stripe.StripeManager;
import common.stripe.StripeMode;
import common.stripe.StripeOwner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import modules.EntityFactory;
import modules.common.iface.Capability;
import modules.common.iface.Language;
import modules.common.iface.Location;
import modules.common.iface.Nation;
import modules.common.impl.EntityAddressWrapper;
import modules.common.impl.LanguageImpl;
import modules.common.impl.LocationImpl;
import modules.common.impl.NationImpl;
import modules.common.impl.UserImpl;
import modules.cup.iface.Category;
import modules.cup.iface.Cup;
import modules.cup.iface.Division;
import modules.cup.iface.Edition;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.Match;
import modules.cup.iface.RuleTemplate.Settings;
import modules.cup.iface.Sport;
import modules.cup.iface.SubCup;
import modules.cup.iface.Team;
import modules.cup.impl.EditionImpl;
import modules.cup.impl.EditionLocationWrapper;
import modules.cup.impl.LocalCategoryImpl;
import modules.cup.impl.OrganizerImpl;
import modules.cup.impl.SportImpl;
import modules.cup.usercup.UserCupManager;
import modules.cup.util.CupBuilder;
import modules.cup.util.EditionBuilder;
import modules.cup.util.SubCupBuilder;
import modules.cup.wrap.MatchResultWrapper;
import modules.cup.wrap.MatchTimeWrapper;
import modules.regman.iface.LocalRefereeForm;
import modules.regman.iface.Revision;
import modules.regman.impl.PostImpl;
import modules.regman.impl.economy.CupStripeSettingsImpl;
import modules.regman.impl.economy.Price;
import modules.regman.impl.forms.club.StandardFormImpl;
import modules.regman.impl.forms.referee.LocalRefereeFormImpl;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.RegClubTeamsWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.schedule.iface.Size;
import modules.schedule.impl.ArenaImpl;
import modules.schedule.impl.SizeImpl;
import modules.schedule.impl.Surface;
import modules.schedule.impl.sizes.SoccerSmall;
import modules.schedule.impl.surface.PlasticSurface;

import renterio.providers.content.FormatManager;
import renterio.settings.dialog.models.StagesModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.CategoriesModel;

import algorithm.conference.StandardConferenceLotter;

/**
 * A cup with real data for the web tests, built once per test JVM as the desktop client builds it
 * through the task server of TestWebServer (logged in as its user, who becomes an admin of the
 * cup): the cup of the organizer "Results Cup Club" with its website "resultscup" (CupBuilder) and
 * a Stripe account for card payments, an edition of one day with one sport, its registration form,
 * a category "Boys 12" of 1000 kr with a group stage and a category "Free 10" with no price (the
 * settings models), four clubs of one team each, registered and approved through the form, an
 * arena, the group drawn by the lotter with its six matches scheduled on the arena one after
 * another from 10:00, the first three played (1-1, 2-1, 3-1), and the lot, teams, clubs and
 * results published. Texts in English, the cup's language.
 */
public class WebCup {

	public static final String WEBSITE_HOST = "resultscup." + TestWebServer.ENV.websiteDomain();
	public static final String RESULTS_HOST = "results." + TestWebServer.ENV.baseDomain();

	public static Cup cup;
	public static Edition edition;
	public static SubCup subCup;
	public static StandardFormImpl form;
	public static LocalCategory category;
	public static Category freeCategory;
	public static ArenaImpl arena;
	public static List<Team> teams = new ArrayList<Team>();
	public static List<Match> matches = new ArrayList<Match>();

	public static synchronized void build() throws Exception {
		if (cup != null)
			return;
		TestWebServer.start();
		TestServer.connect();
		if (!Client.login(TestWebServer.EMAIL, TestWebServer.PASSWORD))
			throw new IllegalStateException("login failed");
		// the format texts, as the client sets them when it opens a cup
		FormatManager.initTranslations();

		Language english = LanguageImpl.getByCode.getEntity("en");
		Nation sweden = NationImpl.getByCode.getEntity("se");
		Cup c = new CupBuilder("Results Cup", OrganizerImpl.construct("Results Cup Club", "802003-0030", "", sweden), english).address("Storgatan 1", "411 05", "Göteborg", sweden).withWebsite("resultscup").build();
		Context.getContext().setCupId(c.getId());
		UserCupManager.me().addCupAdmin(c, UserImpl.getUser(TestWebServer.EMAIL)).setResources(Arrays.asList(Cup.Resources.values()));
		// card payments: the organizer's Stripe account, as the organizer settings create it, and the
		// cup's card fees, as the cup settings make them for online payments
		StripeManager.me().createManagedAccount(c.getOrganizer(), StripeMode.live, StripeOwner.ethos, sweden, "pay@resultscup.test");
		CupStripeSettingsImpl.construct(c);
		Calendar day = Calendar.getInstance();
		day.clear();
		day.set(2030, Calendar.JUNE, 1);
		edition = new EditionBuilder(c, "2030").day(day.getTimeInMillis()).build();
		subCup = new SubCupBuilder(c, sport()).edition(edition).build();
		form = CupBuilder.createForm(edition, subCup);

		// the categories and the group stage, as the settings dialog saves them
		SuperModel supermodel = new SuperModel(edition, subCup);
		CategoriesModel categories = supermodel.categoriesModel();
		StagesModel stages = supermodel.stagesModel();
		supermodel.buildModel(categories);
		supermodel.buildModel(supermodel.ruleTemplateModel());
		supermodel.buildModel(stages);
		CategoriesModel.CategoryModelTemplate boys = categories.create();
		boys.name = "Boys 12";
		boys.shortName = "B12";
		boys.age = 12;
		boys.gender = Category.Gender.men;
		CategoriesModel.CategoryModelTemplate free = categories.create();
		free.name = "Free 10";
		free.shortName = "F10";
		free.age = 10;
		free.gender = Category.Gender.mixed;
		stages.setGameTemplate(Edition.GameTemplates.conference);
		supermodel.manifest(new ProgressAdapter());
		edition = EditionImpl.SQL.getEntity(edition.getId());
		edition.tagEditionStatus(subCup, Edition.EditionStatusTags.Lot_started);
		edition.tagEditionStatus(subCup, Edition.EditionStatusTags.Scheduling_started);
		category = new LocalCategoryImpl(boys.category.getCategory(), subCup, edition, edition.getInitialStage());
		boys.category.getCategory().getLocal(subCup, edition).setPrice(new Price(1000, 0, 6));
		freeCategory = free.category.getCategory();

		// an arena, as the location wizard makes it
		EditionLocationWrapper elw = new EditionLocationWrapper(edition);
		Location area = EntityFactory.construct(LocationImpl.class, c);
		area.support(Capability.Feature.Area);
		area.setName("Sports ground");
		LocationImpl.getEarth().appendChild(area);
		elw.useLocation(area);
		new EntityAddressWrapper(area).setNation(sweden);
		arena = EntityFactory.construct(ArenaImpl.class, c);
		arena.setName("Pitch 1");
		arena.getOpeningHours().init(edition);
		area.appendChild(arena);
		elw.useLocation(arena);
		arena.setSurface((Surface) Surface.SQLByClass.getEntity(PlasticSurface.class));
		arena.addSupportedSize(subCup.getSport().getArenaSize());

		// the teams, registered and approved as the registration form does it
		for (int i = 1; i <= 4; i++) {
			RegClubPostWrapper rcpw = form.createPost();
			rcpw.setName("Club " + i);
			rcpw.setContactName("Contact " + i);
			rcpw.setContactEmail("club" + i + "@resultscup.test");
			rcpw.setNationId(sweden.getId());
			rcpw.setStatus(Revision.Status.PENDING);
			rcpw.manifest();
			TeamSubPostWrapper tspw = form.getTeamSubForm().createPost();
			tspw.setParent(rcpw);
			tspw.relateEntityPost(category.getCategory(), PostImpl.RelationTypes.TeamCategory);
			RegClubTeamsWrapper.calcAndSetSuffix(tspw);
			tspw.setStatus(Revision.Status.APPROVED);
			teams.add((Team) tspw.manifest());
			rcpw.setStatus(Revision.Status.APPROVED);
		}

		// the lot, the schedule and the results
		new StandardConferenceLotter(true).execute(category, new ProgressAdapter());
		long time = day.getTimeInMillis() + 10 * 3600 * 1000L;
		for (Division d : category.getDivisions())
			for (Match m : d.getMatches()) {
				new MatchTimeWrapper(m, edition).schedule(arena, time);
				time += 30 * 60 * 1000L;
				matches.add(m);
			}
		for (int i = 0; i < 3; i++)
			new MatchResultWrapper(matches.get(i)).finishMatch(i + 1, 1, false);
		for (Edition.EditionStatusTags tag : new Edition.EditionStatusTags[] { Edition.EditionStatusTags.Lot_published, Edition.EditionStatusTags.Scheduling_published,
				Edition.EditionStatusTags.Teams_published, Edition.EditionStatusTags.Clubs_published, Edition.EditionStatusTags.Results_started })
			edition.tagEditionStatus(subCup, tag);
		cup = c;
	}

	/**
	 * A referee registered as the referee page (/j/regreferee) posts it, on a new referee form of the
	 * edition as the organizer makes and approves it (confirming by mail when confirm is set): the
	 * registration's id.
	 */
	public static String registerReferee(String formName, boolean confirm, String email, String firstName, String lastName, String phone) throws Exception {
		LocalRefereeForm form = EntityFactory.construct(LocalRefereeFormImpl.class, edition, subCup);
		form.setName(formName);
		form.init();
		form.getFormParts().add(LocalRefereeForm.RefereeFormParts.RefereeContactInfoPart);
		if (confirm)
			form.shouldSendConfirmation().set(true);
		form.setStatus(Revision.Status.APPROVED);
		String registration = "{\"email\":\"" + email + "\",\"email2\":\"" + email + "\",\"firstName\":\"" + firstName + "\",\"lastName\":\"" + lastName + "\",\"phone\":\"" + phone + "\","
				+ "\"street\":\"Domargatan 1\",\"postal\":\"41105\",\"city\":\"Göteborg\",\"nationId\":\"" + TestWebServer.nation + "\",\"birthDate\":\"19900517\",\"lodgingAlternativeId\":0,"
				+ "\"consent\":{\"text\":\"I agree\",\"timestamp\":1}}";
		TestWebServer.Answer registered = TestWebServer.request("POST", TestWebServer.REG_HOST, "/" + cup.getId() + ",rest/reg/forms/" + form.getId()
				+ "/refereeRegistrations", "application/json", registration, null);
		assertEquals(registered.body, 200, registered.status);
		Matcher id = Pattern.compile("\"registrationId\":(\\d+)").matcher(registered.body);
		assertTrue(registered.body, id.find());
		return id.group(1);
	}

	/** The path of a results page of the edition on the results host: /<cup>,<edition>/<page>. */
	public static String results(String page) {
		return "/" + cup.getId() + "," + edition.getAlphaName() + "/" + page;
	}

	/**
	 * Seven-a-side football on plastic pitches, with the rule defaults a sport carries.
	 */
	private static Sport sport() {
		Size size = null;
		for (Size s : SizeImpl.getSoccerSizes())
			if (s instanceof SoccerSmall)
				size = s;
		SportImpl s = EntityFactory.construct(SportImpl.class);
		s.setName("Football 7");
		s.setAlphaName("webfootball7");
		String[][] rules = { { "arenaSize", "" + size.getId() }, { "arenaSurface", "" + Surface.SQLByClass.getEntity(PlasticSurface.class).getId() },
				{ "roundCount", "1" }, { "matchLength", "20" }, { "pauseLength", "5" }, { "pointsWin", "3" }, { "pointsTie", "1" },
				{ "pointsLoss", "0" }, { "winBy", "goals" }, { "resultOrder", "points,goalDiff,goalsWon" }, { "vscount", "1" },
				{ "periodcount", "2" }, { "seedGroups", "EliteTeamSeedGroup,PseudoTeamSeedGroup,RealTeamSeedGroup" }, { "dealer", "Spread" }, { "sortOrder", "Ranking" },
				{ "roundTemplate", "Round" }, { "conferenceSizes", "4,3" }, { "resultPresentation", "Result" } };
		for (String[] rule : rules)
			s.getRuleSetting(Settings.valueOf(rule[0])).set(rule[1]);
		return s;
	}
}
