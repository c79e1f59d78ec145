/*
 * Deals teams among the divisions of a local category, first offering to generate more divisions
 * when there are too few places. The constructor counts the teams that have no place. open() skips
 * the question when the count is zero or less. Yes opens a nested GenerateLeaguesDialog whose task
 * runs before the deal. runTask() reports two progress units, one for generating and one for the
 * DealTeamsTask run through TaskManager.
 */
package renterio.cup.league.dialog;

import common.ProgressListener;
import common.T;
import common.cache.Taint;
import common.task.TaskManager;

import db.DataSet;
import db.Query;

import modules.cup.iface.LocalCategory;
import modules.cup.util.DealTeamsTask;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Composite;

import renterio.dialog.CheckableTitleAreaDialog;

public class DealTeamsDialog extends CheckableTitleAreaDialog
{
    /**
     * Counts teams minus the summed conference sizes of divisions with the same category, stage,
     * edition and sub-cup. COALESCE turns "no divisions" into 0. For example, 20 teams and two
     * conferences of 8 give 20 - 16 = 4.
     */
    private static final Query query01 = new Query ( DealTeamsDialog.class, 1,
            "SELECT COUNT(*) - ( \n"+
            "\tSELECT COALESCE(SUM(c.size),0) FROM cm.conferences AS c, cm.divisions AS d \n"+
            "\t\tWHERE c.id = d.id \n"+
            "\t\t\tAND d.categoryId = %d \n"+
            "\t\t\tAND d.stageId    = %d \n"+
            "\t\t\tAND d.editionId  = %d \n"+
            "\t\t\tAND d.subCupId   = %d ) AS count\n"+
            "\tFROM cm.view_teams AS t \n"+
            "\t\tWHERE t.categoryId  = %d \n"+
            "\t\t\tAND t.stageId   = %d \n"+
            "\t\t\tAND t.editionId = %d \n"+
            "\t\t\tAND t.subCupId  = %d"+
            "\n"
            );

    @Taint
    private static final Query dealTeams = new Query( DealTeamsDialog.class, 2,
            "SELECT cm.dealTeams(0,%d,%d,%d,%d)\n"
            );
    private LocalCategory category;
    private int teamCount;
    private GenerateLeaguesDialog dialog;

    public DealTeamsDialog( LocalCategory category )
    {
        super("dialog.league.dealTeams",T.T("Fråga inte det här igen"));
        this.category = category;
        // The query's eight parameters are the category, stage, edition and sub-cup, given twice:
        // first for the division sum, then for the team filter.
        DataSet dS = query01.runQuery(
                category,category.getStage(),category.getEdition(),category.getSubCup(),
                category,category.getStage(),category.getEdition(),category.getSubCup()
                );
        dS.next();
        teamCount = dS.getInt();
    }

    @Override
    public int open()
    {
        // A positive count means more teams than places, so the question is shown. Otherwise the
        // NO path is prepared and OK is returned without any dialog.
        if(teamCount > 0) return super.open();
        else {
            prepare(IDialogConstants.NO_ID);
            return IDialogConstants.OK_ID;
        }
    }

    @Override
    protected boolean doPrepare( int buttonId )
    {
        switch(buttonId)
        {
            case IDialogConstants.YES_ID:
                dialog = new GenerateLeaguesDialog(category);
                // Yes only succeeds if the nested generate dialog returns 0 (OK). Its task is kept
                // in the dialog field for runTask().
                if( dialog.open() != 0 ) return false;
                break;

            case IDialogConstants.NO_ID:
                break;

            case IDialogConstants.CANCEL_ID:
            default:
                return false;
        }
        return true;
    }

    @Override
    protected void init()
    {
        getShell().setSize(getShell().getSize().x, 150);
        getShell().setText(T.T("För få divisioner"));
        setTitle(T.T("Det finns inte tillräckligt med divisioner"));
        setMessage(T.T("Vill du skapa divisoner automatisk så att det finns plats för alla lag?"));
    }

    @Override
    protected void createButtonsForButtonBar( Composite parent )
    {
        this.createButton( parent, IDialogConstants.YES_ID,   IDialogConstants.YES_LABEL,   true);
        this.createButton( parent, IDialogConstants.NO_ID,    IDialogConstants.NO_LABEL,    false);
        this.createButton( parent, IDialogConstants.CANCEL_ID,IDialogConstants.CANCEL_LABEL,false);
    }

    @Override
    protected void runTask( ProgressListener listener, int buttonId )
    {
        // Two units of work: the first covers the optional league generation, which runs on this
        // same listener, and the second covers dealing the teams.
        listener.begin(T.T("Dela ut lag"),T.T("Dela ut lag mellan grupper"),2);

        if(buttonId == IDialogConstants.YES_ID)
            dialog.getTask().run(listener);

        listener.work(1);

        TaskManager.me().run(
                new DealTeamsTask( category )
                );
        listener.work(1);
        listener.end(null);
    }
}
// vim: set tabstop=4 shiftwidth=4 expandtab:
