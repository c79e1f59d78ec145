package common.ftp;

import common.task.Task;
import common.task.TaskListener;
import common.task.TaskResult;

public class GetFileTask extends Task {
	private static final long serialVersionUID = 8220453546576213525L;
	private FilePath path;
	
	public GetFileTask(FilePath path) {
		this.path = path;
	}
	
	@Override
	public TaskResult run(TaskListener pl) throws Exception {
		return new FileResult(FileManager.me().get(path));
	}
}
