/*
 * Builds the form that fills a CreatePlayoffTask's parameters for a new ladder. The form holds a
 * name, a choice between generating the ladder from loose teams, picking teams by hand or starting
 * empty, and a checkbox list of the category's free teams. Each widget's listener writes its value
 * straight into the inherited parameters object, so the parameters track every edit as it happens.
 * doCreateDialogArea builds all widgets first and then calls init, which pre-fills the name and
 * runs a database query to decide whether generating is possible at all.
 */
package renterio.cup.playoff.dialogs;

import common.T;
import common.Util;
import common.sort.Weight;

import db.Query;

import java.util.List;

import modules.cup.iface.BaseTeam;
import modules.cup.iface.Conference;
import modules.cup.iface.MatchTeam;
import modules.cup.iface.PseudoStageTeam;
import modules.cup.iface.PseudoTeam;
import modules.cup.iface.Team;
import modules.cup.tasks.CreatePlayoffTask;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.async.AsyncSorter;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.tasks.UserTaskDialog;

public class CreatePlayoffUserTaskDialog extends UserTaskDialog<CreatePlayoffTask.CreatePlayoffTaskParameters> {
	
	private Text nameField;
	private Button generateButton;
	private Button selectButton;
	private Button emptyButton;
	private CheckboxTableViewer teamViewer;
	/**
	 * Selects teams of one category, stage, edition and sub-cup that belong to no division. The
	 * four %d slots take the four arguments passed in init, in the same order. Only the size of
	 * the result is used, to decide which radio starts selected.
	 */
	private static final Query getTeams = new Query(CreatePlayoffUserTaskDialog.class, 1,
		"SELECT * FROM cm.view_teams " +
		"\n\tWHERE categoryId=%d " +
		"\n\t\tAND stageId=%d " +
		"\n\t\tAND editionId=%d " +
		"\n\t\tAND subCupId=%d " +
		"\n\t\tAND id NOT IN ( SELECT teamId FROM cm.view_teamDivisions " +
		"\t\t\t\t\t\t\t\t WHERE divisionId IS NOT NULL)" +
		"\n");

	@Override
	protected Control doCreateDialogArea (Composite parent) {
		ColumnGrid body = new ColumnGrid(parent,0);

		InputGrid grid = body.createControl(InputGrid.class,0,false);
		nameField = grid.createInputControl(T.T("Namn:"), Text.class, SWT.BORDER);
		nameField.setText("");
		nameField.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent event) {
				// The value is trimmed, so leading or trailing spaces never become part of the
				// ladder name.
				parameters.name = nameField.getText().trim();
			}
		});

		ColumnGrid cg = body.createControl(ColumnGrid.class, 0, false);

		generateButton = cg.createControl(Button.class, SWT.RADIO, false);
		generateButton.setText(T.T("Generera stege automatiskt med de lag som finns lösa utan stege"));
		generateButton.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent event) { }
			public void widgetSelected(SelectionEvent event) {
				parameters.generate = generateButton.getSelection();
			}
		});

		selectButton = cg.createControl(Button.class, SWT.RADIO, false);
		selectButton.setText(T.T("Välj vilka lag som ska vara med nedan:"));
		selectButton.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent event) { }
			public void widgetSelected(SelectionEvent event) {
				parameters.select = selectButton.getSelection();
				// The team table is only usable while manual selection is chosen. Picking another
				// radio in the group deselects this one, which fires this listener again with
				// false and disables the table.
				teamViewer.getControl().setEnabled(parameters.select);
			}
		});

		emptyButton = cg.createControl(Button.class, SWT.RADIO, false);
		emptyButton.setText(T.T("Lägg till en tom stege"));

		teamViewer = cg.createViewer(CheckboxTableViewer.class, SWT.BORDER, false, 250);
		teamViewer.setContentProvider(new ListContentProvider());
		teamViewer.setLabelProvider(new NameableLabelProvider("<*'baseTeam_simple'*>",teamViewer, parameters.category.getEdition(),parameters.category.getSubCup()));
		teamViewer.setInput(parameters.category.getFreeTeams());
		// The parameters start with every free team, matching the all-checked state set next, so
		// leaving the checkboxes alone means all teams take part.
		parameters.teams = parameters.category.getFreeTeams();
		teamViewer.setAllChecked(true);
		teamViewer.addCheckStateListener(new ICheckStateListener() {
			public void checkStateChanged(CheckStateChangedEvent event) {
				// Rebuilds the list from the checked rows on every toggle, so parameters.teams
				// always equals the current checked set.
				parameters.teams = Util.toList(teamViewer.getCheckedElements());
			}
		});
		// Each row gets a weight whose first part is its concrete class name and whose other parts
		// depend on the kind. For example, a PseudoTeam for place 2 in a conference of rank 1 gets
		// (PseudoTeam class, "", 2, 1), and a real Team gets its name and suffix.
		teamViewer.setSorter(new AsyncSorter() {
			public Weight getWeight(Object object) {
				BaseTeam bt = (BaseTeam)object;
				if (bt instanceof Team) {
					Team t = (Team) bt;
					return new Weight(Team.class.toString(), t.getName().get("name"), t.suffix(), 0);
				}
				else if (bt instanceof PseudoTeam) {
					PseudoTeam pt = (PseudoTeam) bt;
					return new Weight(PseudoTeam.class.toString(), "", pt.getPseudoPlace(), ((Conference)pt.getPseudoDivision()).rank());
				}
				else if (bt instanceof MatchTeam) {
					MatchTeam mt = (MatchTeam) bt;
					return new Weight(MatchTeam.class.toString(), "", mt.getMatch().getRound().rank(), mt.getMatch().getRoundRank());
				}
				else if (bt instanceof PseudoStageTeam) {
					PseudoStageTeam pst = (PseudoStageTeam) bt;
					return new Weight(PseudoStageTeam.class.toString(), "", pst.getResultRank(), pst.getConferenceRank());
				}
				else return new Weight("Class", "Name", 0, 0);
			}
		});

		// The table starts disabled, and only the select radio's listener turns it on.
		teamViewer.getControl().setEnabled(false);

		getShell().setText(T.T("Skapa stege"));
		setTitle(T.T("Ny stege"));
		setMessage(T.T("Välj ett namn på din stege och om du vill att den ska genereras automatiskt"));

		// init needs every button and the name field to exist, because it sets their text,
		// selection and enabled state.
		init();

		return body;
	}

	protected void init() {
		// The ladder name defaults to the stage's name, and setText fires the modify listener, so
		// parameters.name receives it too.
		nameField.setText(parameters.category.getStage().getName().get("name"));
		List<BaseTeam> teams = getTeams.getEntities(BaseTeam.class,parameters.category, parameters.category.getStage(), parameters.category.getEdition(), parameters.category.getSubCup() );
		// Any team without a division makes automatic generation the default choice.
		if ( teams.size() > 0 ) {
			generateButton.setSelection(true);
			parameters.generate = true;
		}
		else {
			// Nothing to generate from: only an empty ladder is possible
			generateButton.setSelection(false);
			generateButton.setEnabled(false);
			selectButton.setEnabled(false);
			emptyButton.setSelection(true);
			parameters.generate = false;
		}
	}
}
