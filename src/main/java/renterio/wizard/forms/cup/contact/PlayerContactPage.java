/*
 * Page where the player fields a form asks for are picked from the PlayerContactInfo values as
 * radio buttons. The viewer sits inside a column grid with its margins removed, and the grid, not
 * the viewer, is returned as the page's control. Name, birth date and shirt number is preselected.
 */
package renterio.wizard.forms.cup.contact;

import common.T;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;

import renterio.ChoiceViewer;
import renterio.ChoiceViewer.ChoiceHandler;
import renterio.ColumnGrid;
import renterio.Group;
import renterio.wizard.WizardPage;
import renterio.wizard.forms.cup.CupFormWizard.PlayerContactInfo;

public class PlayerContactPage extends WizardPage {

    private ChoiceViewer contactViewer;
    private ChoiceViewer settingsViewer;

    @Override
    public Control createControl(Group g) {
        ColumnGrid cg = g.createBody(ColumnGrid.class, 0);
        cg.removeMargins();
        // Radio style allows one pick; the viewer is made by the grid rather than as the group's
        // body.
        contactViewer = cg.createControl(ChoiceViewer.class, SWT.BORDER | SWT.RADIO, true);
        contactViewer.setChoiceHandler(new ChoiceHandler<PlayerContactInfo>() {
            @Override
            public PlayerContactInfo[] getChoices() {
                return PlayerContactInfo.values();
            }

            @Override
            public String getDescription(PlayerContactInfo object) {
                if (object == PlayerContactInfo.NameBirthDateShirtNbr) {
                    return T.T("Tröjnummer som t.ex kan användas under resultatinmatningen");
                } else if (object == PlayerContactInfo.NameEmailBirthDate) {
                    return T.T("E-post tillåter att man kan komma i kontakt med spelarna direkt.");
                } else {
                    return T.T("Bara namn och födelsedatum");
                }
            }

            @Override
            public String getImage(PlayerContactInfo object) {
                return null;
            }

            @Override
            public String getLabel(PlayerContactInfo object) {
                if (object == PlayerContactInfo.NameBirthDateShirtNbr) {
                    return T.T("Namn, Födelsedatum och Tröjnr");
                } else if (object == PlayerContactInfo.NameEmailBirthDate) {
                    return T.T("Namn, Födelsedatum och E-post");
                } else {
                    return T.T("Namn och Födelsedatum");
                }
            }
        });
        contactViewer
                .setSelection(new PlayerContactInfo[] { PlayerContactInfo.NameBirthDateShirtNbr });

        return cg;
    }

    @Override
    public String getLabel() {
        return T.T("Spelarinformation");
    }

    @Override
    public String getTipText() {
        return "";
    }

    @Override
    public void init() {
    }

    @Override
    public boolean leave() {
        return true;
    }

    @Override
    public boolean run() {
        return true;
    }

    @Override
    public boolean isHidden() {
        return false;
    }

}
