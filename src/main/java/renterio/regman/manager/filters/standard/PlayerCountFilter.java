/*
 * Interactive filter that counts a team's players after without("removed") and keeps the team when
 * the count is at least, or below, a limit the user picks. init opens a dialog with a number field
 * and a two-option mode combo; listeners write the dialog's limit and min as the user edits, and
 * init copies both into the filter once open returns. Until init runs, limit is -1 and min is
 * false, so no team passes count < -1.
 */
package renterio.regman.manager.filters.standard;

import common.T;
import common.Util;

import modules.regman.wrap.team.TeamSubPostWrapper;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.StructuredSelection;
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
import renterio.SelectionChangedListener;
import renterio.providers.content.ArrayContentProvider;
import renterio.providers.label.StandardLabelProvider;
import renterio.regman.manager.filters.InteractiveFilter;
import renterio.regman.manager.filters.PostWrapperTeamFilter;
import renterio.verifiers.VerifyNumberListener;

public class PlayerCountFilter extends PostWrapperTeamFilter implements InteractiveFilter
{
    private int limit = -1;
    /**
     * True keeps teams with count >= limit and false keeps those with count < limit, so for the
     * same limit the two modes split teams into complementary sets.
     */
    private boolean min;

    public boolean acceptTeam(TeamSubPostWrapper tspw)
    {
        int count = tspw.getPlayers().without("removed").size();

        // With limit 11, a team of 11 players passes in min mode and fails in the other, while a
        // team of 10 fails min mode and passes the other.
        if (min)
            return count >= limit;

        return count < limit;
    }
    
    @Override
    public String toString()
    {
        return min ? T.T("Minst X spelare", limit) : T.T("Färre än X spelare", limit);
    }
    
    @Override
    public void init()
    {
        CountDialog dialog = new CountDialog(null);
        dialog.open();
        // If the number field was never edited, the dialog's limit keeps its int default of 0: min
        // mode then keeps every team and the other mode keeps none.
        limit = dialog.limit;
        min = dialog.min;
    }

    private class CountDialog extends TitleAreaDialog
    {
        public int limit;
        public boolean min;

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
            final Text countText = input.createInputControl(T.T("Antal spelare:"), Text.class, SWT.BORDER);
            final ComboViewer minOrMax = input.createInputViewer(T.T("Filtrering:"), ComboViewer.class, SWT.BORDER | SWT.DROP_DOWN | SWT.READ_ONLY);
            
            countText.addVerifyListener(new VerifyNumberListener());
            countText.addModifyListener(new ModifyListener()
            {
                @Override
                public void modifyText(ModifyEvent e)
                {
                    // Refreshing the combo after each parse makes both option labels show the new
                    // limit, because the label provider reads limit each time it builds text.
                    limit = Util.toInt(countText.getText());
                    minOrMax.refresh();
                }
            });
            
            // Registered before the initial setSelection below so the default true choice can
            // reach min; each later choice overwrites min.
            minOrMax.addSelectionChangedListener(new SelectionChangedListener<Boolean>()
            {   
                @Override
                public void selectionChanged(Boolean object)
                {
                    min = object;
                }
            });
            
            minOrMax.setContentProvider(new ArrayContentProvider());
            minOrMax.setLabelProvider(new StandardLabelProvider()
            {   
                @Override
                public String getText(Object object)
                {
                    // Each option is a Boolean, true for the at-least mode and false for the below
                    // mode, labelled with the same texts as the filter's toString and the current
                    // limit.
                    Boolean b = (Boolean) object;
                    if (b)
                        return T.T("Minst X spelare", limit);
                    return T.T("Färre än X spelare", limit);
                }
            });
            minOrMax.setInput(new Boolean[] { true, false });
            minOrMax.setSelection(new StructuredSelection(true));

            this.getShell().setText(T.T("Hur många spelare?"));
            this.setTitle(T.T("Välj gräns för antal spelare"));
            this.setMessage(T.T("Under eller över vilken gräns ska respektive lag fortfarande vara med i listan?"));

            return null;
        }

        protected void createButtonsForButtonBar(Composite parent)
        {
            // Only an OK button is offered, so closing the dialog always leaves init with the last
            // limit and mode the listeners stored.
            createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        }
    }
}
