/*
 * Lists the children of a FilePath input through the FileManager singleton; a null input gives an
 * empty array, and so does an IOException, which is first logged through Logga.Crash.
 */
package renterio.providers.content;

import common.ftp.FileManager;
import common.ftp.FilePath;
import common.log.Logga;

import java.io.IOException;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class FileProvider implements IStructuredContentProvider {
	@Override
	public Object[] getElements(Object input) {
		if (input == null) {
			return new Object[0];
		}
		try {
			return FileManager.me().getChildren((FilePath) input).toArray();
		} catch (IOException e) {
			Logga.Crash(e);
			return new Object[0];
		}
	}

	@Override
	public void dispose() {}

	@Override
	public void inputChanged(Viewer viewer, Object arg1, Object newInput) {}
}
