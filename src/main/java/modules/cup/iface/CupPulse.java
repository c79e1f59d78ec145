/*
 * Entity tied to a single cup, reachable through getCup.
 */
package modules.cup.iface;

import modules.common.iface.Entity;

public interface CupPulse extends Entity
{
	Cup getCup();
}
