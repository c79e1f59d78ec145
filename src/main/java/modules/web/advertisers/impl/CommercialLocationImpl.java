/*
 * Loads the commercial locations of an edition's advertisers and measures each one against another
 * location. getLocations(Edition) runs one joined query. The two-argument overload reuses it,
 * sorts the results by the distance from getDistance, drops those 15000 m or farther and keeps at
 * most five. Both distance and bearing compare an EntityAddressWrapper built around this entity
 * with one built around the other location.
 */
package modules.web.advertisers.impl;

import com.google.common.base.Predicate;

import common.Util;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;

import db.DataSet;
import db.Query;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.iface.Location;
import modules.common.impl.EntityAddressWrapper;
import modules.common.impl.EntityImpl;
import modules.cup.iface.Edition;
import modules.web.advertisers.iface.Advertiser;
import modules.web.advertisers.iface.CommercialLocation;

@Taint(Taints.advertiser)
@Cached(Taints.advertiser)
@EntityTable("web.commercialLocations")
public class CommercialLocationImpl extends EntityImpl implements CommercialLocation {

    private static final long serialVersionUID = -5186840844834217854L;

    /**
     * Joins locations to advertisers so that only rows whose advertiser belongs to the edition
     * come back; the edition argument fills the %d placeholder.
     */
    @Cached(Taints.advertiser)
    private static final Query byEdition = new Query(CommercialLocationImpl.class, 0,
            "SELECT b.* FROM web.commercialLocations AS b, web.advertisers AS a WHERE a.id = b.advertiserId AND a.editionId = %d");

    public static List<CommercialLocation> getLocations(final Edition e) {
        return byEdition.getEntities(CommercialLocation.class, e);
    }

    private int advertiserId;

    /**
     * Only the raw advertiserId is kept, so getAdvertiser resolves the advertiser through
     * EntityFactory each time it is called.
     */
    public CommercialLocationImpl(final DataSet ds) {
        super(ds);
        advertiserId = ds.getInt("advertiserId");
    }

    public static List<CommercialLocation> getLocations(final Edition e, final Location location) {
        List<CommercialLocation> locations = getLocations(e);
        final EntityAddressWrapper eaw = new EntityAddressWrapper(location);
        // With zero or one result the list is returned as loaded, with no distance cut and no cap.
        // Example: a single location 40 km away is still returned.
        if (locations.size() > 1) {
            Collections.sort(locations, new Comparator<CommercialLocation>() {
                @Override
                public int compare(final CommercialLocation o1, final CommercialLocation o2) {
                    // The subtraction cannot overflow, because getDistance yields -1 or at most
                    // about pi times 6371000, roughly 20,015,086 m.
                    return o1.getDistance(eaw) - o2.getDistance(eaw);
                }
            });
            locations = Util.filter(locations, new Predicate<CommercialLocation>() {
                @Override
                public boolean apply(final CommercialLocation cl) {
                    // If the given location has no address, every distance is -1, so all rows pass
                    // this test and only the cap of five applies.
                    return cl.getDistance(eaw) < 15000;
                }
            });
            if (locations.size() > 5) {
                locations = locations.subList(0, 5);
            }
        }
        return locations;
    }

    @Override
    public Advertiser getAdvertiser() {
        return EntityFactory.get(advertiserId, AdvertiserImpl.class);
    }

    @Override
    public int getDistance(final EntityAddressWrapper eaw) {
        EntityAddressWrapper current = new EntityAddressWrapper(this);
        if (eaw.hasAddress()) {
            final double R = 6371000; // m
            // The spherical law of cosines gives the central angle in radians, and multiplying by
            // the Earth radius R turns it into metres, truncated by the cast. Example: two points
            // 1 degree of latitude apart on one meridian give 0.017453 rad, about 111195 m.
            final double value = Math.acos(Math.sin(Math.toRadians(current.getLatitude()))
                    * Math.sin(Math.toRadians(eaw.getLatitude()))
                    + Math.cos(Math.toRadians(current.getLatitude()))
                    * Math.cos(Math.toRadians(eaw.getLatitude()))
                    * Math.cos(Math.toRadians(current.getLongitude() - eaw.getLongitude())));
            return (int) (value * R);
        }
        // -1 marks that the other location has no address; only the other side's address is
        // checked above.
        return -1;
    }

    /**
     * Calculates the distance to another entity using their positions.
     */
    @Override
    public int getDistance(final Location location) {
        return getDistance(new EntityAddressWrapper(location));
    }

    @Override
    public EntityAddressWrapper.Bearing getBearingToLocation(final Location location) {
        final EntityAddressWrapper eaw = new EntityAddressWrapper(location);
        EntityAddressWrapper current = new EntityAddressWrapper(this);
        // Without an address on the target there is no bearing, so callers get null.
        if (!eaw.hasAddress()) {
            return null;
        }
        // Computes the initial bearing from the given location toward this one: lat1 and the start
        // of dLon belong to the given location, and lat2 belongs to this entity.
        final double dLon = Math.toRadians(current.getLongitude() - eaw.getLongitude());
        final double lat1 = Math.toRadians(eaw.getLatitude());
        final double lat2 = Math.toRadians(current.getLatitude());
        final double y = Math.sin(dLon) * Math.cos(lat2);
        final double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1)
                * Math.cos(lat2) * Math.cos(dLon);
        // atan2 returns a value in -pi..pi; adding 2 pi and taking the remainder maps it into [0,
        // 2 pi) before Bearing.fromRad. Example: -pi/2 becomes 3 pi/2.
        final double brng = (Math.atan2(y, x) + 2 * Math.PI) % (2 * Math.PI);
        return EntityAddressWrapper.Bearing.fromRad(brng);
    }

}
