/*
 * Serializable task result wrapping a single Entity that is returned to the caller.
 */
package common.task;

import modules.common.iface.Entity;

public class EntityResult extends TaskResult {

	private static final long serialVersionUID = -5006296610647571192L;

	private Entity result;

	public EntityResult(Entity result) {
		this.result = result;
	}

	public Entity getResult() {
		return result;
	}
}
