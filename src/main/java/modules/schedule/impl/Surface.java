/*
 * Abstract base for capabilities whose feature is 'Surface'; each subclass supplies a display
 * color, an indoor flag, a name, and which other surfaces it accepts.
 */
package modules.schedule.impl;

import common.name.Name;
import common.name.composite.CompositeName;

import db.DataSet;
import db.Query;

import java.awt.Color;

import modules.common.EntityTable;
import modules.common.iface.Capability;
import modules.common.impl.CapabilityImpl;

@EntityTable("public.capabilities")
public abstract class Surface extends CapabilityImpl {

	public static final Query SQLAll = new Query(Surface.class, 0, "SELECT * FROM entityView_capabilities WHERE feature = 'Surface'");
	/**
	 * Selects the capabilities whose class column equals the single %d argument.
	 */
	public static final Query SQLByClass = new Query(Surface.class, 1, "SELECT * FROM entityView_capabilities WHERE class = %d");

	public Surface(DataSet rs) {
		super(rs);
	}

	/**
	 * Get color to display in.
	 */
	public abstract Color getColor();

	@Override
	public boolean supports(Capability capability) {
		// Only Surface arguments reach the typed check; null or any other capability gives false.
		if(capability instanceof Surface)
			return supports((Surface) capability);
		return false;
	}

	public abstract boolean supports(Surface surface);

	@Override
	public Name getName() {
		// Adds the subclass name and the indoor flag to the superclass name.
		CompositeName name = new CompositeName(super.getName());
		name.add("name", getNameString());
		name.add("indoors", isIndoors());
		return name;
	}

	protected abstract boolean isIndoors();

	protected abstract String getNameString();
}
