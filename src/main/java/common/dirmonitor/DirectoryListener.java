/*
 * Callback that receives each DirectoryMonitor change event together with the affected file.
 */
package common.dirmonitor;

import java.io.File;

public interface DirectoryListener {
	public void handle(DirectoryMonitor.Event e, File file);
}
