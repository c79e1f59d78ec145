/*
 * Wraps a capability row whose feature column is parsed into the Feature enum; two capabilities
 * support each other when they name the same feature.
 */
package modules.common.impl;

import common.name.Name;
import common.name.NameImpl;

import db.DataSet;
import db.Query;

import modules.common.EntityTable;
import modules.common.iface.Capability;

@EntityTable("public.capabilities")
public class CapabilityImpl extends EntityImpl implements Capability{
	
	public final static Query SQL = new Query(CapabilityImpl.class, 1, "SELECT * FROM public.entityView_capabilities WHERE id = %d");
	
	private Feature feature;
	
	public CapabilityImpl(DataSet rs) {
		super(rs);
		// Enum valueOf throws IllegalArgumentException for a name that is not in Feature, so such
		// a row fails to load.
		feature = Feature.valueOf(rs.getString("feature"));
	}

	@Override
	public Name getName() {
		return new NameImpl("feature", feature.toString());
	}

	@Override
	public Feature getFeature() {
		return feature;
	}

	@Override
	public boolean supports(Capability capability) {
		return capability.getFeature().equals(feature);
	}

}
