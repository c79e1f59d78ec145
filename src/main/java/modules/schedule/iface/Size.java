/*
 * A capability stored in public.capabilities that also provides a GeneralPath line shape and a
 * Color.
 */
package modules.schedule.iface;

import java.awt.Color;
import java.awt.geom.GeneralPath;

import modules.common.EntityTable;
import modules.common.iface.Capability;

@EntityTable("public.capabilities") public interface Size extends Capability
{
	public GeneralPath getLineShape();
	public Color getColor();
}
