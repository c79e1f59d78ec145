/*
 * Abstract per-VM postbox. me() lazily obtains the concrete instance from the Context, registers a
 * built-in listener that answers PING posts, and returns the same instance on every later call.
 */
package common.postbox;

import common.context.Context;
import common.log.Logga;

import java.io.Serializable;

public abstract class Postbox {
	
	private static Postbox instance;
	
	/**
	 * Returns instance of the Postbox for the current VM.
	 */
	public static synchronized Postbox me() {
		// Synchronized so that concurrent first calls create the instance and register the PING
		// listener only once.
		if (instance == null) {
			instance = Context.getContext().getPostbox();
			instance.listen(new PostboxListener<String>() {
				public void handle(String post,String message,long socketId,String ip,long... socketIds) {
					Logga.Debug("MainPostbox", message+" "+ip+"["+socketId+"]: \n\t"+post);
					if(message.equals("PING")) {
						// Sends the same post back to the sender's socket, with message REPLY.
						me().send(post,"REPLY", socketId);
					}
				}
			});
			Logga.Debug("Postbox", "Opened Postbox: "+instance.getClass().getName());
		}
		return instance;
	}
	
	/**
	 * Does nothing by default; ServerPostbox overrides it to log its listeners.
	 */
	public void printStatus() {}
	public abstract void listen(PostboxListener<?> l);
	public abstract void send(Serializable post,String message,long... tos);
	public abstract void send(Serializable post,long senderSocketId,String senderIP, String message,long... socketIds);
}
