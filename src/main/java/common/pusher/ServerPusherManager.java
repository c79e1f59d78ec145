/*
 * Sends Pusher events from the server through a database-backed queue. trigger records each
 * message in the pusher queue table to obtain its serial, notifies Bot, and enqueues it. On
 * startup, rows still marked unsent are read back in insertion order and enqueued before the
 * worker starts. A single daemon worker takes messages in order, adds the serial as
 * channelSerialNumber to the JSON body, calls Pusher, and records success, retry or error in the
 * table.
 */
package common.pusher;

import com.google.gson.Gson;
import com.pusher.rest.Pusher;
import com.pusher.rest.data.Result;

import common.Password;
import common.PasswordManager;
import common.bot.Bot;

import db.DataSet;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.lang.StringUtils;

public class ServerPusherManager extends PusherManager {

	private static Gson gson = new Gson();

	private Pusher pusher;
	private BlockingQueue<PusherMessage> queue = new LinkedBlockingQueue<PusherMessage>();
	private PusherWorkerThread workerThread;
	public ServerPusherManager() {
		Password pwd = PasswordManager.get(PasswordManager.PasswordDomain.pusher);
		pusher = new Pusher(pwd.getData("appId"),pwd.getData("key"),pwd.getData("secret"));
		// Requeue unsent messages
		DataSet ds = PusherQueue.query_unsent.runQuery();

		while (ds.next()) {
			try {
				// Stored rows hold the message as JSON text, so it is requeued as a String, which
				// the worker sends without re-encoding.
				queue.put(new PusherMessage(ds.getString("channel"), ds.getString("eventName"), ds.getString("message"), ds.getInt("channelSerialNumber")));
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		workerThread = new PusherWorkerThread();
		workerThread.start();
	}

	@Override
	public void trigger(String channel, String eventName, Serializable message) {
		// The row is written before queuing so the message survives a restart until it is marked
		// sent.
		int serial = PusherQueue.query_insert.getIntValue(channel,eventName,gson.toJson(message));
		PusherMessage msg = new PusherMessage(channel, eventName, message,serial);
		Bot.me().trigger(channel, eventName, message,serial);
		try {
			queue.put(msg);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	private static class PusherMessage
	{
		public final String channel;
		public final String eventName;
		public final Serializable message;
		public final int serial;

		public PusherMessage(String channel, String eventName, Serializable message, int serial) {
			this.channel = channel;
			this.eventName = eventName;
			this.message = message;
			this.serial = serial;
		}
	}

	private class PusherWorkerThread extends Thread{

		public PusherWorkerThread()
		{
			super("Pusher Queue Thread");
			this.setDaemon(true);
		}

		public void run() {
			PusherMessage msg = null;
			while (true)
			{
				try {
					msg = queue.take();
					// A blank channel cannot be sent; it is marked sent with an error so the
					// startup requeue skips it.
					if (StringUtils.isBlank(msg.channel))
					{
						PusherQueue.query_marksent.executeQuery(msg.channel,msg.serial);
						PusherQueue.query_markerror.executeQuery("empty channel is bad, mkay", msg.channel,msg.serial);
						continue;
					}
					Serializable objmsg = msg.message;
					String s="";
					if(objmsg instanceof String)
						s =(String) objmsg;
					else
						s = gson.toJson(msg.message);

					// String data must already be JSON object text, since both paths are parsed
					// back into a Map; e.g. {"finished":true} with serial 12 goes out as
					// {"finished":true,"channelSerialNumber":12}.
					Map mapstringstring = gson.fromJson(s, Map.class);
					mapstringstring.put("channelSerialNumber",msg.serial);
					Result res = pusher.trigger(msg.channel, msg.eventName, mapstringstring);

					if (res.getStatus() == Result.Status.SUCCESS)
					{
						PusherQueue.query_marksent.executeQuery(msg.channel,msg.serial);
					}
					else
					{
						PusherQueue.query_markerror.executeQuery( res.getStatus().toString(), msg.channel,msg.serial);

						// Retryable failures go to the back of the queue; when this is the only
						// queued message, a one-second sleep prevents a tight resend loop.
						if (res.getStatus().shouldRetry())
						{
							// requeue for a retry
							queue.put(msg);
							if (queue.size() == 1)
							{
								// only one message queued, wait a second before retrying
								Thread.sleep(1000);
							}
						}
						else
						{
							// not retryable; mark as sent with the error
							PusherQueue.query_marksent.executeQuery(msg.channel,msg.serial);
							PusherQueue.query_markerror.executeQuery( res.getStatus().toString(), msg.channel,msg.serial);
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				catch (Exception e) {
					// Mark this message as errored and continue.
					try {
						// Marking it sent keeps the failed row out of the startup requeue; the
						// inner try guards these database calls so the loop keeps running.
						PusherQueue.query_marksent.executeQuery(msg.channel,msg.serial);
						PusherQueue.query_markerror.executeQuery( e.getMessage(), msg.channel,msg.serial);
					} catch (Exception e2) {
						e2.printStackTrace();
					}
					// Wait 1 second...
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
					}
				}
			}
		}
	}

}
