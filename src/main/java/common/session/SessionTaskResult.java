/*
 * Task result that carries one Session, possibly null, back from a session task to its caller.
 */
package common.session;

import common.task.TaskResult;

public class SessionTaskResult extends TaskResult {
	private static final long serialVersionUID = 8916285527466438445L;
	private Session session;
	public SessionTaskResult(Session session) {
		this.session = session;
	}
	public Session getSession() {
		return session;
	}
}
