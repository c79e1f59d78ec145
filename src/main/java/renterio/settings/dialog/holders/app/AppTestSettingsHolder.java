/*
 * Gives admins a way to send a test push notification to one device address. The page offers a
 * method combo and an address field, and a single button handles the whole flow on click. First it
 * saves the app settings, then it reads the chosen method and address, builds a fixed payload and
 * hands it to the push manager for the current cup. None of these controls are registered with
 * bindings, so nothing here is stored on the template.
 */
package renterio.settings.dialog.holders.app;

import common.ProgressAdapter;
import common.T;
import common.push.PushManager;

import modules.cup.iface.Cup;
import modules.notify.impl.deliver.PushPayload;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;

import renterio.InputGrid;
import renterio.providers.ViewerHandler;
import renterio.providers.content.ArrayContentProvider;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.AppModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.util.GUI;

@SettingsTags({"Smarthone", "iPhone", "Android", "Push"})
@SettingsTitle("[GUD] Testa push-notifikationer")
@SettingsRequireModule(Cup.Modules.app)
@SettingsPath("Cup/Turneringsapp")
public class AppTestSettingsHolder extends ViewerSettingsHolder<AppModel.AppTemplate> {

    public AppTestSettingsHolder(SuperModel supermodel) {
        super(supermodel, supermodel.appModel());

    }

    @Override
    protected void doBuildUI(final SuperModel supermodel, InputGrid inputGrid) {

        // The combo holds every value of PushManager.Methods, so the selection read on click can
        // be cast back to that enum.
        final ComboViewer typeCombo = inputGrid.createInputViewer(T.T("Typ:"), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
        typeCombo.setContentProvider(new ArrayContentProvider());
        typeCombo.setInput(PushManager.Methods.values());
        ViewerHandler.select(typeCombo);

        Text addressText = inputGrid.createInputControl(T.T("Adress:"), Text.class, SWT.BORDER);


        // An empty label places the button in the grid's input column with no caption beside it.
        final Button send = inputGrid.createInputControl("", Button.class, SWT.NONE);
        send.setText(T.T("Spara och Testa!"));
        send.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent arg0) {

                // save the app settings before sending the test message
                supermodel.appModel().manifest(new ProgressAdapter());

                // Address and method are read when the button is clicked, not when the UI is
                // built, so the latest input is used.
                String address = addressText.getText();
                PushManager.Methods method = (PushManager.Methods) GUI.getSelection(typeCombo);

                // The payload's subject and body are fixed text, and the body lists the same
                // tabCode and url extras that are put in below.
                PushPayload payload = new PushPayload("Test subject", "Test body for push message (extras: tabCode=teams, url=http://www.vendor.example)");
                payload.put(PushPayload.PayloadFields.tabCode, "teams");
                payload.put(PushPayload.PayloadFields.url, "http://www.vendor.example");
                // A fixed notification id is attached so that the test carries every field this
                // page sets.
                payload.put(PushPayload.PayloadFields.pushNotificationId, "ABC123");

                // Sends through the shared PushManager instance with the current cup, after the
                // settings were saved above.
                PushManager.me().push(method, address, payload, supermodel.getCup());

            }
        });
    }
}
