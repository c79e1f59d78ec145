/*
 * Edits the per-category rule settings of a cup in a settings dialog and writes them back to
 * persistent rule templates. Each category gets a RuleTemplateTemplate, filled by init from the
 * category's own RuleTemplate or, lacking one, from the sport's defaults, and possibly seeded with
 * values all other templates share. manifest then creates a RuleTemplate if needed and writes back
 * only the fields that changed, turning the dialog's "use" checkboxes back into stored values.
 * Listeners registered in register keep period lists sized to the period count and keep
 * stage-keyed values in step with added or removed stages. After manifesting,
 * doHandleManifestationChange runs the follow-up work chosen by the four public flags and clears
 * the cup's persistent cache.
 */
package renterio.settings.dialog.models;

import com.google.common.base.Predicate;

import common.ProgressListener;
import common.Util;
import common.cache.CacheKey;
import common.cache.CacheManager;
import common.cache.Taint;
import common.cache.Taints;
import common.context.Context;
import common.sort.Weight;

import db.Query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import modules.EntityFactory;
import modules.common.iface.Capability;
import modules.cup.iface.Category;
import modules.cup.iface.Match;
import modules.cup.iface.RuleTemplate;
import modules.cup.iface.Rules;
import modules.cup.iface.ruletemplate.StageSpecificValues;
import modules.cup.iface.ruletemplate.TimeIntervals;
import modules.cup.impl.ClubUtils;
import modules.cup.impl.MatchImpl;
import modules.cup.impl.RuleTemplateImpl;
import modules.cup.util.UpdateConferenceMatchesTask;
import modules.referee.iface.Referee;
import modules.schedule.SchedulingUtil;
import modules.schedule.iface.Arena;
import modules.schedule.iface.Size;
import modules.schedule.impl.CategoryArenaWrapper;
import modules.schedule.impl.Surface;

import renterio.settings.dialog.annotations.Validate;
import renterio.settings.dialog.models.regman.CategoriesModel;
import renterio.settings.dialog.predicates.NotTruePredicate;
import renterio.settings.dialog.predicates.ZeroPredicate;
import renterio.settings.dialog.sidebar.SidebarSettingsHolder;
import renterio.settings.object.ExtendedObjectTemplate;
import renterio.settings.object.ExtendedObjectTemplateModel;

public class RuleTemplateModel extends ExtendedObjectTemplateModel<RuleTemplateModel.RuleTemplateTemplate, CategoriesModel.CategoryModelTemplate> {

	/**
	 * Follow-up switches read only in doHandleManifestationChange; each one that is true adds a
	 * costly step after templates were manifested.
	 */
	public boolean shouldRecalculateSchedule;
	public boolean shouldRecalculateTables;
	public boolean shouldUpdateConferenceMatches;
	public boolean shouldUpdateFinishedMatches;
	/**
	 * Source of edition, sub-cup and the sibling models (categories, stages, rule templates) used
	 * throughout.
	 */
	private SuperModel supermodel;

	/**
	 * Validation predicate for the timeIntervals field: returns true when the text is a
	 * comma-separated list of hh:mm-hh:mm ranges whose last entry may be a bare start time.
	 */
	public static class TimeIntervalPredicate implements Predicate<Object> {
		@Override
		public boolean apply(Object input) {
			// Null becomes "" and the whole pattern is optional, so empty input matches;
			// "10:00-12:00, 14:00" matches, a lone "10:00" does not, and only digit counts are
			// checked, so "99:99-00:00" also passes.
			return Util.coalesce(input, "").toString().matches("(\\d\\d:\\d\\d-\\d\\d:\\d\\d(,\\s?\\d\\d:\\d\\d-\\d\\d:\\d\\d)*(,\\s?\\d\\d:\\d\\d)?)?");
		}
	}

	/**
	 * Dialog-side copy of one category's rules, holding plain editable fields that init fills and
	 * manifest writes back by field name.
	 */
	public static class RuleTemplateTemplate extends ExtendedObjectTemplate<CategoriesModel.CategoryModelTemplate> {
		/**
		 * The persisted rule template backing this copy; null until manifest creates one for a
		 * category that had none.
		 */
		public RuleTemplate ruleTemplate;
		public Size arenaSize;
		public Surface arenaSurface;
		public Set<Capability.Feature> capabilities = new HashSet<Capability.Feature>();
		public int roundCount;
		public StageSpecificValues<Integer> matchLength = StageSpecificValues.makeWithInts("");
		public int pauseLength;
		public int pointsWin;
		public int pointsTie;
		public int pointsLoss;
		public RuleTemplate.WinBy winBy;
		public RuleTemplate.ResultPresentations resultPresentation;
		public List<RuleTemplate.ResultOrders> resultOrder = new ArrayList<RuleTemplate.ResultOrders>();
		public List<RuleTemplate.SeedGroups> seedGroups = new ArrayList<RuleTemplate.SeedGroups>();
		public int vscount;
		public boolean bronzeMatch;
		public int periodcount;
		public List<ClubUtils.Conflicts> conflicts = new ArrayList<ClubUtils.Conflicts>();
		public RuleTemplate.Dealers dealer;
		public RuleTemplate.SortOrders sortOrder;
		public RuleTemplate.RoundTemplates roundTemplate;
		public boolean individualGoals;
		public boolean registerAssists;
		public boolean registerCards;
		public boolean registerGreenCards;
		public int yellowCardPenaltyCount;
		public boolean maintainRoundOrder;
		public boolean maintainRoundRank;
		public List<Integer> conferenceSizes = new ArrayList<Integer>();
		public List<Referee.RefereePositions> refereePositions = new ArrayList<Referee.RefereePositions>();
		public int pointsSmallWin;
		public int pointsSmallLoss;
		public List<RuleTemplate.PeriodTypes> periodTypes = new ArrayList<RuleTemplate.PeriodTypes>();
		public StageSpecificValues<List<Integer>> periodLengths = StageSpecificValues.makeWithIntLists("");
		public List<RuleTemplate.PeriodGoalStrategies> periodGoalStrategies = new ArrayList<RuleTemplate.PeriodGoalStrategies>();
		public boolean hideTableResults;
		public boolean hideMatchResults;
		/**
		 * Checkbox flags with no stored counterpart: init derives them from the rest values and
		 * manifest turns an unchecked box back into 0 or the group rest.
		 */
		public boolean useNightRest;
		public boolean usePlayoffRest;
		public boolean useInterStageRest;
		public boolean useMaxDayPlayTime;
		public boolean useMaxGroupRest;
		public boolean useMaxInterStageRest;
		public boolean useExtraGroupRest;
		public boolean adjustMaxDayPlayTimeForImplicitRounds;
		public boolean adjustMaxRestForImplicitRounds;
		public int nightRest;
		public int groupRest;
		public int extraGroupRest;
		public int playoffRest;
		public int interStageRest;
		/**
		 * Warning shown when maxInterStageRest changes and the predicate flags it, since any limit
		 * above 0 can keep the scheduler from finding a schedule.
		 */
		@Validate(block = false, confirm = false, predicate = ZeroPredicate.class, requireChange = true, type = SidebarSettingsHolder.SidebarTypes.warning, message = "När 'Längsta vila mellan stadier' " +
				"används (är mer än 0) kan den automatiska schemaläggaren misslyckas med att lägga ett schema. Ofta är det bäst att först pröva att " +
				"låta schemaläggaren lägga ett schema utan begränsningar. Blir det inte bra kan man lägga till begränsningar där det behövs och pröva igen.")
		public int maxInterStageRest;
		public long latestMatchtime;
		public long earliestMatchTimes;
		public int maxDayPlayTime;
		public boolean useExtraConference;
		public boolean singleConference;
		/**
		 * Entered as text and converted by TimeIntervals on load and save; TimeIntervalPredicate
		 * blocks saving when the format is wrong.
		 */
		@Validate(block = true, confirm = false, predicate = TimeIntervalPredicate.class, type = SidebarSettingsHolder.SidebarTypes.error, message = "Tidsintervallen måste anges som hh:mm-hh:mm.\n" +
				" Flera intervall kan separeras med komma och det\n" +
				"sista intervallet får vara öppet (bara ha en starttid).\n" +
				"Ex:\n" +
				"10:00-12:00 eller\n" +
				"10:00-12:00,14:00-15:00 eller \n" +
				"10:00-12:00,14:00")
		public String timeIntervals;
		public int parallellGameCount;
		public boolean finalRoundJitterEnabled;
		public int finalRoundJitter;
		@Validate(block = false, confirm = false, predicate = NotTruePredicate.class, requireChange = true, type = SidebarSettingsHolder.SidebarTypes.warning, message = "När 'Senaste speltid får inte överträdas' är i klickad finns det en risk att " +
				"den automatiska schemaläggaren inte kan lägga ett schema. " +
				"Se därför till att du verkligen har tillräckligt med speltid för de klasser där den senaste speltiden inte får överträdas.")
		public boolean latestMatchTimeFixed;
		public boolean minimizeRest;
		public int playoffJitterSameDay;
		public int playoffJitter;
		@Validate(block = false, confirm = false, predicate = NotTruePredicate.class, requireChange = true, type = SidebarSettingsHolder.SidebarTypes.warning, message = "När 'Spela slutspelsmatcher som hör ihop' är iklickad kan den automatiska " +
				"schemaläggaren misslyckas med att lägga ett schema. " +
				"Se till att det finns plats i tillräckligt många arenor om ni har stora slutspelsträd där matcherna ska spelas samtidigt.")
		public boolean playoffJitterEnabled;
		@Validate(block = false, confirm = false, predicate = ZeroPredicate.class, requireChange = true, type = SidebarSettingsHolder.SidebarTypes.warning, message = "När 'Längsta vila i gruppspel' " +
				"används (är mer än 0) kan den automatiska schemaläggaren misslyckas med att lägga ett schema. Ofta är det bäst att först pröva att " +
				"låta schemaläggaren lägga ett schema utan begränsningar. Blir det inte bra kan man lägga till begränsningar där det behövs och pröva igen.")
		public int maxGroupRest;
		public boolean oneArenaForTeams;
		public boolean oneArenaForCategory;
		public boolean oneDayForTeams;
		public StageSpecificValues<List<Integer>> stageTeamRanks = StageSpecificValues.makeWithIntLists("");
		public RuleTemplate.StageTeamStrategies stageTeamStrategy;
		public boolean matchesCannotTie;
		public Set<Arena> tabuArenas = new HashSet<Arena>();
		public boolean lotOnlyFirstStage;
		private boolean fillPlayoffWithBest;
		private int matchLimit;

		public RuleTemplateTemplate(CategoriesModel.CategoryModelTemplate parentTemplate) {
			super(parentTemplate);
		}

		/**
		 * Fills the template for one category: from its stored rules when present, else from the
		 * sport, and then copies each setting on which all current templates agree.
		 */
		@Override
		public void init(CategoriesModel.CategoryModelTemplate categoryTemplate, SuperModel supermodel) {
			final Rules rules;
			// A new category has no Category object yet, so it starts from the sport defaults
			// below and gets no tabu arenas.
			if (categoryTemplate.category != null) {
				ruleTemplate = categoryTemplate.category.getRuleTemplate();
				// Tabu arenas are kept outside the rules, through the category's arena wrapper, so
				// they are loaded separately and put into a new set the dialog can change.
				CategoryArenaWrapper caw = new CategoryArenaWrapper(categoryTemplate.category, supermodel.getEdition(), supermodel.getSubCup());
				tabuArenas = new HashSet<Arena>(caw.getCategoryTabuArenas());
				rules = ruleTemplate;
			} else
				rules = null;
			// Covers both a missing category and a category whose getRuleTemplate returned null.
			if (rules == null)
				this.init((Rules) supermodel.getSubCup().getSport());
			else
				this.init(rules);

			// For a template with no stored rules, every setting that all current templates share
			// is copied from the first; e.g. if every category awards 3 points for a win, the new
			// one starts with 3 instead of the sport default.
			List<RuleTemplateTemplate> templates = supermodel.ruleTemplateModel().getCurrent(true);
			if (templates.size() > 0 && ruleTemplate == null) {
				for (RuleTemplate.Settings s : RuleTemplate.Settings.values()) {
					// hasField guards against Settings names that have no matching field in this
					// template class.
					if (supermodel.ruleTemplateModel().hasField(s.name()) && supermodel.ruleTemplateModel().allTemplatesEquals(s.name())) {
						RuleTemplateTemplate t = templates.get(0);
						this.setSingleObjectValue(s.name(), t.getValueOfField(s.name()), null);
					}
				}
			}
		}

		/**
		 * Loads the values of another rule template into this one through init(Rules);
		 * ruleTemplate itself is left untouched.
		 */
		public void clone(RuleTemplate rules) {
			init(rules);
		}

		/**
		 * Sorts and names like its parent category template, so rule rows line up with their
		 * categories.
		 */
		@Override
		public Weight getWeight() {
			return parentTemplate.getWeight();
		}
		
		/**
		 * Copies every rule value into the editable fields and derives the "use" checkboxes from
		 * the numbers, the reverse of the mapping in manifest.
		 */
		public void init(Rules rules) {
			arenaSize = rules.getArenaSize();
			arenaSurface = rules.getArenaSurface();
			// Capabilities are put in a new set so that edits in the dialog change this set only.
			capabilities = new HashSet<Capability.Feature>(rules.getCapabilities());
			roundCount = rules.getRoundCount();
			matchLength = rules.getMatchLengths();
			pauseLength = rules.getPauseLength();
			pointsWin = rules.getPointsWin();
			pointsTie = rules.getPointsTie();
			pointsLoss = rules.getPointsLoss();
			winBy = rules.getWinBy();
			resultPresentation = rules.getResultPresentation();
			this.resultOrder = rules.getResultOrder();
			this.seedGroups = rules.getSeedGroups();
			vscount = rules.getVsCount();
			bronzeMatch = rules.getBronzeMatch();
			periodcount = rules.getPeriodCount();
			conflicts = rules.getConflicts();
			dealer = rules.getDealer();
			sortOrder = rules.getSortOrder();
			roundTemplate = rules.getRoundTemplate();
			individualGoals = rules.getIndividualGoals();
			registerCards = rules.registerCards();
			registerGreenCards = rules.registerGreenCards();
			yellowCardPenaltyCount = rules.getYellowCardPenaltyCount();
			registerAssists = rules.registerAssists();
			conferenceSizes = rules.getConferenceSizes();
			refereePositions = rules.getRefereePositions();
			pointsSmallWin = rules.getPointsSmallWin();
			pointsSmallLoss = rules.getPointsSmallLoss();
			periodTypes = rules.getPeriodTypes();
			periodLengths = rules.getPeriodLengths();
			periodGoalStrategies = rules.getPeriodGoalStrategies();
			hideTableResults = rules.getHideTableResults();
			hideMatchResults = rules.getHideMatchResults();
			latestMatchtime = rules.getLatestMatchTime();
			earliestMatchTimes = rules.getEarliestMatchTime();
			useExtraConference = rules.getUseExtraConference();
			// Stored intervals are shown as text here and parsed again by
			// TimeIntervals.toIntervals in manifest.
			timeIntervals = TimeIntervals.toString(rules.getTimeIntervals());
			latestMatchTimeFixed = rules.isLatestMatchTimeFixed();
			minimizeRest = rules.getMinimizeRest();
			playoffJitterSameDay = rules.getPlayoffJitterSameDay();
			playoffJitter = rules.getPlayoffJitter();
			playoffJitterEnabled = rules.isPlayoffJitterEnabled();
			nightRest = rules.getNightRest();
			groupRest = rules.getGroupRest();
			playoffRest = rules.getPlayoffRest();
			interStageRest = rules.getInterStageRest();
			maxGroupRest = rules.getMaxGroupRest();
			extraGroupRest = rules.getExtraGroupRest();
			maxInterStageRest = rules.getMaxInterStageRest();
			maxDayPlayTime = rules.getMaxDayPlayTime();
			// A rest counts as used when positive; e.g. nightRest 0 leaves the box unchecked.
			useNightRest = nightRest > 0;
			// Playoff and inter-stage rest count as used only when they differ from the group
			// rest, because manifest stores the group rest when their box is off; groupRest 60 and
			// playoffRest 60 leave usePlayoffRest false.
			usePlayoffRest = playoffRest != groupRest;
			useInterStageRest = interStageRest != groupRest;
			useMaxGroupRest = maxGroupRest > 0;
			useExtraGroupRest = extraGroupRest > 0;
			useMaxDayPlayTime = maxDayPlayTime > 0;
			useMaxInterStageRest = maxInterStageRest > 0;
			adjustMaxDayPlayTimeForImplicitRounds = rules.adjustMaxDayPlayTimeForImplicitRounds();
			adjustMaxRestForImplicitRounds = rules.adjustMaxRestForImplicitRounds();
			oneArenaForTeams = rules.getOneArenaForTeams();
			oneArenaForCategory = rules.getOneArenaForCategory();
			oneDayForTeams = rules.getOneDayForTeams();
			stageTeamRanks = rules.getStageTeamRanks();
			stageTeamStrategy = rules.getStageTeamStrategy();
			// Stored as "can tie" but shown inverted; manifest inverts it again.
			matchesCannotTie = !rules.canMatchesTie();
			lotOnlyFirstStage = rules.lotOnlyFirstStage();
			singleConference = rules.getSingleConference();
			parallellGameCount = rules.getParallellGameCount();
			fillPlayoffWithBest = rules.getFillPlayoffWithBest();
			matchLimit = rules.getMatchLimit();
			finalRoundJitterEnabled = rules.isFinalRoundJitterEnabled();
			finalRoundJitter = rules.getFinalRoundJitter();
			maintainRoundOrder = rules.maintainRoundOrder();
			maintainRoundRank = rules.maintainRoundRank();
		}

		@Override
		public String toString() {
			return parentTemplate.toString();
		}
	}

	/**
	 * Registers as a child model of the categories model, so one rule template is kept per
	 * category template.
	 */
	public RuleTemplateModel(SuperModel supermodel) {
		super(RuleTemplateTemplate.class, supermodel.categoriesModel());
		this.supermodel = supermodel;
	}

	/**
	 * Returns true when any current stage template has the given rank, checked by a linear scan.
	 */
	public boolean hasStageWithRank(int rank) {
		for (StagesModel.StageModelTemplate template : supermodel.stagesModel().getCurrent(true)) {
			if (template.rank == rank)
				return true;
		}
		return false;
	}
	
	/**
	 * Only templates backed by a stored RuleTemplate report an original; for new ones manifest
	 * receives a null original, which the tabu arena step handles.
	 */
	@Override
	protected boolean shouldAddOriginal(RuleTemplateTemplate template) {
		return template.ruleTemplate != null;
	}

	/**
	 * Writes one edited template back to its RuleTemplate, touching only fields isChanged reports,
	 * so values the user left alone stay as stored.
	 */
	@Override
	public void manifest(RuleTemplateTemplate template, RuleTemplateTemplate original, CategoriesModel.CategoryModelTemplate parentTemplate) {
		// Removed templates are skipped entirely; nothing is written for them.
		if (!template.removed) {
			// A category without rules gets a new RuleTemplate with defaults, bound to the
			// category in this edition and sub-cup before any field is set on it.
			if (template.ruleTemplate == null) {
				template.ruleTemplate = EntityFactory.construct(RuleTemplateImpl.class, supermodel.getEdition().getCup());
				RuleTemplateImpl.setDefaults(template.ruleTemplate);
				parentTemplate.category.bind(supermodel.getEdition(), supermodel.getSubCup(), template.ruleTemplate);
			}
			if (isChanged(template, "arenaSize"))
				template.ruleTemplate.setArenaSize(template.arenaSize);
			if (isChanged(template, "arenaSurface"))
				template.ruleTemplate.setArenaSurface(template.arenaSurface);
			if (isChanged(template, "capabilities"))
				template.ruleTemplate.setCapabilities(template.capabilities);
			if (isChanged(template, "roundCount"))
				template.ruleTemplate.setRoundCount(template.roundCount);
			if (isChanged(template, "matchLength"))
				template.ruleTemplate.setMatchLengths(template.matchLength);
			if (isChanged(template, "pauseLength"))
				template.ruleTemplate.setPauseLength(template.pauseLength);
			if (isChanged(template, "pointsWin"))
				template.ruleTemplate.setPointsWin(template.pointsWin);
			if (isChanged(template, "pointsTie"))
				template.ruleTemplate.setPointsTie(template.pointsTie);
			if (isChanged(template, "pointsLoss"))
				template.ruleTemplate.setPointsLoss(template.pointsLoss);
			if (isChanged(template, "yellowCardPenaltyCount"))
				template.ruleTemplate.setYellowCardPenaltyCount(template.yellowCardPenaltyCount);
			if (isChanged(template, "winBy"))
				template.ruleTemplate.setWinBy(template.winBy);
			if (isChanged(template, "resultPresentation"))
				template.ruleTemplate.setResultPresentation(template.resultPresentation);
			if (isChanged(template, "resultOrder"))
				template.ruleTemplate.setResultOrder(template.resultOrder);
			if (isChanged(template, "seedGroups"))
				template.ruleTemplate.setSeedGroups(template.seedGroups);
			if (isChanged(template, "vscount"))
				template.ruleTemplate.setVsCount(template.vscount);
			if (isChanged(template, "bronzeMatch"))
				template.ruleTemplate.setBronzeMatch(template.bronzeMatch);
			if (isChanged(template, "periodcount"))
				template.ruleTemplate.setPeriodCount(template.periodcount);
			if (isChanged(template, "conflicts"))
				template.ruleTemplate.setConflicts(template.conflicts);
			if (isChanged(template, "dealer"))
				template.ruleTemplate.setDealer(template.dealer);
			if (isChanged(template, "sortOrder"))
				template.ruleTemplate.setSortOrder(template.sortOrder);
			if (isChanged(template, "roundTemplate"))
				template.ruleTemplate.setRoundTemplate(template.roundTemplate);
			if (isChanged(template, "individualGoals"))
				template.ruleTemplate.setIndividualGoals(template.individualGoals);
			if (isChanged(template, "registerAssists"))
				template.ruleTemplate.setRegisterAssists(template.registerAssists);
			if (isChanged(template, "registerCards"))
				template.ruleTemplate.setRegisterCards(template.registerCards);
			if (isChanged(template, "registerGreenCards"))
				template.ruleTemplate.setRegisterGreenCards(template.registerGreenCards);
			if (isChanged(template, "conferenceSizes"))
				template.ruleTemplate.setConferenceSizes(template.conferenceSizes);
			if (isChanged(template, "refereePositions"))
				template.ruleTemplate.setRefereePositions(template.refereePositions);
			if (isChanged(template, "pointsSmallWin"))
				template.ruleTemplate.setPointsSmallWin(template.pointsSmallWin);
			if (isChanged(template, "pointsSmallLoss"))
				template.ruleTemplate.setPointsSmallLoss(template.pointsSmallLoss);
			if (isChanged(template, "periodTypes"))
				template.ruleTemplate.setPeriodTypes(template.periodTypes);
			if (isChanged(template, "periodLengths"))
				template.ruleTemplate.setPeriodLengths(template.periodLengths);
			if (isChanged(template, "periodGoalStrategies"))
				template.ruleTemplate.setPeriodGoalStrategies(template.periodGoalStrategies);
			if (isChanged(template, "hideTableResults"))
				template.ruleTemplate.setHideTableResults(template.hideTableResults);
			if (isChanged(template, "hideMatchResults"))
				template.ruleTemplate.setHideMatchResults(template.hideMatchResults);
			// Rest values are written when either the number or its checkbox changed; an unchecked
			// box stores 0, e.g. useNightRest false with nightRest 120 stores 0.
			if (isChanged(template, "nightRest") || isChanged(template, "useNightRest"))
				template.ruleTemplate.setNightRest(template.useNightRest ? template.nightRest : 0);
			if (isChanged(template, "extraGroupRest") || isChanged(template, "useExtraGroupRest"))
				template.ruleTemplate.setExtraGroupRest(template.useExtraGroupRest ? template.extraGroupRest : 0);
			// Group rest is written before playoff and inter-stage rest because those two fall
			// back to it.
			if (isChanged(template, "groupRest"))
				template.ruleTemplate.setGroupRest(template.groupRest);
			// Also rewritten when groupRest changes, so an unused playoff rest follows the group
			// rest: with usePlayoffRest false and groupRest changed from 60 to 90, 90 is stored.
			if (isChanged(template, "playoffRest") || isChanged(template, "usePlayoffRest") || isChanged(template, "groupRest"))
				template.ruleTemplate.setPlayoffRest(template.usePlayoffRest ? template.playoffRest : template.groupRest);
			if (isChanged(template, "interStageRest") || isChanged(template, "useInterStageRest") || isChanged(template, "groupRest"))
				template.ruleTemplate.setInterStageRest(template.useInterStageRest ? template.interStageRest : template.groupRest);
			if (isChanged(template, "maxGroupRest") || isChanged(template, "useMaxGroupRest"))
				template.ruleTemplate.setMaxGroupRest(template.useMaxGroupRest ? template.maxGroupRest : 0);
			if (isChanged(template, "maxDayPlayTime") || isChanged(template, "useMaxDayPlayTime"))
				template.ruleTemplate.setMaxDayPlayTime(template.useMaxDayPlayTime ? template.maxDayPlayTime : 0);
			if (isChanged(template, "maxInterStageRest") || isChanged(template, "useMaxInterStageRest"))
				template.ruleTemplate.setMaxInterStageRest(template.useMaxInterStageRest ? template.maxInterStageRest : 0);
			if (isChanged(template, "latestMatchtime"))
				template.ruleTemplate.setLatestMatchTime(template.latestMatchtime);
			if (isChanged(template, "earliestMatchTimes"))
				template.ruleTemplate.setEarliestMatchTime(template.earliestMatchTimes);
			if (isChanged(template, "useExtraConference"))
				template.ruleTemplate.setUseExtraConference(template.useExtraConference);
			// The text was checked by TimeIntervalPredicate and is parsed back into intervals
			// here.
			if (isChanged(template, "timeIntervals"))
				template.ruleTemplate.setTimeIntervals(TimeIntervals.toIntervals(template.timeIntervals));
			if (isChanged(template, "latestMatchTimeFixed"))
				template.ruleTemplate.setLatestMatchTimeFixed(template.latestMatchTimeFixed);
			if (isChanged(template, "minimizeRest"))
				template.ruleTemplate.setMinimizeRest(template.minimizeRest);
			if (isChanged(template, "playoffJitterSameDay"))
				template.ruleTemplate.setPlayoffJitterSameDay(template.playoffJitterSameDay);
			if (isChanged(template, "playoffJitter"))
				template.ruleTemplate.setPlayoffJitter(template.playoffJitter);
			if (isChanged(template, "playoffJitterEnabled"))
				template.ruleTemplate.setPlayoffJitterEnabled(template.playoffJitterEnabled);
			if (isChanged(template, "oneArenaForTeams"))
				template.ruleTemplate.setOneArenaForTeams(template.oneArenaForTeams);
			if (isChanged(template, "oneDayForTeams"))
				template.ruleTemplate.setOneDayForTeams(template.oneDayForTeams);
			if (isChanged(template, "oneArenaForCategory"))
				template.ruleTemplate.setOneArenaForCategory(template.oneArenaForCategory);
			if (isChanged(template, "stageTeamRanks"))
				template.ruleTemplate.setStageTeamRanks(template.stageTeamRanks);
			if (isChanged(template, "stageTeamStrategy"))
				template.ruleTemplate.setStageTeamStrategy(template.stageTeamStrategy);
			// Inverted back to the stored "can tie" form.
			if (isChanged(template, "matchesCannotTie"))
				template.ruleTemplate.setMatchesCanTie(!template.matchesCannotTie);
			if (isChanged(template, "lotOnlyFirstStage"))
				template.ruleTemplate.setLotOnlyFirstStage(template.lotOnlyFirstStage);
			if (isChanged(template, "parallellGameCount"))
				template.ruleTemplate.setParallellGameCount(template.parallellGameCount);
			if (isChanged(template, "finalRoundJitterEnabled"))
				template.ruleTemplate.setFinalRoundJitterEnabled(template.finalRoundJitterEnabled);
			if (isChanged(template, "finalRoundJitter"))
				template.ruleTemplate.setFinalRoundJitter(template.finalRoundJitter);
			if (isChanged(template, "maintainRoundOrder"))
				template.ruleTemplate.setMaintainRoundOrder(template.maintainRoundOrder);
			if (isChanged(template, "maintainRoundRank"))
				template.ruleTemplate.setMaintainRoundRank(template.maintainRoundRank);
			if (isChanged(template, "singleConference"))
				template.ruleTemplate.setSingleConference(template.singleConference);
			if (isChanged(template, "adjustMaxDayPlayTimeForImplicitRounds"))
				template.ruleTemplate.setAdjustMaxDayPlayTimeForImplicitRounds(template.adjustMaxDayPlayTimeForImplicitRounds);
			if (isChanged(template, "adjustMaxRestForImplicitRounds"))
				template.ruleTemplate.setAdjustMaxRestForImplicitRounds(template.adjustMaxRestForImplicitRounds);
			// Tabu arenas are stored through the category's arena wrapper, not the rule template,
			// so only the difference is applied.
			if (isChanged(template, "tabuArenas")) {
				CategoryArenaWrapper caw = new CategoryArenaWrapper(parentTemplate.category, supermodel.getEdition(), supermodel.getSubCup());
				// With an original, arenas dropped since loading are removed and new ones added;
				// e.g. {A,B} to {B,C} removes A and adds C.
				if (original != null) {
					Util.ListDiff<Arena> diff = Util.diff(original.tabuArenas, template.tabuArenas);
					for (Arena a : diff.deleted) {
						caw.removeTabuArena(a);
					}
					for (Arena a : diff.added) {
						caw.addTabuArena(a);
					}
				} else {
					// Without an original every selected arena is new
					for (Arena a : template.tabuArenas) {
						caw.addTabuArena(a);
					}
				}
			}
		}
	}

	/**
	 * Adds two listeners on top of the base registration: one on this model's own changes and one
	 * on stage additions and removals.
	 */
	@Override
	public void register(SuperModel supermodel) {
		super.register(supermodel);
		// Whenever templates change, the per-period lists are resized to the period count and only
		// the templates actually altered are passed on.
		addListener(new ModelChangeAdapter<RuleTemplateTemplate>() {
			@Override
			public void changed(Collection<? extends RuleTemplateTemplate> objects) {
				Collection<RuleTemplateTemplate> changedTemplates = new HashSet<RuleTemplateTemplate>();
				for (RuleTemplateTemplate object : objects) {
					boolean changed = false;
					// A period count of 0 leaves every period list as it is.
					if (object.periodcount > 0) {
						if (object.periodTypes.size() != object.periodcount) {
							// Each list is brought to periodcount entries; e.g. periodcount 3 with
							// one period type is filled with the period type, goal strategies with
							// allGoals, and period lengths with 10.
							Util.makeListToLength(object.periodTypes, object.periodcount, RuleTemplate.PeriodTypes.period);
							changed = true;
						}
						if (object.periodGoalStrategies.size() != object.periodcount) {
							Util.makeListToLength(object.periodGoalStrategies, object.periodcount, RuleTemplate.PeriodGoalStrategies.allGoals);
							changed = true;
						}
						// Period lengths are kept per stage rank, so every stage's list is resized
						// on its own and stored back.
						for (int rank : object.periodLengths.ranks()) {
							List<Integer> list = object.periodLengths.getForStage(rank);
							if (list.size() != object.periodcount) {
								Util.makeListToLength(list, object.periodcount, 10);
								object.periodLengths.setForStage(rank, list);
								changed = true;
							}
						}
					}
					// Collecting only altered templates, in a set, means an already correct
					// template is not reported again.
					if (changed)
						changedTemplates.add(object);
				}
				handleChange(changedTemplates);
			}
		});
		// Stage-specific values are keyed by stage rank, so adding or removing a stage must add or
		// remove that rank in every rule template.
		supermodel.register(this, supermodel.stagesModel(), new ModelChangeAdapter<StagesModel.StageModelTemplate>() {
			@Override
			@SuperModel.ForceBuild
			public void removed(StagesModel.StageModelTemplate template) {
				System.out.println("REMOVED: " + template.rank);
				// Works on the current list of this model, so every category's template is
				// updated, not only changed ones.
				List<RuleTemplateTemplate> templates = current;
				for (RuleTemplateTemplate tpl : templates) {
					tpl.matchLength.removeForStage(template.rank);
					tpl.periodLengths.removeForStage(template.rank);
					tpl.stageTeamRanks.removeForStage(template.rank);
					System.out.println(" => " + tpl.matchLength.serialize());
				}
				// All current templates are reported as changed after the rank was removed.
				handleChange(templates);
			}

			@Override
			@SuperModel.ForceBuild
			public void added(StagesModel.StageModelTemplate template) {
				System.out.println("ADDED: " + template.rank);
				List<RuleTemplateTemplate> templates = current;
				for (RuleTemplateTemplate tpl : templates) {
					tpl.matchLength.addForStage(template.rank);
					tpl.periodLengths.addForStage(template.rank);
					tpl.stageTeamRanks.addForStage(template.rank);
					System.out.println(" => " + tpl.matchLength.serialize());
				}
				handleChange(templates);
			}
		});
	}
		
	/**
	 * Database call that recomputes conference results, taking the edition and the sub-cup as its
	 * two numeric arguments.
	 */
	@Taint(Taints.general)
	private static final Query update_results = new Query(RuleTemplateModel.class, 0, "SELECT cash.update_all_conferenceResults(%d,%d)");


	/**
	 * Runs after templates were manifested; each step runs only when its flag is set, and nothing
	 * happens when no template was manifested.
	 */
	@Override
	public void doHandleManifestationChange(ProgressListener pl, Set<RuleTemplateTemplate> manifestedTemplates) {
		if (manifestedTemplates.size() > 0) {
			if (shouldRecalculateSchedule)
				SchedulingUtil.reschedule(supermodel.getEdition(), supermodel.getSubCup(), pl);
			if (shouldRecalculateTables)
				update_results.runQuery(supermodel.getEdition(), supermodel.getSubCup());
			if (shouldUpdateConferenceMatches) {
				// Conference matches depend on the vs count and the round count, so only
				// categories where one of them changed are gathered; the converter returns null
				// for the rest.
				List<Category> categories = Util.filterList(manifestedTemplates, new Util.Converter<RuleTemplateTemplate,Category>() {
					@Override
					public Category convert(RuleTemplateTemplate s) {
						if (!isChanged(s, "vscount") && !isChanged(s, "roundCount"))
							return null;
						return s.parentTemplate.category;
					}
				});
				UpdateConferenceMatchesTask.updateMatches(supermodel.getEdition(), supermodel.getSubCup(), categories, pl);
			}
			// Each finished match is set unfinished and then finished again, so whatever
			// setFinished(true) does runs anew under the new rules.
			if (shouldUpdateFinishedMatches) {
				List<Match> matches = MatchImpl.getFinishedMatches(supermodel.getEdition(), supermodel.getSubCup());
				for (Match match : matches) {
					match.setFinished(false);
					match.setFinished(true);
				}
			}
			// Clears the cup's persistent cache everywhere so no stale rule data stays in use
			// after manifesting.
			CacheManager.me().broadcastClear(new CacheKey(Context.getContext().getCupId(), Taints.persistant));
		}
	}
}
