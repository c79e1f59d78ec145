/*
 * Wraps an input stream as file data: saveToStream copies it to an output stream in 1024-byte
 * chunks until end of stream, and reports each chunk to an optional progress listener whose total
 * is the stream's available() count at the start.
 */
package common.ftp;

import common.ProgressListener;
import common.T;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamFileData implements FileData {
	private InputStream is;
	private transient ProgressListener pl;

	public StreamFileData(InputStream is) {
		this.is = is;
	}

	public StreamFileData(InputStream is, ProgressListener pl) {
		this.is = is;
		this.pl = pl;
	}

	@Override
	public void saveToStream(OutputStream os) throws IOException {
		byte[] buffer = new byte[1024];
		if (pl != null)
			pl.begin(T.T("Hämtar fil"), T.T("Hämtar fil"), is.available());
		for (int numRead; (numRead = is.read(buffer)) != -1;) {
			os.write(buffer, 0, numRead);
			if (pl != null)
				pl.work(numRead);
		}
	}

	@Override
	public InputStream getStream() {
		return is;
	}
}
