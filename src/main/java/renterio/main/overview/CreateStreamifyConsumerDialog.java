/*
 * Exchanges a Streamify name and password for an API token and wraps the token in a new API
 * consumer entity. Modify listeners on the two fields keep trimmed copies in name and password.
 * runTask passes these copies to StreamifyManager.createToken. A consumer with the STREAMIFY
 * endpoint is built only when a non-null token comes back. doPrepare accepts step 0 alone, so
 * getConsumer stays null both before the task and when no token is returned.
 */
package renterio.main.overview;

import static common.T.T;

import common.ProgressListener;
import common.streamify.StreamifyManager;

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

public class CreateStreamifyConsumerDialog extends ActionTitleAreaDialog {

    private String name;
    private Text   nameField;
    /**
     * The password is trimmed just like the name, so spaces the user types at either end are not
     * passed to createToken.
     */
    private String password;
    private Text   passwordField;
    private ApiConsumerImpl consumer;

    @Override
    protected Control createDialogArea(Composite parent) {
        createTopSeparator(parent);

        InputGrid g = new InputGrid(parent, 0);
        g.setLayoutData(getBodyGridData());

        {
            nameField = g.createInputControl(T("Namn:"), Text.class, SWT.BORDER);
            nameField.addModifyListener(new ModifyListener() {
                @Override
                public void modifyText(ModifyEvent event) {
                    name = nameField.getText().trim();
                }
            });
        }

        {
            passwordField = g.createInputControl(T("Lösenord:"), Text.class, SWT.BORDER);
            passwordField.addModifyListener(new ModifyListener() {
                @Override
                public void modifyText(ModifyEvent event) {
                    password = passwordField.getText().trim();
                }
            });
        }

        getShell().setText(T("Skapa Streamify consumer"));
        setTitle(T("Skapa Streamify consumer"));
        setMessage(T("Skapa Streamify consumer"));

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

        // Both values are null if their fields were never edited, because only the listeners
        // assign them.
        final String apiKey = StreamifyManager.me().createToken(name, password);
        // A null token leaves consumer unassigned, so callers learn that no token was obtained
        // only from a null getConsumer result.
        if (apiKey != null) {

            consumer = EntityFactory.construct(ApiConsumerImpl.class, "Streamify");
            consumer.setEndPoint("STREAMIFY");
            consumer.setApiKey(apiKey);
        }
    }

    /**
     * Callers must check for null, because no consumer exists unless the task ran and a token came
     * back.
     */
    public ApiConsumer getConsumer() {
        return consumer;
    }
}
