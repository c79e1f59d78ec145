/*
 * Form wizard for the standard cup form, which gives the shared form wizard its form class and its
 * three chapters: contact, economy and other. The nested enums hold the options the chapter pages
 * show. The chapters are set in the constructor, so they are in place when start() copies the
 * list.
 */
package renterio.wizard.forms.cup;

import common.T;

import modules.regman.impl.forms.club.StandardFormImpl;

import renterio.SelectionHandler;
import renterio.wizard.forms.FormWizard;
import renterio.wizard.forms.cup.contact.ContactChapter;
import renterio.wizard.forms.cup.economy.EconomyChapter;
import renterio.wizard.forms.cup.other.OtherChapter;

public class CupFormWizard extends FormWizard<StandardFormImpl> {

    /**
     * Player fields asked for, shown as radio choices on the player contact page.
     */
    public static enum PlayerContactInfo {
        NameBirthDateShirtNbr, NameBirthDate, NameEmailBirthDate
    }

    public static enum EconomySettings {
        Details, SendEconomy, AccountInfo, PromiseLodging
    }

    /**
     * Address detail required from a club, shown on the club contact page.
     */
    public static enum ClubContactInfo {
        CompleteInternational, Completete, CityInternational, None
    }

    /**
     * Automatic player handling, shown on the player settings page.
     */
    public static enum PlayerSetting {
        ImportOld, UseAdmin
    }

    /**
     * Roles that get contact details, shown on the contact person page.
     */
    public static enum ContactPerson {
        Admin, Leader, Player
    }

    public CupFormWizard(SelectionHandler sh) {
        super(sh, StandardFormImpl.class);
        // Order fixes the order of chapters in the wizard and in the copy that setOldForm removes
        // and restores.
        setChapters(new ContactChapter(this), new EconomyChapter(this),
                new OtherChapter(this));
    }

    @Override
    public boolean finish() {
        return false;
    }

    @Override
    public String getLabel() {
        return T.T("Öppna anmälan");
    }

}
