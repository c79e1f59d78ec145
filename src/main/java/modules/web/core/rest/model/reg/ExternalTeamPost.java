/*
 * Builds the REST view of one registered team from a TeamSubPostWrapper and the current
 * WebRequest. The constructor fills identity, localized names, category, team type, chosen
 * lodging, approval, standby and check-in state, and whether removal is offered. The with* methods
 * are called afterwards to add person counts, economy data, lodging alternatives and lodging
 * summaries. withEconomy reloads the post from the id the constructor stored. The class-level path
 * template takes its placeholders from regClubPostId and id, and the annotated String fields name
 * sub-paths under it.
 */
package modules.web.core.rest.model.reg;

import common.Util;
import common.session.SessionGuard;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import modules.common.iface.Language;
import modules.common.impl.EntityDescriptionWrapper;
import modules.common.impl.TextImpl;
import modules.cup.iface.Category;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.cup.iface.Team;
import modules.cup.wrap.CachedMatch;
import modules.cup.wrap.MatchCache;
import modules.lodging.iface.Lodging;
import modules.regman.collection.PostCollection;
import modules.regman.iface.LodgingAlternative;
import modules.regman.iface.RegClubForm;
import modules.regman.iface.TeamType;
import modules.regman.impl.LodgingAlternativeImpl;
import modules.regman.impl.economy.Receipt;
import modules.regman.impl.forms.team.SpecialFoodFormImpl;
import modules.regman.impl.forms.team.TeamSubFormImpl;
import modules.regman.impl.forms.team.TeamTeamleaderSubFormImpl;
import modules.regman.util.ParticipantCalculationStrategy;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.economy.TeamMoneyWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.regman.wrap.team.TeamTeamleaderSubPostWrapper;
import modules.web.core.WebRequest;
import modules.web.core.rest.providers.ExternalPath;
import modules.web.core.rest.providers.ExternalPathReset;
import modules.web.core.rest.reg.TeamIndividualSpecialFoodResource;
import modules.web.core.rest.reg.TeamPlayersResource;
import modules.web.tools.EconomyTool;
import modules.web.tools.WebTool;

@ExternalPath("reg/{regClubPostId}/teams/{id}")
public class ExternalTeamPost {
	/**
	 * regClubPostId is the parent club registration post and id is this team post; together they
	 * fill the class path template.
	 */
	public int regClubPostId, id;
	public String name, longName;
	public String teamName;
	public boolean hasCheckedIn;

	/**
	 * Flattened, localized view of a TeamType, built only through make.
	 */
	public static class ExternalTeamType {
		public int id;
		public String name, description;
		public boolean require;
		public List<String> requireList;
		public List<Integer> requiredLodgingAlternativeIds;
		/**
		 * Initialized here rather than in make, so it is empty, not null, when the team type has
		 * no categories.
		 */
		public Set<Integer> categoryIds = new HashSet<Integer>();
		public String requireText;
		public boolean anyMustApply;
		/**
		 * Stays 0, and the name stays null, when the team type has no primary lodging alternative.
		 */
		public int primaryLodgingAlternativeId;
		public String primaryLodgingAlternativeName;
		public boolean autobook;
		public String tos;

		/**
		 * Returns null for a null team type. When for_tspw is given, required alternatives whose
		 * category does not match that team are dropped, so the lists and requireText cover only
		 * alternatives valid for it. regClubForm is not read here.
		 */
		public static ExternalTeamType make(TeamType theTeamType, Language lang, RegClubForm<?> regClubForm, TeamSubPostWrapper for_tspw) {
			if (theTeamType == null)
				return null;
			ExternalTeamType teamType = new ExternalTeamType();
			teamType.id = theTeamType.getId();
			teamType.name = EntityDescriptionWrapper.describe(theTeamType, EntityDescriptionWrapper.EntityDescriptionContext.TeamTypeName).get(lang);
			teamType.description = EntityDescriptionWrapper.describe(theTeamType, EntityDescriptionWrapper.EntityDescriptionContext.TeamTypeDescription).get(lang);
			teamType.tos = EntityDescriptionWrapper.describe(theTeamType, EntityDescriptionWrapper.EntityDescriptionContext.TeamTypeTOS).get(lang);
			teamType.require = theTeamType.shouldRequireLodgingAlternatives();
			teamType.requireList = new ArrayList<String>();
			teamType.requiredLodgingAlternativeIds = new ArrayList<Integer>();
			// A set, so alternatives that share a lodging type add its name only once, in no fixed
			// order.
			Set<String> requiredTypes = new HashSet<String>();
			for (LodgingAlternative alt : theTeamType.getRequiredLodgingAlternatives()) {
				if (isAltValidFor(alt, for_tspw)) {
					teamType.requireList.add(alt.getCompleteNameString(lang));
					teamType.requiredLodgingAlternativeIds.add(alt.getId());
					requiredTypes.add(alt.getLodgingType().getNameString(lang));
				}
			}

			for (Category cat : theTeamType.getCategories()) {
				teamType.categoryIds.add(cat.getId());
			}

			LodgingAlternative primaryLodgingAlternative = theTeamType.getPrimaryLodgingAlternative();
			if (primaryLodgingAlternative != null) {
				teamType.primaryLodgingAlternativeId = primaryLodgingAlternative.getId();
				teamType.primaryLodgingAlternativeName = primaryLodgingAlternative.getCompleteNameString(lang);
			}
			teamType.autobook = theTeamType.shouldAutoBook();

			String or = " " + TextImpl.getStatic("or").get(lang) + " ";
			// Long lists are summarised by lodging type instead of listing every alternative
			if (teamType.requireList.size() > 3) {
				teamType.requireText = Util.join(requiredTypes, ", ", or);
			} else {
				teamType.requireText = Util.join(teamType.requireList, ", ", or);
			}

			// Scans the team type's alternatives as returned by LodgingAlternativeImpl, without
			// the category filter used above, and stops at the first that must be applied for.
			for (LodgingAlternative alt : LodgingAlternativeImpl.get(theTeamType)) {
				if (alt.mustApply()) {
					teamType.anyMustApply = true;
					break;
				}
			}
			return teamType;
		}

		/**
		 * With no team post to compare against, every alternative counts as valid.
		 */
		private static boolean isAltValidFor(LodgingAlternative alt, TeamSubPostWrapper for_tspw) {
			if (for_tspw != null)
				return alt.hasCategory(for_tspw.getCategory());
			return true;
		}
	}

	/**
	 * Payment snapshot of one team, built by withEconomy.
	 */
	public static class ExternalTeam_EconomyInfo {
		public double amount, payed, toPay;
		public ExternalRegClubPost.ExternalCurrency currency;

		public ExternalTeam_EconomyInfo(TeamSubPostWrapper tspw) {
			TeamMoneyWrapper mw = tspw.getMoneyWrapper();
			Receipt r = mw.getReceipt();
			this.amount = r.amount();
			this.payed = r.payed();
			// toPay is the remainder, for example amount 1200 and payed 800 give 400. It goes
			// negative when more than the amount has been paid.
			this.toPay = amount - payed;
			// The currency comes from the parent club registration, not from the team.
			this.currency = new ExternalRegClubPost.ExternalCurrency(tspw.getParent().getCurrency().getJavaCurrency());
		}
	}

	/**
	 * All counts stay zero until withPersonsCount fills them.
	 */
	public static class ExternalTeamPostPersons {
		public int total;
		public int players;
		public int leaders, parents, companions;
		public int participants;
	}

	public boolean tooLateForEditingPlayers = false;

	@ExternalPath
	public String url;

	@ExternalPath("players")
	public String playersUrl;

	@ExternalPath("lodgings")
	public String lodgingsUrl;

	@ExternalPath("arrivals")
	public String arrivalsUrl;

	@ExternalPath("lodgings/book")
	public String bookLodgingsUrl;

	@ExternalPath("specialFood")
	public String specialFoodUrl;

	@ExternalPath("lodgingPersons")
	public String lodgingPersonsUrl;

	@ExternalPath("lodgingPersonsSummary")
	public String lodgingPersonsSummaryUrl;

	@ExternalPath("individualSpecialFood")
	public String individualSpecialFoodUrl;

	@ExternalPath("simpleLeaders")
	public String simpleLeadersUrl;

	@ExternalPath("products")
	public String productsUrl;

	@ExternalPath("products/form")
	public String productsFormUrl;

	@ExternalPath("teamScheduling")
	public String teamSchedulingUrl;

	public String categoryName;
	/**
	 * categoryName and categoryId come from the team's category on the team post.
	 */
	public int categoryId;

	public int teamTypeId;
	public ExternalTeamType teamType;
	public int teamId;

	public int personCount;
	/**
	 * Null until withPersonsCount is called.
	 */
	public ExternalTeamPostPersons persons;

	@ExternalPathReset
	public List<ExternalTeamLodgingPost> lodgings;

	@ExternalPathReset
	public List<ExternalLodgingAlternative> availableLodgingAlternatives;
	public List<SpecialFoodFormImpl.SpecialFoods> availableFoods;

	@ExternalPathReset
	public List<ExternalTeamSpecialFoodPost> foods;

	@ExternalPathReset
	public TeamIndividualSpecialFoodResource.TeamIndividualSpecialFoodResponse foodData;

	@ExternalPathReset
	public List<ExternalTeamArrivalPost> arrivals;

	@ExternalPathReset
	public ExternalLodging chosenLodging;

	/**
	 * Empty sub-path, so this is the team's own path. The constructor replaces it with "IGNORE"
	 * when self-removal is not allowed.
	 */
	@ExternalPath("")
	public String removeUrl;

	@ExternalPath("chosenLodging")
	public String chosenLodgingUrl;

	/**
	 * Filled only by withEconomy.
	 */
	private ExternalTeam_EconomyInfo economyInfo;
	public EconomyTool.ExternalTeamAccountEconomyBanner economyBanner;

	public boolean isApproved;
	public boolean isStandby;
	/**
	 * Boxed so it can stay null when the form hides the team limit or the wrapper has no standby
	 * place.
	 */
	public Integer standbyPlace;

	public String mustApplyInformation;

	private TeamPlayersResource.PlayerAlternativesTeamInfo playerLodgingAlternatives;
	private TeamSubPostWrapper.TeamLodgingPersonsSummary lodgingPersonsSummary;

	/**
	 * Only plain fields are filled here. Data that needs extra lookups comes from the with*
	 * methods.
	 */
	public ExternalTeamPost(TeamSubPostWrapper tspw, WebRequest wr) {
		super();
		this.regClubPostId = tspw.getParent().getPost().getId();
		this.id = tspw.getPost().getId();
		// Individual sports name the entry after its players plus the category short name. Team
		// sports use the category name in name and the short name in longName.
		if (tspw.getForm().getParentForm().getSubCup().getSport().isIndividual()) {
			this.name = tspw.getName().formatText("<'playerNames'> (<'category.shortName'> <*'team_simple'*>)").get();
			this.longName = tspw.getName().formatText("<'playerNames'> (<'category.shortName'> <*'team_simple'*>)").get();
		} else {
			this.name = tspw.getName().formatText("<'category.name'> <*'team_simple'*>").get();
			this.longName = tspw.getName().formatText("<'category.shortName'> <*'team_simple'*>").get();
		}
		this.teamName = tspw.getTeamName();
		this.categoryName = tspw.getCategory().getName().get("name");
		this.categoryId = tspw.getCategoryId();
		TeamType theTeamType = tspw.getTeamType();
		// teamType, teamTypeId and personCount are set only when a team type is assigned.
		// Otherwise they stay null, 0 and 0.
		if (theTeamType != null) {
			this.teamType = ExternalTeamType.make(theTeamType,
					wr.getLanguage(), tspw.getParent().getForm(), tspw);
			this.teamTypeId = theTeamType.getId();
			this.personCount = tspw.getPersonCount();
		}
		// The localized must-apply description from the lodging sub-form serves as a format
		// template for the team name, and the result is rendered as wiki markup for this request.
		String format = EntityDescriptionWrapper.describe(tspw.getForm().getLodgingSubForm(), EntityDescriptionWrapper.EntityDescriptionContext.MustApplyInformation).get(wr.getLanguage());
		this.mustApplyInformation = WebTool.renderWiki(tspw.getName().format(format), wr);
		Lodging chosen = tspw.getChosenLodging();
		if (chosen != null) {
			// Built from the edition and sub-cup of the parent registration form. Left null when
			// no lodging is chosen.
			this.chosenLodging = new ExternalLodging(tspw.getChosenLodging(), tspw.getParent().getForm().getEdition(), tspw.getParent().getForm().getSubCup(), wr);
		}

		this.isApproved = tspw.isManifested();
		this.isStandby = tspw.isStandby();
		if (!tspw.getParent().getForm().shouldHideTeamLimit().isTrue()) {
			this.standbyPlace = tspw.getStandbyPlace().orNull();
		}

		// Strategy No always hides removal. NotApproved hides it only once the team is approved,
		// so isApproved must be set before this check.
		TeamSubFormImpl.TeamSelfRemovalStrategy selfRemovalStrategy = tspw.getForm().getTeamSelfRemovalStrategy().getEnum();
		if (selfRemovalStrategy == TeamSubFormImpl.TeamSelfRemovalStrategy.No) {
			removeUrl = "IGNORE";
		}
		if (selfRemovalStrategy == TeamSubFormImpl.TeamSelfRemovalStrategy.NotApproved && isApproved) {
			removeUrl = "IGNORE";
		}

		this.hasCheckedIn = tspw.hasCheckedIn();

		Team team = tspw.getTeam();
		if (team != null) {
			this.teamId = team.getId();
			List<CachedMatch> matches = MatchCache.me().getTeamMatches(team.getId());
			if (matches.size() > 0) {
				CachedMatch cm = matches.get(0);
				Calendar firstPlayDay = Calendar.getInstance();
				firstPlayDay.setTimeInMillis(cm.getStartTime());
				Util.cleanSmallTimes(firstPlayDay);
				Calendar today = Calendar.getInstance();
				Util.cleanSmallTimes(today);
			}
		}
	}

	/**
	 * Only players and team leaders not marked "removed" are counted.
	 */
	public void withPersonsCount(TeamSubPostWrapper tspw) {
		persons = new ExternalTeamPostPersons();
		persons.players = tspw.getPlayers().without("removed").size();
		PostCollection<TeamTeamleaderSubPostWrapper> leaders = tspw.getTeamleaders().without("removed");
		// Leaders whose role is none of the three checked values are left out of every count and
		// of the total.
		for (TeamTeamleaderSubPostWrapper leader : leaders) {
			TeamTeamleaderSubFormImpl.TeamLeaderRoles role = leader.getRoleValue().getEnum();
			if (role == TeamTeamleaderSubFormImpl.TeamLeaderRoles.Leader) {
				persons.leaders += 1;
			}
			if (role == TeamTeamleaderSubFormImpl.TeamLeaderRoles.Parent) {
				persons.parents += 1;
			}
			if (role == TeamTeamleaderSubFormImpl.TeamLeaderRoles.Companion) {
				persons.companions += 1;
			}
		}

		// For example, 10 players, 2 leaders, 1 parent and 0 companions give a total of 13.
		// participants comes from the lodging sub-form's strategy and need not equal total.
		persons.total = persons.players + persons.leaders + persons.parents + persons.companions;
		persons.participants = tspw.getForm().getLodgingSubForm().getParticipantCalculationStrategy().getEnum().calculateParticipants(tspw);
	}

	/**
	 * Looks the team post up again by the id set in the constructor and returns this for chaining.
	 */
	public ExternalTeamPost withEconomy() {
		TeamSubPostWrapper tspw = (TeamSubPostWrapper) PostWrapper.byId(this.id);
		this.economyInfo = new ExternalTeam_EconomyInfo(tspw);
		return this;
	}

	/**
	 * The banner is built from the club registration and the session, not from this team.
	 */
	public ExternalTeamPost withEconomyBanner(RegClubPostWrapper rcpw, SessionGuard sessionGuard) {
		this.economyBanner = EconomyTool.ExternalTeamAccountEconomyBanner.make(rcpw, sessionGuard);
		return this;
	}

	/**
	 * Returns void, unlike the other with* methods, so it cannot be chained. The list holds the
	 * alternatives offered for the edition, the team's category and its team type.
	 */
	public void withLodgingAlternatives(Edition edition, TeamSubPostWrapper tspw, SubCup subCup, WebRequest wr) {
		this.availableLodgingAlternatives = new ArrayList<ExternalLodgingAlternative>();
		List<LodgingAlternative> alts = LodgingAlternativeImpl.get(edition, tspw.getCategory(), tspw.getTeamType());
		for (LodgingAlternative alt : alts) {
			this.availableLodgingAlternatives.add(new ExternalLodgingAlternative(alt, subCup, wr));
		}
	}

	/**
	 * Stores the player lodging alternatives from TeamPlayersResource for this team and returns
	 * this.
	 */
	public ExternalTeamPost withPlayerLodgingAlternatives(TeamSubPostWrapper tspw, WebRequest wr) {
		this.playerLodgingAlternatives = TeamPlayersResource.PlayerAlternativesTeamInfo.get(tspw, wr);
		return this;
	}

	/**
	 * Copies the wrapper's lodging persons summary and returns this for chaining.
	 */
	public ExternalTeamPost withLodgingPersonsSummary(TeamSubPostWrapper tspw) {
		this.lodgingPersonsSummary = tspw.getLodgingPersonsSummary();
		return this;
	}
}
