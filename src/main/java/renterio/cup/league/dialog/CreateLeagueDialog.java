/*
 * Dialog that creates a league in a given local category with a size the user types in. Each edit
 * parses the field into size, with empty meaning 0, and validate() enables OK only for sizes of at
 * least 1. init() empties the field. runTask() builds a LeagueImpl for the category's stage,
 * edition and sub-cup and sets its size.
 */
package renterio.cup.league.dialog;

import common.ProgressListener;
import common.T;

import modules.EntityFactory;
import modules.cup.iface.League;
import modules.cup.iface.LocalCategory;
import modules.cup.impl.LeagueImpl;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import renterio.InputGrid;
import renterio.dialog.ActionTitleAreaDialog;
import renterio.verifiers.VerifyNumberListener;

public class CreateLeagueDialog extends ActionTitleAreaDialog
{
    private LocalCategory category;

    private Text sizeField;
    private int size;

    public CreateLeagueDialog( LocalCategory category )
    {
        this.category = category;
    }

    @Override
    protected Control createDialogArea( final Composite parent )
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
                        // A number typed and then deleted parses back to 0, so OK turns disabled
                        // again.
                        if(sizeField.getText().equals("")) size = 0;
                        else size = Integer.parseInt(sizeField.getText());
                        validate();
                    }
                });

        (new Label(parent,SWT.SEPARATOR | SWT.HORIZONTAL)).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        getShell().setText(T.T("Skapa division"));
        setTitle(T.T("Skapa en ny division"));
        setMessage(T.T("Skriv in namnet och storleken på den nya divisionen du vill skapa"));
        return null;
    }

    public void validate()
    {
        // Example: size 0 shows the error and disables OK, while size 1 or more clears the message
        // and enables it.
        if( size < 1 )
        {
            setErrorMessage(T.T("Divisionen måste ha mist ett (1) som storlek"));
            getButton(IDialogConstants.OK_ID).setEnabled(false);
        } else {
            setErrorMessage(null);
            getButton(IDialogConstants.OK_ID).setEnabled(true);
        }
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
        // An empty field fires a Modify event, so size becomes 0 and validate() disables OK before
        // the user types anything.
        sizeField.setText("");
    }

    @Override
    protected void runTask( ProgressListener listener, int buttonId )
    {
        // The new league takes the dialog's category together with that category's stage, edition
        // and sub-cup, and its size is set afterwards.
        League newLeague = EntityFactory.construct(LeagueImpl.class,category,category.getStage(),category.getEdition(),category.getSubCup());
        newLeague.setSize(size);
    }
}
//vim: tabstop=4 shiftwidth=4 expandtab:
