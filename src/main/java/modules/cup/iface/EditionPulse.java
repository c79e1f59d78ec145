/*
 * Entity tied to a single edition, reachable through getEdition.
 */
package modules.cup.iface;

import modules.common.iface.Entity;

public interface EditionPulse extends Entity
{
	Edition getEdition();
}
