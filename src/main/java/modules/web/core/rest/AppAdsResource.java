/*
 * Serves a list of banner ads for an app. It resolves a placement name and fetches the request
 * edition's visible banners for that placement. It then copies each pick into a flat object
 * holding the link, image, banner id and advertiser id.
 */
package modules.web.core.rest;

import common.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import modules.web.advertisers.iface.AdvertiserBanner;
import modules.web.advertisers.impl.AdvertiserBannerImpl;
import modules.web.core.WebRequest;

@Path("appads")
public class AppAdsResource {

	@Context
	WebRequest wr;

	public static class ExternalAppAdBanner {
		public String url;
		public String src;
		public int bannerId;
		public int advertiserId;

		public ExternalAppAdBanner(AdvertiserBanner banner) {
			this.url = banner.getUrl();
			this.src = banner.getImageURL();
			this.bannerId = banner.getId();
			this.advertiserId = banner.getAdvertiserId();
		}

	}

	public static class AppAdsResponse {
		List<ExternalAppAdBanner> banners = new ArrayList<>();
	}

	@GET @Path("banners")
	public AppAdsResponse ads(@QueryParam("placement") String placementName, @QueryParam("count") int count) {
		// Parsing is strict, so an unknown or missing placement ends in the 400 at the bottom.
		AdvertiserBannerImpl.BannerPlacement placement = Util.toEnumStrict(placementName, AdvertiserBannerImpl.BannerPlacement.class);
		if (placement != null) {
			AppAdsResponse response = new AppAdsResponse();
			List<AdvertiserBanner> banners = AdvertiserBannerImpl.getVisibleBanners(wr.getEdition(), placement);
			if (banners.size() > 0) {
				// The fetched list is shuffled in place, and count slots are then filled by
				// cycling through it. With 3 banners and count 5 the indices are 0, 1, 2, 0, 1. A
				// count of zero or less gives an empty list, and so do no banners.
				Collections.shuffle(banners);
				for (int i = 0; i < count; i++) {
					int index = i % banners.size();
					response.banners.add(new ExternalAppAdBanner(banners.get(index)));
				}
			}
			return response;
		}
		throw new WebApplicationException(Response.Status.BAD_REQUEST);
	}

}
