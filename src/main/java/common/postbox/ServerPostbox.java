/*
 * Server postbox that keeps listeners keyed by socket identifier, or by this postbox's random id
 * when no socket thread is running. Each send is delivered on a fresh daemon thread. An empty
 * target list broadcasts to every other key. Otherwise the named targets are served first, then
 * subserver sockets that were not named. A listener that throws anything other than
 * ClassCastException is removed.
 */
package common.postbox;

import common.log.Logga;
import common.server.Server;
import common.server.SocketMonitor;
import common.server.SocketThread;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The implementation of the Postbox on the server. 
 * Contains the logic to catch posts from the running socket and deliver them to the correct listeners.
 */
public class ServerPostbox extends Postbox {

	/**
	 * Guarded by synchronizing on the map itself. Its lists are shared with the per-send copies
	 * below, so removals there change this map's lists.
	 */
	private Map<Long, List<PostboxListener<?>>> listeners = new HashMap<Long, List<PostboxListener<?>>>();
	
	/**
	 * Random value in 0..Integer.MAX_VALUE-1 that stands for the server itself when no socket
	 * thread is making the call.
	 */
	public final int id = (int)(Math.random()*Integer.MAX_VALUE);
	
	public ServerPostbox() {
		super();
		Logga.Debug("ServerPostbox", "ServerPostBox has id "+id);
	}
	
	@Override
	public void listen(PostboxListener<?> listener) {
		SocketThread thread = Server.getRunningSocket();
		// Calls from outside a socket thread register under this postbox's id.
		long socketId = (thread==null? id : thread.getIdentifier());
		synchronized(listeners) {
			if (!listeners.containsKey(socketId)) {
				listeners.put(socketId, new ArrayList<PostboxListener<?>>());
			}
			listeners.get(socketId).add(listener);
		}
	}
	

	@Override
	public void send(Serializable post,String message, long... socketIds) {
		SocketThread thread = Server.getRunningSocket();
		// Outside a socket thread, the sender is reported as this postbox's id, with IP localhost.
		long socketId = (thread==null? id : thread.getIdentifier());
		String ip = (thread == null ? "localhost": thread.getIP());
		send(post, socketId, ip, message, socketIds);
	}
	
	@Override
	public void send(final Serializable post, final long socketId, final String ip, final String message, final long... tos) {
		SocketThread thread = Server.getRunningSocket();
		// backId is the socket making this call, or 0 outside one. Every delivery skips it, so a
		// post does not come back to its origin.
		final long backId = (thread==null? 0 : thread.getIdentifier());
		
		// Dispatch in a new daemon thread
		new Thread("ServerPostboxDeliverThread(tmp)") {
			public void start() {setDaemon(true);super.start();};
			public void run() {
				// An empty tos means broadcast. Every key except backId and socketId receives the
				// post, and listeners get no receiver list.
				if(tos.length==0) {
					// No receivers given: deliver to all listeners
					HashMap<Long, List<PostboxListener<?>>> copy = new HashMap<Long, List<PostboxListener<?>>>();
					synchronized(listeners) {
						copy.putAll(listeners);
					}
					for(long id:copy.keySet()) {
						// Do not send to itself or sender!
						if(id!=backId && id!=socketId) {
							// Count ClassCastExceptions
							int nrClassCastException = 0;
							ClassCastException classCastException = null;
							List<PostboxListener> list;
							synchronized(listeners) { // Clone to avoid CconcurrentModificationException-problems!!
								// copy is shallow, so copy.get(id) is the live list. The listener
								// list is therefore cloned under the lock before iterating, and
								// the removal below edits listeners itself.
								list = new ArrayList<PostboxListener>(copy.get(id));
							}
							for(PostboxListener listener:list) {
								try {
									listener.handle(post,message,socketId,ip);
								} catch(ClassCastException e) {
									// Keep track....
									nrClassCastException++;
									classCastException = e;
								} catch(Exception e) {
									// ClassCastException only means the listener expects another
									// post type. Any other exception drops the listener
									// permanently.
									Logga.Debug("Postbox", "Removing postbox listener due to:"+e.getMessage());
									synchronized(listeners) {
										copy.get(id).remove(listener);
									}
								}
							}
						}
					}
				} else {
					// Send to all listeners that have id of given sockets
					HashMap<Long, List<PostboxListener<?>>> copy = new HashMap<Long, List<PostboxListener<?>>>();
					synchronized(listeners) { // Clone to avoid CconcurrentModificationException-problems!!
						copy.putAll(listeners);
					}	
					// Starts with every known key. Targeted ids are removed as they are served, so
					// only ids not named in tos remain for the subserver pass.
					List<Long> _socketIds = null;
					synchronized(listeners) {
						// Make an array-list out of the known socketIds
						_socketIds = new ArrayList<Long>(copy.keySet());
					}
					for(int i=0;i<tos.length;i++) {
						long id = tos[i];
						boolean containsKey = false;
						synchronized(listeners) {
							containsKey = copy.containsKey(id);
						}
						// Only backId is skipped here, not socketId, so a sender listed in tos
						// receives its own post. An id repeated in tos is served again on each
						// occurrence.
						if(backId!=id && containsKey) { 
							List<PostboxListener<?>> list;
							synchronized(listeners) { // Clone to avoid ConcurrentModificationException-problems!!
								list = new ArrayList<PostboxListener<?>>(copy.get(id));
							}
							for(PostboxListener listener:list) {
								try {
									listener.handle(post,message,socketId,ip,tos);
								} catch(ClassCastException e) {
									
								} catch(Exception e) {
									Logga.Debug("Postbox", "Removing postbox listener due to:"+e.getMessage());
									synchronized(listeners) {
										copy.get(id).remove(listener);
									}
								}
							}
							// remove once
							_socketIds.remove(id);
						}
					}
					
					// Send to sockets without explicit socketId-assignment, only
					// if the socket belongs to a subserver.
					for(long id:_socketIds) {
						// Sockets not named in tos still receive the post if SocketMonitor reports
						// them as subserver clients, excluding the origin and the sender. Ids
						// unknown to SocketMonitor are skipped.
						SocketThread st = SocketMonitor.me().getSocket(id);
						if(id!=backId && id!=socketId && st!=null && st.getClientType()==SocketThread.ClientTypes.subserver) {
							List<PostboxListener<?>> list;
							synchronized(listeners) {
								list = new ArrayList<PostboxListener<?>>(copy.get(id));
							}
							for(PostboxListener listener:list) {
								try {
									listener.handle(post,message,socketId,ip,tos);
								} catch(ClassCastException e) {
									
								} catch(Exception e) {
									Logga.Debug("Postbox", "Removing postbox listener due to:"+e.getMessage());
									synchronized(listeners) {
										copy.get(id).remove(listener);
									}
								}
							}
						}
					}
				}
			}
		}.start();
	}
	
	@Override
	public void printStatus() {
		String string = "Listeners:\n";
		synchronized (listeners) {
			// Reads under the same lock used for writes, so the listing is consistent.
			for(long id:listeners.keySet()) {
				string += "   * "+id+": "+listeners.get(id)+"\n";
			}
		}
		Logga.Debug("Postbox", string);
	}


}
