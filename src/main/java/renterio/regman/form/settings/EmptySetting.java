/*
 * Provides a settings page with no controls, used only to describe a form part. The description is
 * chosen by comparing the inherited formPart with known enum constants.
 */
package renterio.regman.form.settings;

import common.T;

import modules.regman.iface.LeagueForm;
import modules.regman.iface.StandardForm;

import org.eclipse.swt.widgets.Composite;

public class EmptySetting extends FormPartSettings {

    public EmptySetting(Composite parent, int style){
        super(parent,style);
    }

    
    @Override
    public String getShortDescription(){
        String text = "";
        // Identity comparison works because enum constants are singletons. setFormPart must have
        // been called first; otherwise formPart is null and no case matches.
        if(formPart == StandardForm.FormParts.ShirtColorPart){
            text =  T.T("Här kan personen som anmäler välja tröjfärg till klubben. \n"
            + "\nTröjfärgen används sen vid lottningen för att undvika att flera lag med"
            + " samma tröjfärg hamnar ihop."
            + "\n\nDessutom kan tröjfärgen användas och visas tillsammans med resultattabeller "
            + "och liknande.\n ");
        }
        else if(formPart == StandardForm.FormTasks.MessageTask || formPart == LeagueForm.FormTasks.MessageTask){
            text =  T.T("Från den här delen kan användaren kommunicera med dig genom ett inbyggt"
            		+ " meddelandesystem. \n"
            + "\nAlla meddelanden, såväl e-post som sms, kommer att visas för användaren"
            + " här. \n\nAnvändaren kan också skicka meddelanden till er som ni kan läsa"
            + " under fliken 'Hantera anmälningar'.\n ");
        }
        // Any other part, or no part at all, gets an empty string.
        return text;
    }

    @Override
    public String getLongDescription(){
        return "";
    }
}
