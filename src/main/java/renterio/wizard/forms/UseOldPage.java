/*
 * Page that lists earlier forms next to a "new settings" option and hands the pick to the wizard.
 * Each option is a Choice pairing a form, null for new settings, with a flag that picks the
 * wording for the one-form case. The viewer is built in createControl, so init, leave and run must
 * come after it. Both leave and run call save, so the wizard's chapter list matches the pick
 * whichever way the page is closed.
 */
package renterio.wizard.forms;

import common.FieldObject;
import common.TransientField;

import java.util.ArrayList;
import java.util.List;

import modules.regman.impl.forms.club.CupFormImpl;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;

import renterio.ChoiceViewer;
import renterio.ChoiceViewer.ChoiceHandler;
import renterio.Group;
import renterio.wizard.WizardPage;

public class UseOldPage<T extends CupFormImpl<?>> extends WizardPage {

    private ChoiceViewer viewer;
    private List<T> forms;
    private FormWizard<T> wizard;

    /**
     * Null form means new settings; single selects the wording used when there is exactly one
     * earlier form.
     */
    private static class Choice<T extends CupFormImpl<?>> extends FieldObject {
        public T form;
        @TransientField
        public boolean single;

        public Choice(T form, boolean single) {
            this.form = form;
            this.single = single;
        }
    }

    public UseOldPage(FormWizard<T> wizard, List<T> oldForms) {
        this.forms = oldForms;
        this.wizard = wizard;
    }

    @Override
    public Control createControl(Group g) {
        viewer = g.createBody(ChoiceViewer.class, SWT.BORDER | SWT.RADIO);
        viewer.setChoiceHandler(new ChoiceHandler<Choice<T>>() {
            @SuppressWarnings({ "unchecked", "rawtypes" })
            @Override
            public Choice<T>[] getChoices() {
                // With exactly one earlier form, the list is new settings plus that form, both
                // flagged single, so the texts speak of "the form used before".
                if (forms.size() == 1) {
                    return new Choice[] { new Choice<T>(null, true),
                            new Choice<T>(forms.get(0), true) };
                }
                // Otherwise new settings comes first and each form follows, unflagged; three
                // earlier forms give four choices.
                List<Choice<T>> choices = new ArrayList<Choice<T>>();
                choices.add(new Choice(null, false));
                for (CupFormImpl<?> form : forms) {
                    choices.add(new Choice(form, false));
                }
                return choices.toArray(new Choice[choices.size()]);
            }

            @Override
            public String getDescription(Choice<T> choice) {
                if (choice.form == null) {
                    return common.T.T("Bygg ett nytt formulär med nya inställningar");
                } else if (choice.single) {
                    return common.T.T("Återanvänd formuläret som du använt tidigare");
                }
                // Each earlier form is named by the "name" entry of its edition's name, which is
                // passed along with the text.
                String en = choice.form.getEdition().getName().get("name");

                return common.T.T("Återanvänd formuläret som användes under X", en);
            }

            @Override
            public String getImage(Choice<T> object) {
                return null;
            }

            @Override
            public String getLabel(Choice<T> choice) {
                if (choice.form == null) {
                    return common.T.T("Nya inställningar");
                } else if (choice.single) {
                    return common.T.T("Tidigare inställningar");
                }
                String en = choice.form.getEdition().getName().get("name");
                return common.T.T("Återanvänd X", en);
            }
        });
        return viewer;
    }

    @Override
    public String getLabel() {
        return common.T.T("Använd tidigare?");
    }

    @Override
    public String getTipText() {
        return "";
    }

    @Override
    public void init() {
        // Preselects the new-settings option: a fresh Choice with no form, not the single variant.
        viewer.setSelection(new Choice[] { new Choice<T>(null, false) });
    }

    @Override
    public boolean leave() {
        save();
        return true;
    }

    @SuppressWarnings("unchecked")
    private void save() {
        Choice<T> choice = (Choice<T>) viewer.getSelected();
        // No form restores the settings chapters in the wizard; a form removes them.
        if (choice.form == null) {
            wizard.setOldForm(null);
        } else {
            wizard.setOldForm(choice.form);
        }
    }

    @Override
    public boolean run() {
        save();
        return true;
    }

    @Override
    public boolean isHidden() {
        return false;
    }
}
