/*
 * Dialog for renaming a league. init() loads the cup's "division_simple" format and fills the text
 * field with the league's name rendered in it. Each edit updates the trimmed name and sets the
 * error message and OK button. runTask() writes the name back only if it differs from the rendered
 * current name. Because SWT's Text.setText fires a Modify event, the text set in init() also sets
 * the name field and runs validation before the user types.
 */
package renterio.cup.league.dialog;

import common.ProgressListener;
import common.T;
import common.context.Context;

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

public class ChangeNameDialog extends ActionTitleAreaDialog
{
    League league;
    private String name;
    private Text nameField;
    /**
     * Format string shared by init() and runTask(), so the comparison uses the same rendering as
     * the name shown in the field.
     */
    private String format;

    public ChangeNameDialog( League league )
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

        nameField = grid.createInputControl(T.T("Namn:"),Text.class, SWT.BORDER);
        nameField.addModifyListener( new ModifyListener()
                {
                    @Override
                    public void modifyText( ModifyEvent event )
                    {
                        name = nameField.getText().trim();
                        // A blank or whitespace-only name disables OK. Any name that is not blank
                        // keeps OK enabled, even when it only draws a warning.
                        if(name.equals("")) {
                            setErrorMessage(T.T("Du har inte angivit något namn på divisionen"));
                            getButton(IDialogConstants.OK_ID).setEnabled(false);
                        } else
                        if(name.matches("^\\w+\\s+(\\d+|\\w+|\\w+\\d+)$")) {
                            setErrorMessage(T.T("Det är inte rekommenderat att använda ett suffix i namnet eftersom programmet genererar suffix automatiskt!"));
                            getButton(IDialogConstants.OK_ID).setEnabled(true);
                        } else {
                            setErrorMessage(null);
                            getButton(IDialogConstants.OK_ID).setEnabled(true);
                        }
                    }
                });

        getShell().setText(T.T("Byt namn"));
        setTitle(T.T("Byt namn på division"));
        setMessage(T.T("Byt till ett nytt namn på den valda divisionen."));
        return null;
    }

    @Override
    protected boolean doPrepare( int buttonId )
    {
        // Only the OK button lets preparation go on; every other button id returns false.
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
        format = Context.getContext().getCup().getFormats().format("<*'division_simple'*>");
        nameField.setText( league.getName().format(format) );
    }

    @Override
    protected void runTask( ProgressListener listener, int buttonId )
    {
        // Compares against the same formatted rendering that init() put in the field, so closing
        // with OK and no edits calls no setName.
        if(!league.getName().format(format).equals(name) )
            league.setName( name );
    }
}
