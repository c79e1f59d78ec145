/*
 * Links a tournament to its cup, edition and sub-cup, stores an optional external results URL and
 * lists categories through four separate views.
 */
package modules.cup.iface;

import common.name.Name;

import java.util.List;

import modules.common.iface.Entity;

public interface Tournament extends Entity {
  Name getName();

  Cup getCup();

  Edition getEdition();

  SubCup getSubCup();

  String getExternalResultsUrl();

  void setExternalResultsUrl(String url);

  boolean hasExternalResultsUrl();

  List<LocalCategory> getLotCategories();

  List<LocalCategory> getCompleteCategories();

  List<LocalCategory> getRegistrationCategories();

  List<LocalCategory> getAllCategories();
}
