/*
 * Dialog that creates a named playoff for a local category in one of three modes chosen by radio
 * buttons: generate it from all teams without a division, draw it from the free teams checked in
 * the list, or leave it empty. The radio listeners keep the generate and select flags in step, and
 * init picks the starting mode from whether the query finds any teams. runTask then constructs the
 * playoff and, for the two filling modes, hands a team list to the lodging or the standard lotter
 * depending on the cup's modules. getPlayoff exposes the built playoff afterwards.
 */
package renterio.cup.playoff.dialogs;

import algorithm.playoff.LodgingPlayoffLotter;
import algorithm.playoff.StandardPlayoffLotter;

import common.ProgressListener;
import common.T;
import common.Util;
import common.sort.Weight;

import db.Query;

import java.util.List;

import modules.EntityFactory;
import modules.cup.iface.BaseTeam;
import modules.cup.iface.Conference;
import modules.cup.iface.Cup;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.MatchTeam;
import modules.cup.iface.Playoff;
import modules.cup.iface.PseudoStageTeam;
import modules.cup.iface.PseudoTeam;
import modules.cup.iface.Team;
import modules.cup.impl.PlayoffImpl;

import org.eclipse.jface.dialogs.Dialog;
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
import renterio.dialog.ActionTitleAreaDialog;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.NameableLabelProvider;

/**
 * Dialog used to create a new Playoff
 *
 */
public class CreatePlayoffDialog extends ActionTitleAreaDialog {

	private LocalCategory category;
	private String name;
	private Text nameField;
	/**
	 * Mode flags: generate and select are both false exactly when the empty radio is chosen, and
	 * runTask then fills nothing.
	 */
	private boolean generate = true;
	private boolean select;
	private Button generateButton;
	/**
	 * Holds the playoff built by runTask; it stays null until the task has run.
	 */
	private PlayoffImpl group;
	private Button selectButton;
	private Button emptyButton;
	private CheckboxTableViewer teamViewer;
	/**
	 * Teams used in select mode; it starts as the category's free teams with every row checked, so
	 * choosing select without touching the list uses all of them.
	 */
	private List<BaseTeam> teams;

	private static final Query getTeams = new Query(CreatePlayoffDialog.class,1,
			"SELECT * FROM cm.view_teams \n" +
			"	WHERE categoryId=%d \n" +
			"		AND stageId=%d \n" +
			"		AND editionId=%d \n" +
			"		AND subCupId=%d \n" +
			"		AND id NOT IN ( SELECT teamId FROM cm.view_teamDivisions " +
			"								 WHERE divisionId IS NOT NULL)\n"
	);

	public CreatePlayoffDialog(LocalCategory category){
		this.category = category;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		createTopSeparator(parent);

		ColumnGrid body = new ColumnGrid(parent,SWT.NONE);
		InputGrid grid = body.createControl(InputGrid.class, SWT.NONE, false);
		grid.setLayoutData(getBodyGridData());

		nameField = grid.createInputControl(T.T("Namn:"), Text.class, SWT.BORDER);
		nameField.setText("");
		// The name is stored trimmed, so a name made only of spaces becomes an empty string.
		nameField.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent arg0) {
				name = nameField.getText().trim();
				validate();
			}
		});

		ColumnGrid cg = body.createControl(ColumnGrid.class,SWT.NONE,false);

		generateButton = cg.createControl(Button.class,SWT.RADIO,false);
		generateButton.setText(T.T("Generera stege automatiskt med de lag som finns lösa utan stege"));
		generateButton.addSelectionListener(new SelectionListener(){

			public void widgetDefaultSelected(SelectionEvent arg0) {}

			// SWT sends selection events to the radio that loses selection too, so getSelection
			// here also resets generate to false when another radio is picked.
			public void widgetSelected(SelectionEvent arg0) {
				generate = generateButton.getSelection();
			}

		});

		selectButton = cg.createControl(Button.class,SWT.RADIO,false);
		selectButton.setText(T.T("Välj vilka lag som ska vara med nedan:"));
		selectButton.addSelectionListener(new SelectionListener(){

			public void widgetDefaultSelected(SelectionEvent arg0) {}

			public void widgetSelected(SelectionEvent arg0) {
				select = selectButton.getSelection();
				// The team list is enabled only while select is the chosen radio and is disabled
				// again as soon as another radio takes over.
				teamViewer.getControl().setEnabled(select);
			}

		});

		// This radio has no listener; choosing it clears generate and select through the deselect
		// events of the other two radios.
		emptyButton = cg.createControl(Button.class,SWT.RADIO,false);
		emptyButton.setText(T.T("Lägg till en tom stege"));

		teamViewer = cg.createViewer(CheckboxTableViewer.class,SWT.BORDER,false,250);
		teamViewer.setContentProvider(new ListContentProvider());
		teamViewer.setLabelProvider(new NameableLabelProvider(
				"<*'baseTeam_simple'*>",
				teamViewer,
				category.getEdition(),
				category.getSubCup()
		));
		teamViewer.setInput(category.getFreeTeams());
		teams = category.getFreeTeams();
		teamViewer.setAllChecked(true);
		teamViewer.addCheckStateListener(new ICheckStateListener(){

			public void checkStateChanged(CheckStateChangedEvent event) {
				// Replaces the list with the checked rows each time, keeping it in step with the
				// viewer.
				teams = Util.toList(teamViewer.getCheckedElements());
			}

		});

		teamViewer.setSorter(new AsyncSorter() {

			// Rows are weighted by concrete kind: Teams by name and suffix, pseudo teams by place
			// and conference rank, match teams by round rank and rank within the round, stage
			// teams by result and conference rank; every other kind shares one fixed weight.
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
					return new Weight("Class","Name",0,0);

				}

			}

		});

		// The list starts disabled because the select radio is not chosen at first.
		teamViewer.getControl().setEnabled(false);

		getShell().setText(T.T("Skapa stege"));
		setTitle(T.T("Ny stege"));
		setMessage(T.T("Välj ett namn på din stege och om du vill att den ska genereras automatiskt"));

		return null;
	}

	public void validate() {}

	@Override
	protected boolean doPrepare(int buttonId) {
		if(buttonId == Dialog.OK)
			return true;
		return false;
	}

	/**
	 * Setting the text fires the name listener, so name starts as the stage's name. setSelection
	 * does not send events, so the generate flag is set by hand alongside it.
	 */
	@Override
	protected void init() {
		nameField.setText(category.getStage().getName().get("name"));

		List<BaseTeam> teams = getTeams.getEntities(
				BaseTeam.class,
				category,
				category.getStage(),
				category.getEdition(),
				category.getSubCup()
		);

		// When the query returns no teams, both filling modes are disabled and the dialog is
		// forced into empty mode.
		if(teams.size() > 0){
			generateButton.setSelection(true);
			generate = true;
		}else{
			generateButton.setSelection(false);
			generateButton.setEnabled(false);
			selectButton.setEnabled(false);
			emptyButton.setSelection(true);
			generate = false;
		}

	}

	@Override
	protected void runTask(ProgressListener pl, int option) {
		// Three units: one after naming, one before the draw and one after it. Empty mode works
		// only the first unit before ending.
		pl.begin(T.T("Skapa stege"), T.T("Skapa en stege"), 3);

		group = EntityFactory.construct(
				PlayoffImpl.class,
				category,
				category.getStage(),
				category.getEdition(),
				category.getSubCup()
		);

		group.setName(name);

		pl.work(1);

		if(generate) {
			// Generate mode queries the teams again at run time, so it uses every team without a
			// division rather than the checked list.
			List<BaseTeam> teams = getTeams.getEntities(
					BaseTeam.class,
					category,
					category.getStage(),
					category.getEdition(),
					category.getSubCup()
			);

			pl.work(1);

			// Cups that use the lodgingSchedule module draw with the lodging lotter; all other
			// cups use the standard lotter, both given the same arguments.
			if(category.getCup().uses(Cup.Modules.lodgingSchedule))
				new LodgingPlayoffLotter().execute(group,teams,category,pl);
			else
				new StandardPlayoffLotter().execute(group,teams,category,pl);

			pl.work(1);

		}else if(select) {
			pl.work(1);

			// Select mode draws with the checked teams field, choosing the lotter by the same
			// lodging rule.
			if(category.getCup().uses(Cup.Modules.lodgingSchedule))
				new LodgingPlayoffLotter().execute(group,teams,category,pl);
			else
				new StandardPlayoffLotter().execute(group,teams,category,pl);

			pl.work(1);

		}
		
		pl.end(null);
	}

	/**
	 * Returns null if runTask has not run yet.
	 */
	public Playoff getPlayoff() {
		return group;
	}

}
