package common.ftp;

import common.task.Task;
import common.task.TaskListener;
import common.task.TaskResult;

import java.io.ByteArrayOutputStream;

public class GetFileTask extends Task {
	private static final long serialVersionUID = 8220453546576213525L;
	private FilePath path;
	
	public GetFileTask(FilePath path) {
		this.path = path;
	}
	
	@Override
	public TaskResult run(TaskListener pl) throws Exception {
		// The result travels to the client, so the file (a stream from ServerFileManager) is read whole here.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		FileManager.me().get(path).saveToStream(bytes);
		return new FileResult(new FileDataImpl(bytes.toByteArray()));
	}
}
