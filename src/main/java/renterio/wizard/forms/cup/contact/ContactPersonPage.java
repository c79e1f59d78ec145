/*
 * Page where the roles that take part in registration are picked, as checkboxes. All three roles
 * start selected. After each change the page checks the whole selection and keeps a wizard error
 * in place while Administrator is missing, clearing it once Administrator is back.
 */
package renterio.wizard.forms.cup.contact;

import common.T;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;

import renterio.ChoiceViewer;
import renterio.ChoiceViewer.ChoiceHandler;
import renterio.Group;
import renterio.SelectionChangedListener;
import renterio.wizard.WizardPage;
import renterio.wizard.forms.cup.CupFormWizard;
import renterio.wizard.forms.cup.CupFormWizard.ContactPerson;

public class ContactPersonPage extends WizardPage {

    private CupFormWizard wizard;
    private ChoiceViewer viewer;

    public ContactPersonPage(CupFormWizard wizard) {
        this.wizard = wizard;
    }

    @Override
    public Control createControl(Group g) {
        // No SWT.RADIO here, unlike the other pages, so several roles can be selected at once.
        viewer = g
                .createBody(ChoiceViewer.class, SWT.BORDER);
        viewer.setChoiceHandler(new ChoiceHandler<ContactPerson>() {
            @Override
            public ContactPerson[] getChoices() {
                return ContactPerson.values();
            }

            @Override
            public String getDescription(ContactPerson object) {
                switch (object) {
                case Admin:
                    return T.T("Personen som gör den ursprungliga anmälan. Är den som lägger till lagledare.");
                case Leader:
                    return T.T("Lagledare som också får ett konto där han kan redigera sina lag");
                case Player:
                    return T.T("Lagledare och administratören kan lägga till spelare till lagen");
                // Not reached by any current ContactPerson value; left as an empty string.
                default:
                    return "";
                }
            }

            @Override
            public String getImage(ContactPerson object) {
                return null;
            }

            @Override
            public String getLabel(ContactPerson object) {
                switch (object) {
                case Admin:
                    return T.T("Administratör");
                case Leader:
                    return T.T("Lagledare");
                case Player:
                    return T.T("Spelare");
                default:
                    return "";
                }
            }
        });
        // Selecting every value makes Admin present from the start, so no error shows at first.
        viewer.setSelection(ContactPerson.values());
        viewer.addSelectionChangedHandler(new SelectionChangedListener<CupFormWizard.ContactPerson>() {
            @Override
            public void selectionChanged(ContactPerson object) {
                // The changed item passed in is ignored; the full selection is read instead, so
                // the result does not depend on which box was toggled. Unchecking Admin leaves
                // Leader and Player, which sets the error.
                if (!viewer.getSelection().contains(ContactPerson.Admin)) {
                    wizard.setErrorMessage(T.T("Du måste ha en administratör"));
                } else {
                    wizard.setErrorMessage(null);
                }
            }
        });

        return viewer;
    }

    @Override
    public String getLabel() {
        return T.T("Välj kontaktpersoner");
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
