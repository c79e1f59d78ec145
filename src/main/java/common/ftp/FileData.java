/*
 * File contents that can be serialized, so they can travel inside tasks and task results.
 */
package common.ftp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

public interface FileData extends Serializable {
	public void saveToStream(OutputStream os) throws IOException;
	public InputStream getStream();
}
