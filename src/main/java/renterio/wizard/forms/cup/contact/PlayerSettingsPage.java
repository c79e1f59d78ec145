/*
 * Page that lists the PlayerSetting values as checkboxes: importing players from earlier editions
 * and adding the administrator as a player. Unlike the other contact pages, the viewer is created
 * empty in createControl and gets its choice handler only in init, so init must run after
 * createControl. Nothing is preselected.
 */
package renterio.wizard.forms.cup.contact;

import common.T;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;

import renterio.ChoiceViewer;
import renterio.ChoiceViewer.ChoiceHandler;
import renterio.Group;
import renterio.wizard.WizardPage;
import renterio.wizard.forms.cup.CupFormWizard.PlayerSetting;

public class PlayerSettingsPage extends WizardPage{

    private ChoiceViewer settingsViewer;

    @Override
    public Control createControl(Group g) {
        // SWT.BORDER without SWT.RADIO, so both settings can be picked at once.
        settingsViewer = g.createBody(ChoiceViewer.class, SWT.BORDER);
        return settingsViewer;
    }

    @Override
    public String getLabel() {
        return T.T("Spelarinställningar");
    }

    @Override
    public String getTipText() {
        return "";
    }

    @Override
    public void init() {
        // Needs the viewer from createControl; calling init first would hit a null field.
        settingsViewer.setChoiceHandler(new ChoiceHandler<PlayerSetting>() {
            @Override
            public PlayerSetting[] getChoices() {
                return PlayerSetting.values();
            }

            @Override
            public String getDescription(PlayerSetting object) {
                if(object == PlayerSetting.ImportOld){
                    return T.T("Importera automatiskt spelare från tidigare utgåvor och samma klass till lagen.");
                }else{
                    return T.T("Lägger till administratören som spelare automatiskt.");
                }
            }

            @Override
            public String getImage(PlayerSetting object) {
                return null;
            }

            @Override
            public String getLabel(PlayerSetting object) {
                if(object == PlayerSetting.ImportOld){
                    return T.T("Importera tidigare spelare");
                }else{
                    return T.T("Lägg till administratör som spelare");
                }
            }
        });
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
