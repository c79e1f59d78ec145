/*
 * Lets the user pick a saved game template and rebuild the current local category's draw from it.
 * createDialogArea builds the widgets: three filter checkboxes with a team-count spinner, a
 * template table, a read-only description, a remove link and an auto-deal checkbox. init then
 * reads the category from the SelectionHandler, presets the team-count filter and loads the
 * templates, so it needs those widgets to exist first. The table selection is kept in
 * selectedTemplate, which drives the OK button through validate and the remove link. On OK,
 * doPrepare asks before existing divisions are replaced, and runTask recreates the template into
 * the category and can then deal the free teams.
 */
package renterio.cup.conference.dialog;

import common.ProgressListener;
import common.T;
import common.context.Context;
import common.task.TaskManager;

import modules.common.iface.Entity;
import modules.cup.iface.LocalCategory;
import modules.cup.template.GameTemplate;
import modules.cup.template.GameTemplateImpl;
import modules.cup.util.DealTeamsTask;

import common.Util;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

import renterio.ColumnGrid;
import renterio.ImageLinkButton;
import renterio.RowGrid;
import renterio.SelectionChangedListener;
import renterio.SelectionHandler;
import renterio.dialog.ActionTitleAreaDialog;
import renterio.dialog.QuestionDialog;
import renterio.providers.content.CollectionContentProvider;
import renterio.providers.label.NameableTableLabelProvider;
import renterio.util.GUI;

public class LoadGameTemplateDialog extends ActionTitleAreaDialog {
    
    /**
     * Set in init, not in the constructor; doPrepare and runTask both read it, so they depend on
     * init having run.
     */
    private LocalCategory category;
    
    private Button sizeButton;
    private Spinner sizeSpinner;
    private Button userButton;
    private Button cupButton;
    
    private TableViewer templateViewer;
    private Text description;
    
    /**
     * Mirrors the auto-deal checkbox; only runTask reads it.
     */
    private boolean lotTeams;
    
    /**
     * Last object reported by the table's selection listener, or null; OK is enabled exactly when
     * it is non-null.
     */
    private GameTemplate selectedTemplate;
    private SelectionHandler sh;
    private ImageLinkButton removeButton;
    
    public LoadGameTemplateDialog(SelectionHandler sh) {
        this.sh = sh;
    }
    
    @Override
    protected Control createDialogArea(Composite parent) {
        
        createTopSeparator(parent);
        
        ColumnGrid cg = new ColumnGrid(parent, SWT.NONE);
        cg.setLayoutData(getBodyGridData());
        
        RowGrid rg = cg.createControl(RowGrid.class, SWT.NONE, false);
        
        sizeButton = rg.createControl(Button.class, SWT.CHECK, false);
        sizeButton.setText(T.T("Visa bara mallar med "));
        // Each filter checkbox and the spinner only refreshes the table; the ViewerFilter added
        // below reads their current state on every refresh, so no filter value is cached.
        sizeButton.addSelectionListener(new SelectionAdapter(){
            public void widgetSelected(SelectionEvent e) {
               templateViewer.refresh();
            }
        });

        sizeSpinner = rg.createControl(Spinner.class, SWT.BORDER, false);
        sizeSpinner.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
               templateViewer.refresh();
            }
        });
        
        rg.createControl(CLabel.class, SWT.NONE, false).setText(T.T("st lag"));

        CLabel separator = rg.createControl(CLabel.class, SWT.NONE, false);
        GUI.setGray(separator);
        separator.setText(" | ");
        
        userButton = rg.createControl(Button.class, SWT.CHECK, false);
        userButton.setText(T.T("Visa bara dina mallar"));
        userButton.addSelectionListener(new SelectionAdapter(){
            public void widgetSelected(SelectionEvent e) {
               templateViewer.refresh();
            }
        });

        separator = rg.createControl(CLabel.class, SWT.NONE, false);
        GUI.setGray(separator);
        separator.setText(" | ");
    
        cupButton = rg.createControl(Button.class, SWT.CHECK, false);
        cupButton.setText(T.T("Visa bara den här cupens mallar"));
        cupButton.addSelectionListener(new SelectionAdapter(){
            public void widgetSelected(SelectionEvent e) {
               templateViewer.refresh();
            }
        });
        
        templateViewer = cg.createViewer(TableViewer.class, SWT.FULL_SELECTION | SWT.BORDER, true, 200);
        templateViewer.setContentProvider(new CollectionContentProvider());
        // Runs on every table selection change, including a change to no selection.
        templateViewer.addSelectionChangedListener(new SelectionChangedListener<GameTemplate>(){
            public void selectionChanged(GameTemplate object) {
                selectedTemplate = object;
                // With nothing selected there is nothing to remove.
                if (object == null) {
                    removeButton.setEnabled(false);
                }
                else {
                    description.setText(object.getDescription());
                    // Only the template's creator may delete it: the link is enabled when the
                    // context's current user equals the template's cuser, compared with
                    // Util.equals.
                    if (Util.equals(Context.getContext().getUser(), selectedTemplate.getCuser())) {
                        removeButton.setEnabled(true);
                    }
                    else {
                        removeButton.setEnabled(false);
                    }
                }
                // Re-evaluates the OK button for the new selection.
                validate();
            }
        });
        
        // Five column expressions in the same order as the five TableColumns created below;
        // getObject returns the row itself, so each expression is evaluated on the GameTemplate.
        templateViewer.setLabelProvider(new NameableTableLabelProvider(templateViewer, "<'name'>", "<'teamCount'>", "<'matchCount'>", "<'groupSizes'>", "<'user.cupAdmin.name'> - <'cup.name'>") {
            @Override
            protected Object getObject(Object object, int column) {
                return object;
            }
        });
        
        rg = cg.createControl(RowGrid.class, SWT.NONE, false);
        rg.removeMargins();
        
        removeButton = rg.createControl(ImageLinkButton.class, SWT.NONE, false);
        removeButton.setText(T.T("Ta bort mall"));
        removeButton.setEnabled(false);
        removeButton.setImage("images/silk/delete.png");
        removeButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // The entity is read from the table selection at click time; the link is enabled
                // only while the selected template belongs to the current user.
                Entity entity = (Entity) GUI.getSelection(templateViewer);
                int answer = QuestionDialog.openQuestion(T.T("Ta bort mall?"), T.T("Är du säker på att du vill ta bort mallen?"), T.T("Ja, ta bort mallen"), T.T("Nej, avbryt"));
                // 0 is treated as the confirming first option; any other answer leaves the
                // template in place.
                if (answer == 0) {
                    entity.remove();
                    // After removal the list is reloaded with the organizer's templates, and the
                    // link stays disabled until the user selects again.
                    templateViewer.setInput(GameTemplateImpl.byOrganizer());
                    removeButton.setEnabled(false);
                }
            }
        });
        
        // Widths are fixed; the last column is wider because it joins the creator's admin name and
        // the cup name.
        TableColumn column = new TableColumn(templateViewer.getTable(), SWT.NONE);
        column.setWidth(100);
        column.setText(T.T("Namn"));
        column = new TableColumn(templateViewer.getTable(), SWT.NONE);
        column.setWidth(100);
        column.setText(T.T("Antal lag"));
        column = new TableColumn(templateViewer.getTable(), SWT.NONE);
        column.setWidth(100);
        column.setText(T.T("Antal matcher"));
        column = new TableColumn(templateViewer.getTable(), SWT.NONE);
        column.setWidth(100);
        column.setText(T.T("Antal grupper"));
        column = new TableColumn(templateViewer.getTable(), SWT.NONE);
        column.setWidth(250);
        column.setText(T.T("Skapad av"));
        
        templateViewer.getTable().setHeaderVisible(true);
        
        // A template is shown only if it passes every active filter. Example: with the size box
        // checked and the spinner at 8, a template with teamCount 6 is hidden whatever the other
        // two boxes say.
        templateViewer.addFilter(new ViewerFilter(){
            @Override
            public boolean select(Viewer viewer, Object parentElement, Object element) {
                GameTemplate gt = (GameTemplate)element;
                if (sizeButton.getSelection() && gt.getTeamCount() != sizeSpinner.getSelection()) return false;
                if (userButton.getSelection() && !Util.equals(gt.getCuser(), Context.getContext().getUser())) return false;
                // The cup filter compares the template's cup with the cup in the current context.
                if (cupButton.getSelection() && !Util.equals(gt.getCup(), Context.getContext().getCup())) return false;
                return true;
            }
        });
        
        cg.createControl(CLabel.class, SWT.NONE, false).setText(T.T("Beskrivning"));
        description = cg.createControl(Text.class, SWT.BORDER | SWT.MULTI | SWT.READ_ONLY | SWT.WRAP, true, 200);
        
        Button lotTeamsButton = cg.createControl(Button.class, SWT.CHECK, false);
        lotTeamsButton.setText(T.T("Lotta in alla fria lag automatiskt"));
        lotTeamsButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Copied into a field so runTask can read the choice without touching the widget.
                lotTeams = lotTeamsButton.getSelection();
            }
        });
        
        getShell().setText(T.T("Ladda in spelmall"));
        setTitle(T.T("Ladda in spelmall"));
        setMessage(T.T("Ladda in en spelmall som du sparat sedan tidigare och ersätt den nuvarande lottningen med lottningen i spelmallen"));
        
        return null;
    }
    
    /**
     * Uses the OK button created by the button bar, so it must not be called before the buttons
     * exist; init and the selection listener both call it.
     */
    public void validate() {
        if(selectedTemplate == null)
            getButton(IDialogConstants.OK_ID).setEnabled(false);
        else
            getButton(IDialogConstants.OK_ID).setEnabled(true);
    }
    
    @Override
    protected boolean doPrepare(int button) {
        // Only OK continues. If the category already has divisions, the user must confirm that
        // they will be replaced, and an answer above 0 aborts. With no divisions it proceeds
        // without asking.
        if (button == IDialogConstants.OK_ID) {
            if (!category.getDivisions().isEmpty()) {
                int answer = QuestionDialog.openQuestion(T.T("Vill du ta bort den nuvarande lottningen?"), T.T("Om du fortsätter kommer den nuvarande lottningen i X att ersättas med den valda spelmallen!"), T.T("Fortsätt"), T.T("Avbryt"));
                if (answer > 0) {
                    return false;
                }
            }
            
            return true;
        }
        else {
            return false;
        }
    }
    
    @Override
    protected void init() {
        // The category is read from the SelectionHandler each time init runs, so the dialog
        // follows the current selection.
        category = sh.getLocalCategory();
        // The team-count filter starts checked and set to the category's current team count, so at
        // first only matching templates show; for example, a category with 12 teams lists only
        // 12-team templates.
        sizeButton.setSelection(true);
        sizeSpinner.setSelection(category.getTeams().size());
        // Developer contexts see every template; all others see only the organizer's.
        if (Context.getContext().isDeveloperContext()) {
            templateViewer.setInput(GameTemplateImpl.getAll());
        }
        else {
            templateViewer.setInput(GameTemplateImpl.byOrganizer());
        }
        
        // With no selection yet, this leaves OK disabled.
        validate();
    }
    
    @Override
    protected void runTask(ProgressListener pl, int button) {
        // 0 is passed as the work total; pl itself is handed on to recreate.
        pl.begin(T.T("Återskapar lottning från mall"), T.T("Återskapar lottningen från den valda mallen"), 0);
        
        // Replaces the category's draw with the template's stored structure; doPrepare has already
        // asked for consent if divisions existed.
        selectedTemplate.getTemplate().recreate(category, pl);
        
        // Dealing runs only after the structure has been recreated and targets
        // category.withInitialStage().
        if (lotTeams) {
            pl.begin(T.T("Lottar lag"), T.T("Lottar in lagen i den återskapade lottningen"), 0);
            TaskManager.me().run(new DealTeamsTask(category.withInitialStage()));
            // Closes the nested dealing step; the outer step is closed below in both cases.
            pl.end(null);
        }
        
        pl.end(null);
    }
}
