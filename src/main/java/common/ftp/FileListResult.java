/*
 * Task result carrying the child paths of a folder, produced by GetFileListTask.
 */
package common.ftp;

import common.task.TaskResult;

import java.io.IOException;
import java.util.List;

public class FileListResult extends TaskResult {
	private static final long serialVersionUID = -4908020318087849474L;
	private List<FilePath> files;

	public FileListResult(List<FilePath> files) throws IOException {
		this.files = files;
	}
	
	public List<FilePath> getFiles() {
		return files;
	}
}
