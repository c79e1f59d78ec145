package renterio.settings.dialog.models;

import static common.T.T;

import com.google.common.base.Predicate;

import common.ProgressListener;
import common.Util;
import common.intercom.IntercomManager;
import common.log.Logga;
import common.stripe.StripeBalance;
import common.stripe.StripeManagedAccount;
import common.stripe.StripeManager;
import common.stripe.StripeMode;
import common.stripe.StripeOwner;
import common.stripe.StripeStatus;
import common.task.IpTask;
import common.task.StringTaskResult;
import common.task.TaskManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;

import modules.common.iface.Nation;
import modules.cup.iface.Cup;
import modules.cup.iface.Organizer;
import modules.regman.iface.economy.OrganizerStripeSettings;
import modules.regman.impl.economy.OrganizerStripeSettingsImpl;

import org.apache.commons.lang.StringUtils;

import renterio.dialog.MessageDialog;
import renterio.settings.dialog.ObjectProgressListener;
import renterio.settings.dialog.annotations.Validate;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

/**
 * Edits Stripe payout settings for the organizer and pushes changed fields to Stripe, except for
 * external accounts.
 */
public class OrganizerStripeSettingsModel extends ObjectTemplateModel<OrganizerStripeSettingsModel.OrganizerStripeSettingsTemplate> {

	private SuperModel supermodel;
	public OrganizerStripeSettingsModel(SuperModel superModel) {
		super(superModel, OrganizerStripeSettingsTemplate.class);
		supermodel = superModel;
	}

	public static class OrganizerStripeSettingsTemplate extends ObjectTemplate {
		
		public OrganizerStripeSettings settings;
		
		public StripeMode stripeMode = StripeMode.live;
		public StripeOwner stripeOwner = StripeOwner.ethos;
		
		public String managedAccountId;
		public boolean hasCreatedManagedAccount;
		public boolean shouldCreateManagedAccount;
		
		public boolean isExternal;
		
		public String firstName,lastName,dob;
		
		@Validate(message = "Ange organisationstyp", predicate = InternalNotEmptyPredicate.class)
		public OrganizerStripeSettingsImpl.StripeLegalEntityType businessType;
		
		@Validate(message = "Ange organisationens namn", predicate = InternalNotEmptyPredicate.class)
		public String businessName;
		
		@Validate(message = "Ange organisationsnummer", predicate = InternalNotEmptyPredicate.class)
		public String businessTaxId;
		
		@Validate(message = "Ange adress", predicate = InternalNotEmptyPredicate.class)
		public String address_street;
		
		@Validate(message = "Ange stad", predicate = InternalNotEmptyPredicate.class)
		public String address_city;
		
		@Validate(message = "Ange postkod", predicate = InternalNotEmptyPredicate.class)
		public String address_postal;
		
		@Validate(message = "Ange nation", predicate = InternalNotEmptyPredicate.class)
		public Nation address_nation;
		
		public String personal_street;
		public String personal_city;
		public String personal_postal;
		public Nation personal_nation;
		
		public String verificationFileName;
		
		public boolean acceptTos;
		public String tosurl = "";
		
		public boolean hasBalance;
		public String balance;
		public String owner;
		
		public OrganizerStripeSettingsTemplate() {
		}
		
		public OrganizerStripeSettingsTemplate(Organizer ctx, OrganizerStripeSettings settings) {
			if(settings != null) {
				this.settings = settings;
				this.stripeMode = settings.getStripeMode();
				this.stripeOwner = settings.getStripeOwner();
				this.managedAccountId = settings.getManagedAccountId();
				// An account counts as created exactly when a non-blank id is stored.
				this.hasCreatedManagedAccount = !StringUtils.isBlank(managedAccountId);
				
				this.isExternal = settings.isExternal();
				
				this.firstName = settings.getFirstName();
				this.lastName = settings.getLastName();

				// Kept as year-month-day text, padded to widths 4, 2 and 2, so manifest can split
				// it on "-". With no stored year the field is empty, whatever month and day hold.
				if(settings.getDobYear() != null) {
					this.dob = Util.pad(settings.getDobYear(), "0", 4) 
							 + "-" + Util.pad(settings.getDobMonth(), "0", 2) 
							 + "-" + Util.pad(settings.getDobDay(), "0", 2);
				} else
					this.dob = "";

				this.businessType = settings.getBusinessType();
				this.businessName = settings.getBusinessName();
				this.businessTaxId = settings.getBusinessTaxId();
				this.address_street = settings.getAddressStreet();
				this.address_city = settings.getAddressCity();
				this.address_postal = settings.getAddressPostal();
				this.address_nation = settings.getAddressNation();
				
				this.personal_street = settings.getPersonalStreet();
				this.personal_city = settings.getPersonalCity();
				this.personal_postal = settings.getPersonalPostal();
				this.personal_nation = settings.getPersonalNation();
				
				this.acceptTos = settings.hasAcceptedTos();
				if(settings.hasUploadedVerification()) {
					// This field holds either this status label or a file path. Manifest uploads
					// only when the value names an existing file, so the label never triggers an
					// upload.
					this.verificationFileName = T("Uppladdad X", new SimpleDateFormat("dd/MM yyyy").format(settings.getUploadVerificationDate()));
				} else {
					this.verificationFileName = T("Inte laddat upp någon verifikation");
				}
				
				// Generate tos url
				tosurl = StripeManager.me().generateTosUrl(ctx);
				
				// A failed balance lookup does not stop the template from being built. The error
				// text is shown in place of the balance.
				try {
					StripeBalance balance = StripeManager.me().getBalance(settings.getManagedAccountId());
					this.hasBalance = balance.hasBalance();
					this.balance = balance.toString();
				} catch(Exception e) {
					this.hasBalance = false;
					this.balance = "error: " + e.getMessage();
				}
				
				owner = settings.getStripeOwner().toString();
			}
		}
		
		@Override
		public String toString() {
			return "";
		} 
	}
	
	/**
	 * Requires a value only when the current template has a managed account id and is not
	 * external, or when a new account is to be created. Otherwise every value passes.
	 */
	public static class InternalNotEmptyPredicate implements Predicate<Object> {
		private SuperModel supermodel;
		public InternalNotEmptyPredicate(SuperModel supermodel) {
			this.supermodel = supermodel;
		}
		
		@Override
		public boolean apply(Object value) {
			// Reads the first current template of this model, so at least one must exist.
			OrganizerStripeSettingsTemplate template = this.supermodel.model(OrganizerStripeSettingsModel.class).getCurrent().get(0);
			
			// If not external and has managed account
			boolean hasManagedAccountId = !StringUtils.isBlank(template.managedAccountId);
			boolean isExternalAccount = template.isExternal;
			
			// External accounts are allowed to be incomplete.
			if(hasManagedAccountId && !isExternalAccount || template.shouldCreateManagedAccount) {
				// Null and whitespace-only values count as empty.
				return value != null && !value.toString().trim().isEmpty();
			}
			
			return true;
		}
	}
	

	@Override
	public void manifest(OrganizerStripeSettingsTemplate template, OrganizerStripeSettingsTemplate original, ObjectProgressListener pl) {
		// Any exception stops the remaining steps, shows one dialog and logs the crash.
		try {
			
			Organizer organizer = this.supermodel.model(OrganizerModel.class).getOnlyTemplate().organizer;
			boolean changed = false;
			
			// With no settings, either a new account plus settings is created, or settings are
			// created around the existing id; with neither there is no account, and nothing is
			// stored. With settings present, a create request makes only a new account and replaces
			// the stored id.
			if(template.settings == null) {
				if(template.shouldCreateManagedAccount) {
					template.settings = 
							StripeManager.me().createManagedAccount(
								organizer,
								template.stripeMode, 
								template.stripeOwner, 
								organizer.getNation(), 
								organizer.getContactEmail());
					template.managedAccountId = template.settings.getManagedAccountId();
					template.hasCreatedManagedAccount = !StringUtils.isBlank(template.managedAccountId);
				} else if(!StringUtils.isBlank(template.managedAccountId)){
					// Try to create old managed account
					StripeManagedAccount acc = new StripeManagedAccount(template.managedAccountId, "name", template.stripeMode, template.stripeOwner, StripeStatus.pending, "orgnr");
					template.settings = 
							StripeManager.me().createManagedAccount(
								organizer,
								template.stripeMode, 
								template.stripeOwner, 
								organizer.getNation(), 
								organizer.getContactEmail(),
								acc);
					template.hasCreatedManagedAccount = !StringUtils.isBlank(template.managedAccountId);
				}
			} else {
				if(template.shouldCreateManagedAccount) {
					StripeManagedAccount sma = 
							StripeManager.me().createManagedAccountOnly(
									organizer,
									template.stripeMode, 
									template.stripeOwner, 
									organizer.getNation(), 
									organizer.getContactEmail());
					
					// Forces an account update even when no other field differs.
					changed = true;
					// Cleared so the new account is not shown as having accepted the terms.
					template.acceptTos = false;
					template.managedAccountId = sma.id;
					template.hasCreatedManagedAccount = !StringUtils.isBlank(template.managedAccountId);
					
				}
			}
			if(template.settings == null)
				return;
			
			// Each differing field is copied onto settings and sets changed, so one account update
			// covers them all.
			if(isChanged(template, "managedAccountId")) {
				template.settings.setManagedAccountId(template.managedAccountId);
				changed = true;
			}
			
			if(isChanged(template, "stripeOwner")) {
				template.settings._setStripeOwner(template.stripeOwner);
				changed = true;
			}
				
			if(isChanged(template, "firstName")) {
				template.settings.setFirstName(template.firstName);
				changed = true;
			}
			
			if(isChanged(template, "lastName")) {
				template.settings.setLastName(template.lastName);
				changed = true;
			}
				
			// "1985-03-07" gives year 1985, month 3 and day 7. Non-numeric parts are skipped. A
			// value not splitting into three parts leaves the stored date as it was but still
			// counts as a change.
			if(isChanged(template, "dob")) {
				if(template.dob != null) {
					String[] ymd = template.dob.split("-");
					if(ymd.length == 3) {
						if(Util.isNumeric(ymd[0]))
							template.settings.setDobYear(Util.toIntSafe(ymd[0]));
						if(Util.isNumeric(ymd[1]))
							template.settings.setDobMonth(Util.toIntSafe(ymd[1]));
						if(Util.isNumeric(ymd[2]))
							template.settings.setDobDay(Util.toIntSafe(ymd[2]));
					}
				}
				changed = true;
			}
			
			if(isChanged(template, "isExternal")) {
				template.settings.setExternal(template.isExternal);
				changed = true;
			}
				
			if(isChanged(template, "businessType")) {
				template.settings.setBusinessType(template.businessType);
				changed = true;
			}
				
			if(isChanged(template, "businessName")) {
				template.settings.setBusinessName(template.businessName);
				changed = true;
			}
				
			if(isChanged(template, "businessTaxId")) {
				template.settings.setBusinessTaxId(template.businessTaxId);
				changed = true;
			}
				
			if(isChanged(template, "address_street")) {
				template.settings.setAddressStreet(template.address_street);
				changed = true;
			}
				
			if(isChanged(template, "address_postal")) {
				template.settings.setAddressPostal(template.address_postal);
				changed = true;
			}
				
			if(isChanged(template, "address_city")) {
				template.settings.setAddressCity(template.address_city);
				changed = true;
			}
			
			if(isChanged(template, "address_nation")) {
				template.settings.setAddressNation(template.address_nation);
				changed = true;
			}
			
			if(isChanged(template, "personal_street")) {
				template.settings.setPersonalStreet(template.personal_street);
				changed = true;
			}
				
			if(isChanged(template, "personal_postal")) {
				template.settings.setPersonalPostal(template.personal_postal);
				changed = true;
			}
				
			if(isChanged(template, "personal_city")) {
				template.settings.setPersonalCity(template.personal_city);
				changed = true;
			}
			
			if(isChanged(template, "personal_nation")) {
				template.settings.setPersonalNation(template.personal_nation);
				changed = true;
			}
			
			// External accounts only keep the local settings; nothing below is sent to Stripe.
			if(!template.isExternal) {	
				if(changed) {
					// Each Stripe call has its own catch, so a failed update does not block the
					// terms or upload steps.
					try {
						StripeManager.me().updateManagedAccount(template.settings);
					} catch(Exception e) {
						MessageDialog.openMessage("Error", "An error occurred when updating your Stripe account. \nError:" + e.getMessage() + "\n\nPlease contact support@vendor.example or +00 00-000000");
						Logga.Crash(e);
					}
				}
				
				if(isChanged(template, "acceptTos")) {
	
					// The IP task runs whenever acceptance differs, including when it was
					// unchecked. Only an acceptance is sent, together with the current time and
					// this IP.
					StringTaskResult tr = (StringTaskResult) TaskManager.me().run(new IpTask());
					
					if(template.acceptTos) {
						// Accepted terms of service
						try {
							StripeManager.me().acceptTOS(template.settings, new Date(), tr.getString());
						} catch(Exception e) {
							MessageDialog.openMessage("Error", "An error occurred when saving your Stripe ToS. \nError:" + e.getMessage() + "\n\nPlease contact support@vendor.example or +00 00-000000");
							Logga.Crash(e);
						}
					} 
					
				}
				
				if(isChanged(template, "verificationFileName") && template.verificationFileName != null) {
					
					File f = new File(template.verificationFileName);
					if(f.exists()) {
						try {
							StripeManager.me().uploadVerification(template.settings, f);
							
						} catch(Exception e) {
							MessageDialog.openMessage("Error", "An error occurred when uploading your ID verification to Stripe. \nError:" + e.getMessage() + "\n\nPlease contact support@vendor.example or +00 00-000000");
							Logga.Crash(e);
						}
					}
				}
			}
			
		} catch (Exception e) {
			MessageDialog.openMessage("Stripe fel", "Tyvärr gick någonting fel när vi skulle snacka med Stripe. \nFelet var: " + e.getMessage());
			Logga.Crash(e);
		}
	}

	@Override
	public void doHandleManifestationChange(ProgressListener pl, Set<OrganizerStripeSettingsTemplate> manifestedTemplates) {
		// Only the first manifested template is used; every cup of its organizer is notified.
		if(manifestedTemplates.size() > 0) {
			OrganizerStripeSettingsTemplate t = Util.first(manifestedTemplates);
			OrganizerStripeSettings oss = t.settings;
			if(oss != null) {
				Organizer org = oss.getOrganizer();
				for(Cup c : org.getCups()) {
					// Each cup should intercom that something has changed
					IntercomManager.me().onCupChanged(c);
				}
			}
		}
	}

	@Override
	public void build(SuperModel supermodel) {
		Organizer o = supermodel.getOrganizer();
		if(o != null) {
			// Always loads the live-mode settings.
			OrganizerStripeSettings settings = OrganizerStripeSettingsImpl.byOrganizer(o, StripeMode.live);
			add(new OrganizerStripeSettingsTemplate(o, settings));
		}
	}

	@Override
	public void register(SuperModel supermodel) {
		// Depends on OrganizerModel, whose single template supplies the organizer in manifest.
		supermodel.register(this, supermodel.model(OrganizerModel.class));
	}

}
