/*
 * Fills or refills a playoff ladder by running a lottery over a chosen list of teams. open loads
 * the category's free teams and the teams already in the playoff, and shows the radio choice only
 * when both lists are non-empty; otherwise it prepares the task directly. runTask picks the list,
 * using placed teams alone or placed plus free teams when useAll is set. If the cup uses the
 * lodging schedule module, it clears the playoff and hands the list to the lodging lotter;
 * otherwise it uses the standard lotter.
 */
package renterio.cup.playoff.dialogs;

import algorithm.playoff.LodgingPlayoffLotter;
import algorithm.playoff.StandardPlayoffLotter;

import common.ProgressListener;
import common.T;
import common.cache.Taint;

import db.Query;

import java.util.ArrayList;
import java.util.List;

import modules.cup.iface.BaseTeam;
import modules.cup.iface.Cup;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.Playoff;
import modules.cup.impl.LocalCategoryImpl;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import renterio.ColumnGrid;
import renterio.dialog.ActionTitleAreaDialog;

public class GeneratePlayoffDialog extends ActionTitleAreaDialog {

	/**
	 * Teams already linked to the given playoff through rel_playoffteams.
	 */
	public static final Query getUsedTeams = new Query(GeneratePlayoffDialog.class,1,
		"SELECT t.* FROM cm.view_teams AS t, cm.rel_playoffteams AS pt" +
		"\n\tWHERE pt.teamId = t.id AND pt.playoffId = %d" +
		"\n\t\n");

	/**
	 * Clears the given playoff through a database function; only the lodging path runs it before
	 * lotting.
	 */
	@Taint
	public static final Query clear = new Query(GeneratePlayoffDialog.class,2,
		"SELECT cm.clear_playoff(0,%d)\n");

	private LocalCategory category;
	private Playoff playoff;
	private Button all;
	private Button some;
	private boolean useAll;
	private List<BaseTeam> allTeams = new ArrayList<>();
	private List<BaseTeam> someTeams = new ArrayList<>();

	public GeneratePlayoffDialog(LocalCategory category, Playoff playoff) {
		this.category = category;
		this.playoff = playoff;
	}

	@Override
	public int open() {
		// Both lists are loaded before deciding whether to show the dialog, and runTask later
		// reads these same lists.
		allTeams = LocalCategoryImpl.query_getFreeTeams.getEntities(BaseTeam.class, category,
			category.getSubCup(), category.getEdition(), category.getStage());
		someTeams = getUsedTeams.getEntities(BaseTeam.class, playoff);

		// Only ask when both free and already placed teams exist
		if (allTeams.size()>0 && someTeams.size()>0)
			return super.open();
		else
			return prepare(0) ? Dialog.OK : Dialog.CANCEL;
	}

	@Override
	protected Control createDialogArea (Composite parent) {
		createTopSeparator(parent);

		ColumnGrid body = new ColumnGrid(parent,0);

		ColumnGrid grid = body.createControl(ColumnGrid.class, 0, false);

		some = grid.createControl(Button.class, SWT.RADIO, false);
		some.setText(T.T("Bara de lagen som redan ligger i slutspelsträdet"));
		some.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent event) {}
			public void widgetSelected(SelectionEvent event) {
				// Whichever radio fires sets useAll, so deselecting this one gives true and
				// selecting it gives false.
				useAll = !some.getSelection();
			}
		});

		all = grid.createControl(Button.class, SWT.RADIO, false);
		all.setText(T.T("Alla lediga lag"));
		all.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent event) {}
			public void widgetSelected(SelectionEvent event) {
				useAll = all.getSelection();
			}
		});

		body.createControl(Composite.class, 0, true);

		getShell().setText(T.T("Vilka lag skall användas"));
		setTitle(T.T("Generera slutspelsstege"));
		setMessage(T.T("Välj vilka lag som skall användas till slutspelsstegen"));

		return body;
	}

	@Override
	protected boolean doPrepare(int index) {
		switch (index) {
		case 0:  return true;
		default: return false;
		}
	}

	@Override
	protected void init() {
		// Defaults to using only the already placed teams, which matches useAll's initial false.
		some.setSelection(true);
		all.setSelection(false);
	}

	@Override
	protected void runTask(ProgressListener progress, int workAmount) {
		progress.begin(T.T("Generera om slutspel"),T.T("Genererar om slutspel"),2);
		progress.work(1);
		List<BaseTeam> teams;

		// If no team is placed yet, the free teams are used, and if no team is free, the placed
		// ones are used; only when both exist does useAll decide.
		if (someTeams.size()==0) 		teams = allTeams;
		else if (allTeams.size()==0)	teams = someTeams;
		else {
			if( useAll ) {
				teams = someTeams;
				// teams is the same list object as someTeams, so addAll appends to the list loaded
				// in open. Placed teams come first: 3 placed and 5 free give 8 teams.
				teams.addAll(allTeams);
			}
			else teams = someTeams;
		}

		// Only the lodging lotter is preceded by clearing the playoff.
		if (category.getCup().uses(Cup.Modules.lodgingSchedule)){
			clear.runQuery(playoff);
			new LodgingPlayoffLotter().execute(playoff,teams,category, progress);
		}
		else
			new StandardPlayoffLotter().execute(playoff,teams,category, progress);

		progress.work(2);
		progress.end(null);
	}
}
