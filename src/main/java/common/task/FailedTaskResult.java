/*
 * Result carrying a task's exception; assemble rewrites its stack trace so the server frames are
 * followed by the current client call stack.
 */
package common.task;

public class FailedTaskResult extends TaskResult {

	private static final long serialVersionUID = -65907621520758086L;


	private Exception exception;

	public FailedTaskResult(Exception e) {
		this.exception = e;
	}

	public Exception getException() {
		return exception;
	}

	@Override
	public String toString() {

		return id + ": " + exception;
	}

	@Override
	public void assemble() {
		// Join the server-side trace with the current client call stack
		StackTraceElement[] clientTrace = Thread.currentThread().getStackTrace();
		StackTraceElement[] serverTrace = exception.getStackTrace();
		// Drops the last two server frames and the first three client frames: a 10-frame server
		// trace and an 8-frame client trace give 8 + 5 = 13 frames.
		int serverStackLength = Math.max(0, serverTrace.length - 2);
		int clientStackLength = Math.max(0, clientTrace.length - 3);
		int traceLength = serverStackLength + clientStackLength;
		StackTraceElement[] trace = new StackTraceElement[traceLength];
		System.arraycopy(serverTrace, 0, trace, 0, serverStackLength);
		// Math.min keeps the copy's start index within bounds when the client stack is shorter
		// than three frames.
		System.arraycopy(clientTrace, Math.min(3, clientTrace.length), trace, serverStackLength, clientStackLength);

		exception.setStackTrace(trace);
	}

}
