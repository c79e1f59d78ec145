/*
 * Wraps one BaseTeam in a conference position, with a lock flag and a conference rank.
 */
package modules.cup.iface;

import common.EntityWrapper;

public interface TeamSlot extends EntityWrapper<BaseTeam> {
  BaseTeam getTeam();

  void setTeam(BaseTeam team);

  boolean isLocked();

  void lock(boolean value);

  Conference getConference();

  int getConferenceRank();

  boolean equals(TeamSlot t);

  int getTeamId();
}
