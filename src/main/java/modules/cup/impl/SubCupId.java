/*
 * Stands for a sub-cup known only by its id: getId returns the number given to the constructor,
 * getCup, getSport and the settings return null, equals always returns false, and setSport and
 * remove do nothing.
 */
package modules.cup.impl;

import common.name.Name;

import modules.common.EntityTable;
import modules.common.iface.Entity;
import modules.common.iface.Setting;
import modules.cup.iface.Cup;
import modules.cup.iface.Sport;
import modules.cup.iface.SubCup;

@EntityTable("cm.subCups")
public class SubCupId implements SubCup {
   private int id;
   public SubCupId(int id) { this.id = id; }
   
@Override public boolean equals(Entity e) { return false; }
@Override public int getId() { return id; }
@Override public Setting getSetting(String key) { return null; }
@Override public Setting getSetting(Enum   key) { return null; }
@Override public void remove() {}

@Override public Cup getCup()   { return null; }
@Override public Sport getSport() { return null; }
@Override public void setSport(Sport sport) {}
@Override public Name getName() { return getSport().getName(); }
}
