/*
 * Holds a file's whole content in memory as a byte array. It serves the content by writing it to a
 * stream or by opening a fresh stream over it.
 */
package common.ftp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileDataImpl implements FileData {
	private static final long serialVersionUID = -2371198173952540416L;
	private byte[] bytes;
	
	public FileDataImpl(byte[] bytes) {
		this.bytes = bytes;
	}
	
	public FileDataImpl(File file) throws IOException {
		FileInputStream is = new FileInputStream(file);
		// available() only sizes the buffer; the loop still reads to end of stream, so a low
		// estimate merely lets the buffer grow.
		int size = is.available();
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(size);
		byte[] chunk = new byte[8192];
		int n;
		while ((n = is.read(chunk)) != -1) {
			buffer.write(chunk, 0, n);
		}
		bytes = buffer.toByteArray();
		is.close();
	}
	
	public FileDataImpl() {
		this(new byte[0]);
	}
	
	@Override
	public void saveToStream(OutputStream os) throws IOException {
		// The stream is flushed but left open for the caller to close.
		os.write(bytes);
		os.flush();
	}

	@Override
	public InputStream getStream() {
		// Each call returns a new stream, so the same content can be read more than once.
		return new ByteArrayInputStream(bytes);
	}

}
