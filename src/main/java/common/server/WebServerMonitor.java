/*
 * Tracks the sockets of connected web servers in one lazily created shared instance. Registering a
 * socket, or removing one that was registered, clears the cache entries keyed by the webserver
 * taint, and getIPs lists each tracked socket's address.
 */
package common.server;

import common.cache.CacheKey;
import common.cache.CacheManager;
import common.cache.Taints;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 
 * Monitors the status of WebServers
 */
public class WebServerMonitor {

	private static WebServerMonitor instance;
	
	/**
	 * Synchronized so concurrent first calls create only one instance.
	 */
	public static synchronized WebServerMonitor me() {
		if (instance == null) {
			instance = new WebServerMonitor();
		}
		return instance;
	}

	/**
	 * A copy-on-write list, so getIPs can iterate while other threads register or unregister
	 * sockets; registering the same socket twice adds it twice.
	 */
	private List<SocketThread> webServerSockets = new CopyOnWriteArrayList<SocketThread>();
	
	private WebServerMonitor() {
		
	}
	
	public void registerWebServer(SocketThread socket) {
		webServerSockets.add(socket);
		CacheManager.me().clear(new CacheKey(Taints.webserver));
	}
	
	public void unregisterWebServer(SocketThread socket) {
		// The cache is cleared only when the socket was actually in the list.
		if (webServerSockets.remove(socket)) {
			CacheManager.me().clear(new CacheKey(Taints.webserver));
		}
	}

	public List<String> getIPs() {
		List<String> ips = new ArrayList<String>();
		for (SocketThread socket : webServerSockets) {
			ips.add(socket.getIP());
		}
		return ips;
	}

}
