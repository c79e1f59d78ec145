/*
 * Declares a file attached to a Message: its name and MIME type, its content as a stream or a
 * Base64 string, and the entity it came from, by id or as an object.
 */
package modules.common.iface;

import java.io.InputStream;

import modules.common.iface.messages.Message;

public interface MessageAttachment extends Entity {
	public Message getMessage();
	public String getFilename();

	public InputStream getStream();
	public String getMimeType();
	public int getSourceEntityId();
	public Entity getSourceEntity();

	public String getBase64Content();
}
