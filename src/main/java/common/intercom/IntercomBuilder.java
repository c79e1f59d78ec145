/*
 * Turns cup, edition and user records into the company and user payloads that the Intercom classes
 * in this package carry. buildCompany first gathers a cup's basic data. If the cup has an edition,
 * it adds the dates, used modules, pricing, registration and match counts, organizer and Stripe
 * status, and links built through makeUrlGenerator. buildUser reads the user's latest CupAdmin
 * record and folds the roles of all that user's admin records into one string via serializeRoles;
 * the overloads then attach or detach cups as companies. Every timestamp passed on is converted
 * from milliseconds to seconds.
 */
package common.intercom;

import common.Util;
import common.log.Logga;
import common.mail.Mailer;
import common.mail.OnboardingUnsubscribe;
import common.privileges.HierarchyGuard;
import common.stripe.StripeManager;
import common.stripe.StripeMode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import modules.common.iface.Language;
import modules.common.iface.User;
import modules.common.impl.EntityAddressWrapper;
import modules.common.impl.LanguageImpl;
import modules.common.impl.messages.MessageImpl;
import modules.cup.iface.Cup;
import modules.cup.iface.CupAdmin;
import modules.cup.iface.CustomerPriceSettings;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.Organizer;
import modules.cup.iface.SubCup;
import modules.cup.iface.Tournament;
import modules.cup.impl.CustomerPriceSettingsImpl;
import modules.cup.impl.MatchImpl;
import modules.cup.impl.TournamentImpl;
import modules.cup.wrap.MatchCache;
import modules.regman.iface.RegClubForm;
import modules.regman.iface.economy.OrganizerStripeSettings;
import modules.regman.iface.economy.PaymentSettings;
import modules.regman.impl.economy.OrganizerStripeSettingsImpl;
import modules.regman.impl.economy.PaymentSettingsImpl;
import modules.regman.impl.forms.club.RegClubFormImpl;
import modules.regman.impl.forms.team.TeamSubFormImpl;
import modules.web.api.ApiConsumerImpl;
import modules.web.core.util.generator.ProfilePath;
import modules.web.core.util.generator.RegFormPath;
import modules.web.core.util.generator.ResultPath;
import modules.web.core.util.generator.UrlGenerator;
import modules.web.website.impl.WebSiteImpl;

import org.apache.commons.lang.StringUtils;

/**
 * Static helpers only, with no shared state, so each call reads everything from the objects it is
 * given.
 */
public class IntercomBuilder {

	/**
	 * Create a company from a cup.
	 */
	public static IntercomCompany buildCompany(Cup cup) {

		int company_id = cup.getId();
		String name = cup.getNameString();
		// Milliseconds here; divided by 1000 when the company is constructed.
		long remote_created_at = cup.getCreated();

		String tournament_country = new EntityAddressWrapper(cup).getNation().getCode();
		int usercount = 0;
		// Counts admins that HierarchyGuard.isGod rejects, e.g. four admins of which one is a god
		// user gives 3.
		for (CupAdmin ca : cup.getAdmins(true)) {
			if (!HierarchyGuard.isGod(ca.getUser()))
				usercount++;
		}
		String tournament_url = cup.getUrl();
		// True when WebSiteImpl.byCup finds a website for the cup.
		boolean cupmanager_cms = WebSiteImpl.byCup(cup) != null;

		Edition edition = cup.getLatestEdition();
		// Without an edition only the basic fields are filled, and the edition-date attributes
		// stay null.
		if (edition == null) {
			return new IntercomCompany(cup.getId(), name, remote_created_at / 1000, tournament_country, usercount, tournament_url, cupmanager_cms, cup.isDemo());
		}

		long current_edition_created_at = edition.getCreated();
		long starts_at = edition.getStartDate().getTime();
		// Default end is one day after the start: 24 * 3600 * 1000 = 86,400,000 ms, which fits in
		// an int before being added to the long start.
		long ends_at = starts_at + 1 * 24 * 3600 * 1000;

		List<EditionDay> playDays = edition.getPlayDays();
		// Play days override the default, and ends_at becomes the start of the last play day, so a
		// one-day event has equal start and end.
		if (playDays.size() > 0) {
			starts_at = Util.moveToUTC(Util.first(playDays).getBeginningOfDay().getTimeInMillis());
			ends_at = Util.moveToUTC(Util.last(playDays).getBeginningOfDay().getTimeInMillis());
		}
		boolean dates_verified = edition.getDatesVerified();
		// The combined demo flag also selects Stripe test mode rather than live mode further down.
		boolean demo = cup.isDemo() || edition.isDemo();

		// All three edition timestamps are divided from milliseconds to seconds here.
		IntercomCompany ic = new IntercomCompany(company_id, name, remote_created_at / 1000, tournament_country, usercount, current_edition_created_at / 1000, starts_at / 1000, ends_at / 1000, dates_verified, tournament_url, cupmanager_cms, demo);
		ic.custom_attributes.linkto = cup.getLinkTo().name();

		// Each has_ flag is true only when that module is in the cup's used list.
		Collection<Cup.Modules> usedModules = cup.getUsedModules();
		ic.custom_attributes.has_superinvite = usedModules.contains(Cup.Modules.superinvite);
		ic.custom_attributes.has_sportway = usedModules.contains(Cup.Modules.sportway);
		ic.custom_attributes.has_invoices = usedModules.contains(Cup.Modules.invoices);
		ic.custom_attributes.has_vat = usedModules.contains(Cup.Modules.vat);
		ic.custom_attributes.has_referee = usedModules.contains(Cup.Modules.referee);
		ic.custom_attributes.has_checkin = usedModules.contains(Cup.Modules.checkin);
		ic.custom_attributes.has_live = usedModules.contains(Cup.Modules.live);
		ic.custom_attributes.has_live_phones = usedModules.contains(Cup.Modules.livePhones);
		ic.custom_attributes.has_sms_subscriptions = usedModules.contains(Cup.Modules.sms);
		ic.custom_attributes.has_sms_sendouts = usedModules.contains(Cup.Modules.manualSMS);
		ic.custom_attributes.has_bookkeeping = usedModules.contains(Cup.Modules.bookkeeping);
		ic.custom_attributes.has_onlinePayments = usedModules.contains(Cup.Modules.onlinePayments);
		ic.custom_attributes.has_cupmanagerlive = usedModules.contains(Cup.Modules.socialapp);
		ic.custom_attributes.has_transport = usedModules.contains(Cup.Modules.transport);
		ic.custom_attributes.has_advertisers_in_app = usedModules.contains(Cup.Modules.advertisers);
		ic.custom_attributes.has_app = usedModules.contains(Cup.Modules.app);

		ic.custom_attributes.sportswik = ApiConsumerImpl.getSportswik().hasCup(cup);

		// Address of the sender Mailer.getSender returns for the cup with the flag set to true.
		ic.custom_attributes.incoming_email = Mailer.getSender(cup, true).getAddress();

		// Any exception in this block is logged and the partly filled company is still returned:
		// fields set before the failing step keep their values, later ones stay at defaults.
		try {
			List<SubCup> subCups = edition.getSubCups();
			// Only the first sub-cup feeds the tournament, form, status tags and match counts;
			// number_of_sports and sports use all sub-cups.
			SubCup subCup = Util.first(subCups);
			Tournament t = TournamentImpl.get(edition, subCup);
			CustomerPriceSettings cps = CustomerPriceSettingsImpl.byTournament(t);
			// Without price settings, type, plan and monthly_spend stay null.
			if (cps != null) {
				ic.custom_attributes.type = cps.getType();
				ic.plan = cps.getType();

				CustomerPrice price = new CustomerPriceCalculator(cps).getEstimatedCustomerPrice();

				// The cast drops any fraction, e.g. a total of 1499.9 becomes 1499.
				ic.monthly_spend = (int) price.total;

			}

			ic.custom_attributes.number_of_sports = subCups.size();
			// Sport names in Swedish, joined by commas in sub-cup order.
			ic.custom_attributes.sports = Util.join(Util.convertList(subCups, new Util.Converter<SubCup, String>() {
				@Override
				public String convert(SubCup s) {
					return s.getSport().getNameString(LanguageImpl.svenska());
				}
			}), ",");

			ic.custom_attributes.cup_id = cup.getId();
			ic.custom_attributes.edition_id = edition.getId();
			ic.custom_attributes.edition_alpha_name = edition.getAlphaName();
			ic.custom_attributes.state = edition.getTournamentState().human();

			RegClubForm<?> form = RegClubFormImpl.getForm(edition, subCup);
			Organizer organizer = cup.getOrganizer();
			if (organizer != null) {
				ic.custom_attributes.organizer_name = organizer.getNameString();
				ic.custom_attributes.organizer_number = organizer.getOrgNumber();
				ic.custom_attributes.organizer_id = organizer.getId();
			}
			ic.custom_attributes.unread_messages = MessageImpl.getUnreadMessageCount(edition);
			ic.custom_attributes.currency = cup.getDefaultCurrency().getCode();

			TeamSubFormImpl.TeamSubFormCount teamcount = form.getTeamSubForm().count();
			ic.custom_attributes.registered_teams = teamcount.count;
			// Teams not yet manifested, e.g. 12 registered with 9 manifested gives 3.
			ic.custom_attributes.registered_teams_not_approved = teamcount.count - teamcount.manifested;

			// The open flags are the negation of the stop tags, and all four tags are read for the
			// first sub-cup only.
			ic.custom_attributes.registration_open = !(edition.hasStatusTag(subCup, Edition.EditionStatusTags.Application_Stop));
			ic.custom_attributes.lot_published = edition.hasStatusTag(subCup, Edition.EditionStatusTags.Lot_published);
			ic.custom_attributes.schedule_published = edition.hasStatusTag(subCup, Edition.EditionStatusTags.Scheduling_published);
			ic.custom_attributes.team_account_open = !(edition.hasStatusTag(subCup, Edition.EditionStatusTags.EditRegistration_Stop));
			
			MatchCache.MatchCount matchCount = MatchImpl.countMatches(edition.getId(), subCup.getId());
			ic.custom_attributes.match_count = matchCount.count;
			ic.custom_attributes.scheduled_match_count = matchCount.scheduled;
			// Whole percent rounded down, e.g. 7 scheduled of 9 gives 700 / 9 = 77; zero matches
			// gives 0 instead of dividing by zero.
			ic.custom_attributes.scheduled_match_perc = matchCount.count > 0 ? 100 * matchCount.scheduled / matchCount.count : 0;

			// Stripe attributes are only set when the cup has an organizer.
			if (organizer != null) {
				OrganizerStripeSettings stripeSettings = OrganizerStripeSettingsImpl.byOrganizer(organizer, demo ? StripeMode.test : StripeMode.live);
				PaymentSettings paymentSettings = PaymentSettingsImpl.byEdition(edition);
				if (stripeSettings != null) {
					ic.custom_attributes.stripe_payout_in_superinvite = stripeSettings.isExternal();
					// External payouts mark the ID and TOS flags false and put the marker
					// "external" in place of a TOS link.
					if (ic.custom_attributes.stripe_payout_in_superinvite) {
						ic.custom_attributes.stripe_id_uploaded = false;
						ic.custom_attributes.stripe_tos_accepted = false;
						ic.custom_attributes.stripe_tos_accepturl = "external";
					} else {
						ic.custom_attributes.stripe_id_uploaded = stripeSettings.hasUploadedVerification();
						ic.custom_attributes.stripe_tos_accepted = stripeSettings.hasAcceptedTos();
						ic.custom_attributes.stripe_tos_accepturl = StripeManager.me().generateTosUrl(cup, cup.getAdminLanguage());
					}
					// Card and bank options are read only when Stripe settings were found.
					if (paymentSettings != null) {
						ic.custom_attributes.stripe_payByCard_registrationFee = paymentSettings.getPayRegistrationCostsOptions();
						ic.custom_attributes.stripe_payByCard_otherFee = paymentSettings.getPayOtherCostsOptions();
						ic.custom_attributes.stripe_bankCode = paymentSettings.getAllowInvoiceCouponCode();
					}
				} else {
					// With no Stripe settings only the TOS link is set, and the other Stripe
					// fields stay null.
					ic.custom_attributes.stripe_tos_accepturl = StripeManager.me().generateTosUrl(cup, cup.getAdminLanguage());
				}
			}

			UrlGenerator urlGen = makeUrlGenerator(cup, edition);
			urlGen.setHostType(UrlGenerator.HostType.Registration);
			urlGen.setPath(ResultPath.clubs());
			urlGen.addParam("override", "true");
			// The admin teams link adds an override flag and a secret made by hashing a fixed
			// prefix joined with the cup id.
			urlGen.addParam("secret", Util.md5("cupmanager_" + cup.getId()));
			ic.custom_attributes.registered_teams_admin_url = urlGen.getAbsoluteUrl();

			// Each link gets its own generator, so the override and secret parameters appear only
			// on the admin link.
			UrlGenerator registrationUrlGen = makeUrlGenerator(cup, edition);
			registrationUrlGen.setHostType(UrlGenerator.HostType.Registration);
			registrationUrlGen.setPath(new RegFormPath(form));
			ic.custom_attributes.registration_url = registrationUrlGen.getAbsoluteUrl();

			UrlGenerator profileUrlGen = makeUrlGenerator(cup, edition);
			profileUrlGen.setHostType(UrlGenerator.HostType.Registration);
			profileUrlGen.setPath(new ProfilePath());
			ic.custom_attributes.registration_profile_url = profileUrlGen.getAbsoluteUrl();

			UrlGenerator resultsUrlGen = makeUrlGenerator(cup, edition);
			resultsUrlGen.setHostType(UrlGenerator.HostType.Results);
			resultsUrlGen.setPath(ResultPath.base());
			ic.custom_attributes.results_url = resultsUrlGen.getAbsoluteUrl();

		} catch (Exception e) {
			Logga.Crash(e);
		}

		return ic;
	}

	private static UrlGenerator makeUrlGenerator(Cup cup, Edition edition) {
		UrlGenerator urlGen = new UrlGenerator();
		// Cup id comes from the edition's cup, the language from the passed cup's default, and
		// editionName is given the edition id.
		urlGen.getIdsGenerator().cup(edition.getCup().getId());
		urlGen.getIdsGenerator().editionName(edition.getId());
		urlGen.getIdsGenerator().lang(cup.getDefaultLanguage());
		return urlGen;
	}

	/**
	 * Builds one string of the distinct roles across all given admins, or null when there are
	 * none, e.g. two admins holding the same standard role plus one free-text role give "label;
	 * Annan: text".
	 */
	public static String serializeRoles(List<CupAdmin> admins) {
		Set<CupAdmin.CupAdminRole> roles = new HashSet<CupAdmin.CupAdminRole>();
		Set<String> otherRoles = new HashSet<String>();
		for (CupAdmin a : admins) {
			for (CupAdmin.CupAdminRole r : a.getRoles()) {
				// The Other role contributes the admin's free-text role instead of the enum value.
				if (r != CupAdmin.CupAdminRole.Other)
					roles.add(r);
				else
					otherRoles.add(a.getOtherRole());
			}
		}
		List<String> rolesNames = new ArrayList<String>();
		// Walking the enum keeps standard roles in declaration order whatever order the admins
		// come in.
		for (CupAdmin.CupAdminRole role : CupAdmin.CupAdminRole.values()) {
			if (roles.contains(role)) {
				rolesNames.add(role.getIntercomLabel());
			}
		}
		// Free-text roles follow HashSet order, which is not fixed; null or blank entries are
		// skipped.
		for (String r : otherRoles) {
			if (!StringUtils.isBlank(r)) {
				rolesNames.add("Annan: " + r);
			}
		}
		String rolesString = Util.join(rolesNames, "; ");
		// No roles gives null rather than an empty string.
		if (StringUtils.isBlank(rolesString))
			rolesString = null;
		return rolesString;
	}

	public static IntercomUser buildUser(User user) {
		// Expects a CupAdmin record for the email, since phone and name are read from the latest
		// one, while roles come from all of them.
		CupAdmin admin = CupAdmin.getLatest(user.getEmail());
		List<CupAdmin> admins = CupAdmin.getForUser(user.getEmail());
		String rolesString = serializeRoles(admins);
		// Passes both the total login count and the count for the Application context.
		IntercomUser iu = new IntercomUser(user.getId(), user.getEmail(), admin.getPhone(), admin.getNameString(), rolesString, user.getLoginCount(), user.getLoginCount(User.LoginContext.Application));
		iu.custom_attributes.onboarding_unsubscribed = OnboardingUnsubscribe.isUnsubscribed(user.getEmail());
		iu.custom_attributes.onboard_unsubscribe_url = OnboardingUnsubscribe.getUrl(user);
		return iu;
	}

	/**
	 * Create an IntercomUser from a user, attached to the given cup.
	 */
	public static IntercomUser buildUser(User user, Cup cup) {
		// addCompany returns the user, so the result can be returned directly.
		return buildUser(user).addCompany(cup.getId());
	}

	/**
	 * Create an IntercomUser from a user, attached to the given cups.
	 */
	public static IntercomUser buildUser(User user, List<Cup> cups) {
		IntercomUser iu = buildUser(user);
		// An empty list yields the user with no companies added.
		for (Cup cup : cups) {
			iu = iu.addCompany(cup.getId());
		}
		return iu;
	}

	public static IntercomUser buildUserRemoved(User user, Cup cup) {
		// Only the email identifies the user, with the cup's company marked for removal and no
		// other attributes.
		IntercomUser iu = new IntercomUser(user.getEmail()).removeCompany(cup.getId());
		return iu;
	}

	/**
	 * Create an IntercomUser from a user on login.
	 */
	public static IntercomUser buildUserLogin(User u, Language clientLanguage, String platform) {
		// Carries only login counts, the client language code and the platform, not roles or
		// companies.
		return new IntercomUser(u.getId(), u.getEmail(), u.getLoginCount(), u.getLoginCount(User.LoginContext.Application), clientLanguage.getCode(), platform);
	}

}
