/*
 * Checks before dealing whether a category's conferences have room for all its teams and, if not,
 * asks whether to generate more. The constructor queries the shortage, and open skips the question
 * when there is none. Yes opens GenerateConferencesDialog and runs its task before DealTeamsTask;
 * No deals without it; Cancel stops.
 */
package renterio.cup.conference.dialog;

import common.ProgressListener;
import common.T;
import common.task.TaskManager;

import db.DataSet;
import db.Query;

import modules.cup.iface.LocalCategory;
import modules.cup.util.DealTeamsTask;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Composite;

import renterio.dialog.CheckableTitleAreaDialog;

/**
 * Checks whether the conferences of a category have room for all its teams, optionally creates more
 * conferences, and then deals the teams.
 */
public class DealTeamsDialog extends CheckableTitleAreaDialog {

	/**
	 * The result is the number of teams in the category, stage, edition and sub-cup minus the
	 * summed size of that scope's conferences; COALESCE turns "no conferences" into 0, so 12 teams
	 * with groups of 4 and 6 give 2.
	 */
	private static final Query query01 = new Query(DealTeamsDialog.class, 1, "SELECT COUNT(*) - ( \n" +
			"	SELECT COALESCE( SUM(c.size) ,0 ) \n" +
			"		FROM cm.conferences AS c, \n" +
			"			 cm.divisions AS d \n" +
			"		WHERE c.id = d.id \n" +
			"			AND d.categoryId=%d \n" +
			"			AND d.stageId=%d \n" +
			"			AND d.editionId=%d \n" +
			"			AND d.subCupId=%d ) AS count \n" +
			"	FROM cm.view_teams AS t \n" +
			"	WHERE t.categoryId=%s \n" +
			"		AND t.stageId=%s \n" +
			"		AND t.editionId=%d \n" +
			"		AND t.subCupId=%d\n");


	private LocalCategory category;
	private int teamCount;
	private GenerateConferencesDialog dialog;
	
	public DealTeamsDialog(LocalCategory category) {
		super("dialog.conference.dealTeams", T.T("Fråga inte igen"));
		this.category = category;
		
		// The four scope values are passed twice: first for the inner sum, then for the outer team
		// filter.
		DataSet dS = query01.runQuery(category, category.getStage(), category.getEdition(), category.getSubCup(), category, category.getStage(), category.getEdition(), category.getSubCup());
		dS.next();
		teamCount = dS.getInt();
	}
	
	public int open() {
		if (teamCount > 0)
			return super.open();
		else {
			prepare(3); // NO
			return 0;
		}	
	}
	
	protected boolean doPrepare(int i) {
		switch (i) {
		case 2:
			dialog = new GenerateConferencesDialog(category);
			// Yes proceeds only when the generating dialog returns 0; No always proceeds, and
			// Cancel (id 1) never does.
			return dialog.open() == 0;
		case 3:
			return true;
		default:
			return false;	
		}
	}

	protected void init() {
		getShell().setText(T.T("Inte tillräckligt många grupper"));
		setTitle(T.T("Du har inte tillräckligt med grupper"));
		setMessage(T.T("Vill du automatiskt skapa grupper så att alla lag i kategorin får grupper?"));
	}
	
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, 2, IDialogConstants.YES_LABEL, true);
        createButton(parent, 3, IDialogConstants.NO_LABEL, false);
        createButton(parent, 1, IDialogConstants.CANCEL_LABEL, false);
	}

	protected void runTask(ProgressListener pl, int i) {
		pl.begin(T.T("Dela ut lag"), T.T("Dela ut lag mellan grupper"), 2);
		if (i == 2) {
			dialog.getTask().run(pl);
		}	
		pl.work(1);
		TaskManager.me().run(new DealTeamsTask(category));
		pl.work(1);
		pl.end(null);
	}
}
