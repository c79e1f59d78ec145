/*
 * Task by which a connection registers as a subserver for a given socket id. The webserver-domain
 * password copied at construction must equal the one PasswordManager returns when run executes.
 * Only then is that socket logged in through the listener as a subserver.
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
public class RegisterSubServerTask extends Task {
	private static final long serialVersionUID = 9173037959983735L;
	private String password;
	private int socketId;

	public RegisterSubServerTask(int socketId) {
		Password p = PasswordManager.get(PasswordManager.PasswordDomain.webserver);
		this.password = p.getPassword();
		this.socketId = socketId;
	}
	
	@Override
	public TaskResult run(TaskListener listener) throws Exception {
		Password p = PasswordManager.get(PasswordManager.PasswordDomain.webserver);
		if (!p.getPassword().equals(password))
			throw new RuntimeException("Wrong password! Not allowed to register as webserver");
		
		// The login targets the socket id given at construction, not one taken from the listener.
		listener.login(socketId, SocketThread.ClientTypes.subserver);
		return null;
	}
}
