/*
 * After confirmation, deletes every match in the held conference whose home and away slots both
 * hold pseudo teams with the same pseudo division id, toggles the inherit-internal-results flag
 * and runs a database function that updates the conference results.
 */
package renterio.cup.conference.actions;

import common.T;
import common.cache.Taint;

import db.Query;

import modules.cup.iface.BaseTeam;
import modules.cup.iface.Conference;
import modules.cup.iface.Match;
import modules.cup.iface.PseudoTeam;
import modules.cup.iface.TeamSlot;
import modules.cup.impl.ConferenceMatch;

import renterio.SelectionHandler;
import renterio.dialog.QuestionDialog;

/**
 * InheritInternalResultsDivisionAction toggles whether teams coming from same group use eachothers results in this group.
 */
public class InheritInternalResultsDivisionAction extends ConferenceAction {
  public InheritInternalResultsDivisionAction(SelectionHandler sh,Conference conference) {
    super(sh,conference);
  }

  /**
   * Receives the conference as its single argument and runs after the flag has been toggled.
   */
  private @Taint static final Query update = new Query(InheritInternalResultsDivisionAction.class,0,"SELECT cash.update_conferenceResults(%d)");

  public boolean fire() {
    // Only answer 0 ("Fortsätt") applies the change.
    int answer = QuestionDialog.openQuestion(T.T("Använd tidigare möten"),T.T("Om lag från samma grupp i gruppspelet också hamnar i den här gruppen, kommer resultatet i matchen de spelat i den tidigare gruppen användas också i den här gruppen.\nDessutom kommer matchen mellan dem i den här gruppen att tas bort"),T.T("Fortsätt"),T.T("Avbryt"));
    if (answer == 0) {
      for (Match m : conference.getMatches()) {
        ConferenceMatch cm = new ConferenceMatch(m);
        // Each match's home and away positions index into the conference's slot list to find the
        // team in that slot.
        BaseTeam bth  = conference.getSlots().get(cm.getHomeTeamPosition()).getTeam();
        BaseTeam bta = conference.getSlots().get(cm.getAwayTeamPosition()).getTeam();

        // Matches involving any non-pseudo team are kept.
        if (bth instanceof PseudoTeam && bta instanceof PseudoTeam) {
          PseudoTeam pth = (PseudoTeam)bth;
          PseudoTeam pta = (PseudoTeam)bta;

          // An equal pseudo division id marks both teams as coming from the same earlier group, so
          // their match here is removed, whichever way the flag is being toggled.
          if (pth.getPseudoDivisionId() == pta.getPseudoDivisionId()) {
            m.remove();
          }
        }
      }
      conference.setInheritInternalResults(!conference.getInheritInternalResults());

      update.runQuery(conference);
    }
    // True is returned even when the question is cancelled.
    return true;
  }
}
