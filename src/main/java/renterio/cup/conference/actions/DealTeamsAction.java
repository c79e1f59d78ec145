/*
 * Deals teams into groups for the selection's initial stage, first asking for confirmation when
 * groups already exist. With createDivisions set, a dialog creates groups and deals teams, then
 * clears the single-conference flag and passes the category to the LotPart; otherwise a
 * DealTeamsTask deals teams into the existing groups inside a progress dialog.
 */
package renterio.cup.conference.actions;

import common.LocalTask;
import common.ProgressListener;
import common.T;
import common.task.TaskManager;

import db.TransAction;

import modules.cup.iface.LocalCategory;
import modules.cup.util.DealTeamsTask;

import renterio.SelectionHandler;
import renterio.cup.LotPart;
import renterio.cup.conference.dialog.DealTeamsDialog;
import renterio.dialog.ActionTitleAreaDialog;
import renterio.dialog.ProgressDialog;
import renterio.dialog.QuestionDialog;

/**
 * DealTeamsAction deals teams to groups.
 */
public class DealTeamsAction extends TransAction {
  /**
   * Chooses between the dialog path and dealing directly into existing groups.
   */
  private boolean createDivisions;
  /**
   * Receives the category only on the dialog path, after a successful run.
   */
  private LotPart pp;

  /**
   * Defaults to the dialog path.
   */
  public DealTeamsAction(SelectionHandler sh, LotPart pp) {
    this(sh,pp,true);
  }

  public DealTeamsAction(SelectionHandler sh, LotPart pp, boolean createDivisions) {
    super(sh);
    this.createDivisions = createDivisions;
    this.pp = pp;
  }

  public boolean fire() {
    // The local category always uses the edition's initial stage, not the stage currently
    // selected.
    final LocalCategory lc = sh.getLocalCategory().getLocal(sh.getSubCup(),sh.getEdition(),sh.getEdition().getInitialStage());

    // Confirmation is asked only when divisions already exist; only answer 0 ("Ja, fortsätt")
    // proceeds.
    if (!lc.getDivisions().isEmpty()) {
      int result = QuestionDialog.openQuestion(T.T("Vill du lotta klassen?"),T.T("Om du lottar klassen kommer alla lag som inte är fastlåsta byta plats.\nVill du fortsätta ändå och rensa den nuvarande lottningen?"),T.T("Ja, fortsätt"),T.T("Avbryt"));
      if (result != 0) return false;
    }

    if (createDivisions) {
      ActionTitleAreaDialog dialog = new DealTeamsDialog(lc);
      if (dialog.open() != 0) {
        return false;
      }
      ProgressDialog pd = new ProgressDialog(dialog.getTask());
      pd.open();
      pd.run();

      // Done after the progress dialog has run, and only when the dialog was confirmed.
      lc.getRuleTemplate().setSingleConference(false);

      pp.setCategory(lc.getCategory());
      return dialog.getTask().getResult();
    } else {
      // DealTeamsTask runs through the TaskManager from inside the LocalTask, so the progress
      // window stays open while it runs.
      ProgressDialog pd = new ProgressDialog(new LocalTask() {
        public void run(ProgressListener pl) {
          pl.begin(T.T("Delar ut lag"),T.T("Delar ut lag till grupperna som finns"),0);
          TaskManager.me().run(new DealTeamsTask(lc));
          pl.end(null);
        }
      });
      pd.open();
      pd.run();

      // The result comes from the wrapping LocalTask held by the progress dialog.
      return pd.getTask().getResult();
    }
  }
}
