package common.server;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the server's known sockets, those that logged in or registered, by their identifier.
 * Web-server sockets are also kept by WebServerMonitor, which gives their IPs.
 */
public class SocketMonitor {

	private static SocketMonitor instance;

	public static synchronized SocketMonitor me() {
		if (instance == null) {
			instance = new SocketMonitor();
		}
		return instance;
	}

	private Map<Long, SocketThread> sockets = new HashMap<Long, SocketThread>();

	private SocketMonitor() {

	}

	public void register(SocketThread socket, SocketThread.ClientTypes type) {
		synchronized (sockets) {
			sockets.put((long) socket.getIdentifier(), socket);
		}
		if (type == SocketThread.ClientTypes.webserver) {
			WebServerMonitor.me().registerWebServer(socket);
		}
	}

	public void unregister(SocketThread socket) {
		synchronized (sockets) {
			sockets.values().removeIf(s -> s == socket);
		}
		WebServerMonitor.me().unregisterWebServer(socket);
	}

	public SocketThread getSocket(long id) {
		synchronized (sockets) {
			return sockets.get(id);
		}
	}

	/**
	 * The IPs of the connected web servers.
	 */
	public List<String> getIPs() {
		return WebServerMonitor.me().getIPs();
	}

}
