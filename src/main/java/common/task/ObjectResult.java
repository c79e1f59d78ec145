/*
 * Result holding any Serializable value. getResult casts it unchecked to the caller's expected
 * type, so a type mismatch fails where the value is used.
 */
package common.task;

import java.io.Serializable;

public class ObjectResult extends TaskResult {

	private static final long serialVersionUID = -5006296617571192L;

	private Serializable result;

	public ObjectResult(Serializable result) {
		this.result = result;
	}

	public <T extends Serializable> T getResult() {
		return (T) result;
	}
}
