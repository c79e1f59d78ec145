/*
 * Task that lists a folder's children through the shared FileManager and returns them in a
 * FileListResult.
 */
package common.ftp;

import common.task.Task;
import common.task.TaskListener;
import common.task.TaskResult;

public class GetFileListTask extends Task {
	private static final long serialVersionUID = 108918845344739461L;
	private FilePath path;
	
	public GetFileListTask(FilePath path) {
		this.path = path;
	}

	@Override
	public TaskResult run(TaskListener pl) throws Exception {
		return new FileListResult(FileManager.me().getChildren(path));
	}
}
