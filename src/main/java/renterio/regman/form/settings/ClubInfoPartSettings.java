/*
 * Lets an organiser pick, through three radio-button groups, which contact details and which
 * address format a club form asks for from each club and its contact person. Fields with fixed
 * labels are added in the constructor. The address fields are added in init, because one label
 * names the cup's nation, which can only be reached once the form wrapper has been set. init then
 * binds each group to the matching enum setting of the form, and any choice is reported through
 * the inherited listener.
 */
package renterio.regman.form.settings;

import common.T;

import modules.common.impl.EntityAddressWrapper;
import modules.regman.iface.RegClubForm;
import modules.regman.iface.StandardForm;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class ClubInfoPartSettings extends FormPartSettings {

    
    private FieldSetting<RegClubForm.ContactTypes> clubContactGroup;
    private FieldSetting<RegClubForm.AddressTypes> clubAddressGroup;
    private FieldSetting<RegClubForm.ContactPersonTypes> contactPersonGroup;

    public ClubInfoPartSettings(Composite parent, int style){
        super(parent,style);
        
        clubContactGroup = createControl(FieldSetting.class, SWT.NONE, false);
        clubContactGroup.setText(T.T("Klubbkontaktuppgifter till klubbens kansli"));
        clubContactGroup.addField(T.T("1. E-post"),RegClubForm.ContactTypes.OnlyEmail);
        clubContactGroup.addField(T.T("1. E-post\n2. Telefonnummer"),RegClubForm.ContactTypes.EmailAndPhone);

        clubAddressGroup = createControl(FieldSetting.class, SWT.NONE, false);
        clubAddressGroup.setText(T.T("Adress till klubbens kansli"));
        
        contactPersonGroup = createControl(FieldSetting.class, SWT.NONE, false);
        contactPersonGroup.setText(T.T("Kontaktuppgifter till klubbansvarig"));
        contactPersonGroup.addField(T.T("1. Namn\n2. Telefonnummer\n3. E-postadress"),
                RegClubForm.ContactPersonTypes.NamePhoneEmail);
        contactPersonGroup.addField(T.T("1. Namn\n2. E-postadress"),RegClubForm.ContactPersonTypes.NameEmail);
    }
    
    @Override
    public void init(){

        // The wrapper reads the cup's address so that its nation's name can be formatted into the
        // national-address label below.
        EntityAddressWrapper eaw = new EntityAddressWrapper(form.sh.getEdition().getCup());
        
        // Fields must be added before setSettings, because that call selects a button from those
        // already present.
        clubAddressGroup.addField(T.T("Ingen adress"),RegClubForm.AddressTypes.NoAdress);
        clubAddressGroup.addField(eaw.getNation().getName().format(
                T.T("Fullständig adress\n(Bara lag från <'name'>)\n- Gata,Postnummer och Stad")),
                RegClubForm.AddressTypes.NoNation);
        clubAddressGroup.addField(T.T("Fullständig adress\n(Internationella)\n- Gata, Postnummer, Stad och Land"),
                RegClubForm.AddressTypes.FullAdress);
        clubAddressGroup.addField(T.T("Bara stad\n(Internationella)\n- Stad och Land"), 
                RegClubForm.AddressTypes.OnlyCityNation);
        
        // The form is assumed to implement StandardForm; the three getters return the enum
        // settings that the groups edit and write back to.
        StandardForm sf = (StandardForm)form.getForm();
        clubAddressGroup.setSettings(RegClubForm.AddressTypes.class,sf.getAddressType(),listener);
        clubContactGroup.setSettings(RegClubForm.ContactTypes.class, sf.getContactType(), listener);
        contactPersonGroup.setSettings(RegClubForm.ContactPersonTypes.class,sf.getContactPersonType(), listener);
    }

    @Override
    public String getShortDescription(){
        return T.T("Här kan du välja vilken information som behövs till varje klubb samt vad för kontaktinformation som behövs till den klubbansvariga.\n ");
    }

    @Override
    public String getLongDescription(){
        // There is no long description, so callers get an empty string.
        return "";
    }
}
