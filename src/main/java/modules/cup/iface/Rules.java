/*
 * Gives a read-only view of rule values: getters for scheduling, scoring, presentation and
 * registration options, with no setters. RuleTemplate and Sport both extend it, so consumers can
 * read rule values without depending on which kind of object supplies them.
 */
package modules.cup.iface;

import java.util.List;
import java.util.Set;

import modules.common.iface.Capability;
import modules.cup.iface.ruletemplate.StageSpecificValues;
import modules.cup.iface.ruletemplate.TimeIntervals;
import modules.cup.impl.ClubUtils;
import modules.referee.iface.Referee;
import modules.schedule.iface.Size;
import modules.schedule.impl.Surface;

/**
 * Value types come from RuleTemplate's nested enums and from the stage-specific and time-interval
 * containers. Any getter added here must also be implemented by both extending interfaces.
 */
public interface Rules {

  boolean canMatchesTie();

  Size getArenaSize();

  Surface getArenaSurface();

  boolean getBronzeMatch();

  Set<Capability.Feature> getCapabilities();

  List<Integer> getConferenceSizes();

  List<ClubUtils.Conflicts> getConflicts();

  /**
   * Refers to RuleTemplate's nested enum; this creates a circular dependency between the two
   * interfaces, which Java permits.
   */
  RuleTemplate.Dealers getDealer();

  int getGroupRest();

  int getExtraGroupRest();

  boolean getHideMatchResults();

  boolean getHideTableResults();

  boolean getIndividualGoals();

  int getInterStageRest();

  /**
   * Times are long values, unlike the int rest values.
   */
  long getLatestMatchTime();

  StageSpecificValues<Integer> getMatchLengths();

  /**
   * The only getter here that takes an argument; it computes a String from a given Stage.
   */
  String getMatchPeriodLength(Stage stage);

  int getMaxGroupRest();

  boolean getMinimizeRest();

  int getNightRest();

  boolean getOneArenaForTeams();

  boolean getOneDayForTeams();

  int getPauseLength();

  int getPeriodCount();

  List<RuleTemplate.PeriodGoalStrategies> getPeriodGoalStrategies();

  StageSpecificValues<List<Integer>> getPeriodLengths();

  List<RuleTemplate.PeriodTypes> getPeriodTypes();

  int getPlayoffJitter();

  int getPlayoffJitterSameDay();

  int getPlayoffRest();

  int getPointsLoss();

  int getPointsSmallLoss();

  int getPointsSmallWin();

  int getPointsTie();

  int getPointsWin();

  List<Referee.RefereePositions> getRefereePositions();

  List<RuleTemplate.ResultOrders> getResultOrder();

  RuleTemplate.ResultPresentations getResultPresentation();

  String getResultPresentationMode();

  int getRoundCount();

  RuleTemplate.RoundTemplates getRoundTemplate();

  List<RuleTemplate.SeedGroups> getSeedGroups();

  RuleTemplate.SortOrders getSortOrder();

  StageSpecificValues<List<Integer>> getStageTeamRanks();

  RuleTemplate.StageTeamStrategies getStageTeamStrategy();

  int getVsCount();

  RuleTemplate.WinBy getWinBy();

  boolean isLatestMatchTimeFixed();

  boolean lotOnlyFirstStage();

  boolean registerAssists();

  boolean registerCards();

  int getYellowCardPenaltyCount();

  boolean registerGreenCards();

  boolean isPlayoffJitterEnabled();

  long getEarliestMatchTime();

  int getParallellGameCount();

  boolean isFinalRoundJitterEnabled();

  int getFinalRoundJitter();

  TimeIntervals getTimeIntervals();

  int getMaxInterStageRest();

  boolean maintainRoundOrder();

  boolean maintainRoundRank();

  boolean getUseExtraConference();

  boolean getOneArenaForCategory();

  boolean getSingleConference();

  boolean getFillPlayoffWithBest();

  int getMatchLimit();

  String getAutoLotSettings();

  int getMaxDayPlayTime();

  boolean adjustMaxDayPlayTimeForImplicitRounds();

  boolean adjustMaxRestForImplicitRounds();

}
