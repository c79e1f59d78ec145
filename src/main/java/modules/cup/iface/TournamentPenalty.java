/*
 * Records a player's penalty, identified by team and shirt number. It comes from a red card or
 * from yellow cards and spans a number of matches. It carries validation status and notes, and can
 * be queried for the matches in which it is active.
 */
package modules.cup.iface;

import common.name.Name;

import java.util.Calendar;
import java.util.List;

import modules.common.iface.Entity;
import modules.cup.impl.RedCard;
import modules.cup.impl.YellowCard;

public interface TournamentPenalty extends Entity {
  RedCard getRedCard();

  List<YellowCard> getYellowCards();

  void setYellowCards(List<YellowCard> yellowCards);

  int getNumberOfMatches();

  void setNumberOfMatches(int nbrOfMatches);

  Match getMatch();

  Calendar getDate();

  Team getTeam();

  int getShirtNbr();

  boolean isValidated();

  void setValidated(boolean validated);

  String getNotes();

  void setNotes(String notes);

  /**
   * Checks one match, while getActive returns a list of matches.
   */
  boolean isActive(Match match);

  List<Match> getActive();

  boolean isFromYellowCards();

  Name getName();

  void setShirtNumber(int shirtNbr);

}
