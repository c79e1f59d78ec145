/*
 * Shrinks the held conference by one slot after a target-stages dialog is confirmed, removes the
 * pseudo team at the old last rank for playoff stages, then starts the dialog's task.
 */
package renterio.cup.conference.actions;

import common.ProgressAdapter;

import modules.cup.iface.Conference;
import modules.cup.iface.PseudoTeam;
import modules.cup.iface.Stage;
import modules.cup.impl.PseudoTeamImpl;

import org.eclipse.swt.widgets.MenuItem;

import renterio.SelectionHandler;
import renterio.cup.conference.dialog.LotTargetStagesDialog;
import renterio.dialog.ActionTitleAreaDialog;

/**
 * DecreaseSizeAction decreases nuber of clubs in a group.
 */
public class DecreaseSizeAction extends ConferenceAction {
  public DecreaseSizeAction(SelectionHandler sh, Conference c, MenuItem control) {
    super(sh,c);

    // The menu item is enabled only for sizes above 1, so a one-slot group cannot be shrunk from
    // it; this is checked only at construction.
    if (c.size()<=1) {
      control.setEnabled(false);
    } else {
      control.setEnabled(true);
    }
  }

  public boolean fire() {
    ActionTitleAreaDialog dialog = new LotTargetStagesDialog(conference.getLocalCategory());
    if (dialog.open() != 0) {
      return false;
    }

    // The size is changed only after the dialog returns 0.
    conference.setSize(conference.size()-1);

    if (conference.getStage().getType() == Stage.StageType.playoff) {
      // After the decrement, size+1 is the old last rank: a size of 5 becomes 4, so the pseudo
      // team at rank 5 is removed, if one exists.
      PseudoTeam pteam = PseudoTeamImpl.byConferenceAndRank(conference,conference.size()+1);
      if (pteam != null) pteam.remove();
    }

    dialog.getTask().start(new ProgressAdapter());
    return dialog.getTask().getResult();
  }
}
