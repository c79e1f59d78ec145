/*
 * Toggles whether the held conference inherits results from earlier stages and then runs a
 * database function that updates the conference results, with no dialog.
 */
package renterio.cup.conference.actions;

import common.cache.Taint;

import db.Query;

import modules.cup.iface.Conference;

import renterio.SelectionHandler;

/**
 * InheritResultsDivisionAction toggles whether a group uses results from earlier stages when
 * calculating position.
 */
public class InheritResultsDivisionAction extends ConferenceAction {
  public InheritResultsDivisionAction(SelectionHandler sh,Conference conference) {
    super(sh,conference);
  }

  /**
   * Takes the conference as its single argument.
   */
  private @Taint static final Query update = new Query(InheritResultsDivisionAction.class,0,"SELECT cash.update_conferenceResults(%d)");

  public boolean fire() {
    // The flag flips without asking for confirmation, so each call reverses the previous one.
    conference.setInheritResults(!conference.getInheritResults());

    update.runQuery(conference);
    return true;
  }
}
