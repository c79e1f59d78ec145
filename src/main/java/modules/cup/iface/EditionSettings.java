/*
 * Scheduling settings of an edition: for each arrival method, a delay in minutes and whether
 * arrival info is used; for player, leader and other team dependencies, whether each is used and
 * its rest value. The TeamDependence-keyed methods read a dependency's use flag and rest value by
 * kind.
 */
package modules.cup.iface;

import modules.common.iface.Entity;
import modules.regman.iface.TeamDependence;
import modules.regman.impl.ArrivalMethod;

public interface EditionSettings extends Entity
{
	Edition getEdition();

	int getArrivalDelay(ArrivalMethod type);
	void setArrivalDelay(ArrivalMethod type, int minutes);
	boolean isArrivalInfoUsedInSchedule(ArrivalMethod type);
	void setArrivalInfoUsedInSchedule(ArrivalMethod type, boolean isUsed);

	boolean isPlayerTeamDependenciesUsedInSchedule();
	boolean isLeaderTeamDependenciesUsedInSchedule();
	boolean isOtherTeamDependenciesUsedInSchedule();

	void setPlayerTeamDependenciesUsedInSchedule(boolean isUsed);
	void setLeaderTeamDependenciesUsedInSchedule(boolean isUsed);
	void setOtherTeamDependenciesUsedInSchedule(boolean isUsed);

	int getPlayerTeamDependencyRest();
	int getLeaderTeamDependencyRest();
	int getOtherTeamDependencyRest();

	void setPlayerTeamDependencyRest(int teamDependencyRest);
	void setLeaderTeamDependencyRest(int teamDependencyRest);
	void setOtherTeamDependencyRest(int teamDependencyRest);

	boolean isTeamDependenciesUsedInSchedule(TeamDependence type);
	int getTeamDependencyRest(TeamDependence type);
}
