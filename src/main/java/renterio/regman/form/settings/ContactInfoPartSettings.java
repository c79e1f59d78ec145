/*
 * Follows the same pattern as the club settings, but for a league form: two radio groups choose
 * which contact-person details and which address format the person registering must enter. The
 * contact group is filled in the constructor and the address group in init, once the form wrapper
 * is available. Both are then bound to the league form's enum settings and report changes through
 * the inherited listener.
 */
package renterio.regman.form.settings;

import common.T;

import modules.common.impl.EntityAddressWrapper;
import modules.regman.iface.LeagueForm;
import modules.regman.iface.RegClubForm;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class ContactInfoPartSettings extends FormPartSettings{

    private FieldSetting<RegClubForm.ContactPersonTypes> contactPersonGroup;
    private FieldSetting<RegClubForm.AddressTypes> addressGroup;

    public ContactInfoPartSettings(Composite parent, int style){
        super(parent,style);

        contactPersonGroup = createControl(FieldSetting.class, SWT.NONE, false);
        contactPersonGroup.setText(T.T("Kontaktuppgifter till klubbansvarig"));
        contactPersonGroup.addField(T.T("1. Namn\n2. Telefonnummer\n3. E-postadress"),
                RegClubForm.ContactPersonTypes.NamePhoneEmail);
        contactPersonGroup.addField(T.T("1. Namn\n2. E-postadress"), RegClubForm.ContactPersonTypes.NameEmail);

        addressGroup = createControl(FieldSetting.class, SWT.NONE, false);
        addressGroup.setText(T.T("Adress till klubbansvarig"));
    }

    @Override
    public void init(){
        EntityAddressWrapper eaw = new EntityAddressWrapper(form.sh.getEdition().getCup());

        // These options are added here rather than in the constructor because the second label
        // needs the cup's nation name. They also have to exist before setSettings picks the
        // selected button.
        addressGroup.addField(T.T("Ingen adress"),RegClubForm.AddressTypes.NoAdress);
        addressGroup.addField(eaw.getNation().getName().format(
                T.T("Fullständig adress\n(Bara lag från <'name'>)\n- Gata, Postnummer och Stad")),
                RegClubForm.AddressTypes.NoNation);
        addressGroup.addField(T.T("Fullständig adress\n(Internationella)\n- Gata, Postnummer, Stad och Land"),
                RegClubForm.AddressTypes.FullAdress);
        addressGroup.addField(T.T("Bara stad\n(Internationella)\n- Stad och Land"),
                RegClubForm.AddressTypes.OnlyCityNation);

        // Assumes the wrapped form is a LeagueForm; any other type throws ClassCastException.
        LeagueForm lf = (LeagueForm)form.getForm();
        contactPersonGroup.setSettings(RegClubForm.ContactPersonTypes.class, lf.getContactPersonType(), listener);
        addressGroup.setSettings(RegClubForm.AddressTypes.class, lf.getAddressType(), listener);
    }

    @Override
    public String getShortDescription(){
        return T.T("Här kan du välja vilken information personen som anmäler måste mata in.\n ");
    }

    @Override
    public String getLongDescription(){
        return "";
    }
}
