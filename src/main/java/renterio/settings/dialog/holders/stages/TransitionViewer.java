/*
 * Builds a settings panel that shows, for every candidate pair of stages, the existing transitions
 * between them and a button to add another. setInput stores the stage and transition models from a
 * SuperModel and calls refresh. refresh discards all child controls and rebuilds them from the
 * models, using getLinks to decide which stage pairs get a section. Both refresh and getLinks read
 * the model fields, so setInput must run before either is used. Each row is a StageLinkControl or,
 * after the add button is pressed, a NewStageLinkControl; both are handed this viewer and the
 * transition model.
 */
package renterio.settings.dialog.holders.stages;

import common.T;
import common.Tuple;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import modules.cup.iface.Stage;
import modules.cup.impl.Transitions;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

import renterio.ColumnGrid;
import renterio.RowGrid;
import renterio.settings.dialog.models.StageTransitionsModel;
import renterio.settings.dialog.models.StageTransitionsModel.StageTransitionModelTemplate;
import renterio.settings.dialog.models.StagesModel;
import renterio.settings.dialog.models.StagesModel.StageModelTemplate;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.IModel;
import renterio.util.GUI;

/**
 * Lists the transitions between stages, grouped by source and target stage, and lets new
 * transitions be added.
 */
public class TransitionViewer extends ColumnGrid {
    
    /**
     * Assigned only in setInput, together with transitions; both stay null until then.
     */
    private IModel<StagesModel.StageModelTemplate> stages;
    private IModel<StageTransitionsModel.StageTransitionModelTemplate> transitions;

    public TransitionViewer(Composite parent, int style) {
        super(parent, style);
        setPack(false);
    }

    public void setInput(SuperModel supermodel) {
        this.transitions = supermodel.stageTransitionsModel();
        this.stages = supermodel.stagesModel();
        // Redraw is suspended while refresh disposes and recreates every child, so the panel is
        // painted once with the final layout rather than after each change.
        this.setRedraw(false);
        refresh();
        this.setRedraw(true);
    }

    /**
     * Pairs each conference or league stage with every stage that follows it in the current stage
     * list; stages of other types start no pair. Example: for [A league, B other type, C
     * conference] the result is (A,B) and (A,C), and nothing from C because no stage follows it.
     * The LinkedHashSet keeps this order, which is the order of the sections refresh builds.
     */
    public Set<Tuple<StageModelTemplate, StageModelTemplate>> getLinks() {
        final Set<Tuple<StageModelTemplate, StageModelTemplate>> links = new LinkedHashSet<Tuple<StageModelTemplate, StageModelTemplate>>();
        List<StageModelTemplate> stages = this.stages.getCurrent(true);
        for (int i = 0; i < stages.size(); i++) {
            final StagesModel.StageModelTemplate from = stages.get(i);
            if (from.stageType == Stage.StageType.conference || from.stageType == Stage.StageType.league) {
                for (int j = i + 1; j < stages.size(); j++) {
                    links.add(Tuple.create(from, stages.get(j)));
                }
            }
        }
        return links;
    }

    public void refresh() {
        final List<StageTransitionModelTemplate> links = transitions.getCurrent(true);
        // Sorting uses the template's natural order, which fixes the order of rows inside each
        // section and so the numbers passed to setIndex.
        Collections.sort(links);
        
        // Every child is disposed so that a repeated refresh does not stack a second copy of the
        // sections.
        for (Control c : getChildren()) {
            c.dispose();
        }
        
        for (final Tuple<StageModelTemplate, StageModelTemplate> s : getLinks()) {
            final StageModelTemplate source = s.getFirst();
            final StageModelTemplate target = s.getSecond();

            final ColumnGrid c = createControl(ColumnGrid.class, SWT.NONE, false);
            c.removeSpacing();
            c.setPack(false);

            final CLabel label = c.createControl(CLabel.class, SWT.CENTER, true);
            final GridData data = (GridData) label.getLayoutData();
            data.heightHint = 20;
            GUI.setBold(label);
            label.setText(T.T("Övergångar från X till Y:", source.name, target.name));

            // Header row: a stretching spacer, a fixed spacer, three column titles 95 wide and a
            // trailing 110-wide spacer, lined up with the columns of the link controls below.
            final RowGrid rg = c.createControl(RowGrid.class, SWT.NONE, false);
            rg.createControl(Label.class, SWT.NONE, true);
            rg.createControl(Label.class, SWT.NONE, false, 10);
            rg.createControl(Label.class, SWT.CENTER, false, 95).setText(T.T("Grupptyp:"));
            rg.createControl(Label.class, SWT.CENTER, false, 95).setText(T.T("Gruppstorlek:"));
            rg.createControl(Label.class, SWT.CENTER, false, 95).setText(T.T("Platser:"));
            rg.createControl(Label.class, SWT.NONE, false, 110);

            // Rows are numbered from 1 within each section; after the loop index is one past the
            // last row, e.g. 3 after two rows.
            int index = 1;
            for (final StageTransitionModelTemplate link : links) {
                // Matching is by identity, so a transition appears only under the section whose
                // stage templates are the very same objects held by the stage model.
                if (source == link.from && target == link.to) {
                    final StageLinkControl slc = c.createControl(StageLinkControl.class, SWT.NONE, false);
                    slc.setStageLink(this, this.transitions, link);
                    slc.setIndex(index);
                    index++;
                }
            }
            
            // A final copy is needed because the listener below captures it; it is the number the
            // new row will get.
            final int index2 = index;
            c.createControl(CLabel.class, SWT.NONE, false);
            final RowGrid rg2 = c.createControl(RowGrid.class, SWT.NONE, false);
            rg2.createControl(Label.class, SWT.NONE, true);
            rg2.removeMargins();
            final Button button = rg2.createControl(Button.class, SWT.NONE, false);
            button.setText(T.T("Lägg till en ny övergång..."));
            GUI.setImage(button, "images/silk/add.png");
            // Each click replaces the button row with a NewStageLinkControl, so a section offers
            // at most one pending new transition until the next refresh.
            button.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    StageTransitionModelTemplate tt = new StageTransitionModelTemplate();
                    // A new transition takes the type of the first current transition, or ordinary
                    // when none exists yet.
                    if (transitions.getCurrent().isEmpty()) {
                        tt.type = Transitions.StageLink.TransitionType.ordinary;
                    } else {
                        tt.type = transitions.getCurrent().get(0).type;
                    }
                    
                    tt.from = s.getFirst();
                    tt.to = s.getSecond();
                    rg2.dispose();
                    final NewStageLinkControl slc = c.createControl(NewStageLinkControl.class, SWT.NONE, false);
                    slc.setStageLink(TransitionViewer.this, transitions, tt);
                    slc.setIndex(index2);
                    c.layout();
                    // The new row changes the section's height, so an ancestor three levels up is
                    // laid out again to make room.
                    c.getParent().getParent().getParent().layout();
                }
            });
        }
        
        // After rebuilding, the viewer is packed and both its parent and itself are laid out so
        // the new sections get their size.
        this.pack();
        this.getParent().layout();
        this.layout();
    }
}
