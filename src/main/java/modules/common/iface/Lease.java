/*
 * Declares a lease that binds a Device to a cup, edition and location until an end time, with
 * flags for live use and demo mode. Device.lease, getActiveLease and getLastLease hand out these
 * leases, and getDevice leads back to the device.
 */
package modules.common.iface;

import common.name.Name;

import java.util.Date;

import modules.cup.iface.Cup;
import modules.cup.iface.Edition;

public interface Lease extends Entity {

	public Device getDevice();

	public Cup getCup();
	public void setCup(Cup cup);

	public Edition getEdition();
	public void setEdition(Edition edition);

	public Name getName();

	public void setLocation(Location location);
	public Location getLocation();

	public Date getEndTime();
	public void setEndTime(Date endTime);

	public boolean useLive();
	public void setLive(boolean useLive);

	public boolean isDemo();
	public void setDemo(boolean demo);

	public void end();
}
