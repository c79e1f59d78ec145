/*
 * Declares an advertiser's offer: a link URL, an image with its URL, and a hidden flag.
 */
package modules.web.advertisers.iface;

import modules.common.iface.Entity;
import modules.web.website.impl.WebImageImpl;

public interface AdvertiserOffer extends Entity
{
	public Advertiser getAdvertiser();

	public String getUrl();

	public void setUrl(String url);

	public WebImageImpl getWebImage();

	public void setWebImage(WebImageImpl createImage);

	public boolean isHidden();

	public void setHidden(boolean hidden);

	public String getImageURL();
}
