/*
 * iPhone settings page for the app: it always binds the Apple ID. In a developer context it adds
 * the certificate path, certificate password and the iOS version in review. The certificate path
 * combo lists .p12 files from a relative "certs" directory, and picking one writes its path into
 * the combo text. That text, not the selected element, is what gets stored.
 */
package renterio.settings.dialog.holders.app;

import common.T;
import common.context.Context;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;

import modules.cup.iface.Cup;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Text;

import renterio.InputGrid;
import renterio.SelectionChangedListener;
import renterio.providers.label.StandardLabelProvider;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.AppModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.ControlRegistrationBuilder;

@SettingsPath("Cup/Turneringsapp")
@SettingsTitle("[GUD] iPhone")
@SettingsTags({"Smarthone","iPhone","Android"})
@SettingsRequireModule(Cup.Modules.app)
public class AppAppleSettingsHolder extends ViewerSettingsHolder<AppModel.AppTemplate> {

    public AppAppleSettingsHolder(SuperModel model) {
        super(model, model.appModel());
    }

    @Override protected void doBuildUI(SuperModel model,InputGrid grid) {
        
        Text appleName=grid.createInputControl(T.T("Apple ID:"),Text.class,SWT.BORDER);
        register(ControlRegistrationBuilder.text(appleName).bindTo("appleName"));
        
        // The certificate and password controls exist only in a developer context, so other users
        // never see or bind these fields.
        if(Context.getContext().isDeveloperContext()) {

            // The combo is editable because SWT.READ_ONLY is not set, so a path can also be typed
            // by hand.
            final ComboViewer certCombo=grid.createInputViewer("[DEV] "+T.T("Sökväg till cert"),ComboViewer.class,SWT.DROP_DOWN);
            certCombo.setContentProvider(new DirectoryContentProvider());
            certCombo.setInput("certs");
            certCombo.setLabelProvider(new StandardLabelProvider(){
                @Override public String getText(Object o) {
                    File file=(File)o;
                    // Shows the file name followed by its last-modified day, e.g. a file named
                    // app.p12 appears as the name and then the date in parentheses.
                    return file.getName()+" ("+new SimpleDateFormat("dd MMM yyyy").format(file.lastModified())+")";
                }
            });
            certCombo.addSelectionChangedListener(new SelectionChangedListener<File>(){
                @Override public void selectionChanged(File file) {
                    if(file!=null) {
                        // Writes the selection as "certs/" plus the file name, a path relative to
                        // the working directory. A null file, meaning an empty selection, leaves
                        // the text unchanged.
                        certCombo.getCombo().setText("certs/"+file.getName());
                    }
                }
            });
            // The combo is bound as a text control, so the stored appleCertFilePath is whatever
            // text the combo shows.
            register(ControlRegistrationBuilder.text(certCombo).bindTo("appleCertFilePath"));
            
            Text applePassword=grid.createInputControl("[DEV] "+T.T("Cert-lösenord:"),Text.class,SWT.BORDER);
            register(ControlRegistrationBuilder.text(applePassword).bindTo("applePassword"));
            
            Text iosBundleVersionInReview=grid.createInputControl("[DEV] "+T.T("iOS version in review:"),Text.class,SWT.BORDER);
            register(ControlRegistrationBuilder.text(iosBundleVersionInReview).bindTo("iosBundleVersionInReview"));
        }
    }
    
    // Content provider that treats its input as a directory path string and lists its .p12 files.
    // A directory that does not exist yields an empty array.
    public static class DirectoryContentProvider implements IStructuredContentProvider {
        @Override public void dispose() {}
        @Override public void inputChanged(Viewer viewer,Object oldInput,Object newInput) {}
        @Override public Object[] getElements(Object input) {
            File dir=new File((String)input);
            if(dir.exists()) {
                return dir.listFiles(new FilenameFilter(){
                    @Override public boolean accept(File dir,String name) {
                        // The suffix test is case-sensitive, so a file ending in ".P12" is not
                        // listed.
                        return name.endsWith(".p12");
                    }
                });
            } else {
                return new Object[0];
            }
        }
    }

}
