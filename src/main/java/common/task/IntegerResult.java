/*
 * Serializable task result carrying one int value, read with getInteger.
 */
package common.task;

public class IntegerResult extends TaskResult {

	private static final long serialVersionUID = 4158039492227389654L;

	private int result;

	public IntegerResult(int result) {
		this.result = result;
	}
	
	public int getInteger() {
		return result;
	}
}
