/*
 * Collects a name and an optional description for a game template built from the currently
 * selected local category's draw. init derives an ExternalGameTemplate from the category and shows
 * its team and match counts in read-only fields. Modify listeners copy the text fields into the
 * name and description fields, and validate keeps button 0 disabled while the name is empty.
 * runTask then fills a new GameTemplate with the name, the description and the derived template.
 */
package renterio.cup.conference.dialog;

import common.ProgressListener;
import common.T;
import common.Util;

import modules.cup.iface.LocalCategory;
import modules.cup.template.ExternalGameTemplate;
import modules.cup.template.GameTemplate;
import modules.cup.template.GameTemplateImpl;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.SelectionHandler;
import renterio.dialog.ActionTitleAreaDialog;

public class SaveGameTemplateDialog extends ActionTitleAreaDialog {

    private LocalCategory category;


    public SaveGameTemplateDialog(SelectionHandler sh) {


        this.sh = sh;


    }

    /**
     * Stays null until the name field is first edited, and validate treats null the same as an
     * empty name.
     */
    private String name;

    /**
     * Defaults to empty so that an untouched description field still gives a non-null value.
     */
    private String description = "";



    private Text teamCountText;
    private Text matchCountText;
    private ExternalGameTemplate template;
    private SelectionHandler sh;

    @Override
    protected Control createDialogArea(Composite parent) {
        createTopSeparator(parent);

        ColumnGrid cg = new ColumnGrid(parent, SWT.NONE);
        cg.setLayoutData(getBodyGridData());

        InputGrid ig = cg.createControl(InputGrid.class, SWT.NONE, false);
        cg.createControl(CLabel.class, SWT.NONE, false);

        final Text nameText = ig.createInputControl(T.T("Namn på spelmall:"), Text.class, SWT.BORDER);
        nameText.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                // Each edit copies the text and reruns validate, so the save button follows the
                // field as the user types.
                name = nameText.getText();
                validate();
            }

        });

        teamCountText = ig.createInputControl(T.T("Antal lag:"), Text.class, SWT.BORDER | SWT.READ_ONLY);
        matchCountText = ig.createInputControl(T.T("Antal matcher:"), Text.class, SWT.BORDER | SWT.READ_ONLY);

        cg.createControl(CLabel.class, SWT.NONE, false).setText(T.T("Beskrivning:"));
        final Text descriptionText = cg.createControl(Text.class, SWT.BORDER | SWT.WRAP | SWT.MULTI, true, 250);
        descriptionText.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                description = descriptionText.getText();
            }

        });
        return null;
    }


    /**
     * Button 0 is the action button. For example, clearing the name disables it and shows an
     * error, and typing any character enables it again and clears the error.
     */
    public void validate() {
        if (Util.isNullOrEmpty(name)) {
            getButton(0).setEnabled(false);
            setErrorMessage(T.T("Spelmallen du sparar måste ha ett namn!"));
        } else {
            getButton(0).setEnabled(true);
            setErrorMessage(null);
        }

    }

    @Override
    protected boolean doPrepare(int button) {
        if (button == 0) {
            return true;
        }
        return false;
    }

    @Override
    protected void init() {
        // The category is read from the selection handler here rather than in the constructor, so
        // the template comes from whatever category is selected at init time.
        category = sh.getLocalCategory();
        getButton(0).setText(T.T("Spara mall"));
        template = ExternalGameTemplate.fromCategory(category);

        teamCountText.setText("" + template.getTeamCount());
        matchCountText.setText("" + template.getMatchCount());

        // Runs once here so that the save button starts disabled, because name is still null at
        // this point.
        validate();

        getShell().setText(T.T("Spara spelmall"));
        setTitle(T.T("Skapa spelmall"));
        setMessage(T.T("Spara spelmall från den nuvarande lottningen i X", category.getNameString()));
    }

    @Override
    protected void runTask(ProgressListener pl, int button) {
        GameTemplate t = GameTemplateImpl.construct();
        t.setName(name);
        t.setDescription(description);
        t.setTemplate(template);
    }

}
