package renterio.cup.playoff.dialogs;

import common.ProgressListener;
import common.T;
import common.Util;
import common.cache.Taint;

import db.Query;

import modules.cup.iface.Division;
import modules.cup.iface.Match;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;

import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.dialog.ActionTitleAreaDialog;

/**
 * Sets which final place in the edition the winner and the loser of each given playoff match
 * get (for a final and its bronze match: 1 and 2, 3 and 4). Place 0 gives the team no place.
 */
public class SetEditionRank extends ActionTitleAreaDialog {

	@Taint
	private static final Query removeRank = new Query(SetEditionRank.class, 0,
			"DELETE FROM cm.rel_editionRanking WHERE editionId = %d AND categoryId = %d AND subcupId = %d AND stageId = %d" +
			" AND ((matchId = %d AND status = '%s') OR rank = %d)");

	@Taint
	private static final Query addRank = new Query(SetEditionRank.class, 1,
			"INSERT INTO cm.rel_editionRanking (editionId, categoryId, subcupId, stageId, matchId, status, rank)" +
			" VALUES (%d, %d, %d, %d, %d, '%s', %d)");

	private static final String[] STATUS = { "win", "loss" };

	private Match[] matches;
	private Spinner[][] spinners;
	private int[][] ranks;

	public SetEditionRank(Match... matches) {
		this.matches = matches;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		createTopSeparator(parent);
		ColumnGrid grid = new ColumnGrid(parent, SWT.NONE);
		grid.setLayoutData(getBodyGridData());
		InputGrid input = grid.createControl(InputGrid.class, SWT.NONE, false);
		spinners = new Spinner[matches.length][2];
		for (int i = 0; i < matches.length; i++) {
			String name = matches[i].getName().format("<*'round_simple' format='source(round)'*>");
			String[] values = { matches[i].getName().get("w"), matches[i].getName().get("l") };
			for (int j = 0; j < 2; j++) {
				Spinner spinner = input.createInputControl(j == 0 ? T.T("Vinnaren i X:", name) : T.T("Förloraren i X:", name),
						Spinner.class, SWT.BORDER);
				spinner.setMinimum(0);
				spinner.setMaximum(1000);
				spinner.setSelection(Util.isNumeric(values[j]) ? Util.toInt(values[j]) : 2 * i + j + 1);
				spinners[i][j] = spinner;
			}
		}
		return null;
	}

	@Override
	protected void init() {
		getShell().setText(T.T("Ställ in ranking"));
		setTitle(T.T("Placering i turneringen"));
		setMessage(T.T("Vilken placering får vinnaren och förloraren? 0 ger ingen placering."));
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected boolean doPrepare(int buttonId) {
		if (buttonId != IDialogConstants.OK_ID) {
			return false;
		}
		// The spinners are read here, on the UI thread; the task writes them.
		ranks = new int[matches.length][2];
		for (int i = 0; i < matches.length; i++) {
			for (int j = 0; j < 2; j++) {
				ranks[i][j] = spinners[i][j].getSelection();
			}
		}
		return true;
	}

	@Override
	protected void runTask(ProgressListener pl, int buttonId) {
		for (int i = 0; i < matches.length; i++) {
			Division d = matches[i].getRound().getDivision();
			for (int j = 0; j < 2; j++) {
				removeRank.executeQuery(d.getEdition(), d.getCategoryId(), d.getSubCup(), d.getStage(), matches[i], STATUS[j], ranks[i][j]);
				if (ranks[i][j] > 0) {
					addRank.executeQuery(d.getEdition(), d.getCategoryId(), d.getSubCup(), d.getStage(), matches[i], STATUS[j], ranks[i][j]);
				}
			}
		}
	}
}
