/*
 * Wizard chapter with a caller-supplied button label and a fixed button color, the second entry of
 * GUI.getSystemTriade(), holding the given pages in order.
 */
package renterio.wizard.newcup;

import org.eclipse.swt.graphics.Color;

import renterio.util.GUI;
import renterio.wizard.IWizardPage;
import renterio.wizard.WizardChapter;

public class GeneralWizardChapter extends WizardChapter {

    private Color buttonColor = GUI.getSystemTriade()[1];
    private String buttonLabel;
    
    public GeneralWizardChapter(String label, IWizardPage... pages) {
        this.buttonLabel = label;
        appendPages( pages );
    }
    
    @Override
    public Color getButtonColor() {
        return buttonColor;
    }

    @Override
    public String getButtonLabel() {
        return buttonLabel;
    }


    
}
