/*
 * Relays posts between this postbox and a central postbox reached through a Client, using tasks
 * handed to that client. send() wraps an outgoing post in a SendCentralTask or a
 * SendPeripheralTask, runs it on the client, and then also delivers the post locally through the
 * inherited send. start() launches a daemon ListenerThread that keeps a long-running ListenTask
 * open on the client. Each post that task reports comes back as a ListenTaskResult and is
 * delivered locally only. The client must be set by the constructor before start() or send() is
 * called.
 */
package common.postbox;

import common.client.Client;
import common.client.ClientTaskListener;
import common.log.Logga;
import common.task.LongRunning;
import common.task.Task;
import common.task.TaskListener;
import common.task.TaskResult;

import java.io.Serializable;

public class SubServerPostbox extends ServerPostbox {
	/**
	 * Carries a post together with the original sender's socket id and IP, so run() can call the
	 * five-argument send on whatever postbox Postbox.me() returns where the task runs; send()
	 * picks it when the sender is not this postbox's own id.
	 */
	private static class SendPeripheralTask extends Task {
		private static final long serialVersionUID = 523401401114101592L;
		private Serializable post;
		private long[] socketIds;
		private String message;
		private long senderSocketId;
		private String senderIP;

		public SendPeripheralTask(Serializable post, long senderSocketId, String senderIP, String message, long[] socketIds) {
			this.post = post;
			this.senderSocketId = senderSocketId;
			this.senderIP = senderIP;
			this.socketIds = socketIds;
			this.message = message;
		}

		@Override
		public TaskResult run(TaskListener listener) throws Exception {
			Postbox.me().send(post, senderSocketId, senderIP, message, socketIds);
			return null;
		}
	}
	/**
	 * Carries no sender data and calls the three-argument send; send() picks it when the post
	 * comes from this postbox's own id.
	 */
	private static class SendCentralTask extends Task {
		private static final long serialVersionUID = 50140110245621592L;
		private Serializable post;
		private long[] socketIds;
		private String message;

		public SendCentralTask(Serializable post, String message, long[] socketIds) {
			this.post = post;
			this.socketIds = socketIds;
			this.message = message;
		}

		@Override
		public TaskResult run(TaskListener listener) throws Exception {
			Postbox.me().send(post, message, socketIds);
			return null;
		}
	}
	@LongRunning(0)
	private static class ListenTask extends Task {
		private static final long serialVersionUID = 87020854738624972L;

		public ListenTask() {}
		
		@Override
		public TaskResult run(TaskListener listener) throws Exception {
			// The handler packs each received post, with its message, sender socket, IP and target
			// sockets, into a ListenTaskResult and pushes it through the task listener; a checked
			// exception from notify is rewrapped because handle() cannot throw it.
			Postbox.me().listen(new PostboxListener<Serializable>() {
				@Override
				public void handle(Serializable post, String message, long socketId, String ip, long ... socketIds) {
					try {
						listener.notify(new ListenTaskResult(post, message, socketId, ip, socketIds));
					}
					catch (Exception e) {throw new RuntimeException(e);}
				}
			});
			// Keeps the task open so every received post is streamed back through the listener
			return Task.KEEP_OPEN;
		}
	}
	
	private static class ListenTaskResult extends TaskResult {
		private static final long serialVersionUID = -821136650821202L;
		
		private Serializable post;
		private long socketId;
		private String ip;
		private String message;
		private long[] socketIds;

		public ListenTaskResult(Serializable post, String message, long socketId, String ip, long[] socketIds) {
			this.post = post;
			this.socketId = socketId;
			this.ip = ip;
			this.message = message;
			this.socketIds = socketIds;
		}

		public String getIP() {
			return ip;
		}

		public Serializable getPost() {
			return post;
		}

		public long getSocketId() {
			return socketId;
		}
		
		public String getMessage() {
			return message;
		}
		
		public long[] getSocketIds() {
			return socketIds;
		}
	}
	
	private class ListenerThread extends Thread {
		public ListenerThread() {
			super("Postbox MainListener");
			// A daemon thread does not keep the JVM running once all other threads have ended.
			setDaemon(true);
		}

		@Override
		public void run() {
			// Never ends: if running the listen task throws, it logs, waits 10000 ms and opens a
			// new listen task; an interrupt during the wait is ignored and the loop goes on.
			while (true) {
				try {
					client.runUnhandled(new ListenTask(), new ClientTaskListener() {
						@Override
						public boolean handleException(Task task, Exception e) {
							return false;
						}
						@Override
						public boolean notify(Task task, TaskResult result) {
							ListenTaskResult ltr = (ListenTaskResult) result;
							// Uses super.send rather than this.send, because this.send would
							// forward the received post back through the client as a new task.
							SubServerPostbox.super.send(ltr.getPost(), ltr.getSocketId(), ltr.getIP(), ltr.getMessage(), ltr.getSocketIds());
							return true;
						}
					});
				}
				catch (Exception e) {
					Logga.Debug("Postbox", "Restarting main postbox-listener!");
					try { Thread.sleep(10000); } catch (InterruptedException e2) {}
				}
			}
		}
	}
	
	private Client client;

	public SubServerPostbox(Client client) {
		this.client = client;
	}

	public void start() {
		new ListenerThread().start();
	}

	@Override
	public void send(Serializable post, long senderSocketId, String senderIP, String message, long ... socketIds) {
		Task task = null;
		// id is inherited from the superclass and identifies this postbox, so a match means the
		// post starts here.
		if (senderSocketId == id) {
			task = new SendCentralTask(post, message, socketIds);
		}
		else {
			task = new SendPeripheralTask(post, senderSocketId, senderIP, message, socketIds);
		}
		
		try {
			client.runUnhandled(task, task.getDefaultListener());
		}
		catch (Exception e) {
			Logga.Crash(e);
		}
		
		// The local delivery runs even when running the task threw, since that failure is only
		// logged.
		super.send(post, senderSocketId, senderIP, message, socketIds);
	}
}
