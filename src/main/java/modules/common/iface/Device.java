/*
 * Declares a named device that is leased to cups and holds addresses keyed by
 * DeviceImpl.DeviceAdressType. It also judges request methods and URLs and keeps responses for
 * them.
 */
package modules.common.iface;

import common.name.Name;

import modules.common.impl.DeviceImpl;
import modules.cup.iface.Cup;

public interface Device extends Entity {
	public void setName(String name);
	public Name getName();
	
	/**
	 * getLastLease looks up a lease per Cup, and removeLeases drops the leases for a Cup.
	 */
	public Lease lease();
	public Lease getActiveLease();
	public Lease getLastLease(Cup cup);
	public void removeLeases(Cup cup);
	
	public void addAdress(DeviceImpl.DeviceAdressType type, String address);
	public void removeAdress(DeviceImpl.DeviceAdressType type);
	public String getAddress(DeviceImpl.DeviceAdressType type);
	public boolean hasAddress(DeviceImpl.DeviceAdressType type);
	
	/**
	 * setResponse takes a query, its response and a hash; getResponse is asked by URL.
	 */
	public boolean allowRequest(String method, String url);
	public String getResponse(String url);
	public void setResponse(String query, String response, String hash);
}
