/*
 * Dialog for building a conference of end matches from checked teams. createDialogArea wires a
 * name field, a matches-per-team spinner and a checkable team list, and their listeners keep the
 * name, vsCount and teams fields current and rerun validate, which gates OK. When OK is pressed,
 * runTask constructs a conference for the category, stores the match limit, size and name, places
 * the checked teams into its slots in order, and then regenerates the conference's matches.
 */
package renterio.cup.playoff.dialogs;

import common.ProgressListener;
import common.T;
import common.Util;
import common.sort.Weight;

import db.Query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import modules.EntityFactory;
import modules.cup.iface.BaseTeam;
import modules.cup.iface.Conference;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.MatchTeam;
import modules.cup.iface.PseudoStageTeam;
import modules.cup.iface.PseudoTeam;
import modules.cup.iface.Team;
import modules.cup.iface.TeamSlot;
import modules.cup.impl.ConferenceImpl;
import modules.cup.util.UpdateConferenceMatchesTask;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.SelectionHandler;
import renterio.async.AsyncSorter;
import renterio.dialog.ActionTitleAreaDialog;
import renterio.providers.content.EntityProvider;
import renterio.providers.label.NameableLabelProvider;

/**
 *
 * Dialog used to create a conference of end matches
 * for the selected teams
 *
 */
public class CreateEndGroupDialog extends ActionTitleAreaDialog {

	/**
	 * Lists teams of one category, stage, edition and sub-cup that have no division assigned in
	 * view_teamDivisions; the four %d slots are filled in that order.
	 */
	private static final Query getTeams = new Query(CreateEndGroupDialog.class,1,
			"SELECT * FROM cm.view_teams \n" +
			"	WHERE categoryId=%d \n" +
			"		AND stageId=%d \n" +
			"		AND editionId=%d \n" +
			"		AND subCupId=%d \n" +
			"		AND id NOT IN ( SELECT teamId FROM cm.view_teamDivisions " +
			"								 WHERE divisionId IS NOT NULL)\n"
	);

	private LocalCategory category;
	private Text nameField;
	private Spinner vsCountSpinner;
	/**
	 * Number of matches each team plays, written to the conference's matchLimit setting; it starts
	 * at 1, matching the spinner minimum.
	 */
	private int vsCount = 1;
	private String name = T.T("Avslutningsmatcher");
	/**
	 * Checked teams in the order getCheckedElements returns them; this order decides which slot
	 * each team gets in runTask.
	 */
	private List<BaseTeam> teams = new ArrayList<BaseTeam>();
	private CheckboxTableViewer teamsViewer;
	private SelectionHandler sh;

	public CreateEndGroupDialog(LocalCategory category) {
		this.category = category;
	}

	/**
	 * Must be called before the dialog opens, since createDialogArea passes sh to both providers
	 * and reads the viewer input from it.
	 */
	public void setSelectionHandler(SelectionHandler sh) {
		this.sh = sh;
	}

	protected Control createDialogArea(Composite parent) {
		createTopSeparator(parent);

		ColumnGrid cg = new ColumnGrid(parent,SWT.NONE);
		InputGrid grid = cg.createControl(InputGrid.class, SWT.NONE, false);
		cg.setLayoutData(getBodyGridData());

		nameField = grid.createInputControl(T.T("Namn på gruppen:"), Text.class, SWT.BORDER);
		nameField.setText(T.T("Avslutningsmatcher"));
		nameField.addModifyListener(new ModifyListener() {

			public void modifyText(ModifyEvent event) {
				name = nameField.getText();
				validate();
			}

		});

		vsCountSpinner = grid.createInputControl(T.T("Antal matcher/lag:"), Spinner.class, SWT.BORDER);
		vsCountSpinner.setMinimum(1);
		vsCountSpinner.addModifyListener(new ModifyListener() {

			public void modifyText(ModifyEvent event) {
				// An empty spinner text is treated as 1, so vsCount never drops to 0 while the
				// user clears the field.
				if(vsCountSpinner.getText().equals(""))
					vsCount = 1;
				else
					vsCount = Integer.parseInt(vsCountSpinner.getText());

				validate();
			}

		});

		cg.createControl(CLabel.class,SWT.CENTER,false).
			setText(T.T("Vilka lag ska vara i gruppen:"));

		// The team rows come from the getTeams query through an EntityProvider, and the input is
		// the handler's local category, which supplies the query's filters.
		teamsViewer = cg.createViewer(CheckboxTableViewer.class, SWT.BORDER, true);
		teamsViewer.setContentProvider(new EntityProvider<BaseTeam>(
				BaseTeam.class,getTeams,sh
		));
		teamsViewer.setLabelProvider(new NameableLabelProvider(
				"<*'baseTeam_simple'*><'rank' post=')' pre=' ('>" +
				"<'area.name' post=')' pre=' ('>",
				teamsViewer,sh
		));
		teamsViewer.setInput(sh.getLocalCategory());
		teamsViewer.addCheckStateListener(new ICheckStateListener() {

			public void checkStateChanged(CheckStateChangedEvent event) {
				// Rebuilds the whole list from the currently checked rows on every change, rather
				// than adding or removing the one changed row.
				teams = common.Util.convertList(Arrays.asList(teamsViewer.getCheckedElements()));
				validate();
			}

		});

		teamsViewer.setSorter(new AsyncSorter() {

		// Builds each row's sort weight from its concrete kind: the class name, a name string,
		// then two ranks, so a Team uses its name and suffix, while pseudo, match and stage teams
		// use place or round ranks with an empty name.
		public Weight getWeight(Object object) {
			BaseTeam bt = (BaseTeam)object;

			if(bt instanceof Team) {
				Team t = (Team)bt;
				return new Weight(
					Team.class.toString(),
					t.getName().get("name"),
					t.suffix(),
					0
				);

			}else if(bt instanceof PseudoTeam){
				PseudoTeam pt = (PseudoTeam)bt;
				return new Weight(
						PseudoTeam.class.toString(),
						"",
						pt.getPseudoPlace(),
						((Conference) pt.getPseudoDivision()).rank()
				);

			}else if(bt instanceof MatchTeam){
				MatchTeam mt = (MatchTeam)bt;
				return new Weight(
						MatchTeam.class.toString(),
						"",
						mt.getMatch().getRound().rank(),
						mt.getMatch().getRoundRank()
				);

			}else if(bt instanceof PseudoStageTeam){
				PseudoStageTeam pst = (PseudoStageTeam)bt;
				return new Weight(
						PseudoStageTeam.class.toString(),
						"",
						pst.getResultRank(),
						pst.getConferenceRank()
				);

			}else{
				// Any other BaseTeam kind gets one fixed weight, so such rows compare as equal to
				// each other.
				return new Weight("Class","Name",0,0);

			}

		}

	});

		getShell().setText(T.T("Skapa avslutningsgrupp"));
		setTitle(T.T("Skapa en ny avslutningsgrupp"));
		setMessage(T.T("Skapa en ny avslutningsgrupp med de valda lagen\n" +
				"och välj hur många avslutningsmatcher lagen ska spela"));
		return null;
	}

	/**
	 * Checks run in order and only the first failure is shown: with one checked team the
	 * team-count message wins even if the name is empty as well; OK (button 0) is enabled only
	 * when both checks pass.
	 */
	public void validate() {
		if(teams.size()<2) {
			setErrorMessage(T.T("Gruppen måste minst ha 2 lag"));
			this.getButton(0).setEnabled(false);

		}else if(name.isEmpty()){
			setErrorMessage(T.T("Gruppen måste ha ett namn"));
			this.getButton(0).setEnabled(false);

		}else{
			setErrorMessage(null);
			this.getButton(0).setEnabled(true);

		}

	}

	protected boolean doPrepare(int buttonId) {
		if(buttonId == Dialog.OK)
			return true;
		else
			return false;
	}

	/**
	 * Focuses the name field and selects its default text so typing replaces it.
	 */
	protected void init() {
		nameField.setFocus();
		nameField.setSelection(0, nameField.getText().length());
	}


	/**
	 * Reports 4 units to the listener but works only 2 before ending, and then passes the same
	 * listener on to the match update.
	 */
	protected void runTask(ProgressListener pl, int option) {
		pl.begin(T.T("Skapa grupp"), T.T("Skapa en ny grupp"),4);
		Conference c = EntityFactory.construct(
				ConferenceImpl.class,
				category.getId(),
				category.getStage(),
				category.getEdition(),
				category.getSubCup()
		);

		pl.work(1);

		c.getSetting("matchLimit").set(vsCount);
		// The size is set before getSlots is read; the loop relies on the slot list holding at
		// least teams.size() entries. For example, with three checked teams, slots 0, 1 and 2
		// receive teams 0, 1 and 2.
		c.setSize(teams.size());
		c.setName(name);

		pl.work(1);

		List<TeamSlot> slots = c.getSlots();
		for(int j=0;j < teams.size();j++)
			slots.get(j).setTeam(teams.get(j));

		// The creation progress is closed before updateMatches reuses the same listener to build
		// the conference's matches from the filled slots and match limit.
		pl.end(null);

		UpdateConferenceMatchesTask.updateMatches(c,pl);

	}

}
