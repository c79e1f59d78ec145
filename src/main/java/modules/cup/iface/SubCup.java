/*
 * Names a sub-competition within a cup and links it to an editable Sport.
 */
package modules.cup.iface;

import common.name.Name;

import modules.common.iface.Entity;

public interface SubCup extends Entity {
  Cup getCup();

  Sport getSport();

  void setSport(Sport newSport);

  Name getName();
}
