/*
 * Edits a team's rank setting. The field takes digits through VerifyNumberListener, and each
 * change runs the cached conflict query to warn when another team in the same grouping already
 * holds that rank. The warning never disables OK. runTask stores the last entered text as the
 * team's "rank" setting.
 */
package renterio.dialog;

import common.ProgressListener;
import common.T;
import common.cache.Cached;
import common.cache.Taints;

import db.Query;

import modules.cup.iface.BaseTeam;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

import renterio.InputGrid;
import renterio.verifiers.VerifyNumberListener;

public class ChangeTeamRankDialog extends ActionTitleAreaDialog {

	BaseTeam team;
	private String rank;
	private Text rankField;

	/**
	 * %d receives the edited team's id and %s the typed rank. A row is another team (t2.id !=
	 * t1.id) in the same stage, edition, subcup and category whose 'rank' setting equals the text.
	 * The cache is keyed on the general and settings taints.
	 */
	@Cached({Taints.general, Taints.settings}) private static final Query conflict = new Query(
			ChangeTeamRankDialog.class,
			1,
			" SELECT t1.* FROM cm.view_teams AS t1, cm.baseTeams AS t2, settings AS s1" +
			"\tWHERE t2.id = %d AND t2.stageId = t1.stageId AND" +
			"\t\tt1.editionId = t2.editionId AND" +
			"\t\tt1.subcupId = t2.subcupId AND" +
			"\t\tt1.categoryId = t2.categoryId AND" +
			"\t\tt1.id = s1.entityId AND" +
			"\t\ts1.name = 'rank' AND" +
			"\t\t'%s' = s1.value AND t2.id != t1.id");

	public ChangeTeamRankDialog(BaseTeam team) {
		this.team = team;
	}

	protected Control createDialogArea(Composite parent) {
		createTopSeparator(parent);
		InputGrid grid = new InputGrid(parent,SWT.NONE);
		grid.setLayoutData(getBodyGridData());
		rankField = grid.createInputControl(T.T("Ranking:"), Text.class, SWT.BORDER);
		rankField.addVerifyListener(new VerifyNumberListener());
		rankField.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				rank = rankField.getText().trim();
				// "0" and empty skip the lookup, so any number of teams may share rank 0 or no
				// rank without a warning.
				if(rank.equals("0") || rank.equals(""))
					setErrorMessage(null);
				else {
					// The team and the typed rank fill the query's placeholders; a returned entity
					// is a team that already holds this rank, and its name and suffix go into the
					// warning.
					BaseTeam bt = (BaseTeam)conflict.getEntity(team, rank);
					if(bt != null)
						setErrorMessage(T.T("X har redan Y som ranking!", bt.getName().format("<'name'> <'suffix'>"), rank));
					else 
						setErrorMessage(null);
				}
			}
		});

		getShell().setText(T.T("Byt ranking"));
		setTitle(T.T("Byt ranking på lag"));
		setMessage(T.T("Byt ranking på det valda laget"));

		return null;
	}

	protected boolean doPrepare(int mode) {
		if(mode == Dialog.OK)
			return true;
		else return false;		
	}

	protected void init() {
		// SWT's setText fires the modify listener, so rank is set and checked even if the user
		// never types; for example, rank 3 becomes "3".
		rankField.setText("" + team.getRank());
	}
	
	protected void runTask(ProgressListener listener, int mode) {
		// Stores the text from the last modify event, not a parsed number.
		team.getSetting("rank").set("" + rank);
	}
}
