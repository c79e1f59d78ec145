/*
 * Status strip showing whether, and how far, the lot of an edition and sub-cup is published. build
 * clears the bar and shows a placeholder label, then starts an AsyncTask. runTask gathers the
 * publish tag, the reachable stages and each category's published stages in the background, and
 * updateGUI turns them into text, a background colour and a Konfigurera button. When the dialog
 * opened by that button ends with OK, its task runs and build is called again, so the whole bar is
 * rebuilt.
 */
package renterio.cup;

import common.HashListMap;
import common.ProgressAdapter;
import common.T;

import java.util.List;
import java.util.Set;

import modules.cup.iface.Category;
import modules.cup.iface.Edition;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.Stage;
import modules.cup.iface.SubCup;
import modules.cup.impl.TournamentImpl;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import renterio.RowGrid;
import renterio.async.AsyncTask;
import renterio.dialog.ChangeLotPublishedDialog;
import renterio.util.GUI;

public class LotStatusBar extends RowGrid {
    /**
     * This pale yellow is the starting colour of the bar and the label. updateGUI replaces the bar
     * colour once the state is known.
     */
    private Color bgcolor = GUI.SWTColor(new RGB(255, 255, 200));
    private boolean thin = false;

    public LotStatusBar(Composite parent, int type) {
        super(parent, type);
        setMargin(0);
        // The bar is thin only when both bits of mask 6 are set in type. For example, type 6 or 7
        // gives thin with small margins, and type 2 or 4 gives the wide 30-pixel margin.
        thin = (type & 6) == 6;
        if (thin) {
            setHorizontalMargin(5);
            setMarginRight(10);
        } else {
            setHorizontalMargin(30);
        }
        setBackground(bgcolor);
    }

    public void build(final Edition edition, final SubCup subcup) {
        // Clearing first means a rebuild after the dialog does not add a second label and button.
        clear();

        final Label statusLabel = createControl(Label.class, SWT.WRAP, false);
        statusLabel.setBackground(bgcolor);
        statusLabel.setText(". . .");

        GridData data = new GridData();
        data.verticalAlignment = GridData.CENTER;
        data.grabExcessHorizontalSpace = true;
        statusLabel.setLayoutData(data);

        // Load the publish status in the background
        new AsyncTask() {
            private boolean published;
            // Maps each category to the stages published for it. When no category has any stage,
            // every category is given all stages.
            private HashListMap<modules.cup.iface.Category, Stage> selectedStages = new HashListMap<>();
            private List<LocalCategory> categories;
            private boolean allStagesChecked;
            private boolean noStagesChecked;
            private Set<Stage> stages;

            @Override
            protected void updateGUI() {
                // The label may already be disposed by the time the task ends. Returning here also
                // skips adding the button.
                if (statusLabel.isDisposed()) {
                    return;
                }

                // Gray means the publish tag is missing. Green means every category covers every
                // stage. Otherwise the bar turns yellow and shows one line per stage.
                if (!published) {
                    statusLabel.setText(T.T("Lottningen är inte publicerat"));
                    LotStatusBar.this.setBackground(GUI.SWTColor(GUI.RGB_GRAY_LIGHT));
                } else if (allStagesChecked) {
                    statusLabel.setText(T.T("Hela lottningen är publicerad"));
                    LotStatusBar.this.setBackground(GUI.SWTColor(GUI.RGB_GREEN));
                } else {
                    LotStatusBar.this.setBackground(GUI.SWTColor(GUI.RGB_YELLOW));
                    String statusText = T.T("Delar av lottningen är publicerad.");
                    if (!allStagesChecked) {
                        for (Stage stage : stages) {
                            // A stage found in every category's list reads as all classes.
                            // Otherwise the line counts how many categories contain it out of the
                            // total. For example, a stage published in 3 of 5 categories gives a
                            // line with 3 and 5 and the stage name.
                            if (selectedStages.allContains(stage))
                                statusText += "\n" + T.T("X: Alla klasser", stage.getName().get("name"));
                            else
                                statusText += "\n" + T.T("Z: X/Y klasser", selectedStages.keysThatContains(stage).size(), categories.size(), stage.getName().get("name"));
                        }
                    }
                    statusLabel.setText(statusText);
                }

                // A new button is added on each run. build's clear() removes the previous one
                // before the next run.
                Button configureRegistration = LotStatusBar.this.createControl(Button.class, SWT.NONE, false);
                configureRegistration.setText(T.T("Konfigurera"));
                GridData data = new GridData();
                data.verticalAlignment = GridData.CENTER;
                data.horizontalAlignment = GridData.END;
                configureRegistration.setLayoutData(data);
                configureRegistration.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent event) {
                        ChangeLotPublishedDialog dialog = new ChangeLotPublishedDialog(edition, subcup);
                        if (dialog.open() == Window.OK) {
                            dialog.getTask().run(new ProgressAdapter());
                            LotStatusBar.this.build(edition, subcup);
                        }
                    }
                });
                // Laying out three levels up lets the parent views make room when the wrapped
                // label grows to several lines.
                LotStatusBar.this.getParent().getParent().getParent().layout();
                LotStatusBar.this.layout();

            }

            @Override
            protected void runTask() {
                // The stages counted are all targets of the initial stage's transition.
                published = edition.hasStatusTag(subcup, Edition.EditionStatusTags.Lot_published);
                stages = edition.getInitialStage().getTransition().getAllTargets();
                categories = TournamentImpl.get(edition, subcup).getLotCategories();
                allStagesChecked = true;
                noStagesChecked = true;
                for (LocalCategory c : categories) {
                    // This local list shadows the published field and holds only this category's
                    // stages.
                    List<Stage> published = c.getLotPublishedStages();
                    // One category missing any stage clears allStagesChecked. One category with
                    // any stage clears noStagesChecked.
                    if (!published.containsAll(stages))
                        allStagesChecked = false;
                    if (!published.isEmpty())
                        noStagesChecked = false;
                    selectedStages.put(c, published);
                }
                // If no category has any published stage, the lot counts as fully published and
                // every category gets all stages. With the tag set, that shows green. With zero
                // categories both flags stay true and the loop does nothing.
                if (noStagesChecked) {
                    allStagesChecked = true;
                    for (Category c : selectedStages.keySet()) {
                        selectedStages.addAll(c, stages);
                    }
                }

            }
        }.start();

    }
}
