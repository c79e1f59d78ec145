/*
 * Interactive filter that asks for a number in a dialog and then accepts teams whose total of
 * lodged persons is below it. The total sums, over lodgings after without("removed"), each entry's
 * getPersons times its alternative's getPersons. init opens the dialog and copies the dialog's
 * count into the filter; the dialog updates that count on every text change.
 */
package renterio.regman.manager.filters.standard;

import common.T;
import common.Util;

import modules.regman.wrap.team.LodgingSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.regman.manager.filters.InteractiveFilter;
import renterio.regman.manager.filters.PostWrapperTeamFilter;
import renterio.verifiers.VerifyNumberListener;

public class LodgingCountFilter extends PostWrapperTeamFilter implements InteractiveFilter
{
    /**
     * Stays -1 until init runs, and then no team whose total is 0 or more passes.
     */
    private int count = -1;
    
    public boolean acceptTeam(TeamSubPostWrapper tspw)
    {
        int personCount = 0;
        for (LodgingSubPostWrapper lspw : tspw.getLodgings().without("removed"))
            personCount += lspw.getPersons() * lspw.getLodgingAlternative().getPersons();
        
        // Strictly less: with count 10, a team totalling exactly 10 is dropped and one totalling 9
        // is kept.
        if (personCount < count)
            return true;
        
        return false;
    }

    public String toString()
    {
        return T.T("Färre än X boende/lag", count);
    }

    public void init()
    {
        CountDialog dialog = new CountDialog(null);
        dialog.open();
        // If the field was never edited, the dialog's count keeps its int default of 0, and then
        // no team with a total of 0 or more passes.
        count = dialog.count;
    }

    private class CountDialog extends TitleAreaDialog
    {
        public int count;

        public CountDialog(Shell shell)
        {
            super(shell == null ? new Shell() : shell);
        }

        protected Control createDialogArea(Composite parent)
        {
            GridData data = new GridData(GridData.FILL_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.VERTICAL_ALIGN_BEGINNING);
            ColumnGrid column = new ColumnGrid(parent, SWT.NONE);
            column.setLayoutData(data);
            InputGrid input = column.createControl(InputGrid.class, SWT.NONE, false);
            final Text countText = input.createInputControl(T.T("Antal boende/deltagare:"), Text.class, SWT.BORDER);
            countText.addVerifyListener(new VerifyNumberListener());
            countText.addModifyListener(new ModifyListener()
            {
                @Override
                public void modifyText(ModifyEvent e)
                {
                    // Each edit is parsed at once with Util.toInt and stored in the dialog's
                    // count, which init reads after open returns.
                    count = Util.toInt(countText.getText());
                }
            });

            this.getShell().setText(T.T("Hur många boende?"));
            this.setTitle(T.T("Välj antal boende"));
            this.setMessage(T.T("Under vilket antal boende/lag ska man fortfarande finnas med?"));

            return null;
        }

        protected void createButtonsForButtonBar(Composite parent)
        {
            createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        }
    }
}
