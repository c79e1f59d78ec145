/*
 * Declares an editable rule template tied to a cup. Rules supplies the read-only getters, and this
 * interface re-declares them next to matching setters. It also adds a cup link, category queries
 * and lookup of a Setting object by a Settings key. Nested enums give the value sets that many
 * getters return and setters accept. Settings tags each key with a format string and a clone flag.
 * Sport also extends Rules and declares the same getRuleSetting signature, so code written against
 * Rules can read rule values from either kind of object.
 */
package modules.cup.iface;

import common.T;
import common.name.Name;

import java.util.List;
import java.util.Set;

import modules.common.iface.Capability;
import modules.common.iface.Entity;
import modules.common.iface.Setting;
import modules.cup.iface.ruletemplate.StageSpecificValues;
import modules.cup.iface.ruletemplate.TimeIntervals;
import modules.cup.impl.ClubUtils;
import modules.referee.iface.Referee;
import modules.schedule.iface.Size;
import modules.schedule.impl.Surface;

public interface RuleTemplate extends Entity, Rules {
    public static final int RESTMATCHCOUNTLIMIT = 9;

    /**
     * Keys accepted by getRuleSetting; each constant carries a format string and a clone flag
     * fixed by whichever constructor it uses.
     */
    public enum Settings {
        arenaSize, arenaSurface, capabilities("text"), roundCount, matchLength("text"),
        pauseLength, pointsWin, pointsTie, pointsLoss, winBy("text"), resultOrder("text"),
        seedGroups("text"), vscount, bronzeMatch, periodcount, conflicts("text"),
        dealer("text"), sortOrder("text"), roundTemplate("text"), individualGoals("text"), conferenceSizes("text"), refereePositions("text"),
        pointsSmallWin, pointsSmallLoss, periodTypes("text"), periodLengths("text"), periodGoalStrategies("text"),
        hideTableResults, hideMatchResults,
        nightRest, groupRest, playoffRest, interStageRest, latestMatchtime, minimizeRest,
        playoffJitterSameDay, playoffJitter, maxGroupRest(false), oneArenaForTeams, stageTeamRanks("text"),
        stageTeamStrategy("text"), matchesCannotTie, lotOnlyFirstStage, resultPresentation("text"), latestMatchTimeFixed(false), registerAssists,
        registerCards, registerGreenCards, playoffJitterEnabled(false), earliestMatchTimes, parallellGameCount, finalRoundJitterEnabled(false),
        finalRoundJitter, timeIntervals("text", false), maxInterStageRest(false), maintainRoundOrder, useExtraConference, oneDayForTeams, oneArenaForCategory(false),
        singleConference, fillPlayoffWithBest, matchLimit,autoLotSettings("text"), maintainRoundRank,
        maxDayPlayTime(false), adjustMaxRestForImplicitRounds, adjustMaxDayPlayTimeForImplicitRounds,  extraGroupRest, yellowCardPenaltyCount;

        /**
         * Default kept by every constant that passes no format, for example pauseLength or
         * roundCount, so getFormat returns "integer" for them.
         */
        private String format = "integer";
        /**
         * Default true; exactly eight constants pass false (maxGroupRest, latestMatchTimeFixed,
         * playoffJitterEnabled, finalRoundJitterEnabled, timeIntervals, maxInterStageRest,
         * oneArenaForCategory, maxDayPlayTime), and only those report false.
         */
        private boolean cloneOnNewEdition = true;

        /**
         * Keeps both defaults, so a bare constant such as nightRest yields format "integer" and
         * flag true.
         */
        Settings() {};
        /**
         * Used by constants like capabilities("text"), which end up with format "text" and the
         * default flag true.
         */
        Settings(String format) {
            this.format = format;
        }
        /**
         * Sets both fields; timeIntervals("text", false) is the only constant using it and yields
         * "text" with flag false.
         */
        Settings(String format, boolean cloneOnNewEdition) {
            this.format = format;
            this.cloneOnNewEdition = cloneOnNewEdition;
        }
        /**
         * Changes only the flag, so maxGroupRest(false) keeps format "integer" but reports false.
         */
        Settings(boolean cloneOnNewEdition) {
            this.cloneOnNewEdition = cloneOnNewEdition;
        }

        public boolean cloneOnNewEdition() {
            return cloneOnNewEdition;
        }

        public String getFormat() {
            return format;
        }

        /**
         * Builds a new nine-element array on every call, so a caller may reorder or overwrite it
         * without affecting other callers or the enum itself.
         */
        public static Settings[] getSchedulingSettings() {
            return new Settings[] {matchLength, pauseLength, arenaSize, bronzeMatch, roundCount, roundTemplate, vscount, capabilities, arenaSurface};
        }

        /**
         * Returns a fresh fourteen-element array with no key in common with getSchedulingSettings;
         * many keys, such as nightRest or dealer, are in neither list.
         */
        public static Settings[] getResultsSettings() {
            return new Settings[] {individualGoals, periodcount, pointsLoss, pointsTie, pointsWin, resultOrder, winBy, pointsSmallLoss, pointsSmallWin, periodGoalStrategies,
                                   periodTypes, periodLengths, hideMatchResults, hideTableResults};
        }
    };

    /**
     * Value set returned by getSortOrder and accepted by setSortOrder.
     */
    public enum SortOrders {
        Random, Ranking, Lexicographic
    };

    /**
     * Value set for getResultPresentation and setResultPresentation.
     */
    public enum ResultPresentations {
        Points, ResultsPerSet, Result, PointsAndSets, ResultAndSets
    };

    /**
     * Elements of the list returned by getSeedGroups.
     */
    public enum SeedGroups {
        EliteTeamSeedGroup, PseudoTeamSeedGroup, RealTeamSeedGroup
    };

    /**
     * Value set for getDealer and setDealer.
     */
    public enum Dealers {
        Spread, Cluster, Series
    };

    /**
     * Entries of the list returned by getResultOrder; each constant stores a description string
     * computed once through T.T when the enum is initialised. Constants prefixed im_ parallel
     * unprefixed ones of the same base name.
     */
    public enum ResultOrders {
        points(T.T("Poäng")),
        goalDiff(T.T("Målskillnad")),
        goalsWon(T.T("Flest gjorda mål")),
        goalsLost(T.T("Minst insläppta mål")),
        im_points(T.T("IM Poäng")),
        im_goalDiff(T.T("IM Målskillnad")),
        im_goalsWon(T.T("IM Flest gjorda mål")),
        im_goalsLost(T.T("IM Minst insläppta mål")),
        random(T.T("Lottning")),
        im_periodDiff(T.T("IM Set-skillnad")),
        periodDiff(T.T("Set-skillnad")),
        pseudo_penalties_fifa(T.T("Straffsparkar - FIFA (manuellt)")),
        pseudo_penaltyminutes(T.T("Utvisningsminuter (manuellt)"));

        private String description;

        private ResultOrders(String descr) {
            description = descr;
        }

        /**
         * Returns the string fixed at construction; it does not call T.T again.
         */
        public String description() {
            return description;
        }
    };

    /**
     * Value set for getRoundTemplate and setRoundTemplate.
     */
    public enum RoundTemplates {
        Round, Division, DanaCup, SM
    };

    /**
     * Value set for getWinBy and setWinBy.
     */
    public enum WinBy {
        goals, periods
    };

    /**
     * Elements of the list returned by getPeriodTypes.
     */
    public enum PeriodTypes {
        period, extension, penalties, shootout
    }

    /**
     * Elements of the list returned by getPeriodGoalStrategies.
     */
    public enum PeriodGoalStrategies {
        allGoals, noGoals, oneGoal;
    }

    /**
     * Value set for getStageTeamStrategy; like ResultOrders, each constant keeps a description
     * computed through T.T at enum initialisation and returned by description().
     */
    public enum StageTeamStrategies {
        totalScore(T.T("Gör inget - räkna på totalen")), scorePerMatch(T.T("Dividera med antal spelade matcher")), excludeMatches(T.T("Exkludera jumbolag"));

        private String desc;

        private StageTeamStrategies(String desc) {
            this.desc = desc;
        }

        public String description() {
            return desc;
        }
    };

    Cup getCup();

    void setCup(Cup newCup);

    /**
     * Looks up a Setting object by its Settings key; Sport declares the same signature, so a
     * Settings constant can be used against either type.
     */
    Setting getRuleSetting(Settings setting);

    /**
     * Declared here and in Sport, but not in Rules.
     */
    Name getName();

    @Override
    List<ClubUtils.Conflicts> getConflicts();

    void setConflicts(List<ClubUtils.Conflicts> newConflicts);

    @Override
    Size getArenaSize();

    void setArenaSize(Size newArenaSize);

    @Override
    Surface getArenaSurface();

    void setArenaSurface(Surface newSurface);

    @Override
    Set<Capability.Feature> getCapabilities();

    void setCapabilities(Set<Capability.Feature> newCapabilities);

    @Override
    Dealers getDealer();

    void setDealer(Dealers newDealer);

    @Override
    SortOrders getSortOrder();

    void setSortOrder(SortOrders newSortOrder);

    @Override
    List<ResultOrders> getResultOrder();

    void setResultOrder(List<ResultOrders> newValue);

    @Override
    List<SeedGroups> getSeedGroups();

    void setSeedGroups(List<SeedGroups> newValue);

    @Override
    int getVsCount();

    void setVsCount(int newValue);

    @Override
    RoundTemplates getRoundTemplate();

    void setRoundTemplate(RoundTemplates newValue);

    @Override
    int getRoundCount();

    void setRoundCount(int newValue);

    @Override
    List<Integer> getConferenceSizes();

    void setConferenceSizes(List<Integer> conferenceSizes);

    @Override
    boolean getBronzeMatch();

    void setBronzeMatch(boolean value);

    @Override
    boolean getIndividualGoals();

    void setIndividualGoals(boolean value);

    @Override
    WinBy getWinBy();

    /**
     * Boolean companion to getWinBy; it is not part of Rules.
     */
    boolean getWinByPeriods();

    void setWinBy(WinBy value);

    @Override
    ResultPresentations getResultPresentation();

    void setResultPresentation(ResultPresentations value);

    @Override
    int getPeriodCount();

    void setPeriodCount(int value);

    /**
     * Per-stage match lengths as a single Integer each, unlike getPeriodLengths, which holds an
     * Integer list per stage.
     */
    @Override
    StageSpecificValues<Integer> getMatchLengths();

    void setMatchLengths(StageSpecificValues<Integer> value);

    @Override
    boolean getHideTableResults();

    void setHideTableResults(boolean value);

    @Override
    boolean getHideMatchResults();

    void setHideMatchResults(boolean value);

    @Override
    int getPauseLength();

    void setPauseLength(int value);

    /**
     * Declared without a setter here.
     */
    @Override
    String getResultPresentationMode();

    @Override
    List<Referee.RefereePositions> getRefereePositions();

    void setRefereePositions(List<Referee.RefereePositions> value);

    @Override
    List<PeriodTypes> getPeriodTypes();

    void setPeriodTypes(List<PeriodTypes> periodTypes);

    @Override
    List<PeriodGoalStrategies> getPeriodGoalStrategies();

    void setPeriodGoalStrategies(List<PeriodGoalStrategies> value);

    @Override
    StageSpecificValues<List<Integer>> getPeriodLengths();

    void setPeriodLengths(StageSpecificValues<List<Integer>> periodLengths);

    /**
     * Takes a Stage and returns a String rather than the Integer lists held by getPeriodLengths;
     * no setter is declared for it.
     */
    @Override
    String getMatchPeriodLength(Stage stage);

    @Override
    StageSpecificValues<List<Integer>> getStageTeamRanks();

    void setStageTeamRanks(StageSpecificValues<List<Integer>> value);

    @Override
    int getPointsWin();

    void setPointsWin(int value);

    @Override
    int getPointsTie();

    void setPointsTie(int value);

    @Override
    int getPointsLoss();

    void setPointsLoss(int value);

    @Override
    int getPointsSmallWin();

    void setPointsSmallWin(int value);

    @Override
    int getPointsSmallLoss();

    void setPointsSmallLoss(int value);

    @Override
    int getNightRest();

    void setNightRest(int value);

    @Override
    int getGroupRest();

    void setGroupRest(int value);

    @Override
    int getExtraGroupRest();

    void setExtraGroupRest(int value);

    @Override
    int getPlayoffRest();

    void setPlayoffRest(int value);

    @Override
    int getInterStageRest();

    void setInterStageRest(int value);

    /**
     * The latest and earliest match times use long values, unlike the int rest and jitter
     * settings.
     */
    @Override
    long getLatestMatchTime();

    void setLatestMatchTime(long value);

    @Override
    boolean isLatestMatchTimeFixed();

    void setLatestMatchTimeFixed(boolean value);

    @Override
    boolean getMinimizeRest();

    void setMinimizeRest(boolean value);

    @Override
    int getPlayoffJitterSameDay();

    void setPlayoffJitterSameDay(int value);

    @Override
    int getPlayoffJitter();

    void setPlayoffJitter(int value);

    @Override
    int getMaxGroupRest();

    void setMaxGroupRest(int maxGroupRest);

    @Override
    boolean getOneArenaForTeams();

    void setOneArenaForTeams(boolean value);

    @Override
    boolean getOneDayForTeams();

    void setOneDayForTeams(boolean value);

    @Override
    boolean getOneArenaForCategory();

    void setOneArenaForCategory(boolean value);

    @Override
    boolean getSingleConference();

    void setSingleConference(boolean value);

    @Override
    StageTeamStrategies getStageTeamStrategy();

    void setStageTeamStrategy(StageTeamStrategies value);

    @Override
    boolean canMatchesTie();

    void setMatchesCanTie(boolean value);

    @Override
    boolean lotOnlyFirstStage();

    void setLotOnlyFirstStage(boolean value);

    @Override
    boolean registerAssists();

    void setRegisterAssists(boolean value);

    @Override
    boolean registerCards();

    void setRegisterCards(boolean value);

    /**
     * Declared ahead of its getter; the pair matches getYellowCardPenaltyCount in Rules.
     */
    void setYellowCardPenaltyCount(int count);

    @Override
    int getYellowCardPenaltyCount();

    @Override
    boolean registerGreenCards();

    void setRegisterGreenCards(boolean value);

    @Override
    boolean isPlayoffJitterEnabled();

    void setPlayoffJitterEnabled(boolean value);

    @Override
    long getEarliestMatchTime();

    void setEarliestMatchTime(long value);

    @Override
    int getParallellGameCount();

    void setParallellGameCount(int value);

    @Override
    boolean isFinalRoundJitterEnabled();

    void setFinalRoundJitterEnabled(boolean value);

    @Override
    int getFinalRoundJitter();

    void setFinalRoundJitter(int value);

    @Override
    TimeIntervals getTimeIntervals();

    void setTimeIntervals(TimeIntervals value);

    @Override
    int getMaxInterStageRest();

    void setMaxInterStageRest(int value);

    @Override
    boolean maintainRoundOrder();

    void setMaintainRoundOrder(boolean value);

    @Override
    boolean maintainRoundRank();

    void setMaintainRoundRank(boolean value);

    @Override
    boolean getUseExtraConference();

    void setUseExtraConference(boolean value);

    @Override
    boolean getFillPlayoffWithBest();

    void setFillPlayoffWithBest(boolean value);

    @Override
    int getMatchLimit();

    void setMatchLimit(int matchLimit);

    @Override
    String getAutoLotSettings();

    void setAutoLotSettings(String autoLotSettings);

    /**
     * Not part of Rules; lists the local categories reachable from this template.
     */
    List<LocalCategory> getAllLocalCategories();

    @Override
    int getMaxDayPlayTime();

    void setMaxDayPlayTime(int value);

    /**
     * Per-category query with no counterpart in Rules.
     */
    boolean hasAdvancedScheduleSettings(LocalCategory category);

    /**
     * The two adjust flags are read through Rules, while their setters exist only here.
     */
    @Override
    boolean adjustMaxDayPlayTimeForImplicitRounds();

    @Override
    boolean adjustMaxRestForImplicitRounds();

    void setAdjustMaxDayPlayTimeForImplicitRounds(boolean value);

    void setAdjustMaxRestForImplicitRounds(boolean value);
}
