/*
 * Dialog for setting a league's size. The text field takes numeric input, and each edit parses it
 * into size: an empty field counts as 0, and any value below 1 disables OK with an error message.
 * init() fills the field from the first conference size of the category's rule template. runTask()
 * applies the size, then sets the league's time alternative again to its current value.
 */
package renterio.cup.league.dialog;

import common.ProgressListener;
import common.T;

import modules.cup.iface.League;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

import renterio.InputGrid;
import renterio.dialog.ActionTitleAreaDialog;
import renterio.verifiers.VerifyNumberListener;

public class ChangeSizeDialog extends ActionTitleAreaDialog
{
    League league;
    private int size;
    private Text sizeField;

    public ChangeSizeDialog( League league )
    {
        super();
        this.league = league;
    }
    @Override
    protected Control createDialogArea( final Composite parent)
    {
        createTopSeparator(parent);

        InputGrid grid = new InputGrid(parent,SWT.NONE);
        grid.setLayoutData(getBodyGridData());

        sizeField = grid.createInputControl(T.T("Storlek:"),Text.class, SWT.BORDER);
        sizeField.addVerifyListener(new VerifyNumberListener());
        sizeField.addModifyListener( new ModifyListener()
                {
                    @Override
                    public void modifyText( ModifyEvent event )
                    {
                        // Clearing the field gives size 0, which fails the check below. For
                        // example, "" disables OK, while "4" clears the error and enables it.
                        if(sizeField.getText().equals("")) size = 0;
                        else size = Integer.parseInt(sizeField.getText());

                        if( size < 1 )
                        {
                            setErrorMessage(T.T("Storleken måste vara minst 1."));
                            getButton(IDialogConstants.OK_ID).setEnabled(false);
                        } else {
                            setErrorMessage(null);
                            getButton(IDialogConstants.OK_ID).setEnabled(true);
                        }
                    }
                });

        getShell().setText(T.T("Byt storlek"));
        setTitle(T.T("Byt storlek på division"));
        setMessage(T.T("Byt till en ny storlek på divisionen"));
        return null;
    }

    @Override
    protected boolean doPrepare( int buttonId )
    {
        switch(buttonId)
        {
            case IDialogConstants.OK_ID:
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    protected void init()
    {
        // Starts from the first entry of the rule template's conference sizes, not from this
        // league's current size. Because setText fires a Modify event, the value is parsed and
        // validated at once.
        sizeField.setText(league.getLocalCategory().getRuleTemplate().getConferenceSizes().get(0).toString());
    }

    @Override
    protected void runTask( ProgressListener listener, int buttonId )
    {
        league.setSize( size );
        // Sets the time alternative again to the value it already had, after the size change, as
        // IncreaseSizeAction and DecreaseSizeAction also do.
        league.setTimeAlternative( league.getTimeAlternative() );
    }
}
