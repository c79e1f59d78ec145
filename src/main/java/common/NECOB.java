/*
 * Sets up a cup edition for association-register signup with required card payment. The edition's
 * cup is tied to the context first. The organizer comes from the caller, from the nation's
 * organization number, from the cup's current organizer, or is newly created, in that order.
 * Stripe settings for the organizer and the cup are then reused or created. Payment defaults,
 * edition status tags and registration form settings follow, and the form is set to approved. When
 * an association name is given, a discount factory holding that one association is attached to the
 * form.
 */
package common;

import common.context.Context;
import common.stripe.StripeManagedAccount;
import common.stripe.StripeManager;
import common.stripe.StripeMode;
import common.stripe.StripeOwner;

import java.util.ArrayList;
import java.util.List;

import modules.EntityFactory;
import modules.common.impl.CurrencyImpl;
import modules.common.impl.NationImpl;
import modules.cup.iface.Category;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.Organizer;
import modules.cup.iface.SubCup;
import modules.cup.impl.OrganizerImpl;
import modules.cup.usercup.UserCupManager;
import modules.regman.iface.RegClubForm;
import modules.regman.iface.Revision;
import modules.regman.iface.economy.CupStripeSettings;
import modules.regman.iface.economy.OrganizerStripeSettings;
import modules.regman.iface.economy.PaymentSettings;
import modules.regman.impl.economy.AssociationRegisterDiscountFactory;
import modules.regman.impl.economy.CupStripeSettingsImpl;
import modules.regman.impl.economy.OrganizerStripeSettingsImpl;
import modules.regman.impl.economy.PaymentSettingsImpl;
import modules.regman.impl.forms.club.RegClubFormImpl;
import modules.web.tools.EconomyTool;

public class NECOB {

	public static void run(
			Edition edition,
			SubCup sc,
			Organizer organizer,
			String newOrgName,
			String newOrgNumber,
			String newOrgNumberSuffix,
			StripeManagedAccount managedAccount,
			String invoiceCoupon,
			String discountedAssociation) {

		Cup cup = edition.getCup();
		
		// The nation's default currency must be set before the cup copies it below; otherwise a
		// Norwegian cup would take whatever currency its nation held before.
		if (cup.getNation().getCode().equalsIgnoreCase("no"))
			((NationImpl)cup.getNation()).setDefaultCurrency(CurrencyImpl.nok());
		
		Context.getContext().setCupId(cup.getId());
		cup.setDefaultCurrency(cup.getNation().getDefaultCurrency());
		
		// Create and add organizer

		if (organizer == null)
			organizer = OrganizerImpl.byOrgNumber(cup.getNation(), newOrgNumber);

		// The caller's organizer, or one found by organization number, always replaces the cup's
		// current organizer. Only when neither exists is the cup's own organizer kept, and a new
		// one is created from the name, number and suffix only if the cup has none at all.
		if (organizer != null) {
			cup.setOrganizer(organizer);
		} else {
			organizer = cup.getOrganizer();
			if (organizer == null) {
				organizer = UserCupManager.me().createOrganizer(
						newOrgName, 
						newOrgNumber,
						newOrgNumberSuffix,
						cup.getNation(),
						cup.getEnvironment());
				cup.setOrganizer(organizer);
			}
		}

		// Set cup modules

        cup.removeModule(Cup.Modules.superinvite);

		// Each module is both added and put to use. The superinvite module is removed beforehand.
		cup.addModule(Cup.Modules.associationRegister);
		cup.useModule(Cup.Modules.associationRegister);

		cup.addModule(Cup.Modules.onlinePayments);
		cup.useModule(Cup.Modules.onlinePayments);

		// Setup stripe

		StripeMode stripeMode = StripeMode.getStripeMode(cup, edition);

		// Existing organizer settings for the current Stripe mode are reused as they are. A
		// managed account is created and marked external only when none exist and an account was
		// passed in. With neither, orgStripe stays null, and nothing after this reads it.
		OrganizerStripeSettings orgStripe = OrganizerStripeSettingsImpl.byOrganizer(organizer, stripeMode);
		if (orgStripe == null &&
				managedAccount != null) {
			orgStripe = StripeManager.me().createManagedAccount(
					organizer,
					stripeMode,
					StripeOwner.ethos,
					organizer.getNation(),
					cup.getEmail(),
					managedAccount);

			orgStripe.setExternal(true);
		}

		// Existing cup Stripe settings are left untouched. Only newly constructed ones get an
		// empty statement descriptor.
		CupStripeSettings cupStripe = CupStripeSettingsImpl.byCup(cup);
		if (cupStripe == null) {
			cupStripe = CupStripeSettingsImpl.construct(cup);
			cupStripe.setStatementDescriptor("");
		}

		//Set globals

		PaymentSettings paymentSettings = PaymentSettingsImpl.construct(edition);
		// The invoice coupon code is passed through unchanged, null included. Card payment is
		// required for both registration and other costs, and no association types are required.
		paymentSettings.setAllowInvoiceCouponCode(invoiceCoupon);

		paymentSettings.setPayRegistrationCostsOptions(EconomyTool.CardOptions.Required);
		paymentSettings.setPayOtherCostsOptions(EconomyTool.CardOptions.Required);

		paymentSettings.setRequireForAssociationTypes(Category.AllowedAssociationTypes.none);

		//Set status

		edition.tagEditionStatus(sc, Edition.EditionStatusTags.EditRegistration_Stop);
		// Three status tags for this sub cup are applied, starting with the line above:
		// registration editing stopped, map published and application stopped.
		edition.tagEditionStatus(sc, Edition.EditionStatusTags.Map_published);
		edition.tagEditionStatus(sc, Edition.EditionStatusTags.Application_Stop);

		//Set form settings

		RegClubForm form = RegClubFormImpl.getForm(edition, sc);

		form.associationRegister_allowNew().set(true);
		form.getTeamSubForm().getTeamleaderSubForm().requireLeaders().set(true);
		
		// Both due-day settings are 10. The null argument is passed to each getter as is.
		form.getDueDays_registrationFee(null).set(10);
		form.getDueDays_other(null).set(10);
		
		form.shouldPublishNotApprovedTeams().set(true);
		form.shouldDiscountStandbyTeams().set(true);
		form.getTeamApprovalStrategy().setEnum(RegClubForm.TeamApprovalStrategy.All);

		// The form is approved only after every setting above has been written to it.
		form.setStatus(Revision.Status.APPROVED);

		//Create discount config

		if (discountedAssociation != null) {
			// The factory is built against the form, so the discount belongs to this edition's
			// registration form. It gets an amount of 1.0 and a single entry: the given
			// association name under the cup's nation.
			AssociationRegisterDiscountFactory df = EntityFactory.construct(AssociationRegisterDiscountFactory.class, form);
			df.setAmount(1.0);
			List<AssociationRegisterDiscountFactory.AssociationRegisterDiscountFactoryEntry> entries = 
					new ArrayList<AssociationRegisterDiscountFactory.AssociationRegisterDiscountFactoryEntry>();

			AssociationRegisterDiscountFactory.AssociationRegisterDiscountFactoryEntry e =
					new AssociationRegisterDiscountFactory.AssociationRegisterDiscountFactoryEntry();

			e.nationId = cup.getNation().getId();
			e.name = discountedAssociation;
			entries.add(e);
			df.setEntries(entries);
		}
	}
}
