/*
 * Lets the user set how many top-ranked teams of each conference in a local category advance, and
 * to which later stage each rank goes. The maximum conference size (size) is loaded once in the
 * constructor and fixes how many ranks the dialog shows. createDialogArea builds one combo and one
 * kind-switch checkbox per rank and fills targets and changed through their listeners, while the
 * spinner sets count and validate hides the combos beyond it. The host first calls doPrepare,
 * which opens the follow-up LotTargetStagesDialog, then runTask, which writes pseudo teams and
 * pseudo stage teams per conference and finally runs that dialog's task.
 */
package renterio.cup.conference.dialog;

import common.LotUtil;
import common.ProgressListener;
import common.T;
import common.Util;

import db.Query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import modules.EntityFactory;
import modules.cup.iface.Conference;
import modules.cup.iface.ConferenceStage;
import modules.cup.iface.Division;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.PseudoStageTeam;
import modules.cup.iface.PseudoTeam;
import modules.cup.iface.Stage;
import modules.cup.impl.PseudoStageTeamImpl;
import modules.cup.impl.PseudoTeamImpl;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;

import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.RowGrid;
import renterio.SelectionChangedListener;
import renterio.dialog.ActionTitleAreaDialog;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.NameableLabelProvider;

public class SetPseudoTeamCountForStageDialog extends ActionTitleAreaDialog {

	/**
	 * Largest conference size for the category's edition, subcup, stage and category; it bounds
	 * the spinner and the number of rank rows.
	 */
	private static final Query getMaxSize = new Query(SetPseudoTeamCountForStageDialog.class, 0,
		"SELECT max(size) FROM cm.entityView_conferences WHERE editionId = %d AND subcupId = %d AND stageId = %d AND categoryId = %d");

	private LocalCategory category;
	private List<ComboViewer> stageCombos = new ArrayList<ComboViewer>();
	/**
	 * One slot per rank, where index 0 is rank 1; a slot stays null until a stage is chosen in its
	 * combo.
	 */
	private List<Stage> targets = new ArrayList<Stage>();
	private LotTargetStagesDialog dialog;
	private InputGrid grid;
	private Spinner countSpinner;
	private int count;
	/**
	 * Holds 1-based ranks whose kind should switch between pseudo team and pseudo stage team in
	 * runTask.
	 */
	private Set<Integer> changed = new HashSet<Integer>();
	private int size;

	/**
	 * Constructor.
	 *
	 * @param category the category
	 */
	public SetPseudoTeamCountForStageDialog(LocalCategory category) {
		this.category = category;
		size = getMaxSize.getIntValue(category.getEdition(), category.getSubCup(), category.getStage(), category.getCategory());
	}

	@Override
	protected Control createDialogArea(Composite parent) {

		createTopSeparator(parent);

		ColumnGrid cg = new ColumnGrid(parent, 0);
		cg.setLayoutData(getBodyGridData());

		InputGrid ig = cg.createControl(InputGrid.class, 0, false);

		CLabel startLabel = cg.createControl(CLabel.class, 0, false);

		countSpinner = ig.createInputControl(T.T("Antal lag som går vidare:"), Spinner.class, SWT.BORDER);
		// The selection is set to size here, and init later resets it to the number of ranks that
		// already have a pseudo team.
		countSpinner.setSelection(size);
		countSpinner.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent event) {
				// An empty spinner text counts as zero, so every rank combo is hidden by validate.
				if (countSpinner.getText().equals("")) {
					count = 0;
				}
				else {
					count = Integer.parseInt(countSpinner.getText());
				}
				validate();
			}
		});
		countSpinner.setMaximum(size);

		cg.createControl(CLabel.class, 0, false).setText(T.T("Lagen går vidare till:"));

		grid = cg.createControl(InputGrid.class, 0, false);

		// Ranks listed here are filled by "best of rank X" pseudo stage teams across conferences,
		// and all other ranks by per-conference pseudo teams.
		List<Integer> stageTeamRanks = (List) category.getRuleTemplate().getStageTeamRanks().getForStage(category.getStage().getRank());
		if (stageTeamRanks == null) {
			stageTeamRanks = Collections.emptyList();
		}
		// Counts ranks that already have a stored pseudo team or pseudo stage team, so that the
		// spinner opens on the current setting.
		int count = 0;
		for (int i = 1; i <= size; i++) {
			ComboViewer v;
			targets.add(null);
			if (stageTeamRanks.contains(i)) {
				PseudoStageTeam pt = Util.first(
					PseudoStageTeamImpl.byRank((ConferenceStage) category.getStage(), i, category.getEdition(), category.getSubCup(), category));
				RowGrid gr;
				v = (gr = grid.createInputControl(T.T("Bästa X:an", i), RowGrid.class, 12)).createViewer(ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY, true);
				v.setContentProvider(new ListContentProvider());
				v.setLabelProvider(new NameableLabelProvider("<'name'>", v));
				v.setInput(getStages());
				final int index = i - 1;
				final Button change = gr.createControl(Button.class, SWT.CHECK, false);
				change.setText(T.T("Change to X in group", i));
				change.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						if (change.getSelection()) {
							// Stored 1-based, matching the j + 1 lookups in runTask.
							changed.add(index + 1);
						}
						else {
							changed.remove(index + 1);
						}
					}
				});
				v.addSelectionChangedListener(new SelectionChangedListener<Stage>() {
					@Override
					public void selectionChanged(Stage object) {
						targets.set(index, object);
					}
				});
				if (pt != null) {
					count ++;
					v.setSelection(new StructuredSelection(pt.getStage()));
				}
			}
			else {
				PseudoTeam pt = Util.first(
					PseudoTeamImpl.byStageAndRank((ConferenceStage) category.getStage(), i, category.getEdition(), category.getSubCup(), category));
				RowGrid gr;
				v = (gr = grid.createInputControl(T.T("X:an i gruppen", i), RowGrid.class, 12)).createViewer(ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY, true);
				v.setContentProvider(new ListContentProvider());
				v.setLabelProvider(new NameableLabelProvider("<'name'>", v));
				v.setInput(getStages());
				final int index = i - 1;
				v.addSelectionChangedListener(new SelectionChangedListener<Stage>() {
					@Override
					public void selectionChanged(Stage object) {
						targets.set(index, object);
					}
				});
				final Button change = gr.createControl(Button.class, SWT.CHECK, false);
				change.setText(T.T("Change to Best X place", i));
				change.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						if (change.getSelection()) {
							changed.add(index + 1);
						}
						else {
							changed.remove(index + 1);
						}
					}
				});
				if (pt != null) {
					count ++;
					// A pseudo team may have no target stage yet, in which case the combo starts
					// empty.
					v.setSelection(pt.getStage() == null ? new StructuredSelection() : new StructuredSelection(pt.getStage()));
				}
			}
			stageCombos.add(v);
		}
		this.count = count;

		getShell().setText(T.T("Lag som går vidare"));

		setTitle(T.T("Sätt antal lag som går vidare"));
		setMessage(T.T("Sätt antalet lag som går vidare till de efterföljande stadierna."));

		return null;
	}

	/**
	 * Offers the stages ranked after the category's stage, and for a playoff stage the slack of 1
	 * also admits stages of the same rank: with a current rank of 2, a group stage offers ranks 3
	 * and up, a playoff stage ranks 2 and up. A HashSet removes duplicate stages, the current
	 * stage is the fallback when nothing qualifies, and the result is sorted by ascending rank.
	 */
	private List<Stage> getStages() {
		Set<Stage> _stages = new HashSet<Stage>();
		for (Stage stage : category.getEdition().getStages()) {
			int slack = 0;
			if (category.getStage().getType() == Stage.StageType.playoff) {
				slack = 1;
			}
			if (stage.getRank() + slack > category.getStage().getRank()) {
				_stages.add(stage);
			}
		}
		List<Stage> stages = new ArrayList<Stage>(_stages);
		if (stages.isEmpty()) {
			stages.add(category.getStage());
		}
		Collections.sort(stages, new Comparator<Stage>() {
			public int compare(Stage o1, Stage o2) {
				return o1.getRank() - o2.getRank();
			}
		});
		return stages;
	}

	/**
	 * Validates input.
	 */
	public void validate() {
		List<Integer> stageTeamRanks = (List) category.getRuleTemplate().getStageTeamRanks().getForStage(category.getStage().getRank());
		Integer min = Util.min(stageTeamRanks);

		for (int i = 0; i < size; i++) {
			stageCombos.get(i).getCombo().setVisible(i < count);
		}

		setErrorMessage(null);
		getButton(0).setEnabled(true);
	}

	@Override
	protected boolean doPrepare(int type) {
		if (type == 0) {
			dialog = new LotTargetStagesDialog(category);
			return dialog.open() == Dialog.OK;
		}
		return false;
	}

	@Override
	protected void init() {
		countSpinner.setSelection(count);
	}

	@Override
	protected void runTask(ProgressListener pl, int type) {
		List<Division> divisions = category.getDivisions();
		pl.begin(T.T("Sätter målstadier"), "", divisions.size());
		List<Integer> stageTeamRanks = (List) category.getRuleTemplate().getStageTeamRanks().getForStage(category.getStage().getRank());
		if (stageTeamRanks == null) {
			stageTeamRanks = Collections.emptyList();
		}
		// First pass: each checked rank within count switches kind, with "best" ranks becoming
		// per-group pseudo teams and the rest becoming pseudo stage teams.
		for (int j = 0; j < count; j++) {
			if (j < count && changed.contains(j + 1)) {
				if (!stageTeamRanks.contains(j + 1)) { // change to pseudo stage team
					LotUtil.changeToPseudoStageTeams(category, j + 1);
				}
				else { // change to normal
					LotUtil.changeToPseudoTeams(category, j + 1);
				}
			}
		}
		// Read again so the second pass sees the rank kinds after the switches above.
		stageTeamRanks = (List) category.getRuleTemplate().getStageTeamRanks().getForStage(category.getStage().getRank());
		if (stageTeamRanks == null) {
			stageTeamRanks = Collections.emptyList();
		}
		for (Division div : divisions) {
			if (div instanceof Conference) {
				Conference conference = (Conference) div;
				// Ranks are capped by this conference's own size, so a 3-team conference is never
				// given a rank-4 entry even when size is 5.
				for (int j = 0; j < Math.min(size, conference.size()); j++) {
					PseudoTeam pteam = PseudoTeamImpl.byConferenceAndRank(conference, j + 1);
					if (j < count) {
						if (!stageTeamRanks.contains(j + 1)) {
							if (pteam == null) {
								// Created on demand when the conference has no pseudo team for
								// this rank.
								pteam = EntityFactory.construct(PseudoTeamImpl.class, conference, j + 1, category, category.getEdition(), category.getSubCup());
							}
							if (pteam != null) {
								pteam.setStage(targets.get(j));
							}
						}
						else {
							// Pseudo stage teams are shared across the category's conferences, so
							// each conference visit retargets all of them for this rank.
							List<PseudoStageTeam> p = PseudoStageTeamImpl.byRank((ConferenceStage) conference.getStage(), j + 1, conference.getEdition(), conference.getSubCup(),
								conference.getLocalCategory());
							for (PseudoStageTeam pst : p) {
								pst.setStage(targets.get(j));
							}
							// One pseudo stage team is needed per conference that has at least j +
							// 1 teams. For example, for rank 2 with three such conferences and one
							// existing entry, result ranks 2 and 3 are created; later conference
							// visits find the full list and only retarget it.
							int _conferenceCount = 0;
							for (Division d : conference.getLocalCategory().getDivisions()) {
								if (d instanceof Conference && j < ((Conference) d).size()) {
									_conferenceCount ++;
								}
							}
							if (p.size() < _conferenceCount) {
								for (int k = p.size(); k < _conferenceCount; k++) {
									int conferenceRank = (j + 1);
									int resultRank = (k + 1);
									PseudoStageTeam pst = EntityFactory.construct(
										PseudoStageTeamImpl.class, conference.getStage(), conferenceRank, resultRank, conference.getLocalCategory(), conference.getEdition(), conference.getSubCup());
									pst.setStage(targets.get(j));
								}
							}
						}
					}
					else {
						// Ranks beyond count lose both their per-conference pseudo team and the
						// shared pseudo stage teams.
						if (pteam != null) {
							pteam.remove();
						}
						List<PseudoStageTeam> p = PseudoStageTeamImpl.byRank((ConferenceStage) conference.getStage(), j + 1, conference.getEdition(), conference.getSubCup(),
							conference.getLocalCategory());
						for (PseudoStageTeam pst : p) {
							pst.remove();
						}
					}
				}
			}
			pl.work(1);
		}
		dialog.getTask().run(pl);
	}
}
