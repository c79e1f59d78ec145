/*
 * Declares the operations that call the streaming service, which Streamify reaches through one
 * shared instance. me() takes that instance from the current context on the first call and caches
 * it in a static field. Later calls reuse it, so a later change in the context's manager is never
 * seen here.
 */
package common.streamify;

import common.context.Context;

import modules.cup.iface.Cup;
import modules.cup.iface.Match;
import modules.web.website.iface.StreamifyStream;
import modules.web.website.iface.Video;

public abstract class StreamifyManager {
	
	private static StreamifyManager me = null;
	
	public static StreamifyManager me() {
		if (me == null) {
			me = Context.getContext().getStreamifyManager();
		}
		return me;
	}

	public abstract void startBroadcast(Cup cup, Match m);

	public abstract void finishBroadcast(Cup cup, Match m);
	
	public abstract void removeBroadcast(Cup cup, Video video);

	public abstract Streamify.StreamifyBroadcastResponse postBroadcast(Cup cup,
			Streamify.StreamifyBroadcastPayload payload);

	public abstract Streamify.StreamifyLivestreamResponse postLivestream(Cup cup,
			Streamify.StreamifyLivestreamPayload payload);

	public abstract Streamify.StreamifyBroadcastResponse putBroadcast(Cup cup,
			Streamify.StreamifyBroadcastPayload payload);

	public abstract void removeLiveStream(Cup cup, StreamifyStream ls);

	public abstract String createToken(String key, String host);

}
