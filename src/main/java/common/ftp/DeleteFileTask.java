/*
 * Task that deletes one file through the shared FileManager. It returns null because deletion
 * yields no result, and failures surface as the thrown exception.
 */
package common.ftp;

import common.task.Task;
import common.task.TaskListener;
import common.task.TaskResult;

public class DeleteFileTask extends Task {
	private static final long serialVersionUID = 7004040804576346861L;
	private FilePath path;
	
	public DeleteFileTask(FilePath path) {
		this.path = path;
	}

	@Override
	public TaskResult run(TaskListener pl) throws Exception {
		FileManager.me().remove(path);
		return null;
	}
}
