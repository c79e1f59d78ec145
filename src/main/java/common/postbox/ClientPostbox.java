/*
 * Client-side postbox that works entirely through TaskManager tasks. listen() starts a daemon
 * thread that keeps running ListenTask, which registers on the Postbox of the VM running the task
 * and streams each post back as a ListenTaskResult. That result is handed to the local listener.
 * send() wraps the post in a SendTask that calls send on that Postbox. The client may not send on
 * behalf of another socket.
 */
package common.postbox;

import common.client.ClientTaskListener;
import common.log.Logga;
import common.task.LongRunning;
import common.task.MostlyHarmless;
import common.task.Task;
import common.task.TaskListener;
import common.task.TaskManager;
import common.task.TaskResult;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Short Description:
 * <ul>
 * <li>Posts are ({@link Serializable}) Objects</li>
 * <li>For sending multiple sockets can be selected.</li>
 * <li>Sockets can use multiple postbox-listeners.</li>
 * </ul>
 */
public class ClientPostbox extends Postbox {
	
	/**
	 * Registers a listener on the Postbox of the VM running the task and turns every post into a
	 * ListenTaskResult. Returning KEEP_OPEN leaves the task open so that results keep arriving.
	 */
	@MostlyHarmless
	@LongRunning(0)
	private static class ListenTask extends Task {
		
		private static final long serialVersionUID = 8702084154738624972L;

		@Override
		public TaskResult run(final TaskListener listener) throws Exception {
			me().listen(new PostboxListener<Serializable>() {
				@Override
				public void handle(Serializable post, String message,
						long socketId, String ip, long... socketIds) {
					try {
						listener.notify(new ListenTaskResult(post, message, socketId, ip,socketIds));
					} catch (Exception e) {
						// handle declares no checked exceptions, so the notify failure is rethrown
						// unchecked. ServerPostbox catches it and removes this listener.
						throw new RuntimeException(e);
					}
				}
			});
			return Task.KEEP_OPEN;
		}
	}
	
	/**
	 * Carries one delivered post, with its message, sender socket, sender IP and receiver ids,
	 * back to the client.
	 */
	private static class ListenTaskResult extends TaskResult {
		
		private static final long serialVersionUID = -8211363161550821202L;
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
	
	
	/**
	 * Runs send(post, message, socketIds) on the Postbox of the VM executing the task, so the
	 * sender is whoever runs it there.
	 */
	private static class SendTask extends Task {
		
		private static final long serialVersionUID = 5014011141022021592L;
		private Serializable post;
		private long[] socketIds;
		private String message;

		public SendTask(Serializable post,String message,long[] socketIds) {
			this.post = post;
			this.socketIds =socketIds;
			this.message = message;
		}

		@Override
		public TaskResult run(TaskListener listener) throws Exception {
			// Deliver post, message and socketIds
			me().send(post, message, socketIds);
			// No result is returned to the client.
			return null;
		}
	}
	
	private static class PostboxListenThread extends Thread {
		private PostboxListener listener;
		
		/**
		 * Incremented before each ListenTask is started. Each task's listener copies the value
		 * current at its creation, so only the newest task's results are delivered.
		 */
		private long sequenceNr = 0;
		
		public PostboxListenThread(PostboxListener listener) {
			this.listener = listener;
			setDaemon(true);
		}
		
		@Override
		public void run() {
			// The outer loop catches any exception, logs it and restarts the inner loop, so this
			// thread never ends.
			while(true) {
				try{
					while(true) {
						sequenceNr++;
						// Listen on remote postbox (task)
						TaskManager.me().run(new ListenTask(), new ClientTaskListener() {
							private long thisSequenceNr = 0;
							{ // Clone sequenceNr
								// The instance initializer snapshots the counter. For example, the
								// third task keeps 3 and stops delivering once sequenceNr becomes
								// 4.
								thisSequenceNr = sequenceNr;
							}
							
							@Override
							public boolean handleException(Task task, Exception e) {
								return false; // Skip the default exception handling
							}
							@Override
							public boolean notify(Task task, TaskResult result) {
								if(thisSequenceNr==sequenceNr) {
									ListenTaskResult ltr = (ListenTaskResult)result;
									try {
										Logga.Debug("Postbox", "Listener recieved post from"+ltr.getSocketId()+"; "+ltr.getPost()+" with message "+ltr.getMessage());
										// A listener typed for another post class fails here with
										// ClassCastException, which is ignored. Other exceptions
										// are logged as crashes, and later posts are still
										// delivered.
										listener.handle(ltr.getPost(), ltr.getMessage(), ltr.getSocketId(), ltr.getIP(),ltr.getSocketIds());
									} catch(ClassCastException e) {
										// Sorry, unwanted post...
									} catch(Exception e) {Logga.Crash(e);}
									
									return true;
								}
								// Results from stale tasks are dropped silently; true is returned
								// in both cases.
								return true;
							}
						});
					}

				} catch(Exception e) {
					Logga.Debug("Postbox", "Restarting postbox-listener ("+listener+")!");
				}
			}
		}
	}

	public ClientPostbox() {
		super();
	}

	@Override
	public void listen(PostboxListener listener) {
		Logga.Debug("Postbox", "Starting thread for listener ("+listener+")");
		// Each call starts its own daemon thread, so open listeners do not keep the JVM alive.
		new PostboxListenThread(listener).start();
	}

	@Override
	public void send(Serializable post, String message, long... socketIds) {
		Logga.Debug("Postbox", "Sending post "+post+" with message "+message+" to "+Arrays.toString(socketIds));
		TaskManager.me().run(new SendTask(post, message, socketIds));		
	}

	@Override
	public void send(Serializable post,long senderSocketId,String senderIP, String message,long... socketIds) {
		// The sender-specifying overload always throws, so a client can only send as itself.
		throw new RuntimeException("Client is not allowed to emulate other clients by specifying senderIP and socketId");
	}

}
