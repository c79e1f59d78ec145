/*
 * Builds the print-settings page where a background image and a corner image are chosen for the
 * cup model's print template. Each image has a read-only text field, which is bound to a model
 * property, and a browse button. The button opens a native image file chooser, checks the chosen
 * file's size, and copies the path into the field only if the file is small enough. The model is
 * then updated through the binding, so the user never types a path.
 */
package renterio.settings.dialog.holders.cup;

import common.T;
import common.Tuple;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Text;

import renterio.InputGrid;
import renterio.dialog.MessageDialog;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.CupPrintSettingsModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.ControlRegistrationBuilder;

@SettingsPath("Cup/Utskrifter")
@SettingsTags("Bilder")
@SettingsTitle("Utskrifter")
public class CupPrintSettingsHolder extends ViewerSettingsHolder<CupPrintSettingsModel.CupPrintSettingsTemplate> {
    
    public CupPrintSettingsHolder(SuperModel supermodel) {
        super(supermodel, supermodel.model(CupPrintSettingsModel.class));
    }

    @Override
    protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {
        // createButtonInputControl returns the input widget and its companion button as a pair,
        // placed together on one labelled grid row.
        Tuple<Text, Button> backgroundImage = inputGrid.createButtonInputControl(T.T("Bakgrundsbild:"), Text.class, SWT.BORDER);
        Text backgroundImageText = backgroundImage.getFirst();
        // The field is read-only, so a filename can only arrive through the browse handler below,
        // after it has passed the size check.
        backgroundImageText.setEditable(false);
        // The binding carries the path shown in the field into the backgroundImageFilename
        // property. Setting the field's text in the handler is therefore enough to change the
        // model.
        register(ControlRegistrationBuilder.text(backgroundImageText).bindTo("backgroundImageFilename"));
        Button backgroundImageButton = backgroundImage.getSecond();
        backgroundImageButton.setText(T.T("Bläddra..."));
        backgroundImageButton.addSelectionListener(new SelectionAdapter() {
            
            @Override
            public void widgetSelected(SelectionEvent event) {
                // The dialog is parented to the currently active shell, so it opens modally over
                // the settings window.
                FileDialog dialog = new FileDialog(Display.getCurrent().getActiveShell());
                dialog.setText(T.T("Välj en logga"));
                // All four extensions sit in one semicolon-separated pattern, so the chooser
                // offers a single filter that matches any of them.
                String[] filterExt = {"*.jpg;*.jpeg;*.png;*.gif"};
                dialog.setFilterExtensions(filterExt);
                String filename = dialog.open();
                // open() returns null when the dialog is cancelled, and then the field keeps its
                // current value.
                if (filename != null) {
                    // File.length() returns 0 for a path that doesn't exist, so such a path passes
                    // the size check and is accepted.
                    long filesize = new File(filename).length();
                    // The comparison is strict, so a file of exactly 50000 bytes is accepted and
                    // one of 50001 bytes only shows the warning and leaves the field unchanged.
                    if (filesize > 50000L) {
                        MessageDialog.openMessage("Stor fil", "Filen du valde är ganska stor, det hade varit trevligt om du valde en som är mindre än 50 kB!");
                    } else {
                        backgroundImageText.setText(filename);
                    }
                }
            }
            
        });
        
        // The corner image row repeats the background image flow, with the same filter and
        // 50000-byte limit, but is bound to cornerImageFilename.
        Tuple<Text, Button> cornerImage = inputGrid.createButtonInputControl(T.T("Hörnbild:"), Text.class, SWT.BORDER);
        Text cornerImageText = cornerImage.getFirst();
        cornerImageText.setEditable(false);
        register(ControlRegistrationBuilder.text(cornerImageText).bindTo("cornerImageFilename"));
        Button cornerImageButton = cornerImage.getSecond();
        cornerImageButton.setText(T.T("Bläddra..."));
        cornerImageButton.addSelectionListener(new SelectionAdapter() {
            
            @Override
            public void widgetSelected(SelectionEvent event) {
                FileDialog dialog = new FileDialog(Display.getCurrent().getActiveShell());
                dialog.setText(T.T("Välj en logga"));
                String[] filterExt = {"*.jpg;*.jpeg;*.png;*.gif"};
                dialog.setFilterExtensions(filterExt);
                String filename = dialog.open();
                if (filename != null) {
                    long filesize = new File(filename).length();
                    if (filesize > 50000L) {
                        MessageDialog.openMessage("Stor fil", "Filen du valde är ganska stor, det hade varit trevligt om du valde en som är mindre än 50 kB!");
                    } else {
                        cornerImageText.setText(filename);
                    }
                }
            }
            
        });
    }

}
