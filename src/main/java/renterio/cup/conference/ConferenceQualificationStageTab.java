/*
 * Shows a cup's qualification-group stage as a wrapping panel of ConferenceControl widgets, one
 * per Conference in the current category's local stage, with links to add several qualification
 * groups, create one, or remove all groups. doCreateBody assembles the links, the scrolled
 * stagePanel and a show-real-teams check box, and registers a viewer that calls doRefresh only
 * when this tab is selected. doRefresh makes the panel match the division list by keeping,
 * disposing or adding controls, and then gives them all one size class. The colorer and the check
 * box state are stored in fields so new controls start in the same state as existing ones.
 * stagePanel is created in doCreateBody, so that method must run before doRefresh.
 */
package renterio.cup.conference;

import common.T;

import java.util.List;

import modules.cup.iface.Conference;
import modules.cup.iface.Division;
import modules.cup.iface.Stage;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.widgets.Hyperlink;

import renterio.ButtonGrid;
import renterio.ColumnGrid;
import renterio.ImageLinkButton;
import renterio.ScrolledComposite;
import renterio.cup.LotPart;
import renterio.cup.StageTab;
import renterio.cup.conference.actions.CreateConferenceAction;
import renterio.cup.conference.actions.CreateQualificationGroupsAction;
import renterio.cup.conference.actions.RemoveAllDivisionsAction;
import renterio.cup.conference.colorers.ConferenceColorer;
import renterio.providers.label.NameableLabelProvider;
import renterio.providers.label.SimpleViewer;
import renterio.util.GUI;

public class ConferenceQualificationStageTab extends StageTab {

    private Composite stagePanel;
    /**
     * Given to each control that doRefresh creates; null means those controls get no colorer.
     */
    private ConferenceColorer colorer;
    
    /**
     * One instance per tab, shared by all of its ConferenceControls.
     */
    private NameableLabelProvider.Labels conferenceLabels;
    /**
     * Mirrors the check box; starts false and is passed to every newly created control.
     */
    private boolean showRealTeams;

    public ConferenceQualificationStageTab(LotPart pp, Stage stage) {
        super(pp, stage);
    }

    @Override
    public Stage.StageType getStageType() {
        return Stage.StageType.conference;
    }

    @Override
    public void setColorer(ConferenceColorer colorer) {
        // Clears the colorer and hands it to all current controls; stagePanel is null until
        // doCreateBody, and then only the field is updated. Each child is cast to
        // ConferenceControl, matching what doRefresh adds.
        this.colorer = colorer;
        if (colorer != null)
            colorer.clear();
        if (stagePanel != null) {
            for (Control c : stagePanel.getChildren()) {
                ConferenceControl cc = (ConferenceControl)c;
                cc.setColorer(colorer);
            }
        }    
    }
    
    @Override
    public Composite doCreateBody(Composite parent) {
        sh.addAnonymousViewer(new SimpleViewer(parent) {

            @Override
            public void refresh() {
                // Skips the rebuild unless this tab is the selected one.
                if (ConferenceQualificationStageTab.this.isSelected()) ConferenceQualificationStageTab.this.doRefresh();
            }

        });

        conferenceLabels = new NameableLabelProvider.Labels();
        
        ColumnGrid body = new ColumnGrid(parent, SWT.NONE);
        
        ButtonGrid buttonRow = body.createControl(ButtonGrid.class, SWT.NONE, false);
        buttonRow.setMargin(12);
        
        ImageLinkButton link = buttonRow.createControl(ImageLinkButton.class, SWT.NONE, false);
        link.setImage("images/silk/cog.png");
        link.setText(T.T("Lägg till flera kvalgrupper..."));
        link.addSelectionListener(new CreateQualificationGroupsAction(sh).getSelectionAction());

        buttonRow.createSeparator();
        
        link = buttonRow.createControl(ImageLinkButton.class, SWT.NONE, false);
        link.setImage("images/silk/add.png");
        link.setText(T.T("Skapa en (1) kvalgrupp..."));
        link.addSelectionListener(new CreateConferenceAction(sh).getSelectionAction());

        buttonRow.createSeparator();

        final Hyperlink clearLot = buttonRow.createControl(Hyperlink.class, SWT.NONE, false);
        clearLot.setText(T.T("Ta bort alla grupper"));
        GUI.makeLinky(clearLot);
        GUI.setForeground(clearLot, GUI.SWTColor(GUI.RGB_RED_BLACK));
        clearLot.addHyperlinkListener(new RemoveAllDivisionsAction(sh).getSelectionAction());

        ScrolledComposite sc = body.createControl(ScrolledComposite.class, SWT.V_SCROLL, true);
        // The content of the scroll area; its RowLayout puts group controls in wrapping rows 3 px
        // apart.
        stagePanel = new StageComposite(sc, SWT.NONE);
        sc.setContent(stagePanel);
        RowLayout rl = new RowLayout();
        rl.spacing = 3;
        stagePanel.setLayout(rl);
        
        // The check box is placed in the button row's float area and sends its new state to
        // showRealTeams on every click.
        final Button realTeams = buttonRow.getFloat().createControl(Button.class, SWT.CHECK, false);
        realTeams.setText(T.T("Show real teams"));
        realTeams.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                showRealTeams(realTeams.getSelection());
            }
        });

        return body;
    }

    /**
     * Saves the flag for future controls and pushes it to all present ones.
     */
    private void showRealTeams(boolean showRealTeams) {
        this.showRealTeams = showRealTeams;
        for (Control c : stagePanel.getChildren()) {
            ((ConferenceControl) c).showRealTeams(showRealTeams);
        }        
    }

    public static class StageComposite extends Composite {
        public StageComposite(Composite parent, int style) {
            super(parent, style);
        }
        @Override
        public Point computeSize(int hint, int hint2) {
            // Width comes from the grandparent's current width less 60, not from the hint; for
            // example, 1000 gives 940, so rows wrap there. The height hint is used as given.
            Point p = super.computeSize(getParent().getParent().getSize().x - 60, hint2);
            return p;
        }
    }

    @Override
    public void doRefresh() {
        if (category != null) {
            // Stops painting during the rebuild; redraw is turned back on after the layout calls
            // at the end of this branch.
            stagePanel.getParent().setRedraw(false);
            if (colorer != null) setColorer(colorer); // clear colors
            // Reused entries are removed from this list below, leaving only divisions that have no
            // control yet.
            List<Division> divisions = category.getLocal(sh.getSubCup(), sh.getEdition(), stage).getDivisions();
            
            // find largest group size
            int maxSize = 0;
            // Non-Conference divisions are not counted; an empty or conference-free list keeps
            // maxSize at 0, which selects extra small.
            for (Division d: divisions) {
                Conference c = null;
                if (d instanceof Conference && ((Conference) d).size() > maxSize) {
                    maxSize = ((Conference) d).size();
                }
            }
            
            // dispose removed groups
            for (Control c : stagePanel.getChildren()) {
                // An equal conference in the list keeps its control, which is given the list's
                // instance, and the entry is dropped so it is not added twice; any other control
                // is disposed.
                Conference conference = ((ConferenceControl) c).getConference();
                if (divisions.contains(conference)) {
                    ((ConferenceControl) c).setConference((Conference) divisions.get(divisions.indexOf(conference)));
                    divisions.remove(conference);
                } else {
                    c.dispose();
                }
            }
            
            // add new groups (divisions are now only new)
            for (Division d: divisions) {
                Conference c = null;
                if (d instanceof Conference) {
                    c = (Conference) d;
                    // Appended after the kept controls, each new control is given the current
                    // colorer and show-real-teams state before layout.
                    ConferenceControl cc = new ConferenceControl(stagePanel, SWT.NONE, conferenceLabels);
                    cc.setLotPart(pp);
                    cc.setSelectionHandler(sh);
                    cc.setConference(c);
                    cc.setColorer(colorer);
                    cc.showRealTeams(showRealTeams);
                } else {
                    // A division that is not a Conference is skipped; later divisions still
                    // get a control.
                    continue;
                }
            }
            
            // set flex and layout
            if (maxSize > 8) {
                // The largest group sets one size for all: above 8 is large, below 4 is extra
                // small, 4 to 8 is small. For example, groups of 9 and 4 give 9, so every control
                // becomes large.
                for (Control c : stagePanel.getChildren()) ((ConferenceControl) c).makeLarge();
            } else if (maxSize < 4) {
                for (Control c : stagePanel.getChildren()) ((ConferenceControl) c).makeXSmall();                
            } else {
                for (Control c : stagePanel.getChildren()) ((ConferenceControl) c).makeSmall();                
            }
            // The panel's layout runs first so that the scrolled composite's layout sees the
            // panel's updated size.
            stagePanel.layout();
            stagePanel.getParent().layout();
            stagePanel.getParent().setRedraw(true);
        } else {
            // Without a category, all controls are disposed and the panel stays empty.
            for (Control c : stagePanel.getChildren())
                c.dispose();
        }
    }

}
