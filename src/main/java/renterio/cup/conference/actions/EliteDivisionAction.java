/*
 * Toggles the held conference's elite setting through a SetEliteConferenceTask after a
 * target-stages dialog is confirmed, then starts the dialog's task.
 */
package renterio.cup.conference.actions;

import common.ProgressAdapter;
import common.task.TaskManager;

import modules.cup.iface.Conference;
import modules.cup.util.SetEliteConferenceTask;

import renterio.SelectionHandler;
import renterio.cup.conference.dialog.LotTargetStagesDialog;
import renterio.dialog.ActionTitleAreaDialog;

/**
 * EliteDivisionAction toggles whether a group is an elite group.
 */
public class EliteDivisionAction extends ConferenceAction {
  public EliteDivisionAction(SelectionHandler sh,Conference conference) {
    super(sh,conference);
  }

  public boolean fire() {
    ActionTitleAreaDialog dialog = new LotTargetStagesDialog(conference.getLocalCategory());
    if (dialog.open() == 0) {
      // The new value is the inverse of the current "eliteDivision" setting.
      boolean elite = !conference.getSetting("eliteDivision").isTrue();
      TaskManager.me().run(new SetEliteConferenceTask(conference,elite));

      // The dialog's task starts only after the elite change has run.
      dialog.getTask().start(new ProgressAdapter());
    }
    // True is returned even when the dialog was cancelled.
    return true;
  }
}
