/*
 * Wizard page that shows the wizard's form creators in an image chooser and stores the one the
 * user picks on the wizard. createControl builds the viewer and feeds it the list from
 * wizard.getFormCreators(). Its label provider names each FormCreator and loads its image. save()
 * later uses the viewer's selection index as a position in that same list, so the list must keep
 * its order between the two calls. Both leave and run call save and always return true, so the
 * page never blocks moving on.
 */
package renterio.wizard.newform.type;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;

import renterio.ColumnGrid;
import renterio.Group;
import renterio.ImageChooserViewer;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.StandardLabelProvider;
import renterio.util.GUI;
import renterio.wizard.WizardPage;
import renterio.wizard.newform.CreateFormWizard;
import renterio.wizard.newform.FormCreator;

public class FormTypePage extends WizardPage {

    private ImageChooserViewer viewer;
    private CreateFormWizard wizard;

    public FormTypePage(CreateFormWizard wizard) {
        this.wizard = wizard;
    }

    @Override
    public Control createControl(Group g) {
        ColumnGrid cg = g.createBody(ColumnGrid.class, 0);

        // Bild
        this.viewer = cg.createViewer(ImageChooserViewer.class, 0, false);
        viewer.setContentProvider(new ListContentProvider());
        viewer.setLabelProvider(new StandardLabelProvider() {
            @Override
            public String getText(Object element) {
                FormCreator fc = (FormCreator) element;
                return fc.getName();
            }

            @Override
            public Image getImage(Object element) {
                FormCreator fc = (FormCreator) element;
                // Each image is loaded from the creator's file name and registered with
                // GUI.disposer against the viewer's control, which ties it to the control's
                // lifetime.
                Image image = GUI.loadImage(fc.getFilename(), false);
                GUI.disposer(FormTypePage.this.viewer.getControl(), image);
                return image;
            }
        });
        viewer.setInput(wizard.getFormCreators());
        viewer.refresh();
        
        return cg;
    }

    @Override
    public String getLabel() {
        return common.T.T("Välj formulärtyp");
    }

    @Override
    public String getTipText() {
        return common.T.T("Hej hå");
    }

    @Override
    public void init() {
    }
    
    @Override
    public boolean leave() {
        save();
        return true;
    }

    @Override
    public boolean isHidden() { return false; }

    @Override
    public boolean run() { 
        save();
        return true; 
    }
    
    private void save() {
        // viewer is only set by createControl, so this needs createControl to have run. The
        // selection index is taken as a position in getFormCreators().
        FormCreator creator = wizard.getFormCreators().get(viewer.getSelectionIndex());
        this.wizard.setCreator(creator);
    }
}
