/*
 * Declares an advertiser's push notification. A push can target an offer, a commercial location, a
 * news item, a menu page or a URL, and it records whether and when it was sent.
 */
package modules.web.advertisers.iface;

import common.ProgressListener;

import java.util.Date;

import modules.common.iface.Entity;
import modules.web.website.iface.MenuItem;
import modules.web.website.iface.NewsItem;

public interface AdvertiserPush extends Entity
{
	public Advertiser getAdvertiser();

	public Date getDate();

	public boolean isSent();

	public void send();

	public AdvertiserOffer getOffer();

	public void setAdvertiserOffer(AdvertiserOffer offer);

	public CommercialLocation getLocation();

	public void setLocation(CommercialLocation createLocation);

	public String getUrl();

	public void setUrl(String url);

	public NewsItem getNewsItem();

	public void setNewsItem(NewsItem item);

	public MenuItem getPage();

	public void setPage(MenuItem page);

	public boolean isHidden();

	public void setHidden(boolean hidden);

	public void sendPush(ProgressListener pl);

	/**
	 * In the shown implementation, a null address sends to every install that has a push token;
	 * otherwise only the install whose token equals it receives the push.
	 */
	void sendPush(String onlyToAdress, ProgressListener pl);
}
