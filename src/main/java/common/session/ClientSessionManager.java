/*
 * Implements session management by wrapping each operation in a task and handing it to a
 * TaskManager to run. Each task's run method in turn calls SessionManager.me(). Lookup and
 * creation cast the returned result to SessionTaskResult to extract the session. Removal and
 * updates discard the result.
 */
package common.session;

import common.task.TaskManager;

public class ClientSessionManager extends SessionManager {
	private TaskManager manager;
	
	public ClientSessionManager() {}
	public ClientSessionManager(TaskManager manager) {
		this.manager = manager;
	}

	/**
	 * Falls back to TaskManager.me() when no manager was given, resolving it again on every call
	 * rather than caching it.
	 */
	private TaskManager get() {
		if ( manager == null ) {
			return TaskManager.me();
		} else {
			return manager;
		}
	}

	@Override
	public Session getSession(String id) {
		SessionTaskResult result = (SessionTaskResult) get().run(new GetSessionTask(id));
		return result.getSession();
	}

	@Override
	public Session newSession() {
		SessionTaskResult result = (SessionTaskResult) get().run(new NewSessionTask());
		return result.getSession();
	}

	@Override
	public void remove(Session session) {
		get().run(new RemoveSessionObjectTask(session));
	}

	@Override
	public void update(String sessionId, String field, int value) {
		get().run(new UpdateSessionObjectTask(sessionId, field, value));
	}

}
