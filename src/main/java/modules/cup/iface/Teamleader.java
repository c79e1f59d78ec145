/*
 * Holds the name, email, phone and role of a team's leader, each readable and settable, and links
 * back to the owning team.
 */
package modules.cup.iface;

import common.name.Name;

import modules.common.iface.Entity;
import modules.regman.impl.forms.team.TeamTeamleaderSubFormImpl;

public interface Teamleader extends Entity {
  Team getTeam();

  Name getName();

  String getNameString();

  void setName(String name);

  String getEmail();

  void setEmail(String email);

  String getPhone();

  void setPhone(String phone);

  TeamTeamleaderSubFormImpl.TeamLeaderRoles getRole();

  void setRole(TeamTeamleaderSubFormImpl.TeamLeaderRoles role);
}
