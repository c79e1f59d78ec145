/*
 * Stores contact people for a location within a cup edition, each row holding a name, a title and
 * four phone numbers. Static queries fetch all contacts for an edition, or for an edition plus
 * location, ordered by id. construct creates a row through EntityFactory keyed by edition and
 * location, then writes name and title. The constructor copies every column from a DataSet,
 * getters return those copies and setters write through easySet. The phone accessors return either
 * one number by type or a pick across all four.
 */
package modules.common.impl;

import common.Util;
import common.cache.Cached;
import common.cache.Taints;
import common.name.Name;
import common.name.composite.CompositeName;

import db.DataSet;
import db.Query;

import java.util.List;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.iface.Location;
import modules.common.iface.LocationContactPerson;
import modules.cup.iface.Edition;
import modules.cup.impl.EditionImpl;

import renterio.location.LodgingContactControl;

@EntityTable("public.locationContactPersons")
public class LocationContactPersonImpl extends EntityImpl implements LocationContactPerson
{
	private static final long serialVersionUID = 8845748503224346078L;

	/**
	 * Parameters fill editionId and then locationId, matching the argument order used by
	 * getByLocation.
	 */
	@Cached(Taints.general)
	private static final Query query_byLocation = new Query(LocationContactPersonImpl.class,123123,"SELECT * FROM entityView_locationContactPersons WHERE editionId = %d AND locationId = %d ORDER BY id ASC");

	public static List<LocationContactPerson> getByLocation(Edition edition, Location location) {
		return query_byLocation.getEntities(LocationContactPerson.class, edition, location);
	}

	/**
	 * The entity is created from edition and location first; name and title are then written by
	 * two separate setter calls.
	 */
	public static LocationContactPerson construct(Edition edition, Location location, String name, String title) {

		LocationContactPersonImpl lcp = EntityFactory.construct(LocationContactPersonImpl.class, edition, location);
		lcp.setName(name);
		lcp.setTitle(title);

		return lcp;
	}


	/**
	 * Lists every contact of an edition regardless of location, lowest id first.
	 */
	@Cached(Taints.general)	private static final Query query_byEdition = new Query(LocationContactPersonImpl.class,1987,"SELECT * FROM entityView_locationContactPersons WHERE editionId = %d  ORDER BY id ASC");

	public static List<LocationContactPerson> getByEdition(Edition edition) {
		return query_byEdition.getEntities(LocationContactPerson.class, edition);
	}




	private int locationId;
	private int editionId;
	private String name;
	private String title;
	private String homePhone;
	private String workPhone;
	private String mobilePhone;
	private String otherPhone;

	public LocationContactPersonImpl(DataSet ds) {
			super(ds);

			locationId = ds.getInt("locationId");
			editionId = ds.getInt("editionId");
			name = ds.getString("name");
			title = ds.getString("title");
			homePhone = ds.getString("homePhone");
			workPhone = ds.getString("workPhone");
			mobilePhone  = ds.getString("mobilePhone");
			otherPhone = ds.getString("otherPhone");
	}

	/**
	 * Only the name goes into the composite name; title and phones are left out.
	 */
	public Name getName() {
			CompositeName n = new CompositeName();
			n.add("name",name);
			return n;
	}

	public String getNameString() { return name; }

	public void setName(String name) { easySet("name",name); }

		public Location getLocation() { return LocationImpl.SQL.getEntity(locationId); }
		public Edition getEdition() { return EditionImpl.SQL.getEntity(editionId); }

	public String getTitle() {
			return title;
	}

	public void setTitle(String title) {
		easySet("title",title);
	}

	public String getHomePhone() {
		return homePhone;
	}

	public String getWorkPhone() {
		return workPhone;
	}

	public String getMobilePhone() {
		return mobilePhone;
	}

	public String getOtherPhone() {
		return otherPhone;
	}

	/**
	 * All four numbers are written on every call, so each caller must pass the current values of
	 * the numbers it does not mean to change.
	 */
	public void setPhones(String home, String work, String mobile, String other) {
			easySet("homePhone", home);
			easySet("workPhone", work);
			easySet("mobilePhone", mobile);
			easySet("otherPhone", other);
	}

	/**
	 * Passes home, work, mobile and other to Util.coalesceString in that order, so a home number
	 * takes precedence over a work number when both are set.
	 */
	public String getPrimaryPhone() {
		return Util.coalesceString(homePhone, workPhone, mobilePhone, otherPhone);
	}

	/**
	 * Maps each enum constant to its field. A null type makes the switch throw
	 * NullPointerException instead of returning null.
	 */
	public String getPhone(LodgingContactControl.PhoneNumberTypes type) {
			switch (type) {
					case home: return homePhone;
					case work: return workPhone;
					case mobile: return mobilePhone;
					case other: return otherPhone;
			}
			return null;
	}

}
