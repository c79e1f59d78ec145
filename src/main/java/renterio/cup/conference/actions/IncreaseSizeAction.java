/*
 * Grows the held conference by one slot after a target-stages dialog is confirmed, adds a pseudo
 * team at the new last rank for playoff stages without a match limit, then starts the dialog's
 * task.
 */
package renterio.cup.conference.actions;

import common.ProgressAdapter;

import modules.EntityFactory;
import modules.cup.iface.Conference;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.PseudoTeam;
import modules.cup.iface.Stage;
import modules.cup.impl.PseudoTeamImpl;

import renterio.SelectionHandler;
import renterio.cup.conference.dialog.LotTargetStagesDialog;
import renterio.dialog.ActionTitleAreaDialog;

/**
 * IncreaseSizeAction increases number of teams that are supposed to be in the group.
 */
public class IncreaseSizeAction extends ConferenceAction {
  public IncreaseSizeAction(SelectionHandler sh,Conference conference) {
    super(sh,conference);
  }

  public boolean fire() {
    ActionTitleAreaDialog dialog = new LotTargetStagesDialog(conference.getLocalCategory());
    if (dialog.open() != 0) {
      return false;
    }

    // The size is changed only after the dialog returns 0.
    conference.setSize(conference.size()+1);

    // The pseudo team is added only when the stage is a playoff and the "matchLimit" setting has
    // no value.
    if (conference.getStage().getType() == Stage.StageType.playoff && !conference.getSetting("matchLimit").hasValue()) {
      LocalCategory category = conference.getLocalCategory();
      // Rank equals the new size, so growing from 4 to 5 creates the pseudo team at rank 5, the
      // same rank DecreaseSizeAction would remove.
      PseudoTeam pteam = EntityFactory.construct(PseudoTeamImpl.class,conference,conference.size(),category,category.getEdition(),category.getSubCup());
      // The pseudo team takes the local category's stage.
      pteam.setStage(category.getStage());
    }

    dialog.getTask().start(new ProgressAdapter());
    return dialog.getTask().getResult();
  }
}
