/*
 * Outcome of a login attempt, as the login tasks build it: the matched user's id, or 0 when no
 * user was found, and whether authentication succeeded.
 */
package common.task.login;

import common.task.TaskResult;

public class LoginResult extends TaskResult {
	private static final long serialVersionUID = -6719378599134093739L;
	private int userId;
	private boolean result;

	public LoginResult(int userId, boolean result) {
		this.userId = userId;
		this.result = result;
	}

	public int getUserId() {
		return userId;
	}

	public boolean getResult() {
		return result;
	}
}
