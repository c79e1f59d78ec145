/*
 * Loads advertiser banners from web.advertiserBanners and exposes them through the
 * AdvertiserBanner interface. The constructor copies one row's columns into fields. Getters read
 * those fields or resolve stored ids to entities through EntityFactory, and setters write columns
 * through easySet or set. Static helpers run one edition-scoped join query, and getVisibleBanners
 * filters that result by placement and hidden flag.
 */
package modules.web.advertisers.impl;

import common.Util;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;

import db.DataSet;
import db.Query;

import java.util.ArrayList;
import java.util.List;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.impl.EntityImpl;
import modules.cup.iface.Edition;
import modules.web.advertisers.iface.Advertiser;
import modules.web.advertisers.iface.AdvertiserBanner;
import modules.web.website.impl.WebImageImpl;

@Taint(Taints.advertiser)
@Cached(Taints.advertiser)
@EntityTable("web.advertiserBanners")
public class AdvertiserBannerImpl extends EntityImpl implements AdvertiserBanner
{
	/**
	 * Pages a banner can be shown on; a banner stores any subset of these values.
	 */
	public enum BannerPlacement
	{
		InfoPage,
		GroupsPage,
		TeamsPage,
		PlacesPage
	}
	
	/**
	 * Joins banners to their advertisers so that the %d placeholder, filled from the edition given
	 * to getEntities, selects the banners of that edition's advertisers.
	 */
	@Cached(Taints.advertiser)
	private final static Query byEdition = new Query(AdvertiserBannerImpl.class, 0, "SELECT b.* FROM web.advertiserBanners AS b, web.advertisers AS a WHERE a.id = b.advertiserId AND a.editionId = %d");

	private static final long serialVersionUID = 8944198756715572458L;

	public static List<AdvertiserBanner> getBanners(Edition edition)
	{
		return byEdition.getEntities(AdvertiserBanner.class, edition);
	}
	
	/**
	 * Keeps a banner only if its placements contain the given place and it is not hidden, in query
	 * order. A hidden banner placed on TeamsPage is dropped for TeamsPage, and a visible banner
	 * placed only on InfoPage is dropped for GroupsPage.
	 */
	public static List<AdvertiserBanner> getVisibleBanners(Edition edition, BannerPlacement place)
	{
		List<AdvertiserBanner> banners = new ArrayList<AdvertiserBanner>();
		for (AdvertiserBanner banner : byEdition.getEntities(AdvertiserBanner.class, edition))
		{
			if (banner.getPlacements().contains(place) && !banner.getHidden())
				banners.add(banner);
		}
		return banners;
	}
	
	private int advertiserId;
	private int imageId;
	private boolean hidden;
	private String url;
	private List<BannerPlacement> placements;
	private int height;

	public AdvertiserBannerImpl(DataSet rs)
	{
		super(rs);
		advertiserId = rs.getInt("advertiserId");
		imageId = rs.getInt("imageId");
		hidden = rs.isTrue("hidden");
		url = rs.getString("url");
		// The column holds placement names separated by commas, the form setPlacements writes, and
		// is parsed into BannerPlacement values.
		placements = Util.toEnumListStrict(rs.getString("placements"), BannerPlacement.class);
		height = rs.getInt("height");
	}

	@Override
	public Advertiser getAdvertiser()
	{
		// Resolves the advertiser from its id on each call instead of holding the entity.
		return EntityFactory.get(advertiserId, AdvertiserImpl.class);
	}

	@Override
	public WebImageImpl getWebImage()
	{
		return EntityFactory.get(imageId, WebImageImpl.class);
	}
	
	@Override
	public String getImageURL()
	{
		// Returns an empty string when no image resolves, so callers always get a string.
		if (getWebImage() == null)
			return "";
		return getWebImage().getWebPath().getUrl();
	}

	@Override
	public void setWebImage(WebImageImpl image)
	{
		easySet("imageId", image);
	}

	@Override
	public boolean getHidden()
	{
		return hidden;
	}

	@Override
	public void setHidden(boolean hidden)
	{
		easySet("hidden", hidden);
	}

	@Override
	public void setUrl(String url)
	{
		easySet("url", url);
	}
	
	@Override
	public String getUrl()
	{
		return url;
	}

	@Override
	public void setPlacements(List<BannerPlacement> placements)
	{
		// Stores a copy so that later changes to the caller's list don't alter getPlacements. The
		// names are then joined with commas and written to the column the constructor parses.
		this.placements = new ArrayList<AdvertiserBannerImpl.BannerPlacement>(placements);
		set("web.advertiserBanners", "placements", Util.join(placements, ",", ","));
	}
	
	@Override
	public List<BannerPlacement> getPlacements()
	{
		return placements;
	}

	@Override
	public int getHeight()
	{
		// Heights below 75 read as 75: a stored 0 gives 75, and a stored 120 gives 120.
		return Math.max(75, height);
	}

	@Override
	public void setHeight(int height)
	{
		easySet("height", height);
	}
	
	@Override
	public int getAdvertiserId()
	{
		return advertiserId;
	}
}
