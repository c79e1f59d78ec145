package renterio.cup.conference.actions;

import db.TransAction;

import modules.cup.iface.Conference;

import renterio.SelectionHandler;

/**
 * ConferenceAction is used as a base class all classes concerning actions on
 * conferences.
 */
public abstract class ConferenceAction extends TransAction {
  /**
   * Conference the subclass acts on; set only by the constructor and never checked for null here.
   */
  protected Conference conference;

  public ConferenceAction(SelectionHandler sh,Conference conference) {
    super(sh);
    this.conference = conference;
  }
}
