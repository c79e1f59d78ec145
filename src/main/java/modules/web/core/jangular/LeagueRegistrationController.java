/*
 * Builds the scope for the league registration page in the request's edition and sub-cup, falling
 * back to the cup's latest edition and its first sub-cup. eval reads the league form and turns its
 * available dates into a grid, with one row per time name and one column per weekday. It also sets
 * the required-time counts and their info texts. Next come the stop and team-limit flags and the
 * rendered form text. A logged-in user gets contact details filled in from an earlier registration
 * for the same cup. The nation, category and language choices come last.
 */
package modules.web.core.jangular;

import common.name.composite.CompositeName;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import modules.common.iface.Language;
import modules.common.iface.Nation;
import modules.common.iface.User;
import modules.common.impl.EntityAddressWrapper;
import modules.common.impl.EntityDescriptionWrapper;
import modules.common.impl.NationImpl;
import modules.common.impl.TextImpl;
import modules.cup.iface.Category;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.RegistrationClub;
import modules.cup.iface.SubCup;
import modules.cup.impl.RegistrationClubImpl;
import modules.cup.impl.TournamentImpl;
import modules.regman.iface.LeagueForm;
import modules.regman.iface.RegClubForm;
import modules.regman.impl.forms.club.RegClubFormImpl;
import modules.regman.impl.list.FormDateList;
import modules.regman.wrap.club.LeaguePostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.web.core.WebIds;
import modules.web.core.WebRequest;
import modules.web.core.rest.RegResource;
import modules.web.core.util.generator.UrlGenerator;
import modules.web.tools.WebTool;

import net.cupmanager.jangular.AbstractController;
import net.cupmanager.jangular.Scope;
import net.cupmanager.jangular.annotations.Context;

public class LeagueRegistrationController extends AbstractController<LeagueRegistrationController.RegistrationScope>
{
	@Context public WebRequest wr;
	
	/**
	 * Display name is the "name" entry of the nation's name.
	 */
	public static class ExternalNation {
		public ExternalNation(Nation nation) {
			this.id = nation.getId();
			this.name = nation.getName().get("name");
		}
		public int id;
		public String name;
	}
	
	public static class ExternalCategory {
		public ExternalCategory(LocalCategory category, RegClubForm<?> form, Language lang) {
			this.id = category.getId();
			this.name = category.getName().get("name");
			this.shortName = category.getShortName();
			// Counts only approved teams when the form's team count strategy is Approved;
			// otherwise the counting method decides.
			this.registered = category.getRegisteredTeamCount(form, form.getTeamCountStrategy().getEnum() == RegClubForm.TeamCountStrategy.Approved);
			// With the standby status tag set, the limit is pinned to the current count, so any
			// category with registrations reads as full.
			if (form.getEdition().hasStatusTag(form.getSubCup(), Edition.EditionStatusTags.Application_ToStandby))
				this.limit = registered;
			else
				this.limit = category.getTeamLimit();
			this.stopped = category.isFull();
			this.invitational = category.isInvitational();
			// A limit of zero never makes a category full. For example, 12 registered with limit
			// 12 is full, so the category is unavailable and its extra text shows both counts. 5
			// registered with limit 0 is not full. A stopped category is unavailable even when it
			// is not full.
			full = registered >= limit && limit > 0;
			na = stopped || full;
			if (full)
				extraText = new CompositeName().with("registered", registered).with("limit", limit).text("Web.Reg.Form.Category.Full").get(lang);
			else if (stopped)
				extraText = new CompositeName().text("Web.Reg.Form.Category.Stopped").get(lang);
		}
		public int id;
		public String name;
		public String shortName;
		public int limit;
		public boolean stopped;
		public int registered;
		public boolean full;
		public boolean na;
		public boolean invitational;
		public String extraText;
	}
	
	public static class LanguageChoice {
		public LanguageChoice(String url, String code, String name) {
			this.url = url;
			this.code = code;
			this.name = name;
		}
		public String url;
		public String code;
		public String name;
	}
	
	public static class ExternalTime implements Comparable<ExternalTime>
	{
		public ExternalTime(Date date, Locale locale)
		{
			this.time = date.getTime();
			this.name = common.T.time_1245(date);
			this.weekday = new SimpleDateFormat("EEEE", locale).format(date);
		}
		
		public long time;
		public String name;
		public String weekday;
		
		/**
		 * Orders by the name text alone, not by time, and puts a null argument before this
		 * instance.
		 */
		@Override public int compareTo(ExternalTime o) {
			if (o == null)
				return 1;
			return name.compareTo(o.name);
		}
	}
	
	public static class ExternalTimeList extends ArrayList<ExternalTime>
	{
		@Override
		public Iterator<ExternalTime> iterator() {
			return super.iterator();
		}
	}
	
	public static class RegistrationScope extends Scope
	{
		public String email = "";
		public String name = "";
		public String phone = "";
		
		public Set<RegResource.ExternalClub> clubs;
		
		public List<ExternalNation> nations = new ArrayList<>();
		public List<ExternalCategory> categories = new ArrayList<>();
		
		public RegClubForm<?> form;
		
		public List<LanguageChoice> languageChoices = new ArrayList<>();
		public boolean specifiedLanguage;
		
		public boolean registrationStopped;
		public String registrationFormText;
		public boolean hideTeamLimit;
		
		public Map<String, String> texts = new HashMap<>();
		
		public int minimumTimes;
		public int minimumWeekendTimes;
		public List<Long> weekendTimes = new ArrayList<>();
		public List<String> weekdays = new ArrayList<>();
		public List<ExternalTimeList> times = new ArrayList<>();
		public List<String> timeNames = new ArrayList<>();
		
		public String timeDescriptionGood;
		public String timeDescriptionBad;
		
		public String categoryName;
	}
	
	@Override
	public void eval(RegistrationScope scope)
	{
		Edition edition = wr.getEdition();
		if (edition == null)
			edition = wr.getCup().getLatestEdition();
		
		SubCup subcup = wr.getSubCup();
		if (subcup == null)
			subcup = edition.getSubCups().get(0);
		
		// The form for this edition and sub-cup must be a league form, or the cast throws.
		LeagueForm form = (LeagueForm)RegClubFormImpl.getForm(edition, subcup);
		
		scope.form = form;
		
		FormDateList fdl = form.getTeamSubForm().getTimeSubForm().getAvailableTimes();
		scope.minimumTimes = fdl.getRequiredCount().getInt();
		scope.minimumWeekendTimes = fdl.getRequiredWeekendCount().getInt();
		// Copies the form's dates so they can be sorted without touching the form's list.
		List<Date> dates = new ArrayList<>(fdl);
		Collections.sort(dates);
		
		List<ExternalTime> times = new ArrayList<>();
		
		for (Date date : dates)
		{
			ExternalTime et = new ExternalTime(date, wr.getLocale());
			times.add(et);
			// Date.getDay returns 0 for Sunday and 6 for Saturday in the default time zone, so
			// weekend dates are the ones on those days.
			if (date.getDay() == 0 || date.getDay() == 6)
				scope.weekendTimes.add(date.getTime());
		}
		
		// Weekday columns appear in the order they first occur in the date-sorted list, with no
		// repeats.
		for (ExternalTime et : times) {
			if (!scope.weekdays.contains(et.weekday))
				scope.weekdays.add(et.weekday);
		}
		// Sorting by name is stable, so entries that share a name stay in date order. This matters
		// for which entry wins below.
		Collections.sort(times);
		
		Map<String, Map<String, ExternalTime>> timeMap = new LinkedHashMap<>();
		
		// Groups entries by name, then by weekday, with LinkedHashMap keeping the sorted name
		// order. Two dates with the same name and weekday share one cell, and the later date
		// overwrites the earlier one.
		for (ExternalTime et : times)
		{
			if (!timeMap.containsKey(et.name))
				timeMap.put(et.name, new LinkedHashMap<String, ExternalTime>());
			Map<String, ExternalTime> weekdayMap = timeMap.get(et.name);
			weekdayMap.put(et.weekday, et);
		}
		
		// Each row holds one entry per weekday column, with null where that time does not occur on
		// that weekday. For example, Saturday N1, Sunday N1 and Saturday N2 give the columns
		// [Saturday, Sunday], a row N1 with [Sat, Sun] and a row N2 with [Sat, null].
		for (String time : timeMap.keySet())
		{
			scope.timeNames.add(time);
			ExternalTimeList list = new ExternalTimeList();
			scope.times.add(list);
			
			for (String weekday : scope.weekdays)
			{
				ExternalTime et = timeMap.get(time).get(weekday);
				list.add(et);
			}
		}
		
		scope.timeDescriptionGood = TextImpl.getStatic("Web.Registration.TimePart.InfoBarOK").get(wr.getLanguage());
		
		// The message gets the required count, the required weekend count, and a flag for whether
		// any weekend times are required.
		CompositeName name = new CompositeName();
		name.add("req", scope.minimumTimes);
		name.add("reqWe", scope.minimumWeekendTimes);
		name.add("anyReqWe", scope.minimumWeekendTimes > 0);
		
		scope.timeDescriptionBad = name.text("Web.Registration.TimePart.InfoBarBad").get(wr.getLanguage());
		
		
		// Admins never see registration as stopped.
		scope.registrationStopped = edition.hasStatusTag(subcup, Edition.EditionStatusTags.Application_Stop) && !wr.isAdmin();
		scope.hideTeamLimit = form.shouldHideTeamLimit().isTrue();
		
		scope.registrationFormText = EntityDescriptionWrapper.describe(form, EntityDescriptionWrapper.EntityDescriptionContext.RegistrationFormText).get(wr.getLanguage());
		
		// The form description is turned into HTML by the wiki renderer before it is exposed.
		scope.registrationFormText = WebTool.renderWiki(scope.registrationFormText, wr);
		
		scope.texts.put("Web.Reg.Form.Category.InvitationalLong", new CompositeName().with("cup", edition.getCup().getName()).text("Web.Reg.Form.Category.InvitationalLong").get(wr.getLanguage()));
		
		User user = wr.getUser();
		if (user != null) {
			Cup cup = wr.getCup();
			RegistrationClub lastReg = null;
			// Takes the first registration in byContactPerson's order whose edition belongs to the
			// current cup. Registrations from other cups are skipped.
			for (RegistrationClub rc : RegistrationClubImpl.byContactPerson(user.getEmail())) {
				if (rc.getEdition().getCup().equals(cup)) {
					lastReg = rc;
					break;
				}
			}
			
			scope.email = user.getEmail();
			if (lastReg != null) {
				scope.name = lastReg.getContactName();
				scope.phone = lastReg.getContactPhone();
				// clubs stays null when the user has no earlier registration for this cup.
				scope.clubs = new HashSet<>();
				scope.clubs.add(new RegResource.ExternalClub(lastReg));
				
				// The earlier registration must be a league post, or the cast throws. A missing
				// team or category just leaves categoryName unset.
				LeaguePostWrapper lpw = (LeaguePostWrapper)lastReg.getPostWrapped();
				TeamSubPostWrapper team = lpw.getOnlyTeam();
				if (team != null) {
					Category cat = team.getCategory();
					if (cat != null) {
						scope.categoryName = cat.getNameString();
					}
				}
			}
		}
		
		List<Nation> nations = NationImpl.getNationsWithDefault(new EntityAddressWrapper(wr.getCup()).getNation().getCode());
		for (Nation n : nations)
			scope.nations.add(new ExternalNation(n));
		
		List<LocalCategory> categories = TournamentImpl.get(edition, subcup).getRegistrationCategories();
		for (LocalCategory category : categories) {
			scope.categories.add(new ExternalCategory(category, form, wr.getLanguage()));
		}
		
		// Records whether the language came from the request ids. Each cup language then gets a
		// /j/reg link with that language set.
		scope.specifiedLanguage = wr.getIds().wasGiven(WebIds.IdsParts.lang);
		for (Language lang : wr.getCup().getLanguages()) {
			UrlGenerator gen = new UrlGenerator(wr);
			gen.setPath("/j/reg");
			gen.getIdsGenerator().lang(lang);
			String url = gen.getUrl();
			scope.languageChoices.add(new LanguageChoice(url, lang.getNation().getCode(), lang.getName().get("name")));
		}
	}
}
