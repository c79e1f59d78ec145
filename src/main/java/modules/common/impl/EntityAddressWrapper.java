/*
 * Lazily loads one entity's postal address, nation, image id and coordinates from the addresses
 * table, and writes each change back one field at a time through a database function. Getters call
 * load(), which runs the select once and copies the first row into the fields. The street, postal,
 * city and nation setters skip unchanged values and mark the coordinates dirty.
 * generateCoordinates geocodes progressively coarser address strings through the task manager and
 * stores the first hit. Static helpers turn Swedish postal codes into region names, nation codes
 * into time zones and angles into compass bearings.
 */
package modules.common.impl;

import com.google.code.geocoder.model.GeocoderLocationType;
import com.google.maps.model.LatLng;

import common.EntityWrapper;
import common.PostalCodeRegister;
import common.Util;
import common.cache.Cached;
import common.cache.NoCup;
import common.cache.Taint;
import common.cache.TaintId;
import common.cache.Taints;
import common.geocode.Geocode;
import common.log.Logga;
import common.name.composite.CompositeName;
import common.name.composite.NameValueHolder;
import common.task.ObjectResult;
import common.task.TaskManager;

import db.DataSet;
import db.Query;

import java.io.Serializable;

import modules.EntityFactory;
import modules.common.iface.Entity;
import modules.common.iface.EntityImage;
import modules.common.iface.Nation;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

import renterio.gmaps.GLatLng;

public class EntityAddressWrapper extends PhysicalAddress implements EntityWrapper<Entity> {

	public enum Bearing {
		N, NE, E, SE, S, SW, W, NW;

		// Maps an angle in radians to one of eight 45-degree compass sectors, N centred on 0
		public static Bearing fromRad(double angle) {

			// offset is half a sector, so each sector spans ±π/8 around its centre; for example
			// π/2 lies in [3π/8, 5π/8) and gives E.
			double offset = Math.PI / 8;
			double step = Math.PI / 4;
			if (angle >= offset && angle < (offset + step))
				return NE;
			else if (angle >= (offset + step)
					&& angle < (offset + 2 * step))
				return E;
			else if (angle >= (offset + 2 * step)
					&& angle < (offset + 3 * step))
				return SE;
			else if (angle >= (offset + 3 * step)
					&& angle < (offset + 4 * step))
				return S;
			else if (angle >= (offset + 4 * step)
					&& angle < (offset + 5 * step))
				return SW;
			else if (angle >= (offset + 5 * step)
					&& angle < (offset + 6 * step))
				return W;
			else if (angle >= (offset + 6 * step)
					&& angle < (offset + 7 * step))
				return NW;
			// Any angle not caught above returns N, including those below π/8, at or above 15π/8,
			// and negative ones.
			return N;
		}

	}
	/**
	 * The %d is filled with the entity id, and load reads the postal code from the aliased ac
	 * column.
	 */
	@NoCup
	@Cached(Taints.address)
	private final static Query getAddressData = new Query(EntityAddressWrapper.class,
		9827346,
		"SELECT *,addresses.code AS ac, entityId  " +
				" FROM addresses LEFT JOIN entityView_nations ON entityView_nations.id = addresses.nationId " +
				"\t WHERE entityId = %d");
	/**
	 * Arguments are entity id, field name and value; the value lands inside single quotes, so
	 * string values must be SQL-escaped first, as set does.
	 */
	@NoCup
	@Taint(Taints.address_entityId)
	@TaintId(0)
	private final static Query setAddressData = new Query(EntityAddressWrapper.class,
		1,
		"SELECT public.insert_addressDetails(0,%d,'%s','%s')");
	private int entityId;
	/**
	 * Stays null when built from an id alone or from a DataSet, and getEntity then uses the
	 * untyped lookup.
	 */
	private Class<? extends EntityImpl> clazz;
	private String street;
	private String code;
	private String city;
	private int nationId;
	private double longitude;
	private double latitude;
	private int imageId;

	public static class GoogleTimeZoneResult implements Serializable {

		private static final long serialVersionUID = -4994008099852773851L;
		public long dstOffset;
		public long rawOffset;
		public String status;
		public String timeZoneId;
		public String timeZoneName;
	}

	/**
	 * Payload of a geocode task; accuracy is passed back to callers, and postal is used only when
	 * this address has no postal code yet.
	 */
	public static class GeocodeResult implements Serializable {

		private static final long serialVersionUID = 2148738592697705310L;
		public double longitude;
		public double latitude;
		public String postal;
		public GeocoderLocationType accuracy;
	}

	/**
	 * The two added parts look up the postal register each time they are read, not when the name
	 * is built.
	 */
	@Override
	public CompositeName getName() {
		CompositeName ret = super.getName();
		ret.add("adminArea1", new NameValueHolder() {
			@Override
			public String get() {
				return getPostalAdminArea1();
			}
		});
		ret.add("adminArea2", new NameValueHolder() {
			@Override
			public String get() {
				return getPostalAdminArea2();
			}
		});
		return ret;
	}

	/**
	 * A null nation falls back to "Sweden". Any variant other than 0–2 leaves the result null.
	 */
	private static String getAddressString(Nation nation, String street,
			String city, int variant) {
		//variant: 0 = street + city + nation
		//variant: 1 = city + nation
		//variant: 2 = nation
		String address = null;
		String nat = "Sweden";
		if (nation != null)
			nat = nation.getName().get("name");
		String str = Util.coalesce(street, "");
		// Strips a post-box part: street "Box 45 Storgatan 1" with city "Lund" and no nation gives
		// " Storgatan 1 Lund Sweden" for variant 0.
		str = str.replaceAll("Box\\s*\\d+(\\s*\\d+)?", "");
		String cit = Util.coalesce(city, "");
		if (variant == 0) {
			address = String.format("%s %s %s", str, cit, nat);

		} else if (variant == 1) {
			address = String.format("%s %s", cit, nat);
		} else if (variant == 2) {
			address = String.format("%s", nat);
		}
		Logga.Debug("EntityAddressWrapper", "Requesting: " + address);
		return address;
	}

	/**
	 * Tries variants 0, 1 and 2 in turn and returns the first non-null result, or null if all
	 * three fail.
	 */
	public static GeocodeResult generateCoordinates(Nation nation,
			String street, String city) {
		for (int i = 0; i < 3; ++i) {
			String address = getAddressString(nation, street, city, i);
			ObjectResult result = (ObjectResult) TaskManager.me().run(new Geocode.GeocodeTask(address));
			GeocodeResult res = (GeocodeResult) result.getResult();
			if (res != null) {
				return res;
			}
		}
		return null;
	}
	/**
	 * loaded is set only after a row has been copied. coordinatesDirty is cleared only by a
	 * successful generateCoordinates.
	 */
	private boolean loaded = false;
	private boolean coordinatesDirty = false;

	public EntityAddressWrapper(int entityId) {
		this.entityId = entityId;
	}
	public EntityAddressWrapper(int entityId, Class<? extends EntityImpl> clazz) {
		this.entityId = entityId;
		this.clazz = clazz;
	}
	public EntityAddressWrapper(Entity entity) {
		this(entity.getId(), ((EntityImpl) entity).getClass());
	}

	/**
	 * clazz and coordinatesDirty keep their defaults in the copy.
	 */
	public EntityAddressWrapper(EntityAddressWrapper other) {
		this(other.entityId);
		this.street = other.street;
		this.code = other.code;
		this.city = other.city;
		this.nationId = other.nationId;
		this.longitude = other.longitude;
		this.latitude = other.latitude;
		this.imageId = other.imageId;
		this.loaded = other.loaded;
	}

	public EntityAddressWrapper(DataSet ds) {
		load(ds, true);
	}

	/**
	 * With next false the current row is read without advancing, for callers that step through a
	 * multi-row DataSet themselves.
	 */
	public EntityAddressWrapper(DataSet ds, boolean next) {
		load(ds, next);
	}

	public enum AddressFields {

		Street, Postal, City, NationId,
	}

	private void load(DataSet ds, boolean next) {
		// If the DataSet has no row, the fields keep their defaults and loaded stays false, so the
		// next getter runs the query again.
		if (loaded == false && (!next || ds.next())) {
			code = ds.getString("ac");
			street = ds.getString("street");
			city = ds.getString("city");
			nationId = ds.getInt("nationId");
			longitude = ds.getDouble("longitude");
			latitude = ds.getDouble("latitude");
			imageId = ds.getInt("imageId");
			entityId = ds.getInt("entityId");
			loaded = true;
		}
	}

	private void load() {
		if (!loaded) {
			DataSet ds = getAddressData.runQuery(entityId);
			load(ds, true);
		}
	}

	public boolean isCoordinatesDirty() {
		return coordinatesDirty;
	}

	/**
	 * Reads through the loading getters, then persists both coordinates. When every variant fails,
	 * it returns null and leaves the dirty flag as it was.
	 */
	public GeocoderLocationType generateCoordinates() {
		GeocodeResult res = generateCoordinates(getNation(), getStreet(),
				getCity());
		if (res != null) {
			setLongitude(res.longitude);
			setLatitude(res.latitude);
			coordinatesDirty = false;
			if (StringUtils.isBlank(code) && res.postal != null)
				setPostal(res.postal);
			return res.accuracy;
		}
		return null;
	}

	/**
	 * GB and FI map to zone ids, AU and CN to fixed GMT offsets, and every other nation to
	 * Stockholm; a missing nation is treated as Sweden.
	 */
	public String getTimeZone() {
		Nation nation = getNation();
		if (nation == null)
			nation = NationImpl.getSweden();
		if (nation.getCode().equalsIgnoreCase("GB"))
			return "Europe/London";
		else if (nation.getCode().equalsIgnoreCase("FI"))
			return "Europe/Helsinki";
		else if (nation.getCode().equalsIgnoreCase("AU"))
			return "GMT+10";
		else if (nation.getCode().equalsIgnoreCase("CN"))
			return "GMT+8";

		return "Europe/Stockholm";
	}

	public void setStreet(String street) {
		// StringUtils.equals treats two nulls as equal, so setting null over null writes nothing.
		if (!StringUtils.equals(street, this.street)) {
			this.street = street;
			set("street", street);
			coordinatesDirty = true;
		}
	}

	private void set(String field, String value) {
		// Null is stored as an empty string, and escapeSql doubles single quotes for the quoted
		// literal.
		if (value == null)
			value = "";
		setAddressData.runQuery(entityId, field, StringEscapeUtils.escapeSql(value));
	}

	public void setPostal(String code) {
		if (!StringUtils.equals(code, this.code)) {
			this.code = code;
			set("code", code);
			coordinatesDirty = true;
		}
	}

	public void setCity(String city) {
		if (!StringUtils.equals(city, this.city)) {
			this.city = city;
			set("city", city);
			coordinatesDirty = true;
		}
	}

	public void setNation(Nation nation) {
		if (nation == null)
			setNationId(0);
		else
			setNationId(nation.getId());
	}

	/**
	 * Id 0 stands for no nation, as setNation passes it for null.
	 */
	public void setNationId(int id) {
		if (id != nationId) {
			nationId = id;
			setAddressData.runQuery(entityId, "nationId", id);
			coordinatesDirty = true;
		}
	}

	/**
	 * Always writes, even when the value is unchanged, and does not touch the dirty flag.
	 */
	public void setLatitude(double latitude) {
		this.latitude = latitude;
		setAddressData.runQuery(entityId, "latitude", latitude);
	}

	public void setLatitude(String latitude) {
		this.latitude = Util.toDouble(latitude);
		// The parsed number is kept in memory, but the escaped original text is what gets written.
		setAddressData.runQuery(entityId, "latitude", StringEscapeUtils.escapeSql(latitude));
	}
	
	/**
	 * Changes memory only; nothing is written to the database.
	 */
	public void withLatitude(double latitude) {
		this.latitude = latitude;
	}
	public void withLongitude(double longitude) {
		this.longitude = longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
		setAddressData.runQuery(entityId, "longitude", longitude);
	}

	public void setLongitude(String longitude) {
		this.longitude = Util.toDouble(longitude);
		setAddressData.runQuery(entityId, "longitude", StringEscapeUtils.escapeSql(longitude));
	}

	public boolean hasAddress() {
		// Only latitude is checked, so a stored latitude of exactly 0 counts as no address.
		return Math.abs(getLatitude()) > 0D;
	}
	
	
	@Override
	public double getLatitude() {
		load();
		return latitude;
	}

	@Override
	public double getLongitude() {
		load();
		return longitude;
	}

	public String getGPSCoordinates() {
		// Rounds to five decimals and puts latitude first, e.g. "59.32938, 18.06871".
		double lng = Util.round(getLongitude(), 5);
		double lat = Util.round(getLatitude(), 5);
		return lat + ", " + lng;
	}

	@Override
	public String getStreet() {
		load();
		return street;
	}

	@Override
	public String getPostal() {
		load();
		return code;
	}

	@Override
	public String getCity() {
		load();
		return city;
	}
	
	public String getPostalCity() {
		PostalCodeRegister.PostalCodeInfo info = PostalCodeRegister.get(getNation(), getPostal());
		// Uses the register's place name when the nation and postal code are known, otherwise the
		// stored city.
		return info != null  ? info.placeName : city; 
	}

	public String getPostalAdminArea1() {
		PostalCodeRegister.PostalCodeInfo info = PostalCodeRegister.get(getNation(), getPostal());
		return info != null  ? info.adminName1 : ""; 
	}

	public String getPostalAdminArea2() {
		PostalCodeRegister.PostalCodeInfo info = PostalCodeRegister.get(getNation(), getPostal());
		return info != null  ? info.adminName2 : "";
	}	
	
	
	
	
	@Override
	public Nation getNation() {
		load();
		return NationImpl.SQL.getEntity(nationId);
	}

	public int getNationId() {
		load();
		return nationId;
	}

	/**
	 * With create true and no image found, a new image is constructed and its id is stored both
	 * here and in the database.
	 */
	public EntityImage getImage(boolean create) {
		load();
		EntityImage image = EntityImageImpl.SQL.getEntity(imageId);
		if (image == null && create) {
			image = EntityFactory.construct(EntityImageImpl.class);
			imageId = image.getId();
			setAddressData.runQuery(entityId, "imageId", image.getId());
		}
		return image;
	}

	public GLatLng getGLatLng() {
		return new GLatLng(getLatitude(), getLongitude());
	}

	@Override
	public Entity getEntity() {
		if (clazz == null)
			return EntityFactory.get(entityId);
		return EntityFactory.get(entityId, clazz);
	}

	public int getEntityId() {
		return entityId;
	}

	public String getRegion() {

		// Reads the postal code field directly rather than through getPostal.
		return getRegion(this.code);
		
	}

	// Maps a Swedish postal code to a translated region name
	public static String getRegion(String code) {
		// Codes are three digits, an optional space and two digits, and the leading two digits
		// pick the region: "114 55" gives stockholm and "621 41" gives gotland. Null or any
		// unmatched code gives an empty string.
		if (code == null)
			return "";
		code = code.trim();
		if (code.matches("(1\\d|74|75|76)\\d\\s?\\d\\d"))
			return common.T.T("stockholm");
		else if (code.matches("2\\d\\d\\s?\\d\\d"))
			return common.T.T("skåne");
		else if (code.matches("3[012]\\d\\s?\\d\\d"))
			return common.T.T("halland");
		else if (code.matches("(3[3456789]|5[567])\\d\\s?\\d\\d"))
			return common.T.T("småland/blekinge");
		else if (code.matches("(4\\d|5[01234])\\d\\s?\\d\\d"))
			return common.T.T("göteborg");
		else if (code.matches("(58|59|6[0134])\\d\\s?\\d\\d"))
			return common.T.T("stockholm");
		else if (code.matches("62\\d\\s?\\d\\d"))
			return common.T.T("gotland");
		else if (code.matches("(6[5678]|7[0123])\\d\\s?\\d\\d"))
			return common.T.T("örebro/västerås");
		else if (code.matches("(7[789]|8\\d)\\d\\s?\\d\\d"))
			return common.T.T("mittnorrland");
		else if (code.matches("(9\\d)\\d\\s?\\d\\d"))
			return common.T.T("norrnorrland");
		return "";
	}

	public LatLng getLatLng() {
		return new LatLng(this.getLatitude(), this.getLongitude());
	}
}
