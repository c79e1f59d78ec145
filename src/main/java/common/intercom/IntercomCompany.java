/*
 * Holds the company record built for one cup: id, name and creation time at the top, plan and
 * monthly spend, and a nested IntercomCompanyCustomAttributes with everything else. The two full
 * constructors match buildCompany's paths with and without an edition and fill the nested
 * attributes. The id-only constructor leaves name and custom_attributes null. Boxed fields stay
 * null unless something sets them, while primitive fields default to zero or false.
 */
package common.intercom;

import java.io.Serializable;

import modules.cup.iface.CustomerPriceSettings;
import modules.web.tools.EconomyTool;

public class IntercomCompany implements Serializable {

	private static final long serialVersionUID = 8933869005537876877L;
	/**
	 * Set by every constructor; the builder passes the cup id.
	 */
	public final int company_id;
	public String name;
	/**
	 * Seconds since the epoch, since the builder divides milliseconds by 1000.
	 */
	public long remote_created_at;

	public IntercomCompanyCustomAttributes custom_attributes;

	public static class IntercomCompanyCustomAttributes implements Serializable {
		private static final long serialVersionUID = 8933863405533376871L;
		public String tournament_country; // Tournament's country code (e.g. "SE")
		public int usercount; // Number of users

		/**
		 * Edition-date fields are boxed so they stay null when the short constructor is used for a
		 * cup without an edition.
		 */
		public Long current_edition_created_at; // Timestamp for when latest edition was created
		/**
		 * Seconds; ends_at holds the start of the last play day, or start plus one day when there
		 * are no play days.
		 */
		public Long starts_at; // Tournament's starting date (timestamp)
		public Long ends_at; // Tournament's ending date (timestamp)
		public Boolean dates_verified;

		public String tournament_url; // Tournament's website
		public String incoming_email; // Tournament's incoming email
		public boolean cupmanager_cms; // If tournament has Website
		public boolean demo;

		public String state; // Tournamentstate (active, archived, etc)

		public String registered_teams_admin_url; // Link to view registered teams for the cup
		public String registration_url; // Link to team registration
		public String registration_profile_url; // Link to registration profile
		public String results_url; // Link to results for the tournament

		/**
		 * The builder fills this with the same cup id as company_id.
		 */
		public int cup_id;
		public Integer edition_id;
		/**
		 * Null when the cup has no organizer.
		 */
		public Integer organizer_id;
		public String edition_alpha_name;

		// Modules
		public boolean sportswik;
		public boolean has_app;
		public boolean has_superinvite;
		public boolean has_sportway;
		public boolean has_invoices;
		public boolean has_vat;
		public boolean has_referee;
		public boolean has_checkin;
		public boolean has_live;
		public boolean has_sms_subscriptions;
		public boolean has_sms_sendouts;
		public boolean has_bookkeeping;
		public boolean has_onlinePayments;
		public boolean has_cupmanagerlive;
		public boolean has_transport;
		public boolean has_advertisers_in_app;
		/**
		 * True when the organizer's Stripe settings report external payouts.
		 */
		public boolean stripe_payout_in_superinvite;
		public boolean has_live_phones;

		/**
		 * The boxed Stripe flags stay null when no Stripe settings are found.
		 */
		public Boolean stripe_id_uploaded;
		public String organizer_name;
		public String organizer_number;
		public Boolean stripe_tos_accepted;
		/**
		 * Holds "external" for external payouts, otherwise a generated TOS link.
		 */
		public String stripe_tos_accepturl;
		public int number_of_sports;
		public int unread_messages;
		public String sports;
		public String linkto;

		public EconomyTool.CardOptions stripe_payByCard_registrationFee;
		public EconomyTool.CardOptions stripe_payByCard_otherFee;
		public String stripe_bankCode;
		/**
		 * Null when the tournament has no price settings.
		 */
		public CustomerPriceSettings.CustomerType type;

		public int registered_teams;
		public int registered_teams_not_approved;

		public boolean registration_open;
		public boolean lot_published;
		public boolean schedule_published;
		public boolean team_account_open;
		
		public int match_count;
		public int scheduled_match_count;
		/**
		 * Whole percent from 0 to 100, rounded down.
		 */
		public int scheduled_match_perc;

		public Double stripe_money;
		public String currency;
		public Double stripe_money_in_sek;

		/**
		 * Autoboxes the long and boolean date values into the boxed fields.
		 */
		public IntercomCompanyCustomAttributes(String tournament_country, int usercount, long current_edition_created_at, long starts_at, long ends_at, boolean dates_verified, String tournament_url, boolean cupmanager_cms, boolean demo) {
			this.tournament_country = tournament_country;
			this.usercount = usercount;
			this.current_edition_created_at = current_edition_created_at;
			this.starts_at = starts_at;
			this.ends_at = ends_at;
			this.dates_verified = dates_verified;
			this.tournament_url = tournament_url;
			this.cupmanager_cms = cupmanager_cms;
			this.demo = demo;
		}

		/**
		 * Leaves the edition creation time, start, end and dates_verified null.
		 */
		public IntercomCompanyCustomAttributes(String tournament_country, int usercount, String tournament_url, boolean cupmanager_cms, boolean demo) {
			this.tournament_country = tournament_country;
			this.usercount = usercount;
			this.tournament_url = tournament_url;
			this.cupmanager_cms = cupmanager_cms;
			this.demo = demo;
		}
	}

	/**
	 * Set to the same customer type as custom_attributes.type when price settings exist.
	 */
	public CustomerPriceSettings.CustomerType plan;
	/**
	 * Null without price settings; otherwise the estimated total with its fraction dropped.
	 */
	public Integer monthly_spend;

	/**
	 * Only the id is set; name and custom_attributes stay null.
	 */
	public IntercomCompany(int company_id) {
		this.company_id = company_id;
	}

	public IntercomCompany(int company_id, String name, long remote_created_at, String tournament_country, int usercount, long current_edition_created_at, long starts_at, long ends_at, boolean dates_verified, String tournament_url, boolean cupmanager_cms, boolean demo) {
		this.company_id = company_id;
		this.name = name;
		this.remote_created_at = remote_created_at;
		this.custom_attributes = new IntercomCompanyCustomAttributes(tournament_country, usercount, current_edition_created_at, starts_at, ends_at, dates_verified, tournament_url, cupmanager_cms, demo);
	}

	public IntercomCompany(int company_id, String name, long remote_created_at, String tournament_country, int usercount, String tournament_url, boolean cupmanager_cms, boolean demo) {
		this.company_id = company_id;
		this.name = name;
		this.remote_created_at = remote_created_at;
		this.custom_attributes = new IntercomCompanyCustomAttributes(tournament_country, usercount, tournament_url, cupmanager_cms, demo);
	}

}
