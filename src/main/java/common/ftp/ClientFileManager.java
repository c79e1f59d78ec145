package common.ftp;

import common.task.TaskManager;

import java.io.IOException;
import java.util.List;

/**
 * The file manager of the clients: every call runs as a file task on the server, whose
 * ServerFileManager does the storing.
 */
public class ClientFileManager extends FileManager {

	@Override
	public void save(FileData data, FilePath path) throws IOException {
		TaskManager.me().run(new FileTransferTask(data, path));
	}

	@Override
	public void remove(FilePath path) throws IOException {
		TaskManager.me().run(new DeleteFileTask(path));
	}

	@Override
	public FileData get(FilePath path) throws IOException {
		return (FileResult) TaskManager.me().run(new GetFileTask(path));
	}

	@Override
	public List<FilePath> getChildren(FilePath path) throws IOException {
		return ((FileListResult) TaskManager.me().run(new GetFileListTask(path))).getFiles();
	}

}
