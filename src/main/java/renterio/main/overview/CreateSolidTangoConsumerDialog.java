/*
 * Collects an API key and a subdomain for a Solidtango API consumer and builds a consumer entity
 * from them when the dialog's task runs. Modify listeners copy the trimmed text of each field into
 * plain fields as the user types. runTask reads those copies, not the widgets. doPrepare accepts
 * step 0 alone. getConsumer returns the built consumer after the task has run and null before
 * that.
 */
package renterio.main.overview;

import static common.T.T;

import common.ProgressListener;

import modules.EntityFactory;
import modules.web.api.ApiConsumer;
import modules.web.api.ApiConsumerImpl;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

import renterio.InputGrid;
import renterio.dialog.ActionTitleAreaDialog;

public class CreateSolidTangoConsumerDialog extends ActionTitleAreaDialog {

    /**
     * Stays null if the key field is never edited, because only the modify listener assigns it.
     * The same holds for subdomain.
     */
    private String apiKey;
    private Text   nameField;
    private String subdomain;
    private Text   domainField;
    private ApiConsumerImpl consumer;

    @Override
    protected Control createDialogArea(Composite parent) {
        createTopSeparator(parent);

        InputGrid g = new InputGrid(parent, 0);
        g.setLayoutData(getBodyGridData());

        {
            nameField = g.createInputControl(T("API-nyckel:"), Text.class,
                    SWT.BORDER);
            nameField.addModifyListener(new ModifyListener() {
                @Override
                public void modifyText(ModifyEvent event) {
                    apiKey = nameField.getText().trim();
                }
            });
        }

        {
            domainField = g.createInputControl(T("Subdomän:"), Text.class, SWT.BORDER);
            domainField.addModifyListener(new ModifyListener() {
                @Override
                public void modifyText(ModifyEvent event) {
                    subdomain = domainField.getText().trim();
                }
            });
        }

        getShell().setText(T("Skapa Solidtango consumer"));
        setTitle(T("Skapa Solidtango consumer"));
        setMessage(T("Skapa Solidtango consumer"));

        return null;
    }

    @Override
    protected boolean doPrepare(int step) {
        // never repeat
        if (step == 0) {
            return true;
        }
        return false;
    }

    @Override
    protected void init() {
    }

    @Override
    protected void runTask(ProgressListener pl, int step) {

        // Every run builds a new consumer through EntityFactory, named "SolidTango", and replaces
        // any earlier one.
        consumer = EntityFactory.construct(ApiConsumerImpl.class, "SolidTango");
        consumer.setEndPoint("SOLIDTANGO");
        consumer.setApiKey(apiKey);
        consumer.setEndPoint(subdomain);
    }

    /**
     * Null until runTask has run.
     */
    public ApiConsumer getConsumer() {
        return consumer;
    }
}
