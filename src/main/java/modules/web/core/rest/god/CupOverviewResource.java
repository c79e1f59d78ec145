/*
 * Read-only endpoints that build summary records of cups: one endpoint returns every cup, the
 * other a single cup by id. Each cup record takes its public address from either a web site or a
 * site, depending on where the cup links to. It then summarises its latest edition through that
 * edition's first sub-cup. The edition record gathers registration, team, match, SMS, phone, field
 * and date figures from several caches and stores, computing all of them once in the constructor.
 */
package modules.web.core.rest.god;

import com.sun.jersey.api.core.ResourceContext;

import common.Util;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;

import modules.EntityFactory;
import modules.common.iface.Device;
import modules.common.iface.Lease;
import modules.common.impl.DeviceImpl;
import modules.common.impl.LanguageImpl;
import modules.common.impl.messages.SMSImpl;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.SubCup;
import modules.cup.impl.CupImpl;
import modules.cup.impl.TournamentImpl;
import modules.cup.wrap.MatchCache;
import modules.notify.impl.TeamSubscriptionImpl;
import modules.regman.iface.RegClubForm;
import modules.regman.impl.forms.club.RegClubFormImpl;
import modules.regman.impl.forms.team.TeamSubFormImpl;
import modules.schedule.iface.Arena;
import modules.schedule.impl.ArenaImpl;
import modules.web.core.WebRequest;
import modules.web.core.iface.Site;
import modules.web.core.impl.SiteImpl;
import modules.web.website.iface.WebSite;
import modules.web.website.impl.WebSiteImpl;

@Path("god/cupOverview")
public class CupOverviewResource {
	@Context ResourceContext context;
	@Context
	WebRequest wr;

	@Path("cups")
	@GET
	public List<ExternalCupOverviewCup> cups() {
		List<ExternalCupOverviewCup> list = new ArrayList<ExternalCupOverviewCup>();

		// Builds a full record, including the latest-edition summary, for every cup SQLAll
		// returns, so the cost grows with the number of cups.
		for (Cup cup : CupImpl.SQLAll.getEntities(Cup.class)) {
			list.add(new ExternalCupOverviewCup(cup));
		}

		return list;
	}

	@Path("cups/{id}")
	@GET
	public ExternalCupOverviewCup cup(@PathParam ("id") int id) {
		Cup cup = EntityFactory.get(id, CupImpl.class);
		return new ExternalCupOverviewCup(cup);
	}

	public static class ExternalCupOverviewCup {
		public final int id;
		public final String name;
		public final String alphaName;
		public final boolean isDemo;
		public final String websiteUrl;
		public final ExternalCupOverviewSubcupEdition latestEdition;
		public final List<Cup.Modules> modules;
		public String organizer;

		public ExternalCupOverviewCup(Cup cup) {
			id = cup.getId();
			name = cup.getNameString();
			alphaName = cup.getAlphaName();
			isDemo = cup.isDemo();

			// websiteUrl holds the WebSite URL when the cup links to its web site, and the Site
			// hostname otherwise. It is null when the matching record is missing.
			if (cup.getLinkTo() == Cup.LinkTo.WebSite) {
				WebSite website = WebSiteImpl.byCup(cup);
				if (website != null) {
					websiteUrl = website.getUrl();
				} else {
					websiteUrl = null;
				}
			} else {
				Site site = SiteImpl.byCup(cup);
				if (site != null) {
					websiteUrl = site.getHostname();
				} else {
					websiteUrl = null;
				}
			}

			Edition ed = cup.getLatestEdition();
			if (ed != null) {
				// Only the edition's first sub-cup is summarised, so get(0) needs the edition to
				// have at least one sub-cup.
				latestEdition = new ExternalCupOverviewSubcupEdition(ed, ed.getSubCups().get(0));
			} else {
				latestEdition = null;
			}

			// Copied into a new list, so the record holds its own list of used modules.
			modules = new ArrayList<Cup.Modules>(cup.getUsedModules());
			// organizer repeats the cup name and is the one non-final field.
			organizer = cup.getNameString();
		}
	}

	/**
	 * Figures for one edition and one sub-cup; each branch of the constructor assigns every final
	 * field.
	 */
	public static class ExternalCupOverviewSubcupEdition {
		public final int editionId;
		public final String sport;
		public final String name;
		public final String alphaName;
		public final long startDate;
		public final long endDate;
		public final String statisticsUrl;

		public final boolean registrationOpen;
		public final int registrationOpenCategoryCount;

		public final int registeredTeamCount;
		public final int approvedTeamCount;
		public final int lottedTeamCount;

		public final boolean lotPublished;
		public final boolean schedulingPublished;

		public final int matchCount;
		public final int scheduledMatchCount;
		public final int finishedMatchCount;

		public final int phoneCount;
		public final int backupPhoneCount;
		public final int subscriptionCount;
		public final int manualSMSCount;
		public final int fieldCount;
		public final int categoryCount;

		public ExternalCupOverviewSubcupEdition(Edition ed, SubCup sc) {
			editionId = ed.getId();
			sport = sc.getSport().getName().get("name");
			name = ed.getNameString();
			alphaName = ed.getAlphaName();

			RegClubForm<?> form = RegClubFormImpl.getForm(ed, sc);

			List<LocalCategory> categories = TournamentImpl.get(ed, sc).getRegistrationCategories();

			int fullCategoriesCount = 0;
			int allCategoriesCount = 0;

			// One pass counts all registration categories and the full ones. allCategoriesCount
			// later also becomes categoryCount.
			for (LocalCategory lc : categories) {
				allCategoriesCount++;
				if (lc.isFull()) {
					fullCategoriesCount++;
				}
			}

			// Registration counts as open until the Application_Stop tag is set for this sub-cup.
			// Open categories are those not yet full: 8 categories with 3 full give 5, while a
			// closed edition reports 0.
			registrationOpen = !ed.hasStatusTag(sc, Edition.EditionStatusTags.Application_Stop);

			if (registrationOpen) {
	        	registrationOpenCategoryCount = allCategoriesCount - fullCategoriesCount;
			} else {
				registrationOpenCategoryCount = 0;
			}

			schedulingPublished = ed.hasStatusTag(sc, Edition.EditionStatusTags.Scheduling_published);
			lotPublished = ed.hasStatusTag(sc, Edition.EditionStatusTags.Lot_published);

			// Without a registration form, all three team counts are 0, and statisticsUrl below is
			// null.
			if (form != null) {
				TeamSubFormImpl.TeamSubFormCount teamCount = form.getTeamSubForm().count();
				registeredTeamCount = teamCount.count;
				approvedTeamCount = teamCount.manifested;
				lottedTeamCount = teamCount.lotted;
			} else {
				lottedTeamCount = 0;
				approvedTeamCount = 0;
				registeredTeamCount = 0;
			}

			// Match totals come from MatchCache for this exact edition and sub-cup pair.
			MatchCache.MatchCount matchesCount = MatchCache.me().countMatches(ed.getId(), sc.getId());
			matchCount = matchesCount.count;
			scheduledMatchCount = matchesCount.scheduled;
			finishedMatchCount = matchesCount.finished;

			SMSImpl.SMSCount _smsCount = SMSImpl.countSMS(ed);
			// Manual SMS are those not sent for subscriptions: 120 in total with 90 subscription
			// messages gives 30. Unlike the match counts, SMS and subscription counts cover the
			// whole edition, not just the sub-cup.
			manualSMSCount = _smsCount.total - _smsCount.subscription_sent;
			subscriptionCount = TeamSubscriptionImpl.countSubscriptions(ed);

			categoryCount = allCategoriesCount;

			int _phoneCount = 0;
			int _backupPhoneCount = 0;
			// Every leased device counts as a phone, and those whose last lease for this cup has
			// no location also count as backups. For example, 10 devices with 2 unplaced give 10
			// and 2.
			List<Device> devices = DeviceImpl.getLeasedDevices(ed);
			for (Device d : devices) {
				_phoneCount++;

				// A leased device without a location is a spare phone
				Lease lease = d.getLastLease(ed.getCup());
				boolean spare = lease.getLocation() == null;
				if (spare) {
					_backupPhoneCount++;
				}
			}
			phoneCount = _phoneCount;
			backupPhoneCount = _backupPhoneCount;

			if (form != null) {
				// The statistics URL is requested in the language that LanguageImpl.svenska()
				// returns.
				statisticsUrl = form.getStatisticsUrl(LanguageImpl.svenska());
			} else {
				statisticsUrl = null;
			}

			// fieldCount is the number of arenas for the cup and edition and is not narrowed by
			// sub-cup.
			List<Arena> arenas = ArenaImpl.byCupAndEdition.getEntities(Arena.class, ed.getCup(), ed);
			fieldCount = arenas.size();

			// Once scheduling is published, the dates are the earliest and latest match start
			// times for the sub-cup. Before that they are the first and last play days, or 0 when
			// no day is found.
			if (schedulingPublished) {
				MatchCache.MinMaxStartTime minmax = MatchCache.me().getMinMaxStarttime(ed.getId(), sc.getId());
				startDate = minmax.min;
				endDate = minmax.max;
			} else {
				List<EditionDay> days = ed.getPlayDays();
				EditionDay firstDay = Util.first(days);
				EditionDay lastDay = Util.last(days);
				startDate = firstDay != null ? firstDay.getDate().getTime() : 0;
				endDate = lastDay != null ? lastDay.getDate().getTime() : 0;
			}
		}
	}
}
