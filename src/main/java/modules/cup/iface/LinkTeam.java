/*
 * Team linked to a division and a position there, with access to the linked team.
 */
package modules.cup.iface;

public interface LinkTeam extends BaseTeam
{
	Division getLinkDivision();

	int getLinkPosition();

	BaseTeam getLinkTeam();
}
