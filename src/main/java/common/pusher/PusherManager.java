/*
 * Holds the process-wide Pusher sender, taken from the Context on first use, plus static helpers
 * that turn match and event changes into named events. Most helpers first confirm that the match's
 * cup uses the socialapp module, then trigger on a channel named by the match id, logging failures
 * instead of throwing. The nested Serializable classes are the event payloads.
 */
package common.pusher;

import common.context.Context;
import common.log.Logga;

import java.io.Serializable;
import java.util.HashMap;

import modules.EntityFactory;
import modules.cup.iface.Cup;
import modules.cup.iface.Match;
import modules.cup.impl.MatchImpl;
import modules.cup.results.iface.BaseEvent;
import modules.cup.results.impl.Start;
import modules.web.app.iface.AppBaseEvent;
import modules.web.app.iface.AppUser;
import modules.web.core.rest.app.AppMatchResource;

/**
 * Triggers pusher events for match and event changes.
 */
public abstract class PusherManager {

	/**
	 * Cached after the first me() call; later calls do not consult the Context again.
	 */
	private static PusherManager me;

	public static PusherManager me() {
		if (me == null) {
			me = Context.getContext().getPusherManager();
		}
		return me;
	}

	public abstract void trigger(String channel, String eventName, Serializable data);

	/**
	 * Payload for REMOVED, carrying only the removed event's id.
	 */
	public static class ExternalRemovedEvent implements Serializable {
		private static final long serialVersionUID = 4081670410094684609L;
		int id;

		public ExternalRemovedEvent(int id) {
			this.id = id;
		}
	}

	/**
	 * Pushes an event update to PUSHER channel.
	 *
	 * @param changed
	 *            The event that has changed
	 * @param clientReference
	 *            The original client reference, typically a token, to identify this push
	 */
	public static void pushEvent(BaseEvent changed, String clientReference,
			AppMatchResource.EventExternalizingContext eec) {
		try {
			// Only cups using the socialapp module get the push; the channel is the match id as
			// text, e.g. match 42 gives channel "42".
			if (changed.getMatch().getEdition().getCup().uses(Cup.Modules.socialapp)) {
				AppMatchResource.ExternalBaseEvent eBE = AppMatchResource.ExternalBaseEvent.make(changed, eec);
				// The client reference is set on the externalized event after make(), so it
				// travels in the CHANGED payload.
				eBE.clientReference = clientReference;

				PusherManager.me().trigger("" + changed.getMatch().getId(), "CHANGED", eBE);
			}
		} catch (Exception e) {
			Logga.Crash(e);
		}
	}

	public static void pushEvent(BaseEvent baseEvent, AppMatchResource.EventExternalizingContext eec) {
		pushEvent(baseEvent, null, eec);
	}

	/**
	 * Passes a null externalizing context as well as a null client reference.
	 */
	public static void pushEvent(BaseEvent event) {
		pushEvent(event, null);
	}

	/**
	 * Unlike the other helpers, broadcasts on the cup's channel (its id as text) instead of the
	 * match's, sends a plain map of arena id and match id, skips the socialapp check and lets
	 * exceptions reach the caller.
	 */
	public static void pushMatchStartEvent(Start start) {
		Cup cup = start.getMatch().getEdition().getCup();
		int locationid = start.getMatch().getCachedMatch().getArenaId();
		HashMap<String, Object> emse = new HashMap<String, Object>();
		emse.put("locationId", locationid);
		emse.put("matchId", start.getMatch().getId());
		PusherManager.me().trigger("" + cup.getId(), "START", emse);
	}

	/**
	 * Looks the match up by id to check its cup for the socialapp module; a failed lookup or any
	 * other exception is logged and the push is skipped.
	 */
	public static void pushEventRemoved(int eventId, int matchId) {
		try {
			Match match = EntityFactory.get(matchId, MatchImpl.class);
			if (match.getEdition().getCup().uses(Cup.Modules.socialapp)) {
				PusherManager.me().trigger("" + matchId, "REMOVED", new ExternalRemovedEvent(eventId));
			}
		} catch (Exception e) {
			Logga.Crash(e);
		}
	}

	/**
	 * Shared payload of HEARTED and UNHEARTED on the match channel: the event id plus who hearted
	 * it.
	 */
	public static class EventHeartsChangedEvent implements Serializable {
		private static final long serialVersionUID = -3744747125706093300L;
		public int eventId;
		public AppMatchResource.ExternalHeartAuthor heartAuthor;

		public EventHeartsChangedEvent(int eventId, AppMatchResource.ExternalHeartAuthor ea) {
			this.eventId = eventId;
			this.heartAuthor = ea;
		}
	}

	/**
	 * HEARTED on the match channel; pushHeartToAuthor reuses the same event name on a user's
	 * channel with a different payload.
	 */
	public static void pushEventHearted(int matchId, int eventId, AppMatchResource.ExternalHeartAuthor ea) {
		try {
			Match match = EntityFactory.get(matchId, MatchImpl.class);
			if (match.getEdition().getCup().uses(Cup.Modules.socialapp)) {
				PusherManager.me().trigger("" + matchId, "HEARTED", new EventHeartsChangedEvent(eventId, ea));
			}
		} catch (Exception e) {
			Logga.Crash(e);
		}
	}

	public static void pushEventUnHearted(int matchId, int eventId, AppMatchResource.ExternalHeartAuthor ea) {
		try {
			Match match = EntityFactory.get(matchId, MatchImpl.class);
			if (match.getEdition().getCup().uses(Cup.Modules.socialapp)) {
				PusherManager.me().trigger("" + matchId, "UNHEARTED", new EventHeartsChangedEvent(eventId, ea));
			}
		} catch (Exception e) {
			Logga.Crash(e);
		}
	}

	/**
	 * Payload for STATE_CHANGED, carrying only the given finished flag.
	 */
	public static class MatchStateChangedEvent implements Serializable {
		private static final long serialVersionUID = 6054832583898236157L;
		public boolean finished;

		public MatchStateChangedEvent(boolean finished) {
			this.finished = finished;
		}
	}

	public static void pushMatchFinishedChange(int matchId, boolean finished) {
		try {
			Match match = EntityFactory.get(matchId, MatchImpl.class);
			if (match.getEdition().getCup().uses(Cup.Modules.socialapp)) {
				PusherManager.me().trigger("" + matchId, "STATE_CHANGED", new MatchStateChangedEvent(finished));
			}
		} catch (Exception e) {
			Logga.Crash(e);
		}
	}

	/**
	 * Has no fields, so HUGE_CHANGE carries an empty object.
	 */
	public static class MatchStateHugeChangeEvent implements Serializable {
		private static final long serialVersionUID = 7935018470066860630L;
	}

	/**
	 * Pushes a huge match state change for the given match.
	 */
	public static void pushMatchHugeChange(int matchId) {
		try {
			Match match = EntityFactory.get(matchId, MatchImpl.class);
			if (match.getEdition().getCup().uses(Cup.Modules.socialapp)) {
				PusherManager.me().trigger("" + matchId, "HUGE_CHANGE", new MatchStateHugeChangeEvent());
			}
		} catch (Exception e) {
			Logga.Crash(e);
		}
	}

	public static class AuthorHeartFeedback implements Serializable {
		private static final long serialVersionUID = -6659930145612691991L;
		public AppMatchResource.ExternalAppBaseEventAuthor liker;
		public AppMatchResource.ExternalBaseEvent likedEvent;
		public int matchId;
	}

	/**
	 * Targets the author's own channel (user id as text), not the match's; the liked event is
	 * externalized in the author's context and the liker in the liker's.
	 */
	public static void pushHeartToAuthor(AppUser author, Match match, AppBaseEvent likedEvent, AppUser liker) {
		try {
			if (match.getEdition().getCup().uses(Cup.Modules.socialapp)) {
				AuthorHeartFeedback msg = new AuthorHeartFeedback();
				msg.liker = new AppMatchResource.ExternalAppBaseEventAuthor(
						new AppMatchResource.EventExternalizingContext(liker));
				msg.likedEvent = AppMatchResource.ExternalBaseEvent.make(likedEvent,
						new AppMatchResource.EventExternalizingContext(author));
				msg.matchId = match.getId();
				PusherManager.me().trigger("" + author.getId(), "HEARTED", msg);
			}
		} catch (Exception e) {
			Logga.Crash(e);
		}
	}
}
