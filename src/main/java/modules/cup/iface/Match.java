/*
 * Declares the contract for a single match placed in a Round, with an integer rank inside that
 * round. It exposes the home and away sides, the winner and loser, and result flags for finished,
 * penalties and walkover. It also carries confirmation flags for phone and report, speaker
 * announcement flags, and the match report file. The Safe getters are alternatives to
 * getMatchNumber, getHomeTeam and getAwayTeam.
 */
package modules.cup.iface;

import common.name.Name;

import modules.common.iface.Entity;
import modules.cup.impl.LastEvent;
import modules.cup.wrap.CachedMatch;
import modules.cup.wrap.MatchNumber;
import modules.web.website.iface.WebFile;

public interface Match extends Entity
{
	public Round getRound();
	/**
	 * This gives the round as an int id next to the full Round object from getRound.
	 */
	public int getRoundId();
	public void setRound(Round round);
	public int getRoundRank();
	public void setRoundRank(int rank);
	
	public Name getName();
	public MatchNumber getMatchNumber();
	/**
	 * Home and away are typed as Entity, not Team, so callers cannot assume a Team here. Only
	 * getWinner and getLooser return Team.
	 */
	public Entity getHomeTeam();
	public Entity getAwayTeam();
	public boolean isHidden();
	public boolean isFinished();
	public void setFinished(boolean state);
	public Team getWinner();
	public Team getLooser();
	
	public CachedMatch getCachedMatch();
	public boolean isSimple();
	public boolean isReady();
	public Edition getEdition();
	public SubCup getSubcup();
	
	public RuleTemplate getRuleTemplate();

	public LastEvent getLastEvent();
	
	/**
	 * Huruvida matchen gick till straffar.
	 */
	public boolean isPenalties();
	public void setPenalties(boolean b);
	public boolean isWalkover();
	public void setWalkover(boolean b);
	
	public boolean isConfirmedByPhone();
	public void setConfirmedByPhone(boolean confirmedByPhone);

	public boolean isConfirmedByReport();
	public void setConfirmedByReport(boolean confirmedByReport);

	public boolean isSpeakerAnnounced();
	public void setSpeakerAnnounced(boolean speakerAnnounced);
	public boolean isSpeakerAnnouncedResult();
	public void setSpeakerAnnouncedResult(boolean speakerAnnounced);
	
	/**
	 * Hämtar matchanteckningarnas fil 
	 */
	public WebFile getMatchReport();
	/**
	 * Sätter matchanteckningarnas filreferens 
	 * @param webFile
	 */
	public void setMatchReport(WebFile webFile);
	
	/**
	 * @return matchnummerinfon även om team och match inte är bundna
	 */
	public MatchNumber getSafeMatchNumber();
	/**
	 * @return hemmalaginformationen även om team och match inte är bundna
	 */
	public Entity getSafeHomeTeam();
	/**
	 * This is the away-side counterpart of getSafeHomeTeam.
	 */
	public Entity getSafeAwayTeam();
}
