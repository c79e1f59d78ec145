/*
 * Lets the user set how many places of one conference advance and, for each place, which stage it
 * goes to. createDialogArea builds one row per rank, from 1 to the conference size. Ranks that the
 * rule template lists for this stage get a disabled row tied to PseudoStageTeam entries, and every
 * other rank gets a stage combo tied to a PseudoTeam. The count spinner hides rows past the count
 * through validate. For button 0, doPrepare opens a LotTargetStagesDialog, and runTask rewrites
 * the pseudo entries before running that dialog's task.
 */
package renterio.cup.conference.dialog;

import common.ProgressListener;
import common.T;
import common.Util;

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

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;

import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.SelectionChangedListener;
import renterio.dialog.ActionTitleAreaDialog;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.NameableLabelProvider;

public class SetPseudoTeamCountDialog extends ActionTitleAreaDialog {

    private LocalCategory category;
    /**
     * Both lists are indexed by rank minus one and hold one entry per conference place. A targets
     * entry stays null until a stage is picked, and it is never set for the disabled rows.
     */
    private List<ComboViewer> stageCombos = new ArrayList<ComboViewer>();
    private List<Stage> targets = new ArrayList<Stage>();
    private Conference conference;
    private LotTargetStagesDialog dialog;

    private InputGrid grid;

    private Spinner countSpinner;

    /**
     * The number of leading ranks that advance. Rows at index count or above are hidden, and
     * runTask removes their pseudo teams.
     */
    private int count;

    public SetPseudoTeamCountDialog(LocalCategory category, Conference conference) {
        this.category = category;
        this.conference = conference;
    }


    @Override
    protected Control createDialogArea(Composite parent) {
        createTopSeparator(parent);

        ColumnGrid cg = new ColumnGrid(parent, SWT.NONE);
        cg.setLayoutData(getBodyGridData());

        InputGrid ig = cg.createControl(InputGrid.class, SWT.NONE, false);
        cg.createControl(CLabel.class, SWT.NONE, false);

        countSpinner = ig.createInputControl(T.T("Antal lag som går vidare:"), Spinner.class, SWT.BORDER);
        countSpinner.setSelection(conference.size());
        countSpinner.addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent event) {
                if (countSpinner.getText().equals("")) {
                    count = 0;
                } else {
                    count = Integer.parseInt(countSpinner.getText());
                }
                validate();
            }
        });
        // Capped at the conference size, so no more places can advance than the conference holds.
        countSpinner.setMaximum(conference.size());


        cg.createControl(CLabel.class, SWT.NONE, false).setText(T.T("Lagen går vidare till:"));


        grid = cg.createControl(InputGrid.class, SWT.NONE, false);


        // These are the ranks the rule template handles at stage level for this stage's rank; a
        // null result is treated as no such ranks.
        List<Integer> stageTeamRanks = conference.getLocalCategory().getRuleTemplate().getStageTeamRanks()
                .getForStage(conference.getStage().getRank());

        if (stageTeamRanks == null) {
            stageTeamRanks = Collections.emptyList();
        }

        // This local count shadows the field and is copied into it after the loop. It counts the
        // ranks that already have a pseudo team or a pseudo stage team; for example, existing
        // entries at ranks 1 and 2 out of four give 2.
        int count = 0;
        for (int i = 1; i <= conference.size(); i++) {

            ComboViewer viewer = null;

            targets.add(null);

            if (stageTeamRanks.contains(i)) {
                viewer = grid.createInputViewer(T.T("Bästa X:an", i), ComboViewer.class, SWT.BORDER);
                viewer.getCombo().add(T.T("Går ej att styra bästa X:an ...", i));
                viewer.getCombo().select(0);
                viewer.getCombo().setEnabled(false);

                // A disabled row counts as already advancing when any pseudo stage team exists for
                // this stage and rank.
                if (!PseudoStageTeamImpl.byRank((ConferenceStage) conference.getStage(), i,
                        conference.getEdition(), conference.getSubCup(), conference.getLocalCategory()).isEmpty()) {
                    count++;
                }

            } else {
                final PseudoTeam pt = PseudoTeamImpl.byConferenceAndRank(conference, i);
                viewer = grid.createInputViewer(T.T("X:an i gruppen", i), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);

                viewer.setContentProvider(new ListContentProvider());
                viewer.setLabelProvider(
                        new NameableLabelProvider("<'name'>", viewer));
                viewer.setInput(getStages());
                // Captured so that the listener writes to this rank's slot; rank 3 writes index 2.
                final int index = i - 1;
                viewer.addSelectionChangedListener(new SelectionChangedListener<Stage>() {

                    @Override
                    public void selectionChanged(Stage object) {
                        targets.set(index, object);
                    }
                });
                if (pt != null) {
                    count++;
                    // An existing pseudo team preselects its stage, or an empty selection when it
                    // has no stage.
                    viewer.setSelection(
                            pt.getStage() == null ? new StructuredSelection() : new StructuredSelection(pt.getStage()));
                }
            }
            stageCombos.add(viewer);
        }


        this.count = count;

        getShell().setText(T.T("Lag som går vidare"));
        setTitle(T.T("Sätt antal lag som går vidare"));
        setMessage(T.T("Sätt antalet lag som går vidare till de efterföljande stadierna."));

        return null;
    }

    /**
     * Builds the candidate target stages from the edition, sorted by ascending rank.
     */
    private List<Stage> getStages() {

        Set<Stage> _stages = new HashSet<Stage>();

        for (Stage stage: conference.getEdition().getStages()) {

            int slack = 0;
            // A playoff conference stage may also target stages of its own rank. For example, with
            // the conference stage at rank 2, a group stage offers ranks 3 and up, while a playoff
            // offers ranks 2 and up.
            if (conference.getStage().getType() == Stage.StageType.playoff) {
                slack = 1;
            }


            if (stage.getRank() + slack > conference.getStage().getRank()) {
                _stages.add(stage);
            }
        }


        List<Stage> stages = new ArrayList<Stage>(_stages);
        // When no stage qualifies, the conference's own stage is offered so that the combo is
        // never empty.
        if (stages.isEmpty()) {
            stages.add(conference.getStage());
        }
        Collections.sort(stages, new Comparator<Stage>() {

            @Override
            public int compare(Stage o1, Stage o2) {
                return o1.getRank() - o2.getRank();
            }
        });

        return stages;
    }

    /**
     * Shows only the first count rows, and blocks button 0 when count is below the smallest
     * stage-level rank.
     */
    public void validate() {

        List<Integer> stageTeamRanks = conference.getLocalCategory().getRuleTemplate().getStageTeamRanks()
                .getForStage(conference.getStage().getRank());
        Integer min = Util.min(stageTeamRanks);

        for (int i = 0; i < conference.size(); i++) {
            stageCombos.get(i).getCombo().setVisible(i < count);
        }

        // Example: with stage-level ranks [3], a count of 2 would drop rank 3 from this conference
        // alone, so the error stays until count is 3 or more.
        if (min != null && count < min) {
            setErrorMessage(T.T("Du måste först ändra från Bästa X:an, det går inte att ta bort Bästa X:an från bara en grupp!", min));
            getButton(0).setEnabled(false);
        } else {
            setErrorMessage(null);
            getButton(0).setEnabled(true);
        }

    }

    @Override
    protected boolean doPrepare(int button) {
        if (button == 0) {

            dialog = new LotTargetStagesDialog(conference.getLocalCategory());
            return dialog.open() == Window.OK;
        }

        return false;
    }


    @Override
    protected void init() {
        // Puts the count worked out in createDialogArea into the spinner once the dialog is built.
        countSpinner.setSelection(this.count);
    }


    @Override
    protected void runTask(ProgressListener pl, int button) {
        pl.begin(T.T("Sätter målstadier"), "", conference.size());
        for (int j = 0; j < conference.size(); j++) {
            PseudoTeam pteam = PseudoTeamImpl.byConferenceAndRank(conference, j+1);
            if (j < count) {
                // An advancing rank with a chosen stage gets a pseudo team pointing at that stage,
                // and one is created for this rank if none exists.
                if (targets.get(j) != null) {
                    if (pteam == null) {
                        pteam = EntityFactory.construct(PseudoTeamImpl.class, conference, j + 1,
                                category, category.getEdition(), category.getSubCup());
                    }
                    if (pteam != null) {
                        pteam.setStage(targets.get(j));
                    }
                } else {
                    // An advancing rank with no chosen stage is handled at stage level. Its pseudo
                    // stage teams are topped up to one per conference in the local category that
                    // has at least j+1 places.
                    List<PseudoStageTeam> p = PseudoStageTeamImpl.byRank(
                            (ConferenceStage) conference.getStage(), j + 1,
                            conference.getEdition(), conference.getSubCup(), conference.getLocalCategory());


                    int conferenceCount = 0;
                    for (Division d: conference.getLocalCategory().getDivisions()) {
                        if (d instanceof Conference) {
                            if (j < ((Conference) d).size()) {
                                conferenceCount++;
                            }
                        }
                    }

                    // Missing entries take the next result ranks. For example, with conferences of
                    // sizes 4, 4 and 3 and j = 3, conferenceCount is 2; if one entry exists, one
                    // more is created with result rank 2.
                    if (p.size() < conferenceCount) {
                        for (int k = p.size(); k < conferenceCount; k++) {
                            int conferenceRank = j + 1;
                            int resultRank = k + 1;
                            final PseudoStageTeam pst = EntityFactory.construct(PseudoStageTeamImpl.class,
                                    conference.getStage(), conferenceRank, resultRank, conference.getLocalCategory(),
                                    conference.getEdition(), conference.getSubCup());

                            // This local list shadows the targets field and holds the stage
                            // transition's targets; a new entry is sent to the first of them when
                            // there are any.
                            List<Stage> targets = conference.getStage().getTransition().getTargets();
                            if (targets.size() > 0) {
                                pst.setStage(targets.get(0));
                            }
                        }
                    }

                }
            } else {
                if (pteam != null) {
                    pteam.remove();
                }
            }
            pl.work(1);
        }
        // The lot dialog kept by doPrepare runs last, with the same progress listener.
        dialog.getTask().run(pl);
    }
}
