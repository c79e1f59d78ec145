/*
 * Serializable task result carrying one long value back to the caller.
 */
package common.task;

public class LongResult extends TaskResult {

	private static final long serialVersionUID = 53458454292495906L;

	private long result;

	public LongResult(long result) {
		this.result = result;
	}

	public long getResult() {
		return result;
	}
}
