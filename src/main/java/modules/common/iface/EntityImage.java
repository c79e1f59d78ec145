/*
 * Declares a stored image of type PNG, JPG or GIF. It can be read as bytes, a string or a stream,
 * and written from a file, a byte array or an output stream.
 */
package modules.common.iface;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

public interface EntityImage extends Entity {
	
	public enum ImageType{
		PNG,
		JPG,
		GIF,
		;
	}
	
	public ImageType getType();
	
	public byte[] getImage();
	public String getData();
	public InputStream getImageStream();

	public void setImage(File file,ImageType type);
	public void setImage(byte[] imgData,ImageType type);

	public OutputStream getImageOutputStream(ImageType type);

}
