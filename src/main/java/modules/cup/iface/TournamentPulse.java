/*
 * Entity that refers to exactly one Tournament.
 */
package modules.cup.iface;

import modules.common.iface.Entity;

public interface TournamentPulse extends Entity {
  Tournament getTournament();
}
