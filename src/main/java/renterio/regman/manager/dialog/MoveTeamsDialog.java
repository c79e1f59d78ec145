/*
 * Moves one of a club's team registrations into a different category. createDialogArea wires a
 * team combo and a category combo. Picking a team stores it, refreshes the category combo so the
 * team's current category is filtered out, and revalidates; picking a category stores it and
 * revalidates. init fills both combos: teams come from the club minus removed ones, and categories
 * from the tournament of the handler's edition and sub-cup. validate enables OK only once both are
 * chosen, and runTask then rewrites the team's category relation and updates dependent data in a
 * fixed order.
 */
package renterio.regman.manager.dialog;

import common.ProgressListener;
import common.T;
import common.Util;

import modules.cup.iface.Category;
import modules.cup.impl.TournamentImpl;
import modules.regman.iface.Revision;
import modules.regman.impl.PostImpl;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.RegClubTeamsWrapper;
import modules.regman.wrap.team.StandbyList;
import modules.regman.wrap.team.TeamPlayerSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.SelectionChangedListener;
import renterio.SelectionHandler;
import renterio.dialog.ActionTitleAreaDialog;
import renterio.providers.content.CollectionContentProvider;
import renterio.providers.label.NameableLabelProvider;

public class MoveTeamsDialog extends ActionTitleAreaDialog {
    
    /**
     * Set by the team combo's listener; both the category filter and runTask read it.
     */
    private TeamSubPostWrapper selectedTeam;
    private Category selectedCategory;
    private RegClubPostWrapper rcpw;
    private SelectionHandler sh;
    private ComboViewer teamViewer;
    private ComboViewer categoryViewer;
    
    public MoveTeamsDialog(SelectionHandler sh, RegClubPostWrapper rcpw) {
        this.rcpw = rcpw;
        this.sh = sh;
    }
    
    @Override
    protected Control createDialogArea(Composite parent) {
        createTopSeparator(parent);
        
        ColumnGrid grid = new ColumnGrid(parent, SWT.NONE);
        grid.setLayoutData(getBodyGridData());
        InputGrid ig = grid.createControl(InputGrid.class, SWT.NONE, false);
        teamViewer = ig.createInputViewer(T.T("V\u00e4lj ett lag att flytta:"), 
                                          ComboViewer.class, SWT.READ_ONLY | SWT.DROP_DOWN);
        categoryViewer = ig.createInputViewer(T.T("V\u00e4lj en klass att flytta till:"), 
                                          ComboViewer.class, SWT.READ_ONLY | SWT.DROP_DOWN);
        teamViewer.setContentProvider(new CollectionContentProvider());
        teamViewer.setLabelProvider(new NameableLabelProvider("<*'tspw_cat'*>", 
                                                              teamViewer, sh));
        teamViewer.addSelectionChangedListener(new SelectionChangedListener<TeamSubPostWrapper>() {
            @Override
            public void selectionChanged(TeamSubPostWrapper object) {
                selectedTeam = object;
                // The refresh makes the filter below run again against the new team, so the team's
                // current category drops out of the list.
                categoryViewer.refresh();
                validate();
            }
        });
        
        categoryViewer.setContentProvider(new CollectionContentProvider());
        categoryViewer.setLabelProvider(new NameableLabelProvider("<'name'>", 
                                                                  categoryViewer));
        categoryViewer.addFilter(new ViewerFilter() {
            @Override
            public boolean select(Viewer viewer, Object parent, Object element) {
                // Before any team is chosen, every category is listed.
                if (selectedTeam == null) return true;
                return !Util.equals(selectedTeam.getCategory(), element);
            }            
        });
        categoryViewer.addSelectionChangedListener(new SelectionChangedListener<Category>() {
            @Override
            public void selectionChanged(Category object) {
                selectedCategory = object;
                validate();
            }
        });
        
        return grid;
    }

    @Override
    protected boolean doPrepare(int i) {
        return i == 0;
    }

    @Override
    protected void init() {
        getShell().setText(T.T("Flytta lag mellan klasser"));
        setTitle(T.T("Flytta lag"));
        setMessage(T.T("V\u00e4lj en laganm\u00e4lan som du vill flytta till en annan klass"));
        
        // Teams marked removed are excluded from the choice.
        teamViewer.setInput(rcpw.getTeams().without("removed").getWrappedList());
        
        // Target categories come from the tournament for the handler's current edition and
        // sub-cup.
        categoryViewer.setInput(TournamentImpl.get(sh.getEdition(), sh.getSubCup()).getRegistrationCategories());
        // Runs once the inputs are set, so OK starts disabled with a prompt to pick a team.
        validate();
    }

    /**
     * Checks the team first and then the category, so the message always names the first missing
     * choice; OK is enabled only when both are set.
     */
    protected void validate() {
        if (selectedTeam == null) {
            setErrorMessage(T.T("B\u00f6rja med att v\u00e4lja ett lag att flytta..."));
            getButton(IDialogConstants.OK_ID).setEnabled(false);
        } else if (selectedCategory == null) {
            setErrorMessage(T.T("Du m\u00e5ste v\u00e4lja vilken klass laget ska flyttas till!"));
            getButton(IDialogConstants.OK_ID).setEnabled(false);            
        } else {
            setErrorMessage(null);
            getButton(IDialogConstants.OK_ID).setEnabled(true);
        }
    }
    
    /**
     * The old category is unrelated before the new one is related, so the team ends with the
     * chosen category relation. After that relation change, the suffix is recalculated, the team
     * is taken off its standby list, each player's overage data is updated, and the team is marked
     * approved.
     */
    @Override
    protected void runTask(ProgressListener pl, int i) {    
        // Remove from og category
        selectedTeam.unrelateEntityPost(PostImpl.RelationTypes.TeamCategory);
        // Add to new category
        selectedTeam.relateEntityPost(selectedCategory, PostImpl.RelationTypes.TeamCategory);
        // Add suffix if neccesary
        RegClubTeamsWrapper.calcAndSetSuffix(selectedTeam);
        // Remove from standby list
        StandbyList list = new StandbyList(selectedTeam);
        // The standby list is built from the team after its category has changed, and the team is
        // then removed from it.
        list.removeTeam(selectedTeam);
        // Update the players' overage agreements
        for (TeamPlayerSubPostWrapper tpspw : selectedTeam.getPlayers()) {
            // Each player's overage wrapper is updated only once the team sits in its new
            // category.
            tpspw.getOverageWrapper().update();
        }
        // Approve changes
        selectedTeam.setStatus(Revision.Status.APPROVED);
    }

}
