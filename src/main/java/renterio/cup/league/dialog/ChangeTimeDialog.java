/*
 * Asks whether to take a time alternative that another league may already hold, and swaps times if
 * the user agrees. The constructor looks up the league currently using the time. open() either
 * ends at once or shows a Yes/No question naming both leagues. On Yes, runTask() exchanges the two
 * leagues' time alternatives.
 */
package renterio.cup.league.dialog;

import common.ProgressListener;
import common.T;

import db.Query;

import modules.cup.iface.League;
import modules.cup.iface.TimeAlternative;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Composite;

import renterio.dialog.CheckableTitleAreaDialog;

public class ChangeTimeDialog extends CheckableTitleAreaDialog
{
    /**
     * Finds the league row whose timeAlternativeId is the id of the given time.
     */
    private static final Query query01 = new Query( ChangeTimeDialog.class, 1,
            "SELECT * FROM cm.entityView_leagues WHERE timeAlternativeId=%d\n"
            );

    private League league;
    private TimeAlternative time;
    private League target;

    public ChangeTimeDialog( TimeAlternative time, League league )
    {
        super("dialog.league.changeTime",T.T("Fråga inte det här i fortsättningen"));
        this.time = time;
        this.league = league;
        // target is the league the query finds for this time. open() treats null as no league
        // holding it.
        this.target = (League)query01.getEntity(time);
    }

    @Override
    public int open()
    {
        TimeAlternative tA = league.getTimeAlternative();
        // Cancels without showing anything when the league already has this time, or when it is
        // itself the league holding it.
        if(((tA!=null) && tA.equals(time)) || league.equals(target) )
            return IDialogConstants.CANCEL_ID;
        else
        if( (target== null) && prepare(IDialogConstants.NO_ID) )
        {
            league.setTimeAlternative(time);
            return IDialogConstants.OK_ID;
        }
        else
            return super.open();
    }

    @Override
    protected boolean doPrepare( int buttonId )
    {
        // Every button id, including NO_ID, returns true, so preparation never stops this dialog.
        switch(buttonId)
        {
            case IDialogConstants.NO_ID:
                break;
            default:
                return true;
        }
        return true;
    }

    @Override
    protected void init()
    {
        getShell().setText(T.T("Byt tid"));
        setTitle(T.T("Använd tid X",
                    time.getName().format("<key='weekTime' format='fixDate..date(EEEE HH:mm)'>")
                    ));
        setMessage(T.T("Tiden du valde används redan av X! Vill du använda den med Y istället?",
                    target.getName().format("<'category.name'> <'name'> <key='suffix' format='lugim(<'nbrdiv'>)'>"),
                    league.getName().format("<'category.name'> <'name'> <key='suffix' format='lugim(<'nbrdiv'>)'>")
                    ));
    }

    @Override
    protected void createButtonsForButtonBar( Composite parent )
    {
        createButton( parent, IDialogConstants.YES_ID,   IDialogConstants.YES_LABEL,   true);
        createButton( parent, IDialogConstants.NO_ID, IDialogConstants.NO_LABEL,    false);
    }

    @Override
    protected void runTask( ProgressListener listener, int buttonId )
    {
        if(buttonId == IDialogConstants.YES_ID )
        {
            // The league's old time is kept before clearing so that it can be handed to target.
            // Both leagues are cleared first, so at no moment do they hold the same time
            // alternative.
            final TimeAlternative tA = league.getTimeAlternative();
            league.setTimeAlternative(null);
            target.setTimeAlternative(null);
            league.setTimeAlternative(time);
            target.setTimeAlternative(tA);
        }
    }
}
// vim: set tabstop=4 shiftwidth=4 expandtab:
