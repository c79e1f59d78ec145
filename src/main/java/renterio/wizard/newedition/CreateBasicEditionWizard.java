/*
 * Wizard that either creates a new edition of an existing cup or reuses its latest edition, then
 * runs NECOB with the organizer, Stripe managed account and optional discounted association
 * gathered by its chapters. The chapters read and write the wizard's fields through its getters
 * and setters, and finish consumes them. refreshOrganizer decides whether the managed-account
 * chapter holds a page, based on the chosen organisation's live Stripe settings.
 */
package renterio.wizard.newedition;

import common.NECOB;
import common.ProgressAdapter;
import common.T;
import common.Util;
import common.stripe.StripeManagedAccount;
import common.stripe.StripeMode;
import common.stripe.StripeOwner;

import java.util.Calendar;

import modules.common.InternalAssociationRegister;
import modules.common.OrganisationRegister;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.Organizer;
import modules.cup.iface.Sport;
import modules.cup.iface.SubCup;
import modules.cup.impl.OrganizerImpl;
import modules.regman.impl.economy.OrganizerStripeSettingsImpl;

import renterio.util.GUI;
import renterio.wizard.FinishChapter;
import renterio.wizard.Wizard;
import renterio.wizard.newedition.basic.BasicAssociationChapter;
import renterio.wizard.newedition.basic.BasicEditionChapter;
import renterio.wizard.newedition.basic.BasicManagedAccountChapter;
import renterio.wizard.newedition.basic.BasicManagedAccountPage;
import renterio.wizard.newedition.basic.BasicOrganizerChapter;

public class CreateBasicEditionWizard extends Wizard {
	
    private String name;
    private Cup cup;
    private boolean useLastEdition;
    private OrganisationRegister.OrganisationEntry organisation;
    private InternalAssociationRegister.InternalAssociationEntry association;
    private StripeManagedAccount managedAccount;
    
    
    public CreateBasicEditionWizard(Cup cup) {
        this.cup = cup;

        // Chapters are shown in this order; FinishChapter receives the first system triad color.
        setChapters(new BasicEditionChapter(this), new BasicOrganizerChapter(this), new BasicAssociationChapter(this), new BasicManagedAccountChapter(this), new FinishChapter(this, GUI.getSystemTriade()[0]));
        
    }
    
    public Cup getCup() {
        return cup;
    }
    
	@Override
	public void cancel() {
	}

	@Override
	public boolean finish() {
	    
	    // The reuse path renames the latest edition and runs NECOB on its first sub-cup; the other
	    // path first builds a new edition.
	    if (useLastEdition) {
	    
    	    // organisation must be set before finish, because its name and orgnr are read without
    	    // a null check.
    	    String organizerName = organisation.name;
    	    String organizerOrgNumber = organisation.orgnr;
    	    String invoiceCoupon = "FAKTURA";
    	    // Stays null when no association was chosen.
    	    String discountedAssociation = null;
    	    if (association != null)
    	        discountedAssociation = association.name;
            
    	    Edition ed = getCup().getLatestEdition();
    	    
    	    // Update edition name
    	    ed.setName( name );
    	    
    	    SubCup sc = Util.first(ed.getSubCups());
            NECOB.run( ed, sc, null, organizerName, organizerOrgNumber, "", managedAccount, invoiceCoupon, discountedAssociation);
	    
	    } else {

             String organizerName = organisation.name;
             String organizerOrgNumber = organisation.orgnr;
             String invoiceCoupon = "FAKTURA";
             String discountedAssociation = null;
             if (association != null)
                 discountedAssociation = association.name;
             
             Edition ed = getCup().getLatestEdition();
             
             // The new edition starts one year after the first day of the latest edition, so a
             // first day of 10 June moves to 10 June a year later; the clone keeps the old
             // edition's Calendar unchanged.
             Calendar lastFirstDay = Util.first(ed.getEditionDays()).getBeginningOfDay();
             Calendar firstDay = (Calendar) lastFirstDay.clone();
             firstDay.add(Calendar.YEAR, 1);
             
             // The new edition is built from ed and firstDay, with progress reported to a plain
             // ProgressAdapter.
             Edition newedition = new NewEditionBuilder(ed, firstDay).build(new ProgressAdapter());
             newedition.setName( name );
             
             SubCup sc = Util.first(newedition.getSubCups());
             NECOB.run( newedition, sc, null, organizerName, organizerOrgNumber, "", managedAccount, invoiceCoupon, discountedAssociation);
        
	    }
	    
	    return true;
	}

	@Override
	public String getLabel() {

	    return T.T("Skapa ny utgåva");
	}

	@Override
	public void start() {
	}

    /**
     * On the first call, suggests a name from the latest edition's name: a numeric name such as
     * "7" becomes "8", and any other name such as "Spring" becomes "Spring_new". After that, the
     * stored value is returned, whether it came from this suggestion or from setName.
     */
    public String getName() {
        if (name == null) {
            // Calculate suggestion for name
            String oldName = getCup().getLatestEdition().getNameString();
            if (Util.isNumeric(oldName))
                name = (Util.toInt(oldName) + 1) + "";
            else
                name = oldName + "_new";
        }
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }

    public Edition getLatestEdition() {
        return getCup().getLatestEdition();
    }

    public void setUseLastEdition(boolean useLastEdition) {
        this.useLastEdition = useLastEdition;
    }

    public Sport getSport() {
        return getCup().getLatestEdition().getSubCups().get(0).getSport();
	}
    
    public void setOrganisation(OrganisationRegister.OrganisationEntry organisationEntry) {
        this.organisation = organisationEntry;
    }

    public void setAssociation(InternalAssociationRegister.InternalAssociationEntry associationEntry) {
        this.association = associationEntry;
    }

    public OrganisationRegister.OrganisationEntry getOrganisation() {
        return organisation;
    }

    public InternalAssociationRegister.InternalAssociationEntry getAssociation() {
        return association;
    }

    public void setManagedAccount(StripeManagedAccount account) {
        this.managedAccount = account;
    }
    
    public StripeManagedAccount getManagedAccount() {
        return managedAccount;
    }

    /**
     * Rebuilds the managed-account chapter from the organizer's live Stripe settings. With no
     * settings, it adds one BasicManagedAccountPage and returns true. Settings owned by
     * StripeOwner.ethos leave the chapter empty and return true, and settings with any other owner
     * leave it empty and return false. tearPages runs in every branch, so repeated calls never
     * stack pages.
     */
    public boolean refreshOrganizer() {

        Organizer organizer = getOrganizer();
        if (OrganizerStripeSettingsImpl.byOrganizer(organizer, StripeMode.live) == null) {
            getChapter(BasicManagedAccountChapter.class).tearPages();
            getChapter(BasicManagedAccountChapter.class).appendPages(new BasicManagedAccountPage(this));
            return true;
        } else if (OrganizerStripeSettingsImpl.byOrganizer(organizer, StripeMode.live).getStripeOwner() != StripeOwner.ethos) {
            
            // Remove all account pages since this organizer's Stripe settings are not owned by ethos
            getChapter(BasicManagedAccountChapter.class).tearPages();
            
            return false;
            
        } else {
            getChapter(BasicManagedAccountChapter.class).tearPages();
            return true;
        }
    }

    public Organizer getOrganizer() {
        // Looks the organizer up by the cup's nation and the selected organisation's org number,
        // so setOrganisation must be called first.
        return OrganizerImpl.byOrgNumber(getCup().getNation(), getOrganisation().orgnr);
    }
	
	
	
	
	
}
