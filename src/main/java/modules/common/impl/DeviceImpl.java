/*
 * Loads devices from the devices view, each with a name and a map of typed addresses read from a
 * PostgreSQL hstore column. Static queries find devices by address, by phone number, by cup or by
 * edition, and instance methods reach leases through the leases view. Address changes update the
 * in-memory map and the database row in the same call. Request handling calls database functions
 * and reads deviceLog, keyed by device id and request id.
 */
package modules.common.impl;

import common.cache.Cached;
import common.cache.NoCup;
import common.cache.Taint;
import common.cache.Taints;
import common.name.Name;
import common.name.composite.CompositeName;
import common.name.composite.NameHolder;

import db.DataSet;
import db.Query;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.iface.Device;
import modules.common.iface.Lease;
import modules.common.iface.Location;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;

@NoCup
@EntityTable("public.devices")
public class DeviceImpl extends EntityImpl implements Device {
	private static final long serialVersionUID = -3248354342082517143L;

	public static final Query SQL = new Query(DeviceImpl.class, 0,
			"SELECT * FROM entityView_devices WHERE id = %s");

/////// SELECT  ///////

	@NoCup
	private final static Query getLease = new Query(DeviceImpl.class,
			1199,
				"SELECT * FROM entityView_leases WHERE deviceId = %d AND \n"
				+ "\t\tkilled = 0 AND \t\n"
				+ "\t\t(endDate > extract(epoch from now())*1000 OR endDate IS NULL)\n"
				+ "\t ORDER BY COALESCE(endDate,extract(epoch from now())*1000) DESC LIMIT 1\n");


	/**
	 * Joins devices to leases; DISTINCT keeps each device once per cup no matter how many leases
	 * it has there.
	 */
	@NoCup
	public final static Query byCup = new Query(DeviceImpl.class, 4,
			"SELECT DISTINCT d.* "
		+ "FROM public.entityView_devices AS d, public.entityView_leases AS l "
		+ "\tWHERE l.cupId = %d AND l.deviceId = d.id");
	
	/**
	 * Returns every lease of a device in a cup, newest end date first; PostgreSQL sorts NULL
	 * endDate rows first in descending order, so an open-ended lease comes ahead of dated ones.
	 */
	@NoCup
	public final static Query getLeaseByCup = new Query(DeviceImpl.class, 5,
		"SELECT * FROM public.entityView_leases WHERE deviceId = %d "
		+ "\t\tAND cupId = %d " 
		+ "\t ORDER BY endDate DESC");


	/////// PROCEDURES ///////
	@Taint(Taints.log)
	public final static Query allowRequest = new Query(DeviceImpl.class, 6, "SELECT public.allowRequest(0,%d,'%s','%s')");


	@Cached(Taints.log)
	public final static Query getResponse = new Query(DeviceImpl.class, 7, "SELECT response FROM deviceLog WHERE deviceId = %d AND requestId = '%s'");


	@Taint(Taints.log)
	public final static Query setResponse = new Query(DeviceImpl.class, 8, "SELECT public.setDeviceResponse(0,%d,'%s','%s','%s')");

	@Taint(Taints.log)
	private final static Query query_addAddress = new Query(DeviceImpl.class, 9,
			"UPDATE devices SET addresses = addresses || hstore('%s=>%s') WHERE id = %d");
	
	@Taint(Taints.log)
	private final static Query query_removeAddress = new Query(DeviceImpl.class, 10,
			"UPDATE devices SET addresses = addresses - '%s'::text WHERE id = %d");
	
	private final static Query query_getByRfid = new Query(DeviceImpl.class, 13,
			"SELECT * FROM entityview_devices  WHERE addresses->'%s' = '%s'");
	
	private final static Query query_getByPhone =
			new Query(DeviceImpl.class, 11993, "SELECT * FROM entityview_devices  WHERE " +
			"replace(replace(addresses->'phoneNumber',' ',''),'-','') = '%s'");
	
	/**
	 * Has no DISTINCT, so a device with several leases in the edition appears once per lease.
	 */
	@NoCup
	private static Query query_getLeasedDevices = new Query(DeviceImpl.class, 14,
			"SELECT devices.* FROM entityview_devices AS devices, leases " +
			"WHERE  deviceid = devices.id AND leases.editionid = %d " +
			"ORDER BY locationid"
	);
	
	public static List<Device> getLeasedDevices(Edition ed) {
		return query_getLeasedDevices.getEntities(Device.class, ed);
	}

    /**
     * Counts distinct locations rather than devices: the last lease of each device in the
     * edition's cup adds its location to a set, and null locations are skipped. E.g. three
     * devices, two at one location and one with none, give 1.
     */
    public static int getPhoneCount(Edition e) {
        List<Device> devices = getLeasedDevices(e);
        Set<Location> arenas = new HashSet<Location>();

        for (Device d : devices) {
            if (d.getLastLease(e.getCup()).getLocation() != null) {
                arenas.add(d.getLastLease(e.getCup()).getLocation());
            }
        }

        return arenas.size();
    }
	
	/**
	 * The constant names are used verbatim as hstore keys in addresses.
	 */
	public static enum DeviceAdressType {
		phoneNumber,
		bluetoothAddress,
		rfid
	}
	
	public static Device byAddress(DeviceAdressType type, String address) {
		// The query matches the hstore entry under the type's name, so any address type works
		// here, e.g. rfid with a tag value.
		return (Device) DeviceImpl.query_getByRfid.getEntity(type, address);
	}

	/**
	 * Looks up a device by phone number; spaces and dashes in the stored number are ignored.
	 */
	public static Device byPhone(String address) {
	    // The argument itself is not stripped, so callers must pass digits without spaces or
	    // dashes to match.
	    return (Device)DeviceImpl.query_getByPhone.getEntity(address);
	}

	private String name;
	private Map<String, String> addresses;

	public DeviceImpl(DataSet rs) {
		super(rs);
		this.name = rs.getString("name");
		this.addresses = rs.getHstoreValues("addresses"); 
	}

	@Override
	public Name getName() {
		CompositeName compositeName = new CompositeName();
		compositeName.add("name", this.name);
		compositeName.add("id", id);
		// The anonymous Name reads the live addresses map, so keys added or removed later show up
		// in it.
		compositeName.add("address", new NameHolder() {
			@Override
			public Name get() {
				return new Name() {
					@Override
					public Iterator<String> iterator() {
						return DeviceImpl.this.addresses.keySet().iterator();
					}

					@Override
					public String get(String key) {
						return addresses.get(key);
					}
				
				};
			}
		});
		return compositeName;
	}

	@Override
	public void setName(String name) {
		if (!this.name.equals(name)) {
			this.name = name;
			set("public.devices", "name", name);
		}
	}


	@Override
	public Lease lease() {
		// The lease query keeps only unkilled leases whose endDate is null or in the future and
		// orders them by endDate with null treated as now, so a dated future lease wins over an
		// open-ended one; when none exists, a new lease for this device is constructed.
		Lease l = (Lease) getLease.getEntity(this);
		if(l == null) {
			l = EntityFactory.construct(LeaseImpl.class, this);
		}
		return l;
	}

	@Override
	public Lease getActiveLease() {
		return (Lease) getLease.getEntity(this);
	}

	@Override
	public Lease getLastLease(Cup cup) {
		return (Lease) getLeaseByCup.getEntity(this, cup);
	}

	@Override
	public void removeLeases(Cup cup) {
		// Removes every lease of this device in the cup, not only the latest one.
		for(Lease l : getLeaseByCup.getEntities(Lease.class, this, cup)) {
			l.remove();
		}
	}

	@Override
	public boolean allowRequest(String requestId, String request) {
		DataSet ds = allowRequest.runQuery(this, requestId, request);
		// next() positions on the single result row before its value is read, and only 1 counts as
		// allowed.
		ds.next();
		return ds.getInt() == 1;
	}

	@Override
	public String getResponse(String requestId) {
		DataSet ds = getResponse.runQuery(this, requestId);
		ds.next();
		return ds.getString();
	}

	@Override
	public void setResponse(String requestId, String status, String response) {
		setResponse.runQuery(this, requestId, status, response);
	}

	@Override
	public void addAdress(DeviceAdressType type, String address) {
		addresses.put(type.name(), address);
		// hstore || replaces an existing value under the same key, so adding a type twice keeps
		// only the newest address, matching what put does to the map.
		query_addAddress.executeQuery(type.name(), address, id);
	}

	@Override
	public void removeAdress(DeviceAdressType type) {
		addresses.remove(type.name());
		// Subtracting the key text deletes only that entry; removing an absent type leaves the row
		// unchanged.
		query_removeAddress.executeQuery(type.name(), id);
	}
	
	@Override
	public String getAddress(DeviceAdressType type) {
		return addresses.get(type.name());
	}

	@Override
	public boolean hasAddress(DeviceAdressType type) {
		return addresses.containsKey(type.name());
	}
}
