/*
 * Numbered SQL templates for the pusher queue table, filled in through format-style placeholders;
 * writes carry @Taint and reads carry @Cached, both with the app taint.
 */
package common.pusher;

import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;

import db.Query;

public class PusherQueue {

	@Taint(Taints.app)
	public static Query query_insert = new Query(PusherQueue.class, 0, "SELECT web.insert_pusherQueue(0, '%s','%s','%s')");

	@Taint(Taints.app)
	public static Query query_markerror = new Query(PusherQueue.class, 1,
			"UPDATE web.pusherqueue SET error='%s' WHERE channel='%s' AND channelserialnumber=%d");

	@Taint(Taints.app)
	public static Query query_marksent = new Query(PusherQueue.class, 2,
			"UPDATE web.pusherqueue set sent=1 WHERE channel='%s' AND channelserialnumber=%d");

	@Cached(Taints.app)
	public static Query query_unsent = new Query(PusherQueue.class, 3, "SELECT * FROM web.pusherqueue WHERE sent=0 ORDER BY added ASC");

	@Cached(Taints.app)
	public static Query query_getChannelSerialNumber = new Query(PusherQueue.class, 4,
			"SELECT COALESCE(max(channelSerialNumber),0) FROM web.pusherqueue WHERE channel = '%s'");

	@Cached(Taints.app)
	public static final Query query_since = new Query(PusherQueue.class, 5, "SELECT * FROM web.pusherqueue WHERE channel = '%s' AND channelSerialNumber > %d ORDER BY channelSerialNumber");
}
