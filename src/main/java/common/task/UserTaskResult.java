/*
 * Result holding one serializable value; getResult casts it unchecked to the caller's expected
 * type, so a wrong type fails only where the value is assigned.
 */
package common.task;

import java.io.Serializable;

public class UserTaskResult extends TaskResult {
	private static final long serialVersionUID = -50066617571192L;
	private Serializable result;
	
	public UserTaskResult(Serializable result) {
		this.result = result;
	}
	
	@SuppressWarnings("unchecked")
	public <T extends Serializable> T getResult() {
		return (T)result;
	}
}
