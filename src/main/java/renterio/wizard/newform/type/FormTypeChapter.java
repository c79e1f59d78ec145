/*
 * Wizard chapter for choosing a form type: it holds a single FormTypePage and supplies the image,
 * colour and translated label for the chapter's button.
 */
package renterio.wizard.newform.type;

import java.awt.Image;

import org.eclipse.swt.graphics.Color;

import renterio.util.GUI;
import renterio.wizard.WizardChapter;
import renterio.wizard.newform.CreateFormWizard;

/**
 * Välja typ av formulär
 *
 */
public class FormTypeChapter extends WizardChapter {

    public FormTypeChapter(CreateFormWizard wizard) {
        this.appendPages(new FormTypePage(wizard));
    }
    
    @Override
    protected Image loadButtonImage() {
        Image image = GUI.getImage("images/blankett.png");
        return image;
    }
    
    /**
     * Vilken färg ska knappens bakgrund i avsnittsknappen ha?
     */
    @Override
    public Color getButtonColor() {
        // Uses the first colour of the array returned by GUI.getSystemTriade.
        return GUI.getSystemTriade()[0];
    }

    
    @Override
    public String getButtonLabel() {
        return common.T.T("Formulärtyp");
    }
}
