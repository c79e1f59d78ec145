/*
 * Lets the user pick which divisions of the local category to delete and then, through
 * LotTargetStagesDialog, which following playoff stages to regenerate. The checklist loads its
 * divisions with query01 for the category's stage, edition and sub-cup. doPrepare captures the
 * selection and opens the follow-up dialog, and runTask runs that dialog's task after all
 * removals. runTask therefore relies on doPrepare having run and returned true.
 */
package renterio.cup.conference.dialog;

import common.ProgressListener;
import common.T;

import db.Query;

import modules.cup.iface.Division;
import modules.cup.iface.League;
import modules.cup.iface.LocalCategory;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import renterio.SelectionHandler;
import renterio.dialog.CheckableTitleAreaDialog;
import renterio.providers.content.EntityProvider;
import renterio.providers.label.NameableLabelProvider;

public class RemoveAllDialog extends CheckableTitleAreaDialog {
    
    /**
     * Four %d placeholders, filled in this order with the category, stage, edition and sub-cup;
     * getSelectedDivisions passes its arguments in the same order.
     */
    private static final Query query01 = new Query(RemoveAllDialog.class, 1, "SELECT * FROM cm.view_divisions \n"
        + "\tWHERE categoryId = %d \n"
        + "\tAND stageId      = %d \n"
        + "\tAND editionId    = %d \n"
        + "\tAND subCupId     = %d\n");
    
    private LocalCategory category;
    private CheckboxTableViewer divisionsTable;
    
    private LotTargetStagesDialog dialog;
    
    private Object[] objects;
    private SelectionHandler sh;
    
    public RemoveAllDialog(LocalCategory category, SelectionHandler sh) {
        super("dialog.conference.removeAll", T.T("Visa inte igen"));
        this.category = category;
        this.sh = sh;
    }
    
    public void init() {
        getShell().setText(T.T("Ta bort grupper"));
        setTitle(T.T("Ta bort valda grupper!"));
        setMessage(T.T("Välj de grupper du vill ta bort\n"));
        
        divisionsTable.setInput(category);
        // All divisions start checked, so confirming without changes removes every one.
        divisionsTable.setAllChecked(true);
    }
    
    @Override
    protected Control createDialogArea(Composite p) {
        createTopSeparator(p);
        
        Composite parent = new Composite(p, SWT.NONE);
        parent.setLayoutData(getBodyGridData());
        parent.setLayout(new FormLayout());
        
        FormData data = new FormData();
        data.top = new FormAttachment(0, 12);
        data.left = new FormAttachment(0, 12);
        data.bottom = new FormAttachment(100, -12);
        data.height = 200;
        data.width = 150;
        
        divisionsTable = CheckboxTableViewer.newCheckList(parent, SWT.BORDER);
        divisionsTable.setContentProvider(new EntityProvider<Division>(Division.class, query01));
        divisionsTable.setLabelProvider(new NameableLabelProvider("<*'division_simple'*>", divisionsTable, sh));
        
        divisionsTable.getControl().setLayoutData(data);
        
        data = new FormData();
        data.top = new FormAttachment(0, 12);
        data.left = new FormAttachment(divisionsTable.getControl(), 12);
        data.right = new FormAttachment(100, -12);
        data.bottom = new FormAttachment(100, -12);
        
        Composite panel = new Composite(parent, SWT.BORDER);
        panel.setLayoutData(data);
        
        return parent;
    }

    /*
     * If the table is null, fetch all divisions.
     */
    protected Object[] getSelectedDivisions() {
        if (divisionsTable != null) {
            return divisionsTable.getCheckedElements();
        }

        // Uses the same query and argument order as the table's provider, loading the entities as
        // League.
        return query01.getEntities(League.class, category, category.getStage(), category.getEdition(), category.getSubCup()).toArray();
    }
    
    protected boolean doPrepare(int button) {
        // Cancel aborts; every other button goes on to the follow-up dialog.
        if (button == IDialogConstants.CANCEL_ID) {
            return false;
        }
        
        objects = getSelectedDivisions();
        
        dialog = new LotTargetStagesDialog(category);
        
        // Deletion goes ahead only when the follow-up returns OK_ID, which includes the case where
        // it finds no stages and returns 0 without showing.
        return dialog.open() == IDialogConstants.OK_ID;
    }
    
    protected void runTask(ProgressListener pl, int button) {
        pl.begin(T.T("Tar bort divisioner"), T.T("Tar bort alla valda divisioner"), objects.length);
        
        // Each entry is a Division from the table or the query, with one progress unit per
        // removal.
        for (Object d : objects) {
            ((Division) d).remove();
            pl.work(1);
        }
        
        pl.end(null);
        // Trees are regenerated only after every selected division is gone, reusing the same
        // listener.
        dialog.getTask().run(pl);
    }
}
