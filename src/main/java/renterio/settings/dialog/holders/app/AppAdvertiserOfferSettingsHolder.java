/*
 * Builds the form for editing one in-app advertiser offer from the AdvertiserOffersModel taken
 * from the super model. doBuildUI creates the title, description, link text, web address, image
 * address and hidden-flag controls in grid order. It binds each one by property name to the offer
 * template through a ControlRegistrationBuilder variant that matches its control type. The image
 * address cannot be typed into; it is filled by a browse button that opens a file dialog limited
 * to image extensions.
 */
package renterio.settings.dialog.holders.app;

import static common.T.T;

import common.Tuple;

import modules.cup.iface.Cup;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Text;

import renterio.InputGrid;
import renterio.LangTextArea;
import renterio.LangTextField;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.annotations.AddRemove;
import renterio.settings.dialog.annotations.EmptySelectionStrategy;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.AdvertiserOffersModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.ControlRegistrationBuilder;

@SettingsHolder.Multi
@AddRemove({"Nytt erbjudande", "Ta bort"})
@SettingsTitle("Erbjudanden i app")
@SettingsPath("Cup/Turneringsapp/Annonsörer/Erbjudanden")
@EmptySelectionStrategy(EmptySelectionStrategy.EmptySelectionStrategies.HIDE)
@SettingsPermission({Cup.Resources.regman, Cup.Resources.cupAdmin})
@SettingsRequireModule(Cup.Modules.advertisers)
public class AppAdvertiserOfferSettingsHolder extends ViewerSettingsHolder<AdvertiserOffersModel.AdvertiserOffersModelTemplate>
{
    public AppAdvertiserOfferSettingsHolder (SuperModel supermodel)
    {
        super(supermodel, supermodel.model(AdvertiserOffersModel.class));
    }

    @Override
    protected void doBuildUI (SuperModel supermodel, InputGrid inputGrid)
    {
        // Titel
        LangTextField name = inputGrid.createInputControl(T("Titel:"), LangTextField.class, SWT.BORDER);
        // Each bindTo string must match a property of the offer template; here the field is tied
        // to "title".
        register(ControlRegistrationBuilder.langText(name).bindTo("title"));

        // Beskrivning
        LangTextArea text = inputGrid.createVerticalInputControl(T("Beskrivning:"), LangTextArea.class, 0, false);
        ((GridData) text.getLayoutData()).heightHint = 250;
        register(ControlRegistrationBuilder.langText(text).bindTo("text"));

        // Länktext
        LangTextField linkText = inputGrid.createInputControl(T("Länktext:"), LangTextField.class, SWT.BORDER);
        register(ControlRegistrationBuilder.langText(linkText).bindTo("linkText"));

        // Hemsideadress
        Text url = inputGrid.createInputControl(T("Hemsideadress:"), Text.class, SWT.BORDER);
        // A plain Text control is registered through the text builder rather than langText, so it
        // holds a single value.
        register(ControlRegistrationBuilder.text(url).bindTo("url"));

        // Bildadress
        Tuple<Text, Button> tuple = inputGrid.createButtonInputControl(T("Bildadress:"), Text.class, SWT.BORDER);
        final Text imageUrl = tuple.getFirst();
        // The field is read-only, so its value comes only from the model binding or from the
        // browse button below.
        imageUrl.setEditable(false);
        register(ControlRegistrationBuilder.text(imageUrl).bindTo("imageUrl"));

        Button imageButton = tuple.getSecond();
        imageButton.setText(T("Bläddra..."));
        imageButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected (SelectionEvent event)
            {
                // The active shell of the current display becomes the dialog's parent, which
                // assumes the listener runs on the SWT UI thread.
                FileDialog dialog = new FileDialog(Display.getCurrent().getActiveShell());
                dialog.setText(T("Välj en bild till erbjudandet"));
                // The dialog filter offers only files with these four image extensions.
                String[] filterExt = { "*.jpg", "*.jpeg", "*.png", "*.gif" };
                dialog.setFilterExtensions(filterExt);
                // open blocks until the dialog closes and returns null when the user cancels.
                String filename = dialog.open();
                if (filename != null)
                {
                    // The full local path of the chosen file replaces the field text; a cancelled
                    // dialog leaves the previous value in place.
                    imageUrl.setText(filename);
                }
            }

        });

        // Dölj
        Button hidden = inputGrid.createInputControl("Göm erbjudandet:", Button.class, SWT.CHECK);
        // The check button's state is bound to the boolean-style "hidden" property via the button
        // builder.
        register(ControlRegistrationBuilder.button(hidden).bindTo("hidden"));
    }
}
