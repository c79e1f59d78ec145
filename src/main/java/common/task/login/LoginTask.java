/*
 * Task that checks a username and password: it looks up the user, asks UserCupManager to test the
 * password, and on success logs the connection in through the listener as a client.
 */
package common.task.login;

import common.server.SocketThread;
import common.task.MostlyHarmless;
import common.task.Task;
import common.task.TaskListener;
import common.task.TaskResult;

import modules.common.iface.User;
import modules.common.impl.UserImpl;
import modules.cup.usercup.UserCupManager;

@MostlyHarmless
public class LoginTask extends Task {
	private static final long serialVersionUID = 1495954858539165181L;
	private String username;
	private String password;

	public LoginTask(String username, String password) {
		this.username = username;
		this.password = password;
	}

	@Override
	public TaskResult run(TaskListener pl) throws Exception {
		User u = UserImpl.getUser(username);
		// An unknown user gives id 0 and false without testing the password.
		if (u == null) return new LoginResult(0, false);
		boolean result = UserCupManager.me().testPassword(username, password);
		if (result) pl.login(SocketThread.ClientTypes.client);
		// A wrong password still returns the real user id, with result false.
		return new LoginResult(u.getId(), result);
	}

}
