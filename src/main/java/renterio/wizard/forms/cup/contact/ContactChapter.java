/*
 * First settings chapter of the cup form wizard, grouping the club address, contact person, player
 * contact and player settings pages in that order under the second system colour.
 */
package renterio.wizard.forms.cup.contact;

import common.T;

import org.eclipse.swt.graphics.Color;

import renterio.util.GUI;
import renterio.wizard.WizardChapter;
import renterio.wizard.forms.cup.CupFormWizard;

public class ContactChapter extends WizardChapter {

    private CupFormWizard wizard;

    public ContactChapter(CupFormWizard wizard) {
        this.wizard = wizard;
        // Only the contact person page is given the wizard, since it is the only one that sets an
        // error message.
        appendPages(new ClubContactPage(), new ContactPersonPage(wizard),
                new PlayerContactPage(), new PlayerSettingsPage());
    }

    @Override
    public Color getButtonColor() {
        return GUI.getSystemTriade()[1];
    }

    @Override
    public String getButtonLabel() {
        return T.T("Kontaktinfo");
    }
}
