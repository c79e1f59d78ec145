/*
 * Task that logs a client in from an existing session id: it looks the session up and succeeds
 * only if the session exists and carries a positive user id.
 */
package common.task.login;

import common.server.SocketThread;
import common.session.Session;
import common.session.SessionManager;
import common.task.MostlyHarmless;
import common.task.Task;
import common.task.TaskListener;
import common.task.TaskResult;

@MostlyHarmless
public class SessionLoginTask extends Task {
	private String sessionId;

	public SessionLoginTask(String sessionId) {
		this.sessionId = sessionId;
	}

	@Override
	public TaskResult run(TaskListener pl) throws Exception {
		Session session = SessionManager.me().getSession(sessionId);
		if (session != null) {
			int userId = session.getUserId();
			if (userId > 0) {
				pl.login(SocketThread.ClientTypes.client);
				return new LoginResult(userId, true);
			}
		}
		// A missing session, or a user id of 0 or less, gives id 0 and false without logging in.
		return new LoginResult(0,false);
	}

}
