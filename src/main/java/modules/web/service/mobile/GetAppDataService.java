/*
 * Builds the mobile app's startup description for the request's cup as a response tree with
 * Editions, Languages, Tabs, Menu, Texts and an empty Settings node. A single `texts` collection
 * runs through the whole method: every helper that writes a title key also drops the matching Text
 * into it, and the Texts section at the end writes one translation per cup language for each
 * collected Text. The Texts section must therefore be built after every tab and menu item. An iOS
 * client whose bundle version matches the app's in-review version is given a fixed replacement cup
 * instead of its own.
 */
package modules.web.service.mobile;

import common.Util;
import common.cache.Taints;
import common.tree.TreeNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.common.iface.App;
import modules.common.iface.Language;
import modules.common.iface.Sponsor;
import modules.common.iface.Text;
import modules.common.impl.AppImpl;
import modules.common.impl.EntityDescriptionWrapper;
import modules.common.impl.EntityDescriptionWrapper.EntityDescriptionContext;
import modules.common.impl.LanguageImpl;
import modules.common.impl.SponsorImpl;
import modules.common.impl.SponsoredEntityWrapper;
import modules.common.impl.TextImpl;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.impl.CupImpl;
import modules.web.RssFeed;
import modules.web.advertisers.iface.AdvertiserOffer;
import modules.web.advertisers.impl.AdvertiserOfferImpl;
import modules.web.core.WebRequest;
import modules.web.core.util.generator.UrlGenerator;
import modules.web.service.ReadInBulk;
import modules.web.service.Service;
import modules.web.service.ServiceResponse;
import modules.web.website.impl.WebSiteImpl;

import org.apache.commons.lang.StringUtils;

/**
 * Stateless apart from the request it wraps; all output goes into the ServiceResponse tree passed
 * to `service`.
 */
@ReadInBulk
public class GetAppDataService implements Service
{
	/**
	 * Request context that supplies the current cup and the cache session; it is set once by the
	 * constructor.
	 */
	private WebRequest wr;

	public GetAppDataService(WebRequest wr)
	{
		this.wr = wr;
	}

	@Override
	public void service(ServiceResponse resp, Map<String, String> params)
	{		
		// Both taints are registered before any output is built, including the early error return
		// for a cup without an app.
		wr.getCacheSession().cacheMe(Taints.general);
		wr.getCacheSession().cacheMe(Taints.app);

		// Clients that send no version are treated as version 1, which leaves out the favorites
		// and my-team tabs added further down.
		int version = params.containsKey("version")?Util.toInt(params.get("version")):1;
		Cup cup = wr.getCup();
		Cup originalCup = cup;
		// The app is looked up from the request's own cup, not the replacement cup. Sponsors,
		// offers-tab titles and tab-title descriptions below therefore still come from this app
		// even in review mode.
		App app = AppImpl.byCup(cup);
		// True only when the app exists, the platform is exactly "ios", and the client's bundle
		// version is non-empty and equal to the app's stored in-review version.
		boolean isReviewMode = isReviewMode(app, params.get("platform"), params.get("bundleVersion"));
		if(isReviewMode) // in review mode the demo cup is served instead
		{
			cup = CupImpl.byAlphaName.getEntity("kaybspvxaf");
		}
		// This is written before the null-app check, so the error response also carries a cup id.
		// When the app is null, review mode is off, so the id is that of the request's cup.
		resp.root.setAttribute("cupId", cup.getId());
		
		if (app==null)
		{
			resp.root.addChild("Error").setContent("No App created for cup!");
			return;
		}
		
		TreeNode editionsNode = resp.root.addChild("Editions");
		editionsNode.setAttribute("id", "editions");

		List<Edition> editions = new ArrayList<Edition>();
		// Keeps the cup's editions in the order the cup returns them and drops demo editions,
		// except for the two listed cup ids.
		for(Edition edition : cup.getEditions())
		{
			// Demo editions are skipped, except for these two cups
			if(!edition.isDemo() || edition.getCup().getId()==250117 || edition.getCup().getId()==5005668) editions.add(edition);
		}
		// Only reached when every edition was a demo. All editions are then taken back, so the
		// list is empty only if the cup has no editions.
		if(editions.isEmpty()) // Ok, the cup that has this app has _ONLY_ demo editions - so we are forced to use the demo ones :)
			for(Edition edition : cup.getEditions()) editions.add(edition);

		
		// Caps the list at four. For example, six kept editions leave the first four in the cup's
		// order; `subList` is a view over the list built above.
		if(editions.size()>4) editions = editions.subList(0,4);
		for(Edition edition : editions)
		{
			TreeNode editionNode = editionsNode.addChild("Edition");
			editionNode.setAttribute("id", edition.getId());
			editionNode.setContent(edition.getName().get("name"));
		}

		// The first kept edition is treated as the latest, so this relies on the order from
		// `getEditions` and needs at least one edition. The offers lookup below also uses this
		// edition.
		Edition latest = editions.get(0);
		editionsNode.setAttribute("latest", latest.getId());

		TreeNode languagesNode = resp.root.addChild("Languages");
		languagesNode.setAttribute("id", "languages");
		// The default language id comes from the cup's English-or-default choice, not from the
		// first entry in the loop below.
		languagesNode.setAttribute("default", cup.getEnglishOrDefaultLanguage().getId());
		for(Language language : cup.getLanguages())
		{
			TreeNode langNode = languagesNode.addChild("Language");
			langNode.setAttribute("id", language.getId());
			langNode.setAttribute("code", language.getCode());
			langNode.setContent(language.getName().get("name"));
		}

		// In the HashSet, each Text is emitted once according to its own equals/hashCode. The
		// anonymous texts from `combine` do not override these, so they count as distinct by
		// identity. Iteration order, and therefore the order of the Texts section, is not fixed.
		Collection<Text> texts = new HashSet<Text>();
		texts.add(TextImpl.getStatic("Mobile.App.LoadingPage")); // Preload loading page text
		// Registers a text built from the latest edition's name, so its translations are sent
		// along with the static labels.
		texts.add(latest.getName().format("Mobile.App.OldEditionWarning",true));
		// Account and team selection labels
		texts.add(TextImpl.getStatic("Mobile.App.Account.DetailsTitle"));
		texts.add(TextImpl.getStatic("Mobile.App.Account.EmailLabel"));
		texts.add(TextImpl.getStatic("Mobile.App.Account.EmailDescription"));
		texts.add(TextImpl.getStatic("Mobile.App.Account.LoginTitle"));
		texts.add(TextImpl.getStatic("Mobile.App.Account.ChooseTeam"));
		texts.add(TextImpl.getStatic("Mobile.App.Account.DialogOK"));
		texts.add(TextImpl.getStatic("Mobile.App.Account.DialogCancel"));
		texts.add(TextImpl.getStatic("Mobile.App.Account.PasswordLabel"));
		texts.add(TextImpl.getStatic("Mobile.App.Account.PasswordDescription"));
		texts.add(TextImpl.getStatic("Mobile.App.Account.StatusTitle"));
		texts.add(TextImpl.getStatic("Mobile.App.Account.NotLoggedIn"));
		texts.add(TextImpl.getStatic("Mobile.App.Account.LoggedIn"));
		texts.add(TextImpl.getStatic("Mobile.App.Account.SupplyAccountDetails"));
		texts.add(TextImpl.getStatic("Mobile.App.Account.WrongAccountDetails"));
		texts.add(TextImpl.getStatic("Mobile.App.NoConnectionDialog.InCache"));
		texts.add(TextImpl.getStatic("Mobile.App.NoConnectionDialog.NotInCache"));
		texts.add(TextImpl.getStatic("Mobile.App.NoConnectionDialog.Continue"));
		texts.add(TextImpl.getStatic("Mobile.App.NoConnectionDialog.TryAgain"));
		texts.add(TextImpl.getStatic("Mobile.App.NoConnectionDialog.GoBack"));
		texts.add(TextImpl.getStatic("Mobile.App.TeamQueryHint"));
		// Facebook connection labels
		texts.add(TextImpl.getStatic("Mobile.App.Facebook.Why"));
		texts.add(TextImpl.getStatic("Mobile.App.Facebook.LoginTitle"));
		texts.add(TextImpl.getStatic("Mobile.App.Facebook.Enable"));
		texts.add(TextImpl.getStatic("Mobile.App.Facebook.Cancel"));
		texts.add(TextImpl.getStatic("Mobile.App.Camera.PhotoUploaded"));
		texts.add(TextImpl.getStatic("Mobile.App.Camera.TakeAnother"));
		texts.add(TextImpl.getStatic("Mobile.App.Camera.OK"));
		texts.add(TextImpl.getStatic("Mobile.App.UploadingPhoto"));
		texts.add(TextImpl.getStatic("Mobile.App.Tab.CompetitionInfo"));
		texts.add(TextImpl.getStatic("Mobile.App.Tab.Media"));
		texts.add(TextImpl.getStatic("Mobile.App.Tab.Offer"));
		texts.add(TextImpl.getStatic("Mobile.App.Tab.Area"));
		texts.add(TextImpl.getStatic("Mobile.App.Tab.Program"));
		texts.add(TextImpl.getStatic("Mobile.App.News.ReadMore"));
		texts.add(TextImpl.getStatic("Mobile.App.Tab.GameSchedule"));

		// Kept empty, so the tab URLs below are root-relative paths such as "/news".
		String urlprefix = "";
		
		// Tabs are appended in the order of the steps below, and the client receives them in that
		// order.
		TreeNode tabsNode = resp.root.addChild("Tabs");
		tabsNode.setAttribute("id", "tabs");
		
		
		// Cup-specific link tabs are matched on alpha name without regard to case. Each gets one
		// Url child per cup language, all carrying the same link.
		if (cup.getAlphaName().equalsIgnoreCase("ahusbeachhandbollfestival"))
		{
			TreeNode urlTab = addTabNode(tabsNode, "url", "https://seasideevents.example/handball?calling_from=mobile_app", "Mobile.App.Tab.Home", texts);
			for(Language lang : cup.getLanguages())
			{
				if(lang.getId()==11) urlTab.addChild("Url").setAttribute("language", lang.getId()).setContent("https://seasideevents.example/handball?calling_from=mobile_app");
				else urlTab.addChild("Url").setAttribute("language", lang.getId()).setContent("https://seasideevents.example/handball?calling_from=mobile_app");
			}
		}	
		
		
		if (cup.getAlphaName().equalsIgnoreCase("ahusbeachfotboll"))
		{
			TreeNode urlTab = addTabNode(tabsNode, "url", "https://seasideevents.example/football?calling_from=mobile_app", "Mobile.App.Tab.Home", texts);
			for(Language lang : cup.getLanguages())
			{
				if(lang.getId()==11) urlTab.addChild("Url").setAttribute("language", lang.getId()).setContent("https://seasideevents.example/football?calling_from=mobile_app");
				else urlTab.addChild("Url").setAttribute("language", lang.getId()).setContent("https://seasideevents.example/football?calling_from=mobile_app");
			}
		}	
		
		
		if (cup.getAlphaName().equalsIgnoreCase("warberg"))
		{
			TreeNode urlTab = addTabNode(tabsNode, "url", "http://www.westcoastgames.example/app.html", "Mobile.App.Tab.Home", texts);
			for(Language lang : cup.getLanguages())
			{
				if(lang.getId()==11) urlTab.addChild("Url").setAttribute("language", lang.getId()).setContent("http://www.westcoastgames.example/app.html");
				else urlTab.addChild("Url").setAttribute("language", lang.getId()).setContent("http://www.westcoastgames.example/app.html");
			}
		}	

		// A second block for the same cup adds a News link tab. The site's feed address is passed
		// as the `url` query parameter of the results host's rss endpoint.
		if (cup.getAlphaName().equalsIgnoreCase("warberg"))
		{
			String rssurl = "http://results.sportsapp.example/warberg,inapp/rss?url=http://www.westcoastgames.example/feed/";
			TreeNode urlTab = addTabNode(tabsNode, "url", rssurl, "Mobile.App.Tab.News", texts);
			for(Language lang : cup.getLanguages())
			{
				if(lang.getId()==11) urlTab.addChild("Url").setAttribute("language", lang.getId()).setContent(rssurl);
				else urlTab.addChild("Url").setAttribute("language", lang.getId()).setContent(rssurl);
			}
		}
		
		// Chooses between an RSS tab and the native news tab. The RSS path is taken when feeds
		// exist and the website is not in use, when there is no website, or when the website has
		// no news items. In that path a tab is added only if there are feeds, so it can add no
		// news tab at all.
		List<RssFeed> feeds = RssFeed.getRssFeeds(cup);
		if((!feeds.isEmpty() && !WebSiteImpl.usesWebSite(cup)) || WebSiteImpl.byCup(cup)==null || WebSiteImpl.byCup(cup).getNewsItems().isEmpty())
		{
			if(!feeds.isEmpty()) addRssTabNode(tabsNode, feeds, texts);
		}
		else
		{
			// If the newest news item is older than this threshold, fall back to the RSS tab
			if(!feeds.isEmpty() && WebSiteImpl.byCup(cup).getNewsItems().get(0).getCreation().getTime()<(new Date().getTime())-1471228928L)
				addRssTabNode(tabsNode, feeds, texts);
			else
			{
				
				Text baseTitle = TextImpl.getStatic("Mobile.App.Tab.News");
				// Descriptions stored on the app per language override the static News title
				// wherever one exists.
				Map<Language,String> descriptions = new EntityDescriptionWrapper(app).getDescriptions(EntityDescriptionContext.AppNewsTabTitle);
				Text newsTitleText = combine(baseTitle, descriptions);
				addTabNode(tabsNode, "news", urlprefix + "/news", newsTitleText, texts);
			}
		}

		if (cup.getAlphaName().equalsIgnoreCase("lsp"))
		{
			TreeNode urlTab = addTabNode(tabsNode, "url", "http://www.citygames.example/en/home", "Mobile.App.Tab.Website", texts);
			urlTab.setAttribute("group", "news");
			// `text` registers the key in `texts` and returns it, so the group title attribute
			// holds a key that the client resolves through the Texts section.
			urlTab.setAttribute("groupTitle", text("Mobile.App.Tab.Website", texts));
			for(Language lang : cup.getLanguages())
			{
				if(lang.getId()==11) urlTab.addChild("Url").setAttribute("language", lang.getId()).setContent("http://www.citygames.example/");
				else urlTab.addChild("Url").setAttribute("language", lang.getId()).setContent("http://www.citygames.example/en/home");
			}
		}	

		if (cup.getAlphaName().equalsIgnoreCase("danacup"))
		{
			String url = "http://results.sportsapp.example/danacup,inapp/rss?url=https://www.youthtournament.example/index.php/en/media/rss-news-archive?format=feed&type=rss";
			TreeNode urlTab = addTabNode(tabsNode, "url", url, "Mobile.App.Tab.News", texts);
			urlTab.setAttribute("group", "news");
			urlTab.setAttribute("groupTitle", text("Mobile.App.Tab.News", texts));
			for(Language lang : cup.getLanguages())
			{
				if(lang.getId()==12) urlTab.addChild("Url").setAttribute("language", lang.getId()).setContent(url);
				else urlTab.addChild("Url").setAttribute("language", lang.getId()).setContent(url);
			}
		}

		if (cup.getAlphaName().equalsIgnoreCase("skanecupen"))
		{
			String url = "https://www.sydsvenskan.se/story/skanecupen";
			// The title string here goes through `getStatic` as a text key, the same as the other
			// tab titles.
			TreeNode urlTab = addTabNode(tabsNode, "url", url, "Sydsvenskan", texts);
			for(Language lang : cup.getLanguages()) 
			{
				urlTab.addChild("Url").setAttribute("language", lang.getId()).setContent(url);
			}
		}
		
		// These keep references to tabs that are moved into the "info" group later, but only when
		// the my-team tabs are added.
		TreeNode infoTab = null;
		TreeNode sponsorsTab = null;
		TreeNode offersTab = null;
		
		// An info tab is considered only when the cup has a website. One cup gets a fixed link tab
		// instead, and the website's menu manager decides for the others.
		if (WebSiteImpl.byCup(cup)!=null)
		{
			if (cup.getAlphaName().equalsIgnoreCase("futurecup"))
			{
				String url = "http://nextgen-tournament.example/nyheter/";
				TreeNode urlTab = addTabNode(tabsNode, "url", url, "Start", texts);
				for(Language lang : cup.getLanguages()) 
				{
					urlTab.addChild("Url").setAttribute("language", lang.getId()).setContent(url);
				}
			}
			else
			if (WebSiteImpl.byCup(cup).getMenuManager().hasInfo())
			{		
				if (cup.getAlphaName().equals("skadevifotboll"))
				{
					TreeNode urlTab = addTabNode(tabsNode, "url", "http://lakesidetournament.example/", "Mobile.App.Tab.Info", texts);
					for(Language lang : cup.getLanguages()) 
					{
						urlTab.addChild("Url").setAttribute("language", lang.getId()).setContent("http://lakesidetournament.example/");
					}
				}
				else
				if (cup.getAlphaName().equals("futurecup"))
				{
					TreeNode urlTab = addTabNode(tabsNode, "url", "http://nextgen-tournament.example/", "Mobile.App.Tab.Info", texts);
					for(Language lang : cup.getLanguages()) 
					{
						urlTab.addChild("Url").setAttribute("language", lang.getId()).setContent("http://nextgen-tournament.example/");
					}
				}
				else
				{
					// This is the only path that sets `infoTab`; the link-tab branches above leave
					// it null, so they are never regrouped.
					infoTab = addTabNode(tabsNode, "info", urlprefix + "/info", "Mobile.App.Tab.Info", texts);
				}
			}
		}

		// Only sponsors with the Default placement count toward the tab. With none, no sponsors
		// tab is added and `sponsorsTab` stays null.
		SponsoredEntityWrapper esw = new SponsoredEntityWrapper(app);
		int defaultPlacementSponsors = 0;
		for (Sponsor s : esw.getSponsors())
		{
			if (s.getPlacement()==SponsorImpl.SponsorPlacement.Default)
				defaultPlacementSponsors++;
		}
		if (defaultPlacementSponsors > 0)
		{
			Text baseTitle = TextImpl.getStatic("Mobile.App.Tab.Sponsors");
			Map<Language,String> descriptions = new EntityDescriptionWrapper(app).getDescriptions(EntityDescriptionContext.AppSponsorTabTitle);
			Text sponsorTitleText = combine(baseTitle, descriptions);
			sponsorsTab = addTabNode(tabsNode, "sponsors", urlprefix + "/sponsors", sponsorTitleText, texts);
		}
		
		// The offers of the latest edition are used. The tab needs the advertisers module and at
		// least one offer left after hidden ones are filtered out.
		List<AdvertiserOffer> offers = AdvertiserOfferImpl.getOffers(latest);
		if (cup.uses(Cup.Modules.advertisers) && !AdvertiserOfferImpl.withoutHidden(offers).isEmpty()) 
		{
			Text baseTitle = TextImpl.getStatic("Mobile.App.Tab.Offers");
			Map<Language,String> descriptions = new EntityDescriptionWrapper(app).getDescriptions(EntityDescriptionContext.AppOffersTabTitle);
			Text offersTitleText = combine(baseTitle, descriptions);
			offersTab = addTabNode(tabsNode, "offers", urlprefix + "/offers", offersTitleText, texts);
		}

		// Teams, groups and places are always added and share the "gameschedule" group. The groups
		// and places titles can be overridden per language through app descriptions.
		addTabNode(tabsNode, "teams", urlprefix + "/teams", "Mobile.App.Tab.Teams", texts).setAttribute("group", "gameschedule").setAttribute("groupTitle", text("Mobile.App.Tab.GameSchedule", texts));
		{
			Text baseTitle = TextImpl.getStatic("Mobile.App.Tab.Groups");
			Map<Language,String> descriptions = new EntityDescriptionWrapper(app).getDescriptions(EntityDescriptionContext.AppGroupsTabTitle);
			Text groupsTitleText = combine(baseTitle, descriptions);
			addTabNode(tabsNode, "groups", urlprefix + "/groups", groupsTitleText, texts).setAttribute("group", "gameschedule").setAttribute("groupTitle", text("Mobile.App.Tab.GameSchedule", texts));
		}

		{
			Text placesTitle = TextImpl.getStatic("Mobile.App.Tab.Places");
			Map<Language,String> placesDescriptions = new EntityDescriptionWrapper(app).getDescriptions(EntityDescriptionContext.AppMapTabTitle);
			Text mapTitleText = combine(placesTitle, placesDescriptions);
			addTabNode(tabsNode, "places", urlprefix + "/places", mapTitleText, texts).setAttribute("group", "gameschedule").setAttribute("groupTitle", text("Mobile.App.Tab.GameSchedule", texts));
		}
			
		// Extra link tabs for one cup, each marked with the "info" icon and given one Url child
		// per cup language.
		if (cup.getAlphaName().equalsIgnoreCase("ahusbeachhandbollfestival"))
		{
			TreeNode linkTab = addTabNode(tabsNode, "url", "https://seasideevents.example/news?calling_from=mobile_app", "Mobile.App.Tab.News", texts);
			linkTab.setAttribute("icon", "info");
			for(Language lang : cup.getLanguages()) linkTab.addChild("Url").setAttribute("language", lang.getId()).setContent("https://seasideevents.example/news?calling_from=mobile_app");
			
			linkTab = addTabNode(tabsNode, "url", "https://seasideevents.example/handball/competition-info?calling_from=mobile_app", "Mobile.App.Tab.CompetitionInfo", texts);
			linkTab.setAttribute("icon", "info");
			for(Language lang : cup.getLanguages()) linkTab.addChild("Url").setAttribute("language", lang.getId()).setContent("https://seasideevents.example/handball/competition-info?calling_from=mobile_app");
			
			linkTab = addTabNode(tabsNode, "url", "https://seasideevents.example/week-program?calling_from=mobile_app", "Mobile.App.Tab.Program", texts);
			linkTab.setAttribute("icon", "info");
			for(Language lang : cup.getLanguages()) linkTab.addChild("Url").setAttribute("language", lang.getId()).setContent("https://seasideevents.example/week-program?calling_from=mobile_app");
			
			linkTab = addTabNode(tabsNode, "url", "https://seasideevents.example/handball/app/offer?calling_from=mobile_app", "Mobile.App.Tab.Offer", texts);
			linkTab.setAttribute("icon", "info");
			for(Language lang : cup.getLanguages()) linkTab.addChild("Url").setAttribute("language", lang.getId()).setContent("https://seasideevents.example/handball/app/offer?calling_from=mobile_app");
			
			linkTab = addTabNode(tabsNode, "url", "https://seasideevents.example/directions?calling_from=mobile_app", "Mobile.App.Tab.Area", texts);
			linkTab.setAttribute("icon", "info");
			for(Language lang : cup.getLanguages()) linkTab.addChild("Url").setAttribute("language", lang.getId()).setContent("https://seasideevents.example/directions?calling_from=mobile_app");
			
			String url = "https://reg.sportsapp.example/noUserBar=true,wrap=cleanmobile,noBackLink=true/loginAsTeam";
			linkTab = addTabNode(tabsNode, "url", url, "Mobile.App.Tab.Players", texts);
			linkTab.setAttribute("icon", "info");
			for(Language lang : cup.getLanguages()) 
			{
				if(lang.getId()==11) linkTab.addChild("Url").setAttribute("language",lang.getId()).setContent(url);
				else linkTab.addChild("Url").setAttribute("language", lang.getId()).setContent(url);
			}
		}

		
		if (cup.getAlphaName().equalsIgnoreCase("ahusbeachfotboll"))
		{
			TreeNode linkTab = addTabNode(tabsNode, "url", "https://seasideevents.example/football/competition-info?calling_from=mobile_app", "Mobile.App.Tab.CompetitionInfo", texts);
			linkTab.setAttribute("icon", "info");
			for(Language lang : cup.getLanguages()) linkTab.addChild("Url").setAttribute("language", lang.getId()).setContent("https://seasideevents.example/football/competition-info?calling_from=mobile_app");
			
			linkTab = addTabNode(tabsNode, "url", "https://seasideevents.example/football-week-program?calling_from=mobile_app", "Mobile.App.Tab.Program", texts);
			linkTab.setAttribute("icon", "info");
			for(Language lang : cup.getLanguages()) linkTab.addChild("Url").setAttribute("language", lang.getId()).setContent("https://seasideevents.example/football-week-program?calling_from=mobile_app");
			
			linkTab = addTabNode(tabsNode, "url", "https://seasideevents.example/football/app/offer?calling_from=mobile_app", "Mobile.App.Tab.Offer", texts);
			linkTab.setAttribute("icon", "info");
			for(Language lang : cup.getLanguages()) linkTab.addChild("Url").setAttribute("language", lang.getId()).setContent("https://seasideevents.example/football/app/offer?calling_from=mobile_app");
			
			linkTab = addTabNode(tabsNode, "url", "https://seasideevents.example/news?calling_from=mobile_app", "Mobile.App.Tab.News", texts);
			linkTab.setAttribute("icon", "info");
			for(Language lang : cup.getLanguages()) linkTab.addChild("Url").setAttribute("language", lang.getId()).setContent("https://seasideevents.example/news?calling_from=mobile_app");
			
			linkTab = addTabNode(tabsNode, "url", "https://seasideevents.example/directions?calling_from=mobile_app", "Mobile.App.Tab.Area", texts);
			linkTab.setAttribute("icon", "info");
			for(Language lang : cup.getLanguages()) linkTab.addChild("Url").setAttribute("language", lang.getId()).setContent("https://seasideevents.example/directions?calling_from=mobile_app");
		}

		// Favorites is added for any client version above 1. The my-team tabs also need
		// `hasMyTeam`, which is true for the replacement cup, so review mode shows them.
		if(version>1)
		{
			addTabNode(tabsNode, "favorites", urlprefix + "/favorites", "Mobile.App.Tab.Favorites", texts);
			if(hasMyTeam(cup))
			{ 
				addTabNode(tabsNode, "timeline", urlprefix + "/myteam/timeline", "Mobile.App.Tab.Timeline", texts).setAttribute("group", "myteam").setAttribute("groupTitle", text("Mobile.App.Tab.Group.MyTeam", texts));
				addTabNode(tabsNode, "accommodation", urlprefix + "/myteam/accommodation", "Mobile.App.Tab.Accommodation", texts).setAttribute("group", "myteam").setAttribute("groupTitle", text("Mobile.App.Tab.Group.MyTeam", texts));
				addTabNode(tabsNode, "economy", urlprefix + "/myteam/economy", "Mobile.App.Tab.Economy", texts).setAttribute("group", "myteam").setAttribute("groupTitle", text("Mobile.App.Tab.Group.MyTeam", texts));
				addTabNode(tabsNode, "players", urlprefix + "/myteam/players", "Mobile.App.Tab.Players", texts).setAttribute("group", "myteam").setAttribute("groupTitle", text("Mobile.App.Tab.Group.MyTeam", texts));
								
				// Info, sponsors and offers are grouped under "info" only alongside the my-team
				// tabs; in all other cases they stay ungrouped top-level tabs.
				if (infoTab != null)
					infoTab.setAttribute("group", "info").setAttribute("groupTitle", text("Mobile.App.Tab.Group.Info", texts));
				if (sponsorsTab != null)
					sponsorsTab.setAttribute("group", "info").setAttribute("groupTitle", text("Mobile.App.Tab.Group.Info", texts));
				if (offersTab != null)
					offersTab.setAttribute("group", "info").setAttribute("groupTitle", text("Mobile.App.Tab.Group.Info", texts));
			}
		}
			
		
		TreeNode menuNode = resp.root.addChild("Menu");
		menuNode.setAttribute("id", "menu");
		// The menu item codes are fixed numeric ids sent to the client as the `code` attribute.
		addMenuItemNode(menuNode, 2, "Mobile.App.Menu.SetEdition", texts);
		addMenuItemNode(menuNode, 3, "Mobile.App.Menu.SetLanguage", texts);

		// This must come after every tab and menu call, because those calls still add to `texts`;
		// a Text added after this loop would never be written.
		TreeNode textsNode = resp.root.addChild("Texts");

		textsNode.setAttribute("id", "texts");
		for(Text text : texts)
		{
			TreeNode textNode = textsNode.addChild("Text");
			textNode.setAttribute("id", text.getKey());
			for(Language lang : cup.getLanguages())
			{
				TreeNode translationNode = textNode.addChild("Translation");
				translationNode.setAttribute("language", lang.getId());
				// Each Text is asked for every cup language. Combined texts fall back to the
				// static text where the app has no description.
				translationNode.setContent(text.get(lang));
			}
		}

		// Settings is sent as an empty node.
		resp.root.addChild("Settings");
	}

	/**
	 * Decided only by exact, case-sensitive alpha-name match against two cups.
	 */
	private boolean hasMyTeam(Cup cup)
	{
		return cup.getAlphaName().equals("lsp") || cup.getAlphaName().equals("kaybspvxaf");
	}

	/**
	 * Side effect first: the static Text for the key joins the shared collection, then the key
	 * itself is returned for use as an attribute value.
	 */
	private String text(String text, Collection<Text> texts)
	{
		texts.add(TextImpl.getStatic(text));
		return text;
	}

	/**
	 * A null app short-circuits to false before the bundle check dereferences it.
	 */
	private boolean isReviewMode(App app, String platform, String bundleVersion)
	{
		return app != null && "ios".equals(platform) && iosBundleIsReviewMode(app, bundleVersion);
	}
	
	private boolean iosBundleIsReviewMode(App app, String iosBundleVersion)
	{
		// An empty bundle version from the client never matches; otherwise this is a plain
		// comparison of the bundle version sent by the client with the one stored on the app.
		return !StringUtils.isEmpty(iosBundleVersion) && Util.equals(app.getIosBundleVersionInReview(), iosBundleVersion);
	}

	/**
	 * Builds a generator for the registration host, preset with the cup's id and the in-app flag.
	 */
	private UrlGenerator urlgen_reg(Cup cup)
	{
		UrlGenerator ug = new UrlGenerator(UrlGenerator.HostType.Registration);
		ug.getIdsGenerator().cup(cup.getId()).inapp(true);
		return ug;
	}

	// Combines text fetched from DB for different languages with the default text,
	// so languages without a description fall back to the default text
	private Text combine(Text baseText, final Map<Language, String> descriptions)
	{
		// Key and id are taken from the base text, so the tab title attribute holds the same key
		// as the static text while the translations come from this wrapper.
		return new Text()
		{
			@Override
			public String get(Language lang)
			{
				// A description stored for the language is tried first; `coalesceString` falls
				// back to the base text's translation for that language.
				String s = descriptions.get(lang);
				return Util.coalesceString(s, baseText.get(lang));
			}

			@Override
			public String get()
			{
				// Resolves through the default language, so the same description-then-base order
				// applies.
				return get(LanguageImpl.getDefault());
			}

			@Override
			public boolean has(Language lang)
			{
				// Tests the resolved string, so a language counts as present when either the
				// description or the base text gives a non-empty value.
				return !StringUtils.isEmpty(get(lang));
			}

			@Override
			public List<Language> getLanguages()
			{
				// The union of description languages and base-text languages, with duplicates
				// removed through the set. The order of the returned list is not fixed.
				Set<Language> langs = new HashSet<Language>(descriptions.keySet());
				langs.addAll(baseText.getLanguages());
				return new ArrayList<Language>(langs);
			}

			@Override
			public String getKey()
			{
				return baseText.getKey();
			}

			// Writes are ignored, so the combined text cannot be changed through this interface.
			@Override
			public void set(Language lang, String text)
			{
			}

			@Override
			public void set(String text)
			{
			}

			@Override
			public int getId()
			{
				return baseText.getId();
			}
		};
	}
	
	/**
	 * An RSS tab carries no url attribute; instead each feed becomes a Feed child tagged with its
	 * language id. The News title key is registered in `texts` here.
	 */
	private TreeNode addRssTabNode(TreeNode tabsNode, List<RssFeed> feeds,	Collection<Text> texts)
	{
		TreeNode tabNode = tabsNode.addChild("Tab");
		final String title = "Mobile.App.Tab.News";
		tabNode.setAttribute("code", "rss");
		tabNode.setAttribute("title", title);
		texts.add(TextImpl.getStatic(title));

		for(RssFeed feed : feeds)
		{
			TreeNode rssNode = tabNode.addChild("Feed");
			rssNode.setAttribute("language", feed.getLanguage().getId());
			rssNode.setContent(feed.getUrl());
		}

		return tabNode;
	}
	
	/**
	 * Resolves the key to its static Text and defers to the Text overload, so both paths register
	 * the title in `texts`.
	 */
	private TreeNode addTabNode(TreeNode tabsNode, String code, String url, String text, Collection<Text> texts)
	{
		return addTabNode(tabsNode, code, url, TextImpl.getStatic(text), texts);
	}

	
	/**
	 * The title attribute stores only the key; the translations reach the client through the Texts
	 * section, because the Text is added to `texts` here.
	 */
	private TreeNode addTabNode(TreeNode tabsNode, String code, String url, Text text, Collection<Text> texts)
	{
		TreeNode tabNode = tabsNode.addChild("Tab");
		tabNode.setAttribute("code", code);
		tabNode.setAttribute("url", url);
		tabNode.setAttribute("title", text.getKey());
		texts.add(text);
		return tabNode;
	}
	
	/**
	 * The numeric id becomes the `code` attribute, and the title key is registered so its
	 * translations are emitted.
	 */
	private TreeNode addMenuItemNode(TreeNode menuNode, int id, String text, Collection<Text> texts)
	{
		TreeNode menuItemNode = menuNode.addChild("MenuItem");
		menuItemNode.setAttribute("code", id);
		menuItemNode.setAttribute("title", text);
		texts.add(TextImpl.getStatic(text));
		return menuItemNode;
	}
	
	
}
