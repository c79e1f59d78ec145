/*
 * Device subtype stored in the same devices table, adding only the row constructor.
 */
package modules.common.impl;

import db.DataSet;

import modules.common.EntityTable;

@EntityTable("public.devices")
public class MobileImpl extends DeviceImpl{	
	public MobileImpl(DataSet rs) {
		super(rs);
	}
}
