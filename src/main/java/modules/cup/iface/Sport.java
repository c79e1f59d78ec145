/*
 * Describes a sport: it has names, kind checks and lookup of a Setting by key, and it extends
 * Rules so a sport supplies rule values.
 */
package modules.cup.iface;

import common.name.Name;

import modules.common.iface.Entity;
import modules.common.iface.Language;
import modules.common.iface.Setting;

public interface Sport extends Entity, Rules {
  Name getName();

  void setName(String newName);

  String getAlphaName();

  void setAlphaName(String alphaName);

  Setting getRuleSetting(RuleTemplate.Settings setting);

  boolean isBasket();

  boolean isSoccer();

  boolean isIndividual();

  String getNameString(Language lang);

  String getNameString();

  /**
   * Takes another Sport as its reference.
   */
  void init(Sport referenceSport);
}
