/*
 * Declares the livestream operations that the task-queuing client manager and the HTTP-calling
 * server manager both implement, and hands out the instance in use. me() asks Context for the
 * implementation on the first call and caches it.
 */
package common.solidtango;

import common.context.Context;
import common.solidtango.SolidTango.SolidTangoLivesourcePayload;
import common.solidtango.SolidTango.SolidTangoLivesourceResponse;
import common.solidtango.SolidTango.SolidTangoLivestreamPayload;
import common.solidtango.SolidTango.SolidTangoLivestreamResponse;
import common.solidtango.SolidTango.SolidTangoScoreboardPayload;

import modules.cup.iface.Cup;
import modules.cup.iface.Match;
import modules.web.website.iface.SolidTangoSource;
import modules.web.website.iface.Video;

public abstract class SolidTangoManager {

	/**
	 * Stays null until the first me() call. After that, the cached instance is returned even if
	 * Context would now supply another.
	 */
	private static SolidTangoManager me;

	public static SolidTangoManager me() {
		if (me == null) {
			me = Context.getContext().getSolidTangoManager();
		}
		return me;
	}

	/**
	 * The two finishLivestream overloads differ in whether the live source is given directly or
	 * must be found from a match.
	 */
	public abstract void finishLivestream(Cup cup, Match m);

	public abstract void finishLivestream(Cup cup, SolidTangoSource source);

	public abstract void startLivestream(Cup cup, Match m);

	public abstract void putScoreboard(Cup cup, String sourceId, SolidTangoScoreboardPayload payload);

	public abstract void putScoreboardOnSource(Cup cup, String sourceId, SolidTangoScoreboardPayload payload);

	public abstract void removeLivestream(Cup cup, Video stream);

	public abstract SolidTangoLivestreamResponse postLivestream(Cup cup, SolidTangoLivestreamPayload payload);

	public abstract SolidTangoLivesourceResponse postLivesource(Cup cup, SolidTangoLivesourcePayload payload);

	public abstract SolidTangoLivestreamResponse putLivestream(Cup cup, SolidTangoLivestreamPayload payload);

	public abstract void removeLiveSource(Cup cup, SolidTangoSource source);

	public abstract void unpublishLivestream(Cup cup, Video stream);

	public abstract void publishLivestream(Cup cup, Video stream);

}
