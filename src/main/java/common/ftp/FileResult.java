/*
 * Task result that carries file contents back to the caller, forwarding both FileData methods to
 * the wrapped data.
 */
package common.ftp;

import common.task.TaskResult;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileResult extends TaskResult implements FileData {
	private static final long serialVersionUID = -5198533410573100043L;
	private FileData data;
	
	public FileResult(FileData data) throws IOException {
		this.data = data;
	}

	@Override
	public void saveToStream(OutputStream stream) throws IOException {
		data.saveToStream(stream);
	}

	@Override
	public InputStream getStream() {
		return data.getStream();
	}

}
