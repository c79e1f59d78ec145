package modules.common.impl;

import common.name.Name;
import common.name.composite.CompositeName;

import db.DataSet;

import java.util.Date;

import modules.common.EntityTable;
import modules.common.iface.Device;
import modules.common.iface.Lease;
import modules.common.iface.Location;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.impl.CupImpl;
import modules.cup.impl.EditionImpl;

@EntityTable("public.leases")
public class LeaseImpl extends EntityImpl implements Lease
{
		private static final long serialVersionUID = 686286427644666889L;

		private int cupId;
		private int editionId;
		private int subcupId;
		private int locationId;
		private long endDate;
		private int deviceId;
		private boolean live;
		private boolean demo;

		public LeaseImpl(DataSet rs)
		{
			super(rs);

			cupId = rs.getInt("cupId");
			editionId = rs.getInt("editionId");
			locationId = rs.getInt("locationId");
			endDate = rs.getLong("endDate");
			deviceId = rs.getInt("deviceId");
			live = rs.isTrue("live");
			demo = rs.isTrue("demo");
		}

		/**
		 * Cup of this lease.
		 */
		public Cup getCup() { return CupImpl.SQL.getEntity(cupId); }

		/**
		 * Edition of this lease.
		 */
		public Edition getEdition() { return EditionImpl.SQL.getEntity(editionId); }

		/**
		 * End time of the lease, or null if none is set.
		 */
		public Date getEndTime()
		{
			if (endDate==0)
				return null;

			return new Date(endDate);
		}

		/**
		 * Return the location for this lease
		 */
		public Location getLocation() { return LocationImpl.SQL.getEntity(locationId); }

		/**
		 * Sets the cup, only if none is set yet
		 */
		public void setCup(Cup cup) { if (cupId == 0) { cupId = cup.getId(); set("public.leases","cupId",cup.getId()); } }

		/**
		 * Sets the edition, only if none is set yet
		 */
		public void setEdition(Edition edition) { if (editionId == 0) { editionId = edition.getId(); set("public.leases","editionId",edition.getId()); } }

		/**
		 * Sets the end time, only if none is set yet
		 */
		public void setEndTime(Date date) { if (endDate == 0) { endDate = date.getTime(); set("public.leases","endDate",date.getTime()); } }

		/**
		 * Set the associated location
		 */
		public void setLocation(Location l) {
			easySet("locationId",l);
		}

		/**
		 * Ends a lease
		 */
		public void end()
		{
			set("public.leases","killed",true);
		}

		/**
		 * Return the device this lease is associated with
		 */
		public Device getDevice() { return DeviceImpl.SQL.getEntity(deviceId); }

		/**
		 * Set whether or not this lease is "Live"
		 */
		public void setLive(boolean live) {
			if (live != this.live) {
				this.live = live;
				set("public.leases","live",live);
			}
		}

		/**
		 * Whether this lease is live
		 */
		public boolean useLive() {
			return live;
		}

		public Name getName() { return new CompositeName(); }

		public boolean isDemo() { return demo; }

		public void setDemo(boolean demo) {
				if (this.demo != demo) {
						this.demo = demo;
						set("public.leases","demo",demo);
				}
		}
}
