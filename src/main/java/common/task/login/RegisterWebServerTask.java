/*
 * Task that logs in through its listener as a webserver. The webserver-domain password captured at
 * construction travels with the serialized task. It must equal the one read when run executes, or
 * run throws before any login.
 */
package common.task.login;

import common.Password;
import common.PasswordManager;
import common.server.SocketThread;
import common.task.MostlyHarmless;
import common.task.Task;
import common.task.TaskListener;
import common.task.TaskResult;

@MostlyHarmless
public class RegisterWebServerTask extends Task {
	private static final long serialVersionUID = 9173039795998613735L;
	private String password;

	public RegisterWebServerTask() {
		Password p = PasswordManager.get(PasswordManager.PasswordDomain.webserver);
		password = p.getPassword();
	}
	
	@Override
	public TaskResult run(TaskListener listener) throws Exception {
		Password p = PasswordManager.get(PasswordManager.PasswordDomain.webserver);
		if (!p.getPassword().equals(password))
			throw new RuntimeException("Wrong password! Not allowed to register as webserver");
		
		listener.login(SocketThread.ClientTypes.webserver);
		return null;
	}
}
