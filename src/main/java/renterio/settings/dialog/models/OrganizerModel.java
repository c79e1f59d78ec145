/*
 * Edits the super model's organizer, including its invoicing and contact details, and can also
 * create a new organizer. build adds a template only when the super model has an organizer.
 * manifest then finds, creates or updates the Organizer entity and copies each field that
 * isChanged reports as modified. After manifestation, doHandleManifestationChange notifies the two
 * manager singletons about the organizer and about every cup it returns. Fields marked @Validate
 * carry the message used when they fail validation, in some cases with a custom predicate.
 */
package renterio.settings.dialog.models;

import common.ProgressListener;
import common.Util;
import common.intercom.IntercomManager;
import common.prosperworks.CopperManager;

import java.util.Set;

import modules.common.iface.Nation;
import modules.cup.iface.Cup;
import modules.cup.iface.Organizer;
import modules.cup.impl.OrganizerImpl;
import modules.cup.impl.OrganizerImpl.InvoiceBy;
import modules.cup.usercup.UserCupManager;

import org.apache.commons.lang.StringUtils;

import renterio.dialog.MessageDialog;
import renterio.settings.dialog.ObjectProgressListener;
import renterio.settings.dialog.annotations.Validate;
import renterio.settings.dialog.predicates.EmailPredicate;
import renterio.settings.dialog.predicates.FullNamePredicate;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

public class OrganizerModel extends ObjectTemplateModel<OrganizerModel.OrganizerTemplate> {
	
	public static class OrganizerTemplate extends ObjectTemplate {
		
		/**
		 * Null for a template made with the no-argument constructor. manifest fills it in by
		 * lookup or by creation.
		 */
		public Organizer organizer;
		@Validate(message="Fyll i organisationens namn")
		public String name;
		@Validate(message="Fyll i organisationsnummer")
		public String orgNumber;
		public String orgNumberSuffix;
		@Validate(message="Välj land")
		public Nation nation;
		public String link;
		
		public String invoiceAtt;
		public String invoiceAddressLine1;
		public String invoiceAddressLine2;
		@Validate(message="Fyll i postnr")
		public String invoicePostal;
		@Validate(message="Fyll i gatuadress")
		public String invoiceStreet;
		@Validate(message="Fyll i stad")
		public String invoiceCity;
		public String invoiceEmail;
		public InvoiceBy invoiceBy;
		
		@Validate(message="Fyll i kontaktperson", predicate=FullNamePredicate.class)
		public String contactName;
		@Validate(message="Fyll i telefonnummer")
		public String contactPhone;
		@Validate(message="Fyll i epostadress", predicate=EmailPredicate.class)
		public String contactEmail;
		
		public String internalNotes;
		/**
		 * Set only by the no-argument constructor. It makes manifest skip the lookup by org number
		 * and attempt to create a fresh organizer.
		 */
		public boolean createNew;
		
		public OrganizerTemplate(Organizer organizer) {
			this.organizer = organizer;
			name = organizer.getNameString();
			orgNumber = organizer.getOrgNumber();
			orgNumberSuffix = organizer.getOrgNumberSuffix();
			nation = organizer.getNation();
			// Built from the organizer id together with an MD5 digest of a fixed prefix plus that
			// id, so the link differs per organizer. New templates show "-" instead.
			link = "http://scores.tournament-hub.example/organizer/" + organizer.getId() + "?secret=" + Util.md5("SECRET_SALT_PLACEHOLDER" + organizer.getId());
			invoiceAtt = organizer.getInvoiceAtt();
			invoiceAddressLine1 = organizer.getInvoiceAddressLine1();
			invoiceAddressLine2 = organizer.getInvoiceAddressLine2();
			invoicePostal = organizer.getInvoicePostal();
			invoiceStreet = organizer.getInvoiceStreet();
			invoiceCity = organizer.getInvoiceCity();
			invoiceEmail = organizer.getInvoiceEmail();
			invoiceBy = organizer.getInvoiceBy();
			contactName = organizer.getContactName();
			contactPhone = organizer.getContactPhone();
			contactEmail = organizer.getContactEmail();
			internalNotes = organizer.getInternalNotes();
		}
		
		public OrganizerTemplate() {
			createNew = true;
			link = "-";
		}
		
		@Override
		public String toString() {
			return name;
		}
	}

	private SuperModel supermodel;
	
	public OrganizerModel(SuperModel superModel) {
		super(superModel, OrganizerTemplate.class);
		this.supermodel = superModel;
	}

	@Override
	public void doHandleManifestationChange(ProgressListener pl, Set<OrganizerTemplate> set) {
		// Runs only when something was manifested and an organizer exists. An empty set, or a
		// super model without an organizer, sends no notifications.
		if (set.size() > 0 && supermodel.getOrganizer() != null) {
			CopperManager.me().onOrganizerChanged(supermodel.getOrganizer());
			for (Cup c : supermodel.getOrganizer().getCups()) {
				IntercomManager.me().onCupChanged(c);
				CopperManager.me().onCupChanged(c);
			}
		}
	}
	
	@Override
	public void manifest(OrganizerTemplate t, OrganizerTemplate original, ObjectProgressListener pl) {
		// Without createNew, a missing organizer is first looked up by nation and org number, so
		// an existing one is reused and updated rather than duplicated. Creation requires a
		// non-blank name, a non-blank org number and a nation.
		if (t.organizer == null || t.createNew) {
			if (!t.createNew)
				t.organizer = OrganizerImpl.byOrgNumber(t.nation, t.orgNumber);
			if ((t.organizer == null || t.createNew) && !StringUtils.isBlank(t.name) && !StringUtils.isBlank(t.orgNumber) && t.nation != null) {
				t.organizer = UserCupManager.me().createOrganizer(t.name, t.orgNumber, t.orgNumberSuffix,  t.nation, null);
			}
		}
		
		if (t.organizer != null) {
			if (isChanged(t, "name"))
				t.organizer.setName(t.name);
			if (isChanged(t, "orgNumber"))
				t.organizer.setOrgNumber(t.orgNumber);
			if (isChanged(t, "orgNumberSuffix"))
				t.organizer.setOrgNumberSuffix(t.orgNumberSuffix);
			if (isChanged(t, "nation"))
				t.organizer.setNation(t.nation);
			if (isChanged(t, "invoiceAtt"))
				t.organizer.setInvoiceAtt(t.invoiceAtt);
			if (isChanged(t, "invoiceAddressLine1"))
				t.organizer.setInvoiceAddressLine1(t.invoiceAddressLine1);
			if (isChanged(t, "invoiceAddressLine2"))
				t.organizer.setInvoiceAddressLine2(t.invoiceAddressLine2);
			if (isChanged(t, "invoiceStreet"))
				t.organizer.setInvoiceStreet(t.invoiceStreet);
			if (isChanged(t, "invoicePostal"))
				t.organizer.setInvoicePostal(t.invoicePostal);
			if (isChanged(t, "invoiceCity"))
				t.organizer.setInvoiceCity(t.invoiceCity);
			if (isChanged(t, "invoiceEmail"))
				t.organizer.setInvoiceEmail(t.invoiceEmail);
			if (isChanged(t, "invoiceBy"))
				t.organizer.setInvoiceBy(t.invoiceBy);
			if (isChanged(t, "contactName"))
				t.organizer.setContactName(t.contactName);
			// invoiceEmail is written before this check, so an explicitly changed non-blank
			// invoice email is kept. For example, if the contact email changes while the
			// organizer's invoice email is blank, the contact email is copied into the invoice
			// email as well.
			if (isChanged(t, "contactEmail")) {
				t.organizer.setContactEmail(t.contactEmail);
				if (StringUtils.isBlank(t.organizer.getInvoiceEmail()))
					t.organizer.setInvoiceEmail(t.contactEmail);
			}
			if (isChanged(t, "contactPhone"))
				t.organizer.setContactPhone(t.contactPhone);
			if (isChanged(t, "internalNotes"))
				t.organizer.setInternalNotes(t.internalNotes);
		}
		else if (isChanged(t)) {
			// Reached when no organizer was found or created but the template has edits. The
			// message tells the user that nothing was created because a field was incomplete.
			MessageDialog.openMessage("Arrangör","Hej! Bara så du vet så skapades ingen arrangör för något av fälten var inte helt ifyllt ");
		}
	}

	@Override
	public void build(SuperModel supermodel) {
		// Without an organizer the model holds no template.
		if (supermodel.getOrganizer() != null)
			add(new OrganizerTemplate(supermodel.getOrganizer()));

	}
	
	@Override
	public void register(SuperModel superModel) { }

}
