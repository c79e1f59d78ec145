/*
 * Serves advertiser content for the edition of the current web request: commercial locations
 * around a location, a static map URL marking them, visible banners (optionally narrowed to one
 * placement) and visible offers. Every lookup passes wr.getEdition(), so all results are scoped to
 * the request's edition.
 */
package modules.web.tools;

import common.Util;
import common.context.Context;

import java.util.List;

import modules.common.iface.Location;
import modules.web.advertisers.iface.AdvertiserBanner;
import modules.web.advertisers.iface.AdvertiserOffer;
import modules.web.advertisers.iface.CommercialLocation;
import modules.web.advertisers.impl.AdvertiserBannerImpl;
import modules.web.advertisers.impl.AdvertiserOfferImpl;
import modules.web.advertisers.impl.CommercialLocationImpl;
import modules.web.core.WebRequest;

public class AdvertiserTool {
  private WebRequest wr;
  
  public AdvertiserTool(WebRequest wr) {
    this.wr = wr;
  }
  
  public List<CommercialLocation> getLocations(modules.common.iface.Location location) {
    return CommercialLocationImpl.getLocations(wr.getEdition(), location);
  }
  
  /**
   * Builds the URL as the current environment's static host, then
   * "/uploads/staticMap,<locationId>,", then each of at most five commercial locations followed by
   * a comma, and finally "400x200.png". For example, location 7 with commercial locations a and b
   * gives ".../uploads/staticMap,7,a,b,400x200.png", where a and b are their toString forms.
   */
  public String getStaticMapUrl(Location location) {
    String url = "https://static." + Context.getContext().getCurrentEnvironment().baseDomain();
    
    url += "/uploads/staticMap," + location.getId() + ",";
    
    List<CommercialLocation> locations = getLocations(location);
    // Caps the markers at five; subList returns a view over the first five entries.
    if(locations.size() > 5) {
      locations = locations.subList(0, 5);
    }
    
    for(CommercialLocation c : locations) {
      url += c + ",";
    }
    
    url += "400x200.png";
    
    return url;
  }
   
  public List<AdvertiserBanner> getBanners(){
    return Util.filterList(AdvertiserBannerImpl.getBanners(wr.getEdition()), new Util.Converter<AdvertiserBanner, AdvertiserBanner>() {
      @Override
      public AdvertiserBanner convert(AdvertiserBanner s) {
        return s.getHidden() ? null : s;
      }
    });
  }

  public List<AdvertiserBanner> getBanners(String where){
    // Enum.valueOf throws IllegalArgumentException if where names no BannerPlacement constant, and
    // NullPointerException if where is null.
    final AdvertiserBannerImpl.BannerPlacement placement = AdvertiserBannerImpl.BannerPlacement.valueOf(where);
    
    return Util.filterList(getBanners(), new Util.Converter<AdvertiserBanner, AdvertiserBanner>() {
      @Override
      public AdvertiserBanner convert(AdvertiserBanner s) {
        if(s.getPlacements().contains(placement))
          return s;
        return null;
      }
    });
  }
  
  public List<AdvertiserOffer> getOffers(){
    return AdvertiserOfferImpl.withoutHidden(AdvertiserOfferImpl.getOffers(wr.getEdition()));
  }

}
