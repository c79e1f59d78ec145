/*
 * Specializes a menu item for the result section of a cup web site, where the page URL in the
 * site's default language decides how the item is titled, hidden and published. Titles and
 * publication follow the status tags of the cup's latest and latest published editions. A
 * published demo edition is dropped unless the latest edition is a demo as well. Hiding depends on
 * which optional cup modules are present, and the "result" item counts as published only through
 * its visible children.
 */
package modules.web.website.impl.menu;

import common.SuperInvite;
import common.Util;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;
import common.name.NameImpl;

import db.DataSet;

import java.util.List;

import modules.common.EntityTable;
import modules.common.iface.Language;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.regman.iface.RegClubForm;
import modules.regman.impl.forms.club.RegClubFormImpl;
import modules.web.website.iface.MenuItem;
import modules.web.website.iface.PageContent;

import org.apache.commons.lang.StringUtils;

@EntityTable("web.menuItems")
@Taint(Taints.webPage)
@Cached(Taints.webPage)
public class ResultMenuItemImpl extends MenuItemImpl {

	public ResultMenuItemImpl(DataSet ds) {
		super(ds);
	}

	/**
	 * Reads the URL from the default-language content whatever language is being rendered. For
	 * "result/clubs" on cups using superinvite, it is swapped for the registered-teams link built
	 * from the form of the latest edition's first sub-cup, unless that link is blank.
	 */
	private String getUrl() {
		Language def = getWebSite().getDefaultLanguage();
		PageContent pc = getPage().getContent(def);
		String url = pc.getUrl();
		
		if (url.equals("result/clubs")) {
			Cup cup = getWebSite().getCup();
			if (cup.uses(Cup.Modules.superinvite)) {
				Edition ed = cup.getLatestEdition();
				SubCup sc = Util.first(ed.getSubCups()); 
				RegClubForm<?> form = RegClubFormImpl.getForm(ed, sc);
				String _url = SuperInvite.superinviteRegisteredTeamsLink(form).get();
				if (!StringUtils.isBlank(_url))
					url = _url;
			}
		}
		
		return url;
	}
	
	public String getTitle(Language lang) {
		String url = getUrl();
		
		Cup cup = getWebSite().getCup();
		Edition edition = cup.getLatestPublishedEdition();
		Edition _edition = cup.getLatestEdition();
		// a published demo edition is ignored unless the latest edition is a demo too
		if (edition != null && !_edition.isDemo() && edition.isDemo())
			edition = null;
		
		// True when the shown edition is not the latest one, including when no edition is shown
		// while a latest one exists. In that case the edition name, formatted with the "
		// (<'name'>)" pattern, is appended to the title.
		boolean oldEdition = !Util.equals(edition, _edition);
		
		
		if (url.equals("result")) {
			String titleBeforeSched = NameImpl.translate("Web.WebSite.Menu.ResultTitle.BeforeSched").get(lang);
			String titleSched = NameImpl.translate("Web.WebSite.Menu.ResultTitle.Schedule").get(lang);
			String titleResults = NameImpl.translate("Web.WebSite.Menu.ResultTitle.ScheduleAndResults").get(lang);
			if (edition == null)
				return titleBeforeSched;
			
			// The first sub-cup stands in for the whole edition when checking status tags.
			SubCup randomSubCup = edition.getSubCups().get(0);
			
			boolean pubSched = edition.hasStatusTag(randomSubCup, Edition.EditionStatusTags.Scheduling_published);
			boolean startedResults = edition.hasStatusTag(randomSubCup, Edition.EditionStatusTags.Results_started);
			boolean nonCompete = edition.isNonCompete();
			
			// There are three outcomes. Without a published schedule, the before-schedule title is
			// used. With a published schedule and started results in a competitive edition, the
			// schedule-and-results title is used. Otherwise, including a non-compete edition with
			// results, the schedule title is used.
			if (!pubSched)
				return titleBeforeSched+(oldEdition?edition.getName().format(" (<'name'>)"):"");
			else if (startedResults && !nonCompete)
				return titleResults+(oldEdition?edition.getName().format(" (<'name'>)"):"");
			else {
				return titleSched+(oldEdition?edition.getName().format(" (<'name'>)"):"");
			}
		} else if (url.equals("result/map")) {
			Edition mapEdition = cup.getLatestPublishedEdition(Edition.EditionStatusTags.Map_published);
			String title = super.getTitle(lang);
			System.out.println("mapedition "+mapEdition);
			// The name is appended only when the latest edition with a published map exists and
			// differs from the latest edition.
			if (!Util.equals(mapEdition, _edition) && mapEdition != null)
				title += " ("+mapEdition.getNameString()+")";
			return title;
		} else if (url.equals("result/clubs")) {
			Edition clubsEdition = cup.getLatestPublishedEdition(Edition.EditionStatusTags.Clubs_published);
			String title = super.getTitle(lang);
			if (!Util.equals(clubsEdition, _edition) && clubsEdition != null)
				title += " ("+clubsEdition.getNameString()+")";
			return title;
		}
		
		// Other result URLs keep the page's own title, with the edition name appended when an
		// older edition is shown.
		if (edition == null) 
			return super.getTitle(lang);
		return super.getTitle(lang)+(oldEdition?edition.getName().format(" (<'name'>)"):"");
	}

	public boolean isHidden() {
		Cup cup = getWebSite().getCup();
		String url = getUrl();
		
		if (url.equals("result"))
			return false;
		
		// A non-compete published edition hides the latest-results item. Without a published
		// edition the URL matches none of the checks below, so the item is shown.
		if (url.equals("result/latest")) {
			Edition edition = cup.getLatestPublishedEdition();
			if (edition != null) {
				return edition.isNonCompete();
			}
		}
		
		if (url.equals("result/map"))
			return !cup.has(Cup.Modules.mapOverview);
		
		if (url.equals("result/sms"))
			return !cup.has(Cup.Modules.sms);
			
		if (url.equals("result/statistics"))
			return !cup.has(Cup.Modules.statistics);
		
		if (url.equals("result/playerStatistics"))
			return !cup.has(Cup.Modules.playerStatistics);
		
		if (url.equals("result/clubs"))
			return !cup.has(Cup.Modules.registeredTeams);
		
		return false;
	}

	public boolean isPublished() {
		String url = getUrl();
		
		if (url.equals("result")) {
			// getChildren() returns only non-trashed children, so the overview item is published
			// when any of them is.
			for (MenuItem item : getChildren()) {
				if (item.isPublished()) return true;
			}
			return false;
		}
		
		Cup cup = getWebSite().getCup();
		
		// The map item skips the published-edition rules below. It only needs the map module in
		// use and one sub-cup of the latest edition tagged Map_published.
		if (url.equals("result/map")) {
			Edition edition = cup.getLatestEdition();
			List<SubCup> mapPublished = edition.getSubCups(Edition.EditionStatusTags.Map_published);
			return cup.uses(Cup.Modules.mapOverview) && mapPublished.size() > 0;
		}
		
		Edition edition = cup.getLatestPublishedEdition();
		Edition _edition = cup.getLatestEdition();
		if (edition != null && !_edition.isDemo() && edition.isDemo())
			edition = null;
		
		if (edition == null || !edition.isPublished())
			return false;
		
		List<SubCup> lotPublished = edition.getSubCups(Edition.EditionStatusTags.Lot_published);
		
		List<SubCup> clubsPublished = edition.getSubCups(Edition.EditionStatusTags.Clubs_published);
		List<SubCup> resultsStarted = edition.getSubCups(Edition.EditionStatusTags.Results_started);
		
		// With neither lots nor clubs published on any sub-cup, no item past this point is
		// published.
		if (lotPublished.isEmpty() && clubsPublished.isEmpty())
			return false;
		
		if (url.equals("result/sms")) {
			return cup.uses(Cup.Modules.sms) && lotPublished.size() > 0;
		} else if (url.equals("result/statistics")) {
			return cup.uses(Cup.Modules.statistics) && lotPublished.size() > 0;
		} else if (url.equals("result/playerStatistics")) {
			return cup.uses(Cup.Modules.playerStatistics) && lotPublished.size() > 0;
		} else if (url.equals("result/clubs")) {
			return cup.uses(Cup.Modules.registeredTeams) && clubsPublished.size() > 0;
		} else if (url.startsWith("result/latest")) {
			return resultsStarted.size() > 0 && lotPublished.size() > 0;
		} else if (url.startsWith("result/categories")) {
			return lotPublished.size() > 0;
		}
		
		return true;
	}

}
