/*
 * Base contract for the entity interfaces: an int id, comparison with another Entity, removal, and
 * settings by string or enum key.
 */
package modules.common.iface;

import java.io.Serializable;

public interface Entity  extends Serializable{
	public int getId();
	
	public boolean equals(Entity entity);

	public void remove();

	public Setting getSetting(String msg);
	public Setting getSetting(Enum setting);

}
