/*
 * Declares an advertiser's banner: an image, a link URL, a hidden flag, a height and the pages it
 * may appear on. The pages use the placement enum nested in the banner implementation.
 */
package modules.web.advertisers.iface;

import java.util.List;

import modules.common.iface.Entity;
import modules.web.advertisers.impl.AdvertiserBannerImpl;
import modules.web.website.impl.WebImageImpl;

public interface AdvertiserBanner extends Entity
{
	public Advertiser getAdvertiser();

	public WebImageImpl getWebImage();

	public void setWebImage(WebImageImpl createImage);

	public boolean getHidden();

	public void setHidden(boolean hidden);

	public void setUrl(String url);

	public String getUrl();

	public String getImageURL();

	/**
	 * In the shown implementation, any stored height below 75 is read as 75.
	 */
	public int getHeight();

	public void setHeight(int height);

	public void setPlacements(List<AdvertiserBannerImpl.BannerPlacement> placements);

	public List<AdvertiserBannerImpl.BannerPlacement> getPlacements();

	public int getAdvertiserId();
}
