/*
 * Walks every rank position of the held conference and, for each position whose transition into a
 * later stage is of type link, constructs a LinkTeam and assigns it to that target stage.
 */
package renterio.cup.conference.actions;

import modules.EntityFactory;
import modules.cup.iface.Conference;
import modules.cup.iface.LinkTeam;
import modules.cup.iface.LocalCategory;
import modules.cup.impl.LinkTeamImpl;
import modules.cup.impl.Transitions;

import renterio.SelectionHandler;

/**
 * CreateLinkTeamsAction creates link teams between different stages.
 */
public class CreateLinkTeamsAction extends ConferenceAction {
  public CreateLinkTeamsAction(SelectionHandler sh, Conference c) {
    super(sh,c);
  }

  public boolean fire() {
    LocalCategory lCat = conference.getLocalCategory();

    // Ranks are 1-based: for a conference of size 4, i runs 0 to 3 and ranks 1 to 4 are checked.
    for (int i=0;i<conference.size();++i) {
      Transitions.StageLink targetStage = (new Transitions(conference.getStage())).getTarget(conference,i+1);
      // A null target means that rank has no transition; other transition types are skipped.
      if (targetStage != null && targetStage.getTransitionType() == Transitions.StageLink.TransitionType.link) {
        LinkTeam lTeam = EntityFactory.construct(LinkTeamImpl.class,conference,i+1,lCat,lCat.getEdition(),lCat.getSubCup());
        lTeam.setStage(targetStage.getTargetStage());
      }
    }
    // True is returned even when no link team was created.
    return true;
  }
}
