/*
 * Serves one connected peer on its own thread, with the Server doing the actual work. run sets a
 * class loader, then does a key exchange: it sends a fresh RSA public key and receives an
 * RSA-encrypted AES key. It then loops reading an int request id and a sealed Task, and hands each
 * task to Server.add. Results go the other way: writeResult queues them in the WriteMonitor, and
 * the daemon WriteThread seals them with the AES cipher and writes them to the object stream.
 * Until login is called, only tasks whose class carries MostlyHarmless are passed on unchanged.
 */
package common.server;

import common.client.Client;
import common.log.Logga;
import common.task.FailedTask;
import common.task.FailedTaskResult;
import common.task.MostlyHarmless;
import common.task.Task;
import common.task.TaskResult;

import db.task.RunQueryTask;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SealedObject;
import javax.crypto.spec.SecretKeySpec;

/**
 * Takes care of the serverside logic of a connection with a client. Keeps track
 * of the user, the thread that is executing the task, sends and retrives the
 * data from the socket.
 * 
 */
public class SocketThread extends Thread {

	public enum ClientTypes {
		client, webserver, subserver, satellite

	};

	/**
	 * Random starting id in the range 0 to Integer.MAX_VALUE - 1, used in the thread name and logs
	 * and passed to Server.forcedUnlock; login(int, ClientTypes) can replace it.
	 */
	int id = (int) (Math.random() * Integer.MAX_VALUE);

	private Socket socket;
	private ObjectInputStream in;
	private ObjectOutputStream out;
	private ClassLoader loader;

	/**
	 * Holds the RSA cipher during the handshake and is then replaced by the AES cipher that
	 * unseals incoming tasks.
	 */
	private Cipher decrypt;
	private Cipher encrypt;
	/**
	 * Gates which tasks run: false until one of the login methods is called.
	 */
	private boolean identified;
	private Server server;
	private ClientTypes clientType;
	/**
	 * Both timestamps are only read by toString; lastRequestTime stays 0 until the first task
	 * arrives.
	 */
	private long connectTime;
	private long lastRequestTime;

	public SocketThread(Server server, Socket socket) throws IOException {
		setName("SocketThread-" + id);
		this.server = server;
		this.socket = socket;
		Logga.Debug("Server", "Client connected from " + socket.getInetAddress()
				+ " (id: " + id + ")");
		connectTime = System.currentTimeMillis();
		// Created here rather than in run so the finally block in run can close it even when the
		// handshake fails.
		writeMonitor = new WriteMonitor();
	}

	/**
	 * Get's called before the socket is used
	 * 
	 * @throws IOException
	 */
	private void init() throws IOException {
		try {
			// The loader points at a "classes" directory relative to the working directory and
			// becomes this thread's context loader; a malformed URL is only printed and run
			// continues.
			URL url = new File("classes").toURI().toURL();
			loader = new URLClassLoader(new URL[] { url });
			Thread.currentThread().setContextClassLoader(loader);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called when the socket is connected, sets up the I/O streams and prepares
	 * the proper key etc.
	 * 
	 * @throws IOException
	 */
	private void handshake() throws IOException, NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidKeyException, ClassNotFoundException,
			IllegalBlockSizeException, BadPaddingException,
			InvalidKeySpecException {
		Logga.Debug("Server", "Handshake initiated (id: " + id + ")");
		// Generate the public/private keys for handshake
		KeyPair kp = server.generateKeyPair();
		PublicKey key_public = kp.getPublic();
		PrivateKey key_private = kp.getPrivate();

		// Open streams, would be nice to make this quicker.
		InputStream is = socket.getInputStream();
		OutputStream os = socket.getOutputStream();
		// The object output stream is opened and the public key sent before any input is read. The
		// input side stays a raw stream until the key bytes are read, because the
		// ObjectInputStream constructor reads a stream header.
		out = new ObjectOutputStream(os);
		out.writeObject(key_public);

		// One RSA block for a 1024-bit key is 128 bytes; only the length bytes actually returned
		// by this single read are decrypted.
		byte[] bytes = new byte[128]; // 1024 bits
		int length = is.read(bytes);

		decrypt = Cipher.getInstance("RSA");
		decrypt.init(Cipher.DECRYPT_MODE, key_private);
		byte[] password;

		// The decrypted bytes become the AES key used by both ciphers below.
		password = decrypt.doFinal(bytes, 0, length);
		SecretKeySpec spec = new SecretKeySpec(password, "AES");

		Logga.Debug("Server", "Opening streams (id: " + id + ")");
		// Separate cipher objects per direction: encrypt is used only by WriteThread, decrypt only
		// by the reading loop in run.
		encrypt = Cipher.getInstance("AES");
		encrypt.init(Cipher.ENCRYPT_MODE, spec);
		decrypt = Cipher.getInstance("AES");
		decrypt.init(Cipher.DECRYPT_MODE, spec);
		in = new ObjectInputStream(is);
		Logga.Debug("Server", "Handshake finished (id: " + id + ")");

	}

	@Override
	public void run() {
		try {
			init();
			handshake();
			// Started only after the handshake because the writer needs out and encrypt to be set.
			WriteThread thread = new WriteThread();
			thread.start();

			while (!socket.isClosed()) {
				// This local id shadows the field: it is the request id sent by the peer, while
				// this.id is the socket's id. Any number of PING values may come before a real id,
				// and they are only logged.
				int id = Client.PING;
				while (id == Client.PING) {
					id = in.readInt(); // Wait for task id
					if (id == Client.PING) {
						Logga.Debug("Ping", "Server Ping! (socketId:"
								+ this.id + ")");
					}
				}

				try {
					SealedObject so = (SealedObject) in.readObject();
					Task task = (Task) so.getObject(decrypt);
					if (!(task instanceof RunQueryTask)) {
						Logga.Debug("Server", "Received " + task
								+ " from socket (id: " + this.id + ")");
					}
					lastRequestTime = System.currentTimeMillis();
					// Rejected tasks are replaced by a FailedTask that carries the request id and
					// goes through the same server.add path as an allowed task.
					if (identified) {
						server.add(this, task);
					} else {
						if (task.getClass().isAnnotationPresent(
								MostlyHarmless.class)) {
							Logga.Debug("Server", "Running Mostly Harmless, "
									+ task + "  (id: " + this.id + ")");
							server.add(this, task);
						} else {
							Logga.Debug("Server", "Permissions violated with "
									+ task + "  (id: " + this.id + ")");
							server.add(
									this,
									new FailedTask(
											id,
											new RuntimeException(
													"You do not have the permission to run "
															+ task)));
						}
					}

				} catch (ObjectStreamException e) {
					Logga.Debug("Server", "Faulty objectstream, "
							+ e.getMessage() + " with id: " + id
							+ ", received from socket (id: " + this.id + ")");
					FailedTask task = new FailedTask(id, e);
					server.add(this, task);
				} catch (ClassNotFoundException e) {
					Logga.Debug("Server", "Unknown task, " + e.getMessage()
							+ " with id: " + id
							+ ", received from socket (id: " + this.id + ")");
					FailedTask task = new FailedTask(id, e);
					server.add(this, task);
				}
			}
		} catch (SocketException e) {
			Logga.Debug("Server", "Socketexception: " + e.getMessage());
		} catch (Exception e) {
			Logga.Crash(e);
		} finally {
			try {
				server.remove(this);
				Logga.Debug("Server", "Client disconnected (id: " + this.id
						+ ")");
				// Releases any lock the Server holds for this socket id, without needing the
				// thread that took the lock.
				server.forcedUnlock(this.id); // XXX: Or normal unlock on
												// success?
				// The streams are missing if the handshake did not finish
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
				socket.close();
				// Called after socket.close so that a WriteThread waiting in poll wakes up, sees
				// the closed socket, and leaves its loop.
				writeMonitor.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * A daemon thread, so it does not keep the JVM alive; it runs until the socket is closed.
	 */
	private class WriteThread extends Thread {

		public WriteThread() {
			super("WriteThread");
			this.setDaemon(true);
		}

		@Override
		public void run() {
			while (!socket.isClosed()) {
				try {
					TaskResult result = writeMonitor.poll();
					if (result != null) {
						SealedObject so;

						try {
							// If sealing fails from lack of memory or a block-size error, a sealed
							// FailedTaskResult is sent in its place so the peer still gets a
							// reply.
							so = new SealedObject(result, encrypt);
						} catch (OutOfMemoryError err) {
							Logga.Crash(err);
							so = new SealedObject(new FailedTaskResult(
									new RuntimeException("Failed sealing "
											+ result, err)), encrypt);
						} catch (IllegalBlockSizeException e) {
							Logga.Debug("Server", "Failed sending result due to: "
									+ e.getMessage());
							Logga.Crash(e);
							so = new SealedObject(new FailedTaskResult(e),
									encrypt);
						}
						out.writeObject(so);
						out.flush();
						// reset clears the stream's table of objects already written, so later
						// writes send current state and the table does not keep growing.
						out.reset();
					}
				} catch (Exception e) {
					Logga.Crash(e);
				}
			}

		}
	}

	private WriteMonitor writeMonitor;

	/**
	 * Guarded queue shared by writeResult (producer) and WriteThread (consumer), with this object
	 * as the monitor.
	 */
	private class WriteMonitor {
		private Queue<TaskResult> results;

		public WriteMonitor() {
			results = new LinkedList<TaskResult>();
		}

		public synchronized void offer(TaskResult result) {
			results.offer(result);
			notifyAll();
		}

		public synchronized void close() {
			if (!socket.isClosed()) {
				Logga.Debug("WriteMonitor",
						"WriteMonitor closing, but socket is not isClosed()");
			}
			notifyAll();
		}

		public synchronized TaskResult poll() {
			// Waits until a result is queued or the socket is closed; an interrupt is ignored and
			// the condition is checked again.
			while (results.isEmpty() && !socket.isClosed()) {
				try {
					wait();
				} catch (InterruptedException e) {
				}
			}
			// Once the socket is closed this returns null even if results are still queued, which
			// ends the writer's loop.
			if (socket.isClosed()) {
				return null;
			} else {
				return results.poll();
			}
		}
	}

	/**
	 * Fails fast with SocketException on a closed socket; otherwise the result is only queued, and
	 * the write happens later on WriteThread.
	 */
	public synchronized void writeResult(TaskResult result) throws IOException {
		if (socket.isClosed()) {
			throw new SocketException("Socket is closed");
		}

		writeMonitor.offer(result);

	}

	/**
	 * Logs the client in with a new id
	 * 
	 * @param userId
	 * @param type
	 */
	public void login(int userId, ClientTypes type) {
		Logga.Debug("SocketThread", "Logging in with id: " + userId);
		// From here on the user id replaces the random id in getIdentifier, the logs, and the
		// forcedUnlock call in run's finally block.
		this.id = userId;
		login(type);
	}

	/**
	 * Logs the client in without changing the id
	 * 
	 * @param type
	 */
	public void login(ClientTypes type) {
		identified = true;
		clientType = type;
		// Registration happens after identified is set, so tasks read after this point go straight
		// to server.add.
		server.registerKnownSocket(this, clientType);

	}

	public int getIdentifier() {
		return id;
	}

	public boolean isIdentified() {
		return identified;
	}

	@Override
	public String toString() {
		// The trace is of this socket thread, not the caller; the loop starts at index 1, so
		// trace[0] is left out.
		StackTraceElement[] trace = this.getStackTrace();
		SimpleDateFormat sdf = new SimpleDateFormat("MMM/dd HH:mm:ss.SSS");
		String string = "   * ID: " + id + " state: " + this.getState() + "\n";
		string += "     Identified: " + this.isIdentified() + "\n";
		string += "     Identifier: " + this.getIdentifier() + "\n";
		string += "     IP: " + this.getIP() + "\n";
		string += "     Client-type: " + clientType + "\n";
		string += "     Connected: " + sdf.format(new Date(this.connectTime))
				+ "\n";
		string += "     Idle since: "
				+ sdf.format(new Date(this.lastRequestTime)) + "\n";
		string += "     Top of stack: \n";

		for (int i = 1; i < trace.length; i++) {
			string += "                   " + trace[i] + "\n";
		}
		return string;
	}

	public String getIP() {
		return socket.getInetAddress().getHostAddress();
	}

	public ClientTypes getClientType() {
		return clientType;
	}

}
