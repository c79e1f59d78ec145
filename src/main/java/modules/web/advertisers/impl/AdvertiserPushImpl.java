/*
 * Stores advertiser push notifications in web.advertiserPushes and sends them to the cup's app
 * installs. sendPush uses the first target that is set, in this order: offer, commercial location,
 * news item, menu page, plain URL, and otherwise the news list. It builds the text from localized
 * descriptions and fills a PushPayload with an app tab code, a shortened in-app URL and this
 * push's id. It then pushes to each install that has a token while reporting progress, and finally
 * marks the row sent with the current time.
 */
package modules.web.advertisers.impl;

import common.ProgressListener;
import common.T;
import common.Util;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;
import common.mail.UrlShortener;
import common.push.PushManager;

import db.DataSet;
import db.Query;

import java.util.Date;
import java.util.List;
import java.util.Map;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.iface.App;
import modules.common.iface.Language;
import modules.common.iface.Sponsor;
import modules.common.impl.AppImpl;
import modules.common.impl.EntityDescriptionWrapper;
import modules.common.impl.EntityImpl;
import modules.common.impl.SponsorImpl;
import modules.common.impl.SponsoredEntityWrapper;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.notify.impl.deliver.PushPayload;
import modules.web.RssFeed;
import modules.web.advertisers.iface.Advertiser;
import modules.web.advertisers.iface.AdvertiserOffer;
import modules.web.advertisers.iface.AdvertiserPush;
import modules.web.advertisers.iface.CommercialLocation;
import modules.web.app.iface.AppInstall;
import modules.web.app.impl.AppInstallImpl;
import modules.web.core.util.generator.UrlGenerator;
import modules.web.website.iface.MenuItem;
import modules.web.website.iface.NewsItem;
import modules.web.website.impl.NewsItemImpl;
import modules.web.website.impl.WebSiteImpl;
import modules.web.website.impl.menu.MenuItemImpl;

@Taint(Taints.advertiser)
@Cached(Taints.advertiser)
@EntityTable("web.advertiserPushes")
public class AdvertiserPushImpl extends EntityImpl implements AdvertiserPush
{
	/**
	 * Joins pushes to advertisers to list the pushes of one edition.
	 */
	@Cached(Taints.advertiser)
	private final static Query byEdition = new Query(AdvertiserPushImpl.class, 1, "SELECT b.* FROM web.advertiserPushes AS b, web.advertisers AS a WHERE a.id = b.advertiserId AND a.editionId = %d");

	private static final long serialVersionUID = 8944198756715572458L;
	
	public static List<AdvertiserPush> getPushes(Edition edition)
	{
		return byEdition.getEntities(AdvertiserPush.class, edition);
	}

	private int advertiserId;
	private boolean hidden;
	private boolean sent;
	private int offerId;
	private int commercialLocationId;
	private String url;
	/**
	 * Milliseconds since the epoch; getDate wraps the value in a Date, and sendPush overwrites it
	 * with the send time.
	 */
	private long date;
	private int menuItemId;
	private int newsItemId;

	public AdvertiserPushImpl(DataSet rs)
	{
		super(rs);
		advertiserId = rs.getInt("advertiserId");
		hidden = rs.isTrue("hidden");
		sent = rs.isTrue("sent");
		offerId = rs.getInt("offerId");
		commercialLocationId = rs.getInt("commercialLocationId");
		url = rs.getString("url");
		date = rs.getLong("date");
		newsItemId = rs.getInt("newsItemId");
		menuItemId = rs.getInt("menuItemId");
	}

	@Override
	public Advertiser getAdvertiser()
	{
		return EntityFactory.get(advertiserId, AdvertiserImpl.class);
	}

	@Override
	public boolean isHidden()
	{
		return hidden;
	}

	@Override
	public void setHidden(boolean hidden)
	{
		easySet("hidden", hidden);
	}

	@Override
	public Date getDate()
	{
		return new Date(date);
	}

	@Override
	public boolean isSent()
	{
		return sent;
	}

	@Override
	public AdvertiserOffer getOffer()
	{
		return EntityFactory.get(offerId, AdvertiserOfferImpl.class);
	}

	@Override
	public CommercialLocation getLocation()
	{
		return EntityFactory.get(commercialLocationId, CommercialLocationImpl.class);
	}

	@Override
	public String getUrl()
	{
		return url;
	}

	@Override
	public void send()
	{
	}

	@Override
	public void setAdvertiserOffer(AdvertiserOffer offer)
	{
		easySet("offerId", offer);
	}

	@Override
	public void setLocation(CommercialLocation location)
	{
		easySet("commercialLocationId", location);
	}

	@Override
	public void setUrl(String url)
	{
		easySet("url", url);
	}

	@Override
	public void sendPush(ProgressListener pl)
	{
		// A null address means every install with a push token receives the payload.
		sendPush(null, pl);
	}
	
	@Override
	public void sendPush(String onlyToAdress, ProgressListener pl)
	{
		// The message text, keyed by language, comes from this push's AdvertiserPushMessage
		// descriptions.
		EntityDescriptionWrapper edw = new EntityDescriptionWrapper(this);
		Map<Language, String> message = edw.getDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.AdvertiserPushMessage);
		Edition edition = getAdvertiser().getEdition();
		Cup cup = edition.getCup();
		App app = AppImpl.byCup(cup);
		// The subject joins the cup name and the advertiser name, for example "Summer Cup -
		// Bakery".
		String subject = cup.getNameString() + " - " + getAdvertiser().getNameString();

		// Only one language's text is sent, the cup's English-or-default language; a language
		// without a description gives a null body from the map.
		String body = message.get(cup.getEnglishOrDefaultLanguage());
		PushPayload payload = new PushPayload(subject, body);
		UrlGenerator ug = new UrlGenerator(UrlGenerator.HostType.Results);
		// Every target URL builds on this base, which carries the cup id, the edition id and the
		// in-app flag.
		ug.getIdsGenerator().cup(cup.getId()).edition(edition.getId()).inapp(true);
		// An offer takes priority over every other target.
		if (getOffer() != null)
		{
			List<AdvertiserOffer> offers = AdvertiserOfferImpl.getOffers(edition);
			// Opens the offers tab only if the edition has at least one visible offer, otherwise
			// the news tab; the URL still points to this offer.
			if (!AdvertiserOfferImpl.withoutHidden(offers).isEmpty())
				payload.put(PushPayload.PayloadFields.tabCode, "offers");
			else
				payload.put(PushPayload.PayloadFields.tabCode, "news");
			payload.put(PushPayload.PayloadFields.url, UrlShortener.shorten(ug.path("offers/" + getOffer().getId()).getAbsoluteUrl()));
			payload.put(PushPayload.PayloadFields.pushNotificationId, "" + getId());
		}
		else if (getLocation() != null)
		{
			payload.put(PushPayload.PayloadFields.tabCode, "places");
			payload.put(PushPayload.PayloadFields.url, UrlShortener.shorten(ug.path("commercialLocation/" + getLocation().getId()).getAbsoluteUrl()));
			payload.put(PushPayload.PayloadFields.pushNotificationId, "" + getId());
		}
		else if (getNewsItem() != null)
		{
			payload.put(PushPayload.PayloadFields.tabCode, "news");
			payload.put(PushPayload.PayloadFields.url, UrlShortener.shorten(ug.path("news/" + getNewsItem().getId()).getAbsoluteUrl()));
			payload.put(PushPayload.PayloadFields.pushNotificationId, "" + getId());
		}
		else if (getPage() != null)
		{
			payload.put(PushPayload.PayloadFields.tabCode, "info");
			// The page URL uses the page content in the cup's default language, which can differ
			// from the language chosen for the body.
			payload.put(PushPayload.PayloadFields.url, UrlShortener.shorten(ug.path("page/" + getPage().getPageContent(cup.getDefaultLanguage()).getUrl()).getAbsoluteUrl()));
			payload.put(PushPayload.PayloadFields.pushNotificationId, "" + getId());
		}
		else if (getUrl() != null)
		{
			String tabCode = null;
			// The info tab is chosen when the cup has a website whose menu has info, except for
			// the two cups excluded by alpha name.
			if (WebSiteImpl.byCup(cup) != null && WebSiteImpl.byCup(cup).getMenuManager().hasInfo() && !cup.getAlphaName().equals("skadevifotboll") && !cup.getAlphaName().equals("futurecup"))
				tabCode = "info";
			if (tabCode == null)
			{
				// Without info the tab falls through in order: no RSS feeds gives news; otherwise
				// any sponsor with Default placement gives sponsors; otherwise any offer of the
				// edition, hidden ones included, gives offers; otherwise teams. For example, feeds
				// present, no default sponsors and two hidden offers give offers.
				List<RssFeed> feeds = RssFeed.getRssFeeds(cup);
				if (feeds.isEmpty())
					tabCode = "news";
				else
				{
					SponsoredEntityWrapper esw = new SponsoredEntityWrapper(app);
					int defaultPlacementSponsors = 0;
					for (Sponsor sponsor : esw.getSponsors())
						if (sponsor.getPlacement() == SponsorImpl.SponsorPlacement.Default)
							defaultPlacementSponsors++;
					if (defaultPlacementSponsors > 0)
						tabCode = "sponsors";
					else
					{
						List<AdvertiserOffer> offers = AdvertiserOfferImpl.getOffers(edition);
						if (offers.size() > 0)
							tabCode = "offers";
						else
							tabCode = "teams";
					}
				}
			}
			payload.put(PushPayload.PayloadFields.tabCode, tabCode);
			// For a URL push the link points at this push itself, not directly at the stored URL.
			payload.put(PushPayload.PayloadFields.url, UrlShortener.shorten(ug.path("push/" + getId()).getAbsoluteUrl()));
			payload.put(PushPayload.PayloadFields.pushNotificationId, "" + getId());
		}
		else
		{
			// With no target set, the payload opens the news tab and the news list.
			payload.put(PushPayload.PayloadFields.tabCode, "news");
			payload.put(PushPayload.PayloadFields.url, UrlShortener.shorten(ug.path("news").getAbsoluteUrl()));
			payload.put(PushPayload.PayloadFields.pushNotificationId, "" + getId());
		}
		
		List<AppInstall> installs = AppInstallImpl.byCup(cup);
		// The progress total is the install count, and each install adds one whether or not a push
		// goes out, so the listener always reaches the total.
		pl.begin(T.T("Skickar meddelanden"), T.T("Skickar meddelanden..."), installs.size());
		
		for (AppInstall install : installs)
		{
			if (!Util.isNullOrEmpty(install.getPushToken()))
			{
				// Applies a payload limit of 256 before each push.
				payload.setLimit(256);
				// Skips an install whose token differs from onlyToAdress, unless onlyToAdress is
				// null.
				if (install.getPushToken().equals(onlyToAdress) || onlyToAdress == null)
					PushManager.me().push(install.getPushMethod(), install.getPushToken(), payload, cup);
			}
			pl.work(1);
		}
		pl.end(null);
		// The sent flag and the send time are written only after the loop finishes, so an
		// exception thrown above leaves the row unsent.
		easySet("sent", true);
		easySet("date", System.currentTimeMillis());
	}

	@Override
	public NewsItem getNewsItem()
	{
		return EntityFactory.get(newsItemId, NewsItemImpl.class);
	}

	@Override
	public void setNewsItem(NewsItem item)
	{
		easySet("newsItemId", item);
	}

	@Override
	public MenuItem getPage()
	{
		return EntityFactory.get(menuItemId, MenuItemImpl.class);
	}

	@Override
	public void setPage(MenuItem page)
	{
		easySet("menuItemId", page);
	}
}
