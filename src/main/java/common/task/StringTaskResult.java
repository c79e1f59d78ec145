/*
 * Serializable task result carrying one string, such as the address returned by IpTask.
 */
package common.task;

public class StringTaskResult extends TaskResult {

	private static final long serialVersionUID = 7855877153728788483L;

	private String string;

	public StringTaskResult(String string) {
		this.string = string;
	}

	public String getString() {
		return string;
	}

}
