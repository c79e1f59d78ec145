package common.server;

import common.log.Logga;
import common.task.Task;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;

/**
 * The task server: listens on a port and hands each connection to a SocketThread, whose tasks run
 * on the TaskMonitor's workers.
 */
public class Server {

	/**
	 * As many workers as the ConnectionHandler has connections.
	 */
	private static final int WORKER_COUNT = 32;

	private static ThreadLocal<SocketThread> runningSocket = new ThreadLocal<SocketThread>();

	boolean open;
	private KeyPair keyPair;
	private TaskMonitor taskMonitor;
	private ServerSocket serverSocket;

	public Server() {
		try {
			// The client sends its AES key RSA-encrypted in one 128-byte block, so the key is
			// RSA 1024.
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(1024);
			keyPair = generator.generateKeyPair();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Binds the port and returns; connections are accepted on a thread of their own, which keeps
	 * the JVM running.
	 */
	public void open(int port) throws IOException {
		serverSocket = new ServerSocket(port);
		open = true;
		taskMonitor = new TaskMonitor(this, WORKER_COUNT);
		Thread acceptThread = new Thread("ServerAcceptThread") {
			@Override
			public void run() {
				while (open) {
					try {
						Socket socket = serverSocket.accept();
						new SocketThread(Server.this, socket).start();
					} catch (IOException e) {
						Logga.Debug("Server", "Accept failed: " + e.getMessage());
					}
				}
			}
		};
		acceptThread.start();
		Logga.Debug("Server", "Listening on port " + port);
	}

	/**
	 * The key pair of the handshake: the client encrypts its session key with the public key.
	 */
	public KeyPair generateKeyPair() {
		return keyPair;
	}

	public void add(SocketThread thread, Task task) {
		taskMonitor.add(thread, task);
	}

	public void forcedUnlock(int socketId) {
		taskMonitor.forcedUnlock(socketId);
	}

	/**
	 * Called when a socket has logged in or registered as a web server, sub server or satellite.
	 */
	public void registerKnownSocket(SocketThread thread, SocketThread.ClientTypes type) {
		SocketMonitor.me().register(thread, type);
	}

	/**
	 * Called when a socket disconnects.
	 */
	public void remove(SocketThread thread) {
		SocketMonitor.me().unregister(thread);
	}

	public static void setRunningSocket(SocketThread thread) {
		runningSocket.set(thread);
	}

	public static void resetRunningSocket() {
		runningSocket.remove();
	}

	/**
	 * The socket whose task the current thread runs, or null outside a task.
	 */
	public static SocketThread getRunningSocket() {
		return runningSocket.get();
	}

}
