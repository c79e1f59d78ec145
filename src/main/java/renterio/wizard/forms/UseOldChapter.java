/*
 * Wizard chapter holding the single page where an earlier form can be picked; its button uses the
 * third system colour.
 */
package renterio.wizard.forms;

import java.util.List;

import modules.regman.impl.forms.club.CupFormImpl;

import org.eclipse.swt.graphics.Color;

import renterio.util.GUI;
import renterio.wizard.WizardChapter;

public class UseOldChapter<T extends CupFormImpl<?>> extends WizardChapter {

    public UseOldChapter(FormWizard<T> wizard, List<T> oldForms) {
        appendPages(new UseOldPage<T>(wizard, oldForms));
    }

    @Override
    public Color getButtonColor() {
        return GUI.getSystemTriade()[2];
    }

    @Override
    public String getButtonLabel() {

        return common.T.T("Kopiera?");
    }
}
