/*
 * Offers to regenerate playoff trees for the stages that follow the category's current stage, as
 * RemoveAllDialog uses it after deleting divisions. open first collects the candidate playoff
 * stages; when there are none it skips the dialog and returns 0, otherwise it shows the list with
 * every stage checked. doPrepare records the chosen stages in objects, and runTask regenerates a
 * tree for each one. getTask never returns null, so a caller can run it whatever the user chose.
 */
package renterio.cup.conference.dialog;

import common.LocalTask;
import common.ProgressListener;
import common.T;
import common.task.TaskManager;

import java.util.ArrayList;
import java.util.List;

import modules.cup.iface.LocalCategory;
import modules.cup.iface.Playoff;
import modules.cup.iface.PlayoffStage;
import modules.cup.iface.Stage;
import modules.cup.impl.Transitions;
import modules.cup.util.GenerateTreeTask;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import renterio.dialog.CheckableTitleAreaDialog;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.NameableLabelProvider;

public class LotTargetStagesDialog extends CheckableTitleAreaDialog {

    private LocalCategory category;
    
    /**
     * Candidate stages filled by open and shown by init.
     */
    private List<PlayoffStage> stages;
    
    private CheckboxTableViewer stagesTable;
    
    /**
     * Stages chosen in doPrepare; it starts empty, so a No answer makes runTask loop zero times.
     */
    private Object[] objects = new Object[0];
    private LocalTask task;

    public LotTargetStagesDialog(LocalCategory category) {
        super("dialog.conference.lotTargetStages", T.T("Fråga inte igen"));
        this.category = category;
        stages = new ArrayList<PlayoffStage>();
    }
    
    @Override
    protected boolean doPrepare(int button) {
        // Yes takes the checked stages, or every candidate when the table was never created. No
        // leaves objects as it is and still proceeds. Cancel and any other id stop.
        switch (button) {
            case IDialogConstants.YES_ID:
                objects = stages.toArray();
                if (stagesTable != null) {
                    objects = stagesTable.getCheckedElements();
                }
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
    protected Control createDialogArea(Composite container) {
        createTopSeparator(container);
            
        Composite parent = new Composite(container, SWT.NONE);
        parent.setLayoutData(getBodyGridData());
        parent.setLayout(new FormLayout());
        
        FormData data = new FormData();
        data.top = new FormAttachment(0, 12);
        data.left = new FormAttachment(0, 12);
        data.bottom = new FormAttachment(100, -12);
        data.height = 200;
        data.width = 150;
        
        stagesTable = CheckboxTableViewer.newCheckList(parent, SWT.BORDER);
        stagesTable.setContentProvider(new ListContentProvider());
        stagesTable.setLabelProvider(new NameableLabelProvider("<'name'> <'suffix'>", stagesTable));
        
        stagesTable.getControl().setLayoutData(data);
        
        data = new FormData();
        data.top = new FormAttachment(0, 12);
        data.left = new FormAttachment(stagesTable.getControl(), 12);
        data.right = new FormAttachment(100, -12);
        data.bottom = new FormAttachment(100, -12);
        
        Composite panel = new Composite(parent, SWT.BORDER);
        panel.setLayoutData(data);

        return parent;
    }
    
    public int open() {
        // Candidates are gathered only when the rule template lots beyond the first stage and does
        // not hide table results.
        if (!category.getRuleTemplate().lotOnlyFirstStage() && !category.getRuleTemplate().getHideTableResults()) {
            // Each playoff target of the current stage is checked in its own local category, with
            // the same sub-cup and edition.
            for (Stage stage : new Transitions(category.getStage()).getTargets()) {
                if (stage.getType() == Stage.StageType.playoff) {
                    LocalCategory c = category.getLocal(category.getSubCup(), category.getEdition(), stage);
                    // A target qualifies when it has no divisions yet, or exactly one that is a
                    // Playoff. For example, a target holding a single playoff tree qualifies, but
                    // one holding two divisions does not.
                    if (c.getDivisions().isEmpty() || (c.getDivisions().get(0) instanceof Playoff && c.getDivisions().size() == 1)) {
                        stages.add((PlayoffStage) stage);
                    }
                }
            }
        }
        
        // With no candidates nothing is shown; 0 equals IDialogConstants.OK_ID, so a caller that
        // checks for OK carries on.
        if (stages.size() == 0) {
            return 0;
        }
        
        return super.open();
    }
    
    /*
     * Returns a no-op task if the base dialog has none.
     */
    public LocalTask getTask() {
        // Once the no-op task exists it is cached and returned on every later call, even if the
        // base dialog supplies a task later.
        if (task != null) {
            return task;
        }
        
        if (super.getTask() == null) {
            task = new LocalTask() {
                public void run(ProgressListener pl) {}
            };

            return task;
        }

        return super.getTask();
    }
    
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.YES_ID, IDialogConstants.YES_LABEL, true);
        createButton(parent, IDialogConstants.NO_ID, IDialogConstants.NO_LABEL, false);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }
    
    protected void init() {
        getShell().setText(T.T("Skapa om slutspel"));
        setTitle(T.T("Vill du skapa om slutspel?"));
        setMessage(T.T("Detta kräver att alla slutspel i denna kategori tas bort. Vill du återskapa dem automatiskt efteråt?"));
        
        stagesTable.setInput(stages);
        // Everything starts checked, so Yes without changes regenerates every candidate.
        stagesTable.setAllChecked(true);
    }
    
    protected void runTask(ProgressListener pl, int button) {
        // One work unit per chosen stage.
        pl.begin(T.T("Lotta slutspelsstadier"), T.T("Lotta efterföljande slutspelsstadier"), objects.length);
        
        for (Object o : objects) {
            Stage stage = (Stage) o;
            // Regenerates the tree in that stage's local category, using the same sub-cup and
            // edition as the source category.
            LocalCategory cat = category.getLocal(category.getSubCup(), category.getEdition(), stage);
            TaskManager.me().run(new GenerateTreeTask(cat));
            pl.work(1);
        }
        
        pl.end(null);
    }
}
