/*
 * Goal event contract built on BaseEvent: which side scored, a point value, and the scorer and
 * assisting player by record or shirt number, with public variants of both player lookups.
 */
package modules.cup.results.iface;

import common.name.Name;

import modules.cup.iface.Player;
import modules.cup.iface.Team;

public interface Goal extends BaseEvent {
	
	enum GoalType {
		ordinary, penalty
	}

	/**
	 * The two sides of a match, also used to select cards and result values.
	 */
	enum Actor {
		home, away;
	}
	
	Actor getActor();
	
	int getValue();
	
	void setValue(int value);
	
	Team getTeam();
	
	Integer getScorerId();
	
	Player getScorer();
	
	Player getPublicScorer();
	
	void setScorer(Player scorer);
	
	Name getName();
	
	int getScorerNumber();
	
	void setScorerNumber(int scorerNumber);
	
	void switchActor();
	
	boolean hasScorer();
	
	boolean hasPublicScorer();
	
	int getAssistPlayerId();
	
	Player getAssistPlayer();
	
	Player getPublicAssistPlayer();
	
	void setAssistPlayer(Player assistPlayer);
	
	int getAssistShirtNr();
	
	void setAssistNumber(int assistNumber);
	
	boolean hasAssistPlayer();
	
	boolean hasPublicAssistPlayer();
	
	boolean hasAssist();
	
}
