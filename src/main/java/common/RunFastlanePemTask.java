/*
 * Runs the fastlane pem command for a package as a task, writing the certificate as
 * <alphaname>.pem and reporting success by the process exit code.
 */
package common;

import common.task.FailedTaskResult;
import common.task.Task;
import common.task.TaskListener;
import common.task.TaskResult;

public class RunFastlanePemTask extends Task {

	private static final long serialVersionUID = 4070096461044839590L;
	private String packagename;
	private String alphaname;
	private static String password
	= PasswordManager.get(PasswordManager.PasswordDomain.fastlane).getPassword();

	public RunFastlanePemTask(String packagename, String alphaname) {
		this.packagename = packagename;
		this.alphaname = alphaname;	
	}

	@Override
	public TaskResult run(TaskListener listener) throws Exception {
		String cmd = String.format("fastlane pem -u app@mail.example -a %s -o %s.pem -e certs/%s", packagename, alphaname, alphaname);
		// The environment array holds only the password variable; the command string is split on
		// whitespace, so the names must not contain spaces.
		Process p = Runtime.getRuntime().exec(cmd, new String[] {String.format("FASTLANE_PASSWORD=%s", password)});
		// Draining output before waitFor keeps the process from blocking on a full pipe.
		Util.copyStream(p.getInputStream(), System.out);
		int res = p.waitFor();
		if (res == 0) {
			return new TaskResult();
		} else {
			return new FailedTaskResult(new RuntimeException("fastlane pem failed with exit code " + res));
		}
	}
}
