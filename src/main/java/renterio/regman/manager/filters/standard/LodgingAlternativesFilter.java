/*
 * Interactive filter that lets the user tick lodging alternatives in a dialog, then accepts teams
 * with at least one lodging, after without("removed"), whose person count is above zero and whose
 * alternative was ticked. The inner dialog's check-state listener rebuilds the dialog's own list
 * on each toggle, and init copies that list into the filter once open returns. Until init runs,
 * the chosen list is empty, so every team is rejected.
 */
package renterio.regman.manager.filters.standard;

import common.T;
import common.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import modules.regman.iface.LodgingAlternative;
import modules.regman.wrap.team.LodgingSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import renterio.ColumnGrid;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.regman.manager.filters.InteractiveFilter;
import renterio.regman.manager.filters.PostWrapperTeamFilter;

public class LodgingAlternativesFilter extends PostWrapperTeamFilter implements
        InteractiveFilter
{
    /**
     * Alternatives chosen by the user; init replaces the whole list, and while it is empty
     * acceptTeam returns false for every team.
     */
    private List<LodgingAlternative> alternatives = new ArrayList<LodgingAlternative>();

    /**
     * Every choice offered in the dialog; the constructor stores the reference it is given, and it
     * becomes the checkbox viewer's input.
     */
    private List<LodgingAlternative> allAlternatives;

    public LodgingAlternativesFilter(List<LodgingAlternative> allProducts)
    {
        this.allAlternatives = allProducts;
    }

    @Override
    public boolean acceptTeam(TeamSubPostWrapper tspw)
    {
        for (LodgingSubPostWrapper lspw : tspw.getLodgings().without("removed"))
        {
            // Entries with a person count of zero or less count as not ordered, so a lodging row
            // left at 0 does not match even if its alternative was ticked.
            if (lspw.getPersons() > 0)
            {
                LodgingAlternative la = lspw.getLodgingAlternative();
                if (this.alternatives.contains(la))
                {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public String toString()
    {
        return T.T("Lag som beställt X", Util.join(this.alternatives, "<'name'>", ", ", T.T(" eller ")));
    }

    @Override
    public void init()
    {
        // With a null argument, the dialog's constructor creates a new Shell to act as its parent.
        LodgingAlternativesDialog dialog = new LodgingAlternativesDialog(null);
        dialog.open();
        // JFace windows block on open by default, so this reads the ticks the user left when the
        // dialog closed; closing without ticking anything leaves an empty list.
        this.alternatives = dialog.alternatives;
    }

    private class LodgingAlternativesDialog extends TitleAreaDialog
    {
        public List<LodgingAlternative> alternatives = new ArrayList<LodgingAlternative>();

        public LodgingAlternativesDialog(Shell shell)
        {
            super(shell == null ? new Shell() : shell);
        }

        @Override
        protected Control createDialogArea(Composite parent)
        {
            GridData data = new GridData(GridData.FILL_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.VERTICAL_ALIGN_BEGINNING);
            ColumnGrid column = new ColumnGrid(parent, SWT.NONE);
            column.setLayoutData(data);
            final CheckboxTableViewer countText = column.createViewer(CheckboxTableViewer.class, SWT.BORDER, true);
            countText.setContentProvider(new ListContentProvider());
            countText.setLabelProvider(new NameableLabelProvider("<'name'>", countText));
            countText.addCheckStateListener(new ICheckStateListener()
            {
                @Override
                public void checkStateChanged(CheckStateChangedEvent event)
                {
                    // Rebuilds the whole list from the viewer's checked elements on every toggle
                    // instead of adding or removing one item, so the list always mirrors the
                    // current ticks with no duplicates.
                    LodgingAlternativesDialog.this.alternatives = Util.convertList(Arrays.asList(countText
                            .getCheckedElements()));
                }
            });
            // Input is set after the content provider because a JFace viewer needs its content
            // provider before it can take input.
            countText.setInput(allAlternatives);

            this.getShell().setText(T.T("Vilka avgifter?"));
            this.setTitle(T.T("Välj vilka avgifter"));
            this.setMessage(T.T("Vilka avgifter ska filtreras fram?"));

            return null;
        }

        @Override
        protected void createButtonsForButtonBar(Composite parent)
        {
            // Only an OK button is created, so the dialog offers no separate cancel action.
            createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        }
    }
}
