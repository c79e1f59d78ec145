/*
 * Serializable task result that carries a single boolean value back to the caller.
 */
package common.task;

public class BooleanResult extends TaskResult {

	private static final long serialVersionUID = 5345845468292495906L;

	private boolean result;

	public BooleanResult(boolean result) {
		this.result = result;
	}

	public boolean getResult() {
		return result;
	}
}
