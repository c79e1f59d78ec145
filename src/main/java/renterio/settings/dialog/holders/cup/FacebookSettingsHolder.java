/*
 * Builds the cup's Facebook page from the Facebook model. It binds a plain text field for the page
 * address and two per-language fields, a description and an image, each marked in its label as
 * optional.
 */
package renterio.settings.dialog.holders.cup;

import common.T;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Text;

import renterio.InputGrid;
import renterio.LangTextArea;
import renterio.LangTextField;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.FacebookModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.ControlRegistrationBuilder;

@SettingsPath("Cup/Facebook")
@SettingsTags({"Hemsida", "Länkar"})
@SettingsTitle("Facebook [GUD]")
public class FacebookSettingsHolder extends ViewerSettingsHolder<FacebookModel.FacebookTemplate> {

    public FacebookSettingsHolder(SuperModel superModel) {
        super(superModel, superModel.facebookModel());
    }

    @Override
    protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {
        // This is created through the holder's createInputControl, not inputGrid, and is plain
        // text with no per-language values.
        Text facebookLikeUrl = createInputControl(T.T("Facebooksida:"), Text.class, SWT.BORDER);
        register(ControlRegistrationBuilder.text(facebookLikeUrl).bindTo("facebookLikeUrl"));
        
        LangTextArea description = inputGrid.createInputControl(T.T("Beskrivning av cupen (valfritt):"), LangTextArea.class, SWT.NONE);
        ((GridData) description.getLayoutData()).heightHint = 250;
        register(ControlRegistrationBuilder.langText(description).bindTo("description"));
        
        // The image is a per-language text value, so each language can point to its own image.
        LangTextField image = inputGrid.createInputControl(T.T("Utvald bild (valfritt):"), LangTextField.class, SWT.BORDER);
        register(ControlRegistrationBuilder.langText(image).bindTo("image"));
    }
    
}
