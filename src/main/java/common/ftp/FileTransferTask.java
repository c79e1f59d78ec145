/*
 * Task that uploads one FileData to a FilePath through the shared FileManager. It returns null on
 * success and throws on failure; both fields are serialized with the task.
 */
package common.ftp;

import common.task.LongRunning;
import common.task.Task;
import common.task.TaskListener;
import common.task.TaskResult;

import java.io.IOException;

@LongRunning(25 * 60 * 1000)
public final class FileTransferTask extends Task {
	private static final long serialVersionUID = -6843745667429499470L;
	private FileData data;
	private FilePath path;
	
	public FileTransferTask(FileData data, FilePath path) throws IOException {
		super();
		this.path = path;
		this.data = data;
	}
	@Override
	public TaskResult run(TaskListener pl) throws Exception {
		FileManager.me().save(data, path);
		return null;
	}
}
