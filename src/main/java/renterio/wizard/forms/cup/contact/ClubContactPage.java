/*
 * Page where a single address requirement for clubs is picked from the ClubContactInfo values,
 * which are shown in enum order as radio buttons. Each value gets a label, a description and, for
 * the two international values only, an image. A complete international address is preselected.
 */
package renterio.wizard.forms.cup.contact;

import common.T;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;

import renterio.ChoiceViewer;
import renterio.ChoiceViewer.ChoiceHandler;
import renterio.Group;
import renterio.wizard.WizardPage;
import renterio.wizard.forms.cup.CupFormWizard.ClubContactInfo;

public class ClubContactPage extends WizardPage {

    private ChoiceViewer viewer;

    @Override
    public Control createControl(Group g) {
        viewer = g.createBody(ChoiceViewer.class, SWT.BORDER | SWT.RADIO);
        viewer.setChoiceHandler(new ChoiceHandler<ClubContactInfo>() {
            @Override
            public ClubContactInfo[] getChoices() {
                // Enum order sets display order: complete international, complete, city
                // international, none.
                return ClubContactInfo.values();
            }

            @Override
            public String getDescription(ClubContactInfo object) {
                switch (object) {
                case CityInternational:
                    return T.T("Klubben måste ange stad och land");
                case CompleteInternational:
                    return T.T("Klubben måste ange en fullständig adress inklusive land");
                case Completete:
                    return T.T("Klubben måste ange en fulständig adress inom Sverige");
                // Reached only by None, which needs no address.
                default:
                    return T.T("Klubben behöver inte ange någon adress");
                }
            }

            @Override
            public String getImage(ClubContactInfo object) {
                switch (object) {
                case CityInternational:
                    return "images/city.png";
                case CompleteInternational:
                    return "images/country.png";
                // Completete and None have no image.
                default:
                    return null;
                }
            }

            @Override
            public String getLabel(ClubContactInfo object) {
                switch (object) {
                case CityInternational:
                    return T.T("Bara stad (internationell)");
                case CompleteInternational:
                    return T.T("Fullständig (internationell)");
                case Completete:
                    return T.T("Fullständig");
                default:
                    return T.T("Ingen adress");
                }
            }
        });
        // Default pick is set here, not in init, so it is applied as soon as the viewer exists.
        viewer.setSelection(new ClubContactInfo[] { ClubContactInfo.CompleteInternational });
        return viewer;
    }

    @Override
    public String getLabel() {
        return T.T("Address till klubben");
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
