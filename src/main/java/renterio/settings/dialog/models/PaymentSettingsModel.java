/*
 * Edits an edition's card and invoice payment options. build wraps PaymentSettingsImpl.byEdition
 * in one template, and manifest creates the settings if absent and then copies each changed field.
 * After manifestation, doHandleManifestationChange may mark every non-removed registration post as
 * allowed to pay by bank. It then checks whether card payment was turned on or off. On such a
 * change it sends a mail (except for HierarchyGuard.isGod users) and records a CopperManager
 * activity.
 */
package renterio.settings.dialog.models;

import static common.T.T;

import common.ProgressListener;
import common.intercom.IntercomManager;
import common.log.Logga;
import common.mail.Mailer;
import common.privileges.HierarchyGuard;
import common.prosperworks.Copper;
import common.prosperworks.CopperManager;

import java.util.Set;

import modules.cup.iface.Category;
import modules.cup.iface.CupAdmin;
import modules.cup.iface.Edition;
import modules.regman.collection.PostCollection;
import modules.regman.iface.Revision;
import modules.regman.iface.economy.PaymentSettings;
import modules.regman.impl.economy.PaymentSettingsImpl;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.web.tools.EconomyTool;

import org.apache.commons.lang.RandomStringUtils;

import renterio.settings.dialog.ObjectProgressListener;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

public class PaymentSettingsModel extends ObjectTemplateModel<PaymentSettingsModel.PaymentSettingsTemplate> {

	private SuperModel supermodel;
	/**
	 * This static flag is shared by all instances. While true, every manifestation sets
	 * pay-by-bank on all non-removed posts of the form.
	 */
	public static boolean shouldSetMayPayByBank = true;
	
	public static class PaymentSettingsTemplate extends ObjectTemplate {
		
		public PaymentSettings settings;
		
		public EconomyTool.CardOptions payAllAtOnceWithCard = EconomyTool.CardOptions.Allowed;
		public EconomyTool.CardOptions payRegistrationCostsWithCard = EconomyTool.CardOptions.Required;
		public EconomyTool.CardOptions payOtherCostsWithCard = EconomyTool.CardOptions.Allowed;
		/**
		 * Holds the invoice coupon code, which new settings seed with a generated value.
		 */
		public String allowInvoiceCouponCode;
		public Category.AllowedAssociationTypes requireForAssociationTypes;
		public boolean refundTransactionFee;
		
		public boolean international = false;
		public EconomyTool.CardOptions payInternationalRegistrationCostsWithCard = EconomyTool.CardOptions.Required;
		public EconomyTool.CardOptions payInternationalOtherCostsWithCard = EconomyTool.CardOptions.Allowed;
		
		public PaymentSettingsTemplate() {
		}
		
		public PaymentSettingsTemplate(PaymentSettings settings) {
			if(settings != null) {
				this.settings = settings;
				payAllAtOnceWithCard = settings.getPayAllAtOnceOptions();
				payRegistrationCostsWithCard = settings.getPayRegistrationCostsOptions();
				payOtherCostsWithCard = settings.getPayOtherCostsOptions();
				allowInvoiceCouponCode  = settings.getAllowInvoiceCouponCode();
				requireForAssociationTypes = settings.getRequireForAssociationTypes();
				refundTransactionFee = settings.refundTransactionFee();
				international = settings.hasInternationalSettings();
				payInternationalRegistrationCostsWithCard = settings.getPayInternationalRegistrationCostsOptions();
				payInternationalOtherCostsWithCard = settings.getPayInternationalOtherCostsOptions();
			} else {
				// New settings get "BANK" plus four random digits, for example "BANK4821", since
				// RandomStringUtils is called with letters off and numbers on.
				allowInvoiceCouponCode = "BANK" + RandomStringUtils.random(4, false, true);
			}
		}
		
		@Override
		public String toString() {
			return "";
		} 
	}
	
	public PaymentSettingsModel(SuperModel superModel) {
		super(superModel, PaymentSettingsTemplate.class);
		supermodel = superModel;
	}

	@Override
	public void manifest(PaymentSettingsTemplate template, PaymentSettingsTemplate original, ObjectProgressListener pl) {		
		try {
			
			// Creates settings for the edition on first save, so the field copies below always
			// have a target.
			if(template.settings == null) {
				template.settings = PaymentSettingsImpl.construct(supermodel.getEdition());
			}
			
			// Field names are passed to isChanged as strings and must match the template's field
			// names.
			if(isChanged(template, "payAllAtOnceWithCard"))
				template.settings.setPayAllAtOnceOptions(template.payAllAtOnceWithCard);
			
			if(isChanged(template, "payRegistrationCostsWithCard"))
				template.settings.setPayRegistrationCostsOptions(template.payRegistrationCostsWithCard);
			
			if(isChanged(template, "payOtherCostsWithCard"))
				template.settings.setPayOtherCostsOptions(template.payOtherCostsWithCard);
			
			if(isChanged(template, "allowInvoiceCouponCode"))
				template.settings.setAllowInvoiceCouponCode(template.allowInvoiceCouponCode);
				
			if(isChanged(template, "requireForAssociationTypes"))
				template.settings.setRequireForAssociationTypes(template.requireForAssociationTypes);
			
			if(isChanged(template, "refundTransactionFee"))
				template.settings.setRefundTransactionFee(template.refundTransactionFee);
			
			if(isChanged(template, "international"))
				template.settings.setHasInternationalSettings(template.international);
			
			if(isChanged(template, "payInternationalRegistrationCostsWithCard"))
				template.settings.setPayInternationalRegistrationCostsOptions(template.payInternationalRegistrationCostsWithCard);
			
			if(isChanged(template, "payInternationalOtherCostsWithCard"))
				template.settings.setPayInternationalOtherCostsOptions(template.payInternationalOtherCostsWithCard);
		} catch(Exception e) {
			// Failures are only logged: no message is shown and the remaining fields are left
			// uncopied.
			Logga.Crash(e);
		}
	}

	@Override
	public void build(SuperModel supermodel) {
		// A template is added even when the edition has no settings, so the first save creates
		// them.
		add(new PaymentSettingsTemplate(PaymentSettingsImpl.byEdition(supermodel.getEdition())));
	}

	@Override
	public void register(SuperModel supermodel) {
	}

	@Override
	public void doHandleManifestationChange(ProgressListener pl, Set<PaymentSettingsTemplate> manifestedTemplates) {
		if(manifestedTemplates.size() > 0) {
			
			// Set all attached teams to "pay by bank"
			if(shouldSetMayPayByBank) {
				pl.begin(T("Förbereder..."), T("Förbereder..."), 1);
				// Posts marked "removed" are excluded from the bulk update.
				PostCollection<RegClubPostWrapper> pc = (PostCollection<RegClubPostWrapper>) supermodel.getForm().getFormPosts().without("removed");
				pl.work(1);
				pl.end(null);
				
				pl.begin(T("Uppdaterar dispensregler för alla anmälningar"), "", pc.size());
				for(RegClubPostWrapper rcpw : pc) {
					Revision.Status status = rcpw.getStatus();
					// Setting pay-by-bank demotes EDITING posts to PENDING; any other status is
					// written back unchanged.
					rcpw.setMayPayByBank(true);
					if(status == Revision.Status.EDITING)
						status = Revision.Status.PENDING;
					rcpw.setStatus(status);
					pl.work(1);
				}
				pl.end(null);
				
				// The cup is notified once, after all posts are updated.
				IntercomManager.me().onCupChanged(supermodel.getCup());
			}
			
			try {
				
				// Check if payment changed
				for(PaymentSettingsTemplate pst : manifestedTemplates) {
					// With no original, card payment counts as previously off, so new settings
					// that accept cards count as an activation.
					PaymentSettingsTemplate orig = findOriginalTemplate(pst);
					boolean orig_accepts = false;
					if(orig != null) {
						orig_accepts =
								orig.payRegistrationCostsWithCard.accepts()
								|| orig.payOtherCostsWithCard.accepts()
								|| (orig.international && (orig.payInternationalRegistrationCostsWithCard.accepts()
								|| orig.payInternationalOtherCostsWithCard.accepts()));
					}
					// Cards count as accepted if either domestic option accepts, or if
					// international is on and either international option accepts. International
					// options are ignored while international is off.
					boolean accepts =
							pst.payRegistrationCostsWithCard.accepts()
							|| pst.payOtherCostsWithCard.accepts()
							|| (pst.international && (pst.payInternationalRegistrationCostsWithCard.accepts()
							|| pst.payInternationalOtherCostsWithCard.accepts()));
					
					// Only a flip between accepted and not accepted triggers a report; changing
					// between two accepting options does not.
					if(accepts != orig_accepts) {
						Edition edition = supermodel.getEdition();
						String verb = "";
						if(accepts) {
							verb = "aktiverade";
						} else {
							verb = "stoppade";
						}
						
						CupAdmin ca = CupAdmin.getCurrent();
						
						// The demo suffix is added when either the edition or its cup is a demo.
						String subject = String.format("%s %s kortbetalningar för %s %s %s", ca.getNameString(), verb, edition.getCup().getNameString(), edition.getNameString(), (edition.isDemo() || edition.getCup().isDemo()) ?"(demo)" : "");
						String body = String.format("%s (%s) %s kortbetalningar för %s %s%s. \n \nNuvarande inställningar: \nAnm. avgifter: %s \nÖvr. avgifter: %s \nInternationella Anm.avgifter: %s \nInternationella Övr.avgifter: %s", ca.getNameString(), ca.getEmail(), verb, edition.getCup().getNameString(), edition.getNameString(), (edition.isDemo() || edition.getCup().isDemo()) ?" (demo)" : "", 
								pst.payRegistrationCostsWithCard.human(),
								pst.payOtherCostsWithCard.human(),
								pst.international ? pst.payInternationalRegistrationCostsWithCard.human() : "-",
								pst.international ? pst.payInternationalOtherCostsWithCard.human() : "-");
						
						if(!HierarchyGuard.isGod())
							Mailer.me().sendMail(subject, body, "support@vendor.example", "Vendor support",  "systemet@vendor.example", "Vendor-systemet");
						// The activity timestamp is Unix seconds, set ten seconds before now.
						CopperManager.me().syncActivity(
								Copper.CopperActivity.make(edition, Copper.CopperActivityTypeEnum.GENERAL_NOTE, body, null, (System.currentTimeMillis() / 1000) - 10));
					}
				}
					
			} catch(Exception e) {
				// A mail or sync failure is logged only, after the post updates have already been
				// applied.
				Logga.Crash(e);
			}
		}
	}

}
