/*
 * Result that carries no value; Task.KEEP_OPEN is one shared instance of it.
 */
package common.task;

public class NullResult extends TaskResult {

	private static final long serialVersionUID = 6393526131959830764L;

	public NullResult() {
	}
}
