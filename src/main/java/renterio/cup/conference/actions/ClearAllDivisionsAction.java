/*
 * Asks for confirmation, then runs one database function inside a progress dialog to clear
 * unlocked teams from the groups of the current selection.
 */
package renterio.cup.conference.actions;

import common.LocalTask;
import common.ProgressListener;
import common.T;
import common.cache.Taint;

import db.Query;
import db.TransAction;

import renterio.SelectionHandler;
import renterio.dialog.ProgressDialog;
import renterio.dialog.QuestionDialog;

/**
 * ClearAllDivisionsAction removes all unlocked teams from all groups.
 */
public class ClearAllDivisionsAction extends TransAction {
  public ClearAllDivisionsAction(SelectionHandler sh) {
    super(sh);
  }

  /**
   * The first SQL argument is fixed at 0; the four placeholders are filled in order with category,
   * stage, edition and sub-cup from the selection handler.
   */
  private @Taint static final Query removeUnlockedTeams = new Query(ClearAllDivisionsAction.class,1,"SELECT cm.delete_unlockedTeams(0, %d,%d,%d,%d)");

  public boolean fire() {
    // Only answer 0 ("Ja") proceeds; any other answer returns false.
    int answer = QuestionDialog.openQuestion(T.T("Rensa alla grupper"),T.T("Forsätter du kommer alla grupper att rensas på sina lag som inte är fastlåsta.\nVill du fortsätta?"),T.T("Ja"),T.T("Nej"));
    if (answer != 0) return false;

    // The query is wrapped in a LocalTask so the ProgressDialog can run it, and it reports a total
    // of 0 work units.
    ProgressDialog pd = new ProgressDialog(new LocalTask() {
      public void run(ProgressListener pl) {
        pl.begin(T.T("Rensar grupper"),T.T("Rensar grupper"),0);
        removeUnlockedTeams.runQuery(sh.getCategory(),sh.getStage(),sh.getEdition(),sh.getSubCup());
        pl.end(null);
      }
    });
    pd.open();
    pd.run();
    // True is returned whether or not the query removed anything.
    return true;
  }
}
