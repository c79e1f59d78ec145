/*
 * Labels FilePath elements with their file name and, when showImages is on, an image. getImage
 * first tries to load the file itself as an image through FileManager and caches the result per
 * path. If that throws, it falls back to the system program icon for the file's extension, cached
 * per extension. All cached images are disposed together with the given control.
 */
package renterio.providers.label;

import common.ftp.FileData;
import common.ftp.FileManager;
import common.ftp.FilePath;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

public class FileLabelProvider extends StandardLabelProvider {

	private Map<String, Image> images = new HashMap<String, Image>();
	private Map<FilePath, Image> fileImages = new HashMap<FilePath, Image>();
	private boolean showImages;

	public FileLabelProvider(Control c, boolean showImages) {
		this.showImages = showImages;
		c.addDisposeListener(new DisposeListener() {

			@Override
			public void widgetDisposed(DisposeEvent arg0) {
				for (Image image : images.values()) {
					image.dispose();
				}
				for (Image image : fileImages.values()) {
					image.dispose();
				}
			}
		});
	}

	public Image getImage(Object object) {
		if (!showImages)
			return null;

		FilePath path = (FilePath) object;
		try {
			Image image = fileImages.get(path);
			// A cached image is reused unless it has been disposed, in which case the file is read
			// again.
			if (image != null && !image.isDisposed())
				return image;
			FileData data = FileManager.me().get(path);
			InputStream in = data.getStream();
			try {
				image = new Image(Display.getCurrent(), in);
				fileImages.put(path, image);
			} finally {
				// The stream is closed even when decoding fails, and the failure then falls
				// through to the icon lookup below.
				in.close();
			}
			return image;

		} catch (Exception e) {
			String filename = path.getFilename();
			// Example: "report.pdf" gives index 6 and type "pdf", while a name with no dot gets no
			// image.
			int index = filename.lastIndexOf('.');
			if (index == -1)
				return null;
			String fileType = filename.substring(index + 1, filename.length());
			if (images.containsKey(fileType) && !images.get(fileType).isDisposed())
				return images.get(fileType);

			Program p = Program.findProgram(fileType);
			if (p != null){
				// Each icon Image is created once per extension and is owned by this provider
				// until the control is disposed.
				images.put(fileType, new Image(Display.getCurrent(),p.getImageData()));
				return images.get(fileType);
			}
			return null;
		}
	}

	@Override
	public String getText(Object object) {
		FilePath path = (FilePath) object;
		return path.getFilename();
	}

}
