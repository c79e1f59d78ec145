/*
 * Extends BaseTeam with a registration club, numeric suffix, rank, nation, leaders, players and
 * links to the corresponding team in other editions.
 */
package modules.cup.iface;

import java.util.List;

import modules.common.iface.Nation;
import modules.regman.wrap.team.TeamSubPostWrapper;

public interface Team extends BaseTeam, Comparable {
  @Override
  RegistrationClub getRegClub();

  void setRegClub(RegistrationClub regClub);

  int suffix();

  void setSuffix(int suffix);

  boolean isSuffixed();

  /**
   * Unlike the void setters, this one returns a boolean result.
   */
  boolean setName(String nameString);

  void setRank(int rank);

  public Nation getNation();

  List<Teamleader> getTeamleaders();

  List<Player> getPlayers();

  List<Team> getCorrespondingTeam(Edition edition);

  TeamSubPostWrapper getSubPostWrapper();
}
