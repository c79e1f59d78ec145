package modules.common.iface;

import common.ProgressListener;
import common.ftp.FileData;
import common.ftp.FilePath;
import common.name.Name;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * <h1>Version control</h1>
 * A version holds the jar/class and configuration files that make up a
 * release, so that clients can update or be rolled back to it.
 */
public interface Version extends Entity {
	
	public Name getName();

	/**
	 * Progress is reported through the listener. An IOException from publish must be handled or
	 * passed on by the caller.
	 */
	public void publish(ProgressListener listener) throws IOException;
	public boolean checkJarFile(File file);
	
	public void add(File file);
	public FileData get(FilePath path);
	public void remove(FilePath path);

	public List<FilePath> getPaths();
	
	public boolean isCommitted();
	
	public boolean isCheckpoint();
	public void setCheckpoint(boolean checkpoint);

}
