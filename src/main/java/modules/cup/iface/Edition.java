/*
 * One edition of a cup, with names, dates, game template, stages, sub-cups, days, demo and archive
 * flags, and tournament and onboarding states. Status tags are kept per sub-cup: tagEditionStatus
 * and untagEditionStatus change them, hasStatusTag and getEditionStatus read them back, and
 * getSubCups with a tag filters by one. The game template names an ordered sequence of stage
 * types, and edition days are added by date and then looked up by index or date.
 */
package modules.cup.iface;

import common.name.Name;

import db.state.TournamentStateFSM;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

import modules.common.iface.Entity;
import modules.cup.iface.Stage.StageType;
import modules.cup.impl.EditionImpl;

public interface Edition extends Entity
{
	/**
	 * Milestones of an edition's workflow, such as publishing the schedule or stopping
	 * registration, set per sub-cup; the String overload of hasStatusTag takes a tag name instead
	 * of a constant.
	 */
	public enum EditionStatusTags
	{
		Lot_published,
		Lot_started,
		Scheduling_started,
		Scheduling_published,
		Matchnumbers_locked,
		Application_Stop,
		Application_ToStandby,
		Application_Opened,
		Lodging_started,
		Lodging_Stop,
		Lodging_published,
		Food_Stop,
		Food_published,
		Clubs_published,
		Teams_published,
		TeamCount_published,
		TeamMap_published,
		Players_published,
		Map_published,
		Results_started,
		Edition_finished,
		Referee_Published,
		Referee_Released,
		Referee_Stop,
		Referee_Started,
		Referee_Locked,
		Referee_Edit_Stop,
		EditRegistration_Stop,
		Player_Stop,
		Teamleader_Stop,
		Transport_Stop,
		WebShop_Stop,
		LodgingPersons_Stop
	}

	/**
	 * Each template lists the stage types of its stages in order, repeats included:
	 * conference2Playoff is conference, conference, playoff.
	 */
	public enum GameTemplates
	{
		conferencePlayoff2(     StageType.conference, StageType.playoff, StageType.playoff),     // Gruppspel + slutspel + slutspel
		conference(             StageType.conference),                                           // Gruppspel
		playoff(                StageType.playoff),	                                             // Slutspel ie utslagning
		conferencePlayoff(      StageType.conference, StageType.playoff),                        // Gruppspel + input till slutspel/utslagning
		conference2Playoff(     StageType.conference, StageType.conference, StageType.playoff),  // Gruppspel + Gruppspel + input till slutspel/utslagning
		conference2Playoff2(    StageType.conference, StageType.conference, StageType.playoff, StageType.playoff),  // Gruppspel + Gruppspel + input till slutspel/utslagning + slutspel/utslagning
		conferencePlayoff3(     StageType.conference, StageType.playoff, StageType.playoff, StageType.playoff),  // Gruppspel + input till slutspel/utslagning + slutspel/utslagning + slutspel/utslagning
		conferencePlayoff4(     StageType.conference, StageType.playoff, StageType.playoff, StageType.playoff, StageType.playoff),   // Gruppspel + input till slutspel/utslagning + slutspel/utslagning + slutspel/utslagning + slutspel/utslagning
		conference2Playoff4(    StageType.conference, StageType.conference, StageType.playoff, StageType.playoff, StageType.playoff, StageType.playoff),  // Gruppspel + Gruppspel + input till slutspel/utslagning + slutspel/utslagning + slutspel/utslagning + slutspel/utslagning
		conference2(            StageType.conference, StageType.conference),                     // Gruppspel + Gruppspel
		conference3(            StageType.conference, StageType.conference, StageType.conference),// Gruppspel + Gruppspel + Gruppspel
		league(                 StageType.league),                                               // Liga
		leagueCup(              StageType.league, StageType.playoff); // Liga + slutspel

		private List<StageType> stageTypes;

		private GameTemplates(StageType ... stageTypes)
		{
			// Arrays.asList gives a fixed-size list, so add or remove on the list from
			// getStageTypes throws UnsupportedOperationException.
			this.stageTypes = Arrays.asList(stageTypes);
		}

		/**
		 * Checks presence only, ignoring position and count: leagueCup and playoff both contain
		 * playoff, and conference and conference3 both contain conference.
		 */
		public boolean contains(StageType stageType)
		{
			return stageTypes.contains(stageType);
		}

		public List<StageType> getStageTypes()
		{
			return stageTypes;
		}
	}

	Name getName();

	void setName(String name);

	String getNameString();

	String getAlphaName();

	void setAlphaName(String name);

	Cup getCup();

	Date getStartDate();

	void setStartDate(Date date);

	Date getFirstDate();

	GameTemplates getGameTemplate();

	void setGameTemplate(GameTemplates template);

	List<GameTemplates> getPossibleGameTemplates();

	boolean isOriginal(SubCup subCup);

	void setOriginal(SubCup subCup, boolean value);

	Stage getInitialStage();

	boolean hasInitialStage();

	void setInitialStage(Stage stage);

	/**
	 * The generic overload below returns only stages of the requested Stage subtype.
	 */
	Set<Stage> getStages();

	<T extends Stage> Set<T> getStages(Class<T> type);

	Edition getPrevious();

	Edition getNext();

	/**
	 * The second overload narrows the sub-cup's status to one stage.
	 */
	List<EditionStatusTags> getEditionStatus(SubCup subCup);

	List<EditionStatusTags> getEditionStatus(SubCup subCup, Stage stage);

	boolean hasStatusTag(SubCup subCup, EditionStatusTags tagName);

	boolean hasCompleteStatusTag(SubCup subCup, EditionStatusTags tagName);

	boolean hasStatusTag(EditionStatusTags tagName);

	boolean hasStatusTag(SubCup subCup, String tagName);

	void tagEditionStatus(SubCup subCup, EditionStatusTags tagName);

	void untagEditionStatus(SubCup subCup, EditionStatusTags tagName);

	List<SubCup> getSubCups();

	List<SubCup> getSubCups(EditionStatusTags tagName);

	SubCup getSubCup(Sport sport);

	/**
	 * Days are added either from a Date or from year, month and day parts.
	 */
	EditionDay addEditionDay(Date date);

	EditionDay addEditionDay(int year, int month, int day);

	List<EditionDay> getEditionDays();

	List<EditionDay> getPlayDays();

	EditionDay getEditionDay(int index);

	EditionDay getEditionDay(Date date);

	EditionDay getPlayDay(Date date);

	EditionDay getThisOrNextPlayDay(Date date);

	boolean isPublished();

	boolean isDemo();

	void setIsDemo(boolean isDemo);

	EditionSettings getEditionSettings();

	long getCreated();

	boolean getDatesVerified();

	void setDatesVerified(boolean value);

	boolean isArchived();

	/**
	 * Tournament state uses the EditionImpl type, while onboarding state uses TournamentStateFSM
	 * and has a separate strict getter.
	 */
	void setTournamentState(EditionImpl.TournamentState state);

	EditionImpl.TournamentState getTournamentState();

	boolean isNonCompete();

	void unrelateSubCup(SubCup subCup);

	void setPreliminaryRegistrationOpenDate(Date date);

	Date getPreliminaryRegistrationOpenDate();

	void setHandOverDate(Date date);

	Date getHandOverDate();

	void setOnboardingState(TournamentStateFSM.OnboardingTournamentState state);

	TournamentStateFSM.OnboardingTournamentState getOnboardingState();

	TournamentStateFSM.OnboardingTournamentState getOnboardingStateStrict();
}
