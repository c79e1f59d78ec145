/*
 * Maps rows of web.advertiserOffers to the AdvertiserOffer interface. The constructor copies the
 * advertiser id, URL, image id and hidden flag. Getters return these values or resolve the ids
 * through EntityFactory, and setters write columns through easySet. getOffers lists every offer of
 * an edition's advertisers, hidden ones included, and withoutHidden filters such a list; the push
 * sender uses both to choose a tab.
 */
package modules.web.advertisers.impl;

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
import modules.web.advertisers.iface.AdvertiserOffer;
import modules.web.website.impl.WebImageImpl;

@Taint(Taints.advertiser)
@Cached(Taints.advertiser)
@EntityTable("web.advertiserOffers")
public class AdvertiserOfferImpl extends EntityImpl implements AdvertiserOffer
{
	private static final long serialVersionUID = 5101447136079805533L;
	
	/**
	 * Joins offers to advertisers so that one edition's offers are listed through its advertisers'
	 * editionId.
	 */
	@Cached(Taints.advertiser)
	private final static Query byEdition = new Query(AdvertiserOfferImpl.class, 0, "SELECT b.* FROM web.advertiserOffers AS b, web.advertisers AS a WHERE a.id = b.advertiserId AND a.editionId = %d");
	
	
	public static List<AdvertiserOffer> getOffers(Edition edition)
	{
		return byEdition.getEntities(AdvertiserOffer.class, edition);
	}
	
	/**
	 * Returns a new list of the non-hidden offers in their original order, leaving the input
	 * untouched. Three offers with one hidden give two, and an empty input gives an empty list.
	 */
	public static List<AdvertiserOffer> withoutHidden(List<AdvertiserOffer> list)
	{
		List<AdvertiserOffer> aos = new ArrayList<AdvertiserOffer>();
		for (AdvertiserOffer ao : list)
			if (!ao.isHidden())
				aos.add(ao);
		return aos;
	}
	
	private int advertiserId;
	private String url;
	private int imageId;
	private boolean hidden;

	public AdvertiserOfferImpl(DataSet rs)
	{
		super(rs);
		advertiserId = rs.getInt("advertiserId");
		url = rs.getString("url");
		imageId = rs.getInt("imageId");
		hidden = rs.isTrue("hidden");
	}

	@Override
	public Advertiser getAdvertiser()
	{
		return EntityFactory.get(advertiserId, AdvertiserImpl.class);
	}

	@Override
	public String getUrl()
	{
		return url;
	}

	@Override
	public void setUrl(String url)
	{
		easySet("url", url);
	}

	@Override
	public WebImageImpl getWebImage()
	{
		return EntityFactory.get(imageId, WebImageImpl.class);
	}
	
	@Override
	public String getImageURL()
	{
		// Returns an empty string when no image resolves; otherwise it returns the URL of the
		// image's web path.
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
	public boolean isHidden()
	{
		return hidden;
	}

	@Override
	public void setHidden(boolean hidden)
	{
		easySet("hidden", hidden);
	}

}
