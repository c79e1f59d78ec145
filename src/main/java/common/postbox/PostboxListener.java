package common.postbox;

import java.io.Serializable;

/**
 * Type arguments are not checked. A post of the wrong type shows up as a ClassCastException, which
 * both postboxes ignore.
 */
public interface PostboxListener<T extends Serializable> {
	/**
	 * Called when the PostboxListener recieves a post.
	 * @param post Payload
	 * @param message Header
	 * @param socketId Sender
	 * @param ip Sender IP
	 * @param socketIds Recievers...
	 */
	public void handle(T post,String message,long socketId,String ip,long... socketIds);
}
