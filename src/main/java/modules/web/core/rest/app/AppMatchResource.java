/*
 * Serves one match's social feed over REST: the match details, its event timeline, hearts on
 * events, user posts of comments and images, content reports and moderation actions. Each handler
 * works on the match set through setMatch and on the caller's app install, which it looks up from
 * the injected WebRequest. Event lists come from the cached SQL queries declared at the top.
 * ExternalBaseEvent.make turns each row into a serializable External* object, and heart counts and
 * authors are merged in from separate queries. New posts, hearts, removals and blocks are also
 * pushed out through PusherManager, and a client catches up on missed pushes by passing the
 * channel serial number to the events-since endpoint.
 */
package modules.web.core.rest.app;

import com.google.gson.Gson;

import common.CountMap;
import common.HashListMap;
import common.Util;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;
import common.log.Logga;
import common.mail.MailBuilder;
import common.mail.Mailer;
import common.mail.util.Receiver;
import common.name.Format;
import common.pusher.PusherManager;
import common.pusher.PusherQueue;

import db.DataSet;
import db.Query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import modules.EntityFactory;
import modules.common.iface.Color;
import modules.common.iface.Entity;
import modules.common.iface.messages.Mail;
import modules.common.impl.ColorImpl;
import modules.common.impl.LanguageImpl;
import modules.common.impl.messages.util.MessageActor;
import modules.cup.iface.Cup;
import modules.cup.iface.Division;
import modules.cup.iface.Edition;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.Match;
import modules.cup.iface.Player;
import modules.cup.iface.RuleTemplate;
import modules.cup.iface.Sport;
import modules.cup.iface.Stage;
import modules.cup.iface.Team;
import modules.cup.iface.ruletemplate.StageSpecificValues;
import modules.cup.impl.GreenCard;
import modules.cup.impl.MatchPlayerWrapper;
import modules.cup.impl.MatchPlayersWrapper;
import modules.cup.impl.RedCard;
import modules.cup.impl.YellowCard;
import modules.cup.results.iface.BaseEvent;
import modules.cup.results.iface.Goal;
import modules.cup.results.impl.BaseEventImpl;
import modules.cup.results.impl.Start;
import modules.cup.results.impl.Stop;
import modules.cup.wrap.CachedMatch;
import modules.cup.wrap.MatchTimeWrapper;
import modules.schedule.iface.Arena;
import modules.web.app.AppUserSessions;
import modules.web.app.FilterCommentUtil;
import modules.web.app.iface.AppBaseEvent;
import modules.web.app.iface.AppInstall;
import modules.web.app.iface.AppUser;
import modules.web.app.iface.BotComment;
import modules.web.app.iface.MatchComment;
import modules.web.app.iface.MatchImage;
import modules.web.app.impl.AppBaseEventImpl;
import modules.web.app.impl.MatchCommentImpl;
import modules.web.app.impl.MatchImageImpl;
import modules.web.core.WebRequest;
import modules.web.core.rest.providers.ExternalPath;
import modules.web.website.WebImageUtil;

import org.apache.commons.lang.StringUtils;

/**
 * Contains endpoints for getting events for a match and posting events.
 */
public class AppMatchResource {
    
    /**
     * Shared parser that turns stored push messages back into maps in getPusherEventsSince.
     */
    private static Gson gson = new Gson();
    
    /**
     * Loads every event of one match in ascending time order, with player, assist and author names
     * joined in. The two count subqueries drop any event whose app user has a session on a blocked
     * install or a blocked device. Content from blocked users therefore disappears from every list
     * built from this query, including the one clear works on. Results are cached under both the
     * results and app taints.
     */
    @Cached({Taints.results, Taints.app})
    private final static Query query_events = new Query(AppMatchResource.class, 0, "SELECT events.*, player.name AS playerName, assist.name AS assistName, names.name AS authorName, appUsers.facebookUid AS facebookUid  FROM cm.view_events AS events " +
    		"\tLEFT JOIN cm.players AS player ON player.id=playerid " +
    		"\tLEFT JOIN cm.players AS assist ON assist.id=assistplayerid " +
    		"\tLEFT JOIN web.appUsers ON appUsers.id=events.appUserId " +
    		"\tLEFT JOIN web.view_appUserNames AS names ON names.appUserId = events.appUserId" +
    		"\tWHERE matchid = %d " +
    		"\tAND 0 = (SELECT count(*) FROM web.rel_appusersessions AS rel, web.appinstalls, web.appdevices " +
            "\t\t\tWHERE rel.appuserid=events.appuserid AND rel.appinstallid = appinstalls.id AND appdevices.deviceuuid = appinstalls.deviceuuid AND block=1)" +
    		"\tAND 0 = (SELECT count(*) FROM web.rel_appusersessions AS rel, web.appinstalls " +
            "\t\t\tWHERE rel.appuserid=events.appuserid AND rel.appinstallid = appinstalls.id AND appinstalls.isblocked=1)" +
    		"\tORDER BY time ");
    
    /**
     * One row per heart on any event of the match, with the hearting user's id, username and
     * facebook uid; mapHearts and mapHeartAuthors both read these same rows.
     */
    @Cached({Taints.results, Taints.app})
    private final static Query query_hearts = new Query(AppMatchResource.class, 1, 
    		"SELECT hearts.eventid, appUserId, appusers.username, appusers.facebookuid FROM web.hearts, cm.events, web.appusers WHERE eventid = events.id "+
    				"AND events.matchid = %d "+
    				" AND appusers.id = appuserid");
    
    @Cached(Taints.app)
    private final static Query query_eventHearts = new Query(AppMatchResource.class, 4, "SELECT count(*) FROM web.hearts WHERE eventid = %d");
    
    /**
     * Heart inserts and deletes carry the app taint, which the cached heart queries also list.
     */
    @Taint(Taints.app)
    private final static Query query_insertHeart = new Query(AppMatchResource.class, 2, "INSERT INTO web.hearts (eventId, appUserId) VALUES (%d, %d)");
    
    @Taint(Taints.app)
    private final static Query query_removeHeart = new Query(AppMatchResource.class, 3, "DELETE FROM web.hearts WHERE eventId=%d AND appUserId = %s");
    
    /**
     * Event ids in the match that one given user has hearted; used to fill userHearted.
     */
    @Cached({Taints.results, Taints.app})
    private final static Query query_userHearts = new Query(AppMatchResource.class, 5, "SELECT hearts.eventid FROM web.hearts, cm.events WHERE eventid = events.id AND events.matchid = %d AND hearts.appUserId = %d");
    
    /**
     * Returns the unconverted event rows for a match id, with the same blocked-user filtering and
     * join columns that the handlers use.
     */
    public static DataSet getRawEvents(int matchId) {
		DataSet ds = query_events.runQuery(matchId);

        return ds;
    }
    
    private static int getHearts(int eventId) {
		return query_eventHearts.getIntValue(eventId);
	}

    /**
     * Match that every handler works on; it must be set through setMatch before any endpoint
     * method runs, because they all dereference it without a null check.
     */
    private Match match;
    

    public void setMatch(Match match) {
        this.match = match;
    }

    /**
     * Injected per-request wrapper; handlers use it to find the caller's app install and the
     * display language.
     */
    @Context WebRequest wr;
    
    /**
     * Builds the match description from the entity plus its cached snapshot; ExternalAppMatch
     * falls back to entity data when the snapshot is null.
     */
    @GET
    public ExternalAppMatch get() {
        Edition ed = match.getEdition();
        return new ExternalAppMatch(match, match.getCachedMatch(), wr, ed, ed.getCup());
    }
    
    /**
     * Response of the event list endpoints. serverNow is taken when the object is built.
     * channelSerialNumber is the push channel's current serial, which the client can pass to
     * events/since/{n} to fetch what was pushed afterwards.
     */
    @ExternalPath
    public static class AppMatchEvents {
        public final List<ExternalBaseEvent> events;
        public final long serverNow = System.currentTimeMillis();
        public final int channelSerialNumber;
        public final boolean matchFinished;
        
        public AppMatchEvents(List<ExternalBaseEvent> events, int channelSerialNumber,
				boolean matchFinished) {
			this.events = events;
			this.channelSerialNumber = channelSerialNumber;
			this.matchFinished = matchFinished;
		}
    }
    
    /**
     * Push channels are keyed by the match id as a string, e.g. match 512 uses channel "512".
     */
    @Path("channelSerialNumber")
    @GET
    public int getChannelSerialNumber() {
        String channel = "" + match.getId();
        
        int serial = PusherQueue.query_getChannelSerialNumber.getIntValue(channel);
        
        return serial;
    }
    
    /**
     * One queued push message replayed to a client: its event name and its JSON payload decoded
     * into a map.
     */
    public static class PusherEvent {
        public final String eventName;
        public final Map event;
        
        public PusherEvent(String eventName, Map event) {
            this.eventName = eventName;
            this.event = event;
        }
    }
    
    public static class PusherEvents {
        public final List<PusherEvent> events;
        public final long serverNow = System.currentTimeMillis();
        public final int channelSerialNumber;
        
        public PusherEvents(List<PusherEvent> events, int channelSerialNumber) {
            this.events = events;
            this.channelSerialNumber = channelSerialNumber;
        }
    }

    /**
     * Replays push messages queued on this match's channel after the given serial. Each message is
     * decoded from JSON and gets its own channelSerialNumber added, so the client can track its
     * position per event. The serial returned with the batch is the one from the last row read, or
     * 0 when nothing is queued, so an empty reply does not carry the channel's current serial.
     */
    @Path("events/since/{channelSerialNumber}")
    @GET
    public PusherEvents getPusherEventsSince(@PathParam("channelSerialNumber") int serial) {
        String channel = "" + match.getId();
        
        DataSet ds = PusherQueue.query_since.runQuery(channel, serial);
        int channelSerialNumber = 0;
        
        List<PusherEvent> events = new ArrayList<PusherEvent>();
        
        while (ds.next()) {
            String eventName = ds.getString("eventName");
            String message = ds.getString("message");
            channelSerialNumber = ds.getInt("channelSerialNumber");
            
            Map event = gson.fromJson(message, Map.class);
            event.put("channelSerialNumber", channelSerialNumber);
            
            PusherEvent pe = new PusherEvent(eventName, event);
            
            events.add(pe);
        }
        
        return new PusherEvents(events, channelSerialNumber);
    }
    
    /**
     * Timeline variant, newest first: only user comments, images and bot comments, plus goals when
     * withGoals is true. Starts, stops and cards are dropped, and no heart data is attached,
     * unlike getEvents.
     */
    @Path("lastEvents")
    @GET
    public AppMatchEvents getLastEvents(@QueryParam("withGoals") boolean withGoals) {
        DataSet events_ds = query_events.runQuery(match);
        
        List<ExternalBaseEvent> list = new ArrayList<ExternalBaseEvent>();
        
		while (events_ds.next()) {
        	BaseEvent event = (BaseEvent)events_ds.getEntity();
        	
        	EventExternalizingContext eec = new EventExternalizingContext();
            
            eec.playerName = events_ds.getString("playerName");
            eec.assistName = events_ds.getString("assistName");
            eec.authorName = events_ds.getString("authorName");
            eec.authorAppUserId = events_ds.getInt("appUserId");
            eec.facebookUid  = events_ds.getString("facebookUid");
            // Facebook uids starting with "X-" are cleared, so isFacebookUser reports false for
            // that author.
            if(eec.facebookUid != null) {
	        	if(eec.facebookUid.startsWith("X-")) {
	        		eec.facebookUid = null;
	        	}
	    	}
            
            ExternalBaseEvent ee = ExternalBaseEvent.make(event, eec);
            
            // make returns null for event types it does not handle, and those rows are skipped.
            if (ee != null) list.add(ee);
        }
		
		// The query orders by time ascending, so reversing the list puts the newest event first.
		Collections.reverse(list);
        
        List<ExternalBaseEvent> wanted = new ArrayList<ExternalBaseEvent>();

        for (ExternalBaseEvent event : list) {
        	// Private or flagged comments and images are dropped before the type check, so a
        	// flagged comment never reaches the result even though its type is wanted.
        	if (event instanceof ExternalMatchComment) {
        		ExternalMatchComment c = (ExternalMatchComment)event;
        		if (c.isPrivate) continue;
        		if (c.flagged) continue;
        	}
        	if (event instanceof ExternalMatchImage) {
        		ExternalMatchImage c = (ExternalMatchImage)event;
        		if (c.isPrivate) continue;
        		if (c.flagged) continue;
        	}
        	if (event instanceof ExternalMatchComment || event instanceof ExternalBotComment || event instanceof ExternalMatchImage) wanted.add(event);
        	if (withGoals && event instanceof ExternalGoal) wanted.add(event);
        }
        
        String channel = "" + match.getId();
        
        int serial = PusherQueue.query_getChannelSerialNumber.getIntValue(channel);
        
        
        
    	return new AppMatchEvents(wanted, serial, match.isFinished());
    }
    
    /**
     * Identity of a user who hearted an event, sent with event lists and heart pushes. A blank
     * username or uid becomes null through trimToNull, e.g. "  " becomes null.
     */
    public static class ExternalHeartAuthor implements Serializable{
    	
		private static final long serialVersionUID = -8331170221023660998L;
		public int appUserId;
        public String username;
        public String facebookUid;
        
        
		public ExternalHeartAuthor(int appUserId,String username,String facebookUid){
			this.appUserId = appUserId;
			this.username = StringUtils.trimToNull(username);
			this.facebookUid = StringUtils.trimToNull(facebookUid);
			
		}
    }
    
    /**
     * Full event list of the match in time order, covering every event type make supports, with
     * heart data merged in. Unlike getLastEvents, it keeps private and flagged comments and
     * images.
     */
    @Path("events")
    @GET
    public AppMatchEvents getEvents() {
    	
    	
    	DataSet hearts_ds = query_hearts.runQuery(match);
    	Map<Integer, Integer> hearts_map = mapHearts(hearts_ds);
    	// mapHearts consumes the cursor, so reset rewinds it before mapHeartAuthors reads the same
    	// rows again; without the reset the author map would be empty.
    	hearts_ds.reset();
    	Map<Integer, List<ExternalHeartAuthor>> heart_authors = mapHeartAuthors(hearts_ds);
    	
    	// Stays empty for anonymous callers, so userHearted is false on every event for them.
    	List<Integer> heartedEventIds = new ArrayList<Integer>();
    	AppInstall install = AppResourceUtil.getAppInstall(wr);
    	
    	
        
        if (install != null && install.isLoggedIn()) {
        	AppUser user = install.getCurrentUser();
        	DataSet userHearts_ds = query_userHearts.runQuery(match, user);
        	heartedEventIds = getUserHeartedEventIds(userHearts_ds);
        }
        
        DataSet events_ds = query_events.runQuery(match);
        
		List<ExternalBaseEvent> list = new ArrayList<ExternalBaseEvent>();
        
		while (events_ds.next()) {
        	BaseEvent event = (BaseEvent)events_ds.getEntity();
        	
        	EventExternalizingContext eec = new EventExternalizingContext();
            
            eec.playerName = events_ds.getString("playerName");
            eec.assistName = events_ds.getString("assistName");
            eec.authorName = events_ds.getString("authorName");
            eec.authorAppUserId = events_ds.getInt("appUserId");
            eec.facebookUid  = events_ds.getString("facebookUid");
            if(eec.facebookUid != null) {
	        	if(eec.facebookUid.startsWith("X-")) {
	        		eec.facebookUid = null;
	        	}
	    	}
            
            ExternalBaseEvent ee = ExternalBaseEvent.make(event, eec);
            
            
            // Events with no hearts have no entry here and keep the defaults: zero hearts,
            // userHearted false and an empty heartedBy. Both maps come from the same rows, so an
            // event that has a count also has an author list.
            Integer hearts = hearts_map.get(event.getId());
            
            
            if( hearts != null && ee != null){
            	
                ee.setHearts(hearts, heartedEventIds.contains(event.getId()), heart_authors.get(event.getId()));
            }

            if (ee != null) list.add(ee);
        }
        
        
        String channel = "" + match.getId();
        
        int serial = PusherQueue.query_getChannelSerialNumber.getIntValue(channel);
        
        
        
    	return new AppMatchEvents(list, serial, match.isFinished());
    }
    
    /**
     * Blocks the author of a comment or image. Every app event of that user, in any match, is
     * announced as removed on its own match channel, and each of the user's installs gets its
     * device blocked and its blocked flag set. The events themselves are not deleted; query_events
     * then filters them out, and post refuses new content from those installs. Any other event
     * type leaves everything unchanged.
     */
    @Path("events/{eventId}/block")
    @POST
    public void block(@PathParam("eventId") int eventId) {
    	BaseEvent event = (BaseEvent) EntityFactory.get(eventId);
    	if (event instanceof MatchComment || event instanceof MatchImage) {
    		AppBaseEvent abe = (AppBaseEvent)event;
        	AppUser user = abe.getAppUser();
        	
        	List<AppBaseEvent> events = AppBaseEventImpl.getByUser(user);
        	
        	for (AppBaseEvent e : events) {
        		PusherManager.pushEventRemoved(e.getId(), e.getMatch().getId());
        	}
        	
        	List<AppInstall> installs = AppUserSessions.getAllInstalls(user);
        	
        	for(AppInstall install: installs) {
        		AppResource.blockDevice(install.getDeviceUUID(), true);
        		install.setIsBlocked(true);
        	}
    	}
    }

    /**
     * Removes a comment or image and pushes the removal to its match channel; other event types,
     * such as goals or cards, are ignored.
     */
    @Path("events/{eventId}/delete")
    @POST
    public void delete(@PathParam("eventId") int eventId) {
        BaseEvent event = (BaseEvent) EntityFactory.get(eventId);
        
        if (event instanceof MatchComment || event instanceof MatchImage) {
            event.remove();
            PusherManager.pushEventRemoved(event.getId(), event.getMatch().getId());
        }
    }
    
    /**
     * Adds the caller's heart to an event. The reply is 406 when the request has no app install
     * and 401 when it has no logged-in user.
     */
    @Path("events/{eventId}/hearts")
    @POST
    public void heart(@PathParam("eventId") int eventId) {

    	
    	AppInstall install = AppResourceUtil.getAppInstall(wr);
    	
    	if (install == null) {
    		throw new WebApplicationException(Response.Status.NOT_ACCEPTABLE);
    	}
    	
    	AppUser user = install.getCurrentUser();
    	
    	if (user == null) {
    		throw new WebApplicationException(Response.Status.UNAUTHORIZED);
    	}
        
        // A duplicate heart is recognised only by the unique constraint name appearing in the
        // exception text; any other failure is rethrown.
        try {
        	query_insertHeart.executeQuery(eventId, user);
        } catch(RuntimeException e) {
        	if (e.toString().contains("uniq_hearts")) {
        		// the user has already hearted this event
        	} else {
        		throw e;
        	}
        }
        
        // The hearted push and the author notification are sent even when the heart already
        // existed, so repeated calls notify again.
        ExternalHeartAuthor heartAuthor = new ExternalHeartAuthor(user.getId(),FilterCommentUtil.filterName(user.getUserName()),user.getFacebookUid());
        PusherManager.pushEventHearted(match.getId(), eventId, heartAuthor);
        
        // Only app-posted events, that is comments and images, have an author user to notify.
        BaseEvent event = (BaseEvent) EntityFactory.get(eventId);
        if(event instanceof AppBaseEvent) {
        	AppBaseEvent appEvent = (AppBaseEvent)event;

        	AppUser author = appEvent.getAppUser();
        	PusherManager.pushHeartToAuthor(author, match, appEvent, user);
        	
        }
        
    }
    
    /**
     * Removes the caller's heart and pushes the change with the same author identity that heart
     * sends; it does not check whether a heart existed.
     */
    @Path("events/{eventId}/hearts")
    @DELETE
    public void unheart(@PathParam("eventId") int eventId) {
    	
    	AppInstall install = AppResourceUtil.getAppInstall(wr);
    	
    	if (install == null) {
    		throw new WebApplicationException(Response.Status.NOT_ACCEPTABLE);
    	}
    	
    	AppUser user = install.getCurrentUser();
    	
    	if (user == null) {
    		throw new WebApplicationException(Response.Status.UNAUTHORIZED);
    	}
        
    	
    	query_removeHeart.executeQuery(eventId, user);
    	
    	ExternalHeartAuthor heartAuthor = new ExternalHeartAuthor(user.getId(), FilterCommentUtil.filterName(user.getUserName()),user.getFacebookUid());
        PusherManager.pushEventUnHearted(match.getId(), eventId, heartAuthor);
        
    	
    }
    
    public static class AppMatchReportPayload {
    	public String report;
    }
    
    /**
     * Mails a content report about this match to the app team. The body links to the match in
     * block mode and includes the reporter's install UUID, or a fixed placeholder when the request
     * has no install.
     */
    @Path("report")
    @POST
    public void postReport(AppMatchReportPayload post) {
    	Logga.Debug("MatchReport", post.report);
    	
    	String uuid = "Okänt";
    	
    	AppInstall install = AppResourceUtil.getAppInstall(wr);
    	if (install != null) uuid = install.getUUID();
    	
    	MessageActor sender = MessageActor.fromEmail("Sportlive", "app@sportlive.example");
    	Receiver receiver = Receiver.fromEmail(null, "Sportlive Teamet", "app@sportlive.example", LanguageImpl.svenska());
    	
    	
    	String body = "Hej \n"+
    					"Någon har rapporterat innehåll i en match. \n"+
    					"Matchen finns här:  http://static.sportlive.example/socialapp/www/#/match/"+match.getId()+"?blockmode=1 \n"+
    					"\n"+
    					"Den som rapporterade har uuid "+uuid+" och skrev: ' \n"+
    					post.report+"' \n\n"+
    					"MVH Sportlive"; 
    	
    	// The mail is built in the context of the match's cup, edition and subcup, and
    	// dontOverrideSender keeps the given sender.
    	Mail mail = new MailBuilder(match.getEdition().getCup(), match.getEdition(), match.getSubcup()).dontOverrideSender().buildMail(sender, receiver, "Rapportering", body);
    	Mailer.me().sendMail(mail);
    }

    /**
     * Kinds of user post accepted by post; VIDEO is declared, but post answers it with 400.
     */
    public static enum AppMatchPostType {
        COMMENT,
        IMAGE,
        VIDEO;
    }
    
    /**
     * Body of post. taken and clientNow are client clock millis, and only their difference is
     * used, so an offset in the client clock does not matter. clientReference is echoed back so
     * the client can match the reply and the push to its pending post.
     */
    public static class AppMatchPostPayload {
        public AppMatchPostType type;
        public String url;
        public String comment;
        public long taken;
        public long clientNow;
        public String clientReference;
    }

    /**
     * Here, a user can post comments and images.
     */
    @Path("events")
    @POST
    public ExternalAppBaseEvent post(AppMatchPostPayload post) {
    	
    	
    	AppInstall install = AppResourceUtil.getAppInstall(wr);
    	
    	if (install == null) {
    		throw new WebApplicationException(Response.Status.NOT_ACCEPTABLE);
    	}
    	
    	AppUser user = install.getCurrentUser();
    	
    	if (user == null) {
    		throw new WebApplicationException(Response.Status.UNAUTHORIZED);
    	}
    	
    	// Blocked devices and blocked installs, the state that block sets, are both rejected with
    	// 403.
    	if (AppResource.isDeviceBlocked(install.getDeviceUUID())) {
    		throw new WebApplicationException(Response.Status.FORBIDDEN);
    	}
    	
    	if (install.isBlocked()) {
    		throw new WebApplicationException(Response.Status.FORBIDDEN);
    	}
        
    	// Converts the client's capture time to server time using only the time that passed on the
    	// client. Example: taken 1000000 and clientNow 1000500 on the client, with the server at
    	// 2000000, gives 2000000 - 500 = 1999500.
    	long taken = (System.currentTimeMillis() - (post.clientNow - post.taken));
    	
        // Author data comes from the calling user rather than from a query row, and no player
        // names are set.
        EventExternalizingContext eec = new EventExternalizingContext();
        eec.facebookUid = user.getFacebookUid();
        eec.authorName = user.getDisplayName();
        eec.authorAppUserId = user.getId();
        
        if (post.type  == AppMatchPostType.COMMENT) {
        	MatchComment m = MatchCommentImpl.construct(user, post.comment, 0, match.getId()); 
        	((BaseEventImpl)m).setTime(new Date(taken));
        	
        	// Text rejected by the filter is still saved, pushed and returned, but marked flagged
        	// and private, so getLastEvents hides it while getEvents still lists it.
        	if (!FilterCommentUtil.allow(post.comment)) {
        		m.setFlagged(true);
        		m.setPrivate(true);
        	}
        	
        	PusherManager.pushEvent(m, post.clientReference, eec);
        	
        	ExternalMatchComment comment = new ExternalMatchComment(m, eec);
        	comment.clientReference = post.clientReference;
        	
        	return comment;
        }
        
        else if (post.type  == AppMatchPostType.IMAGE) {
        	MatchImage m = MatchImageImpl.construct(user, post.url, 0, match.getId()); 
        	((BaseEventImpl)m).setTime(new Date(taken));
        	// The image event is pushed before the upload. An upload failure is only logged, and
        	// the image is returned regardless.
        	PusherManager.pushEvent(m, post.clientReference, eec);
        	
        	ExternalMatchImage image = new ExternalMatchImage(m, eec);
        	image.clientReference = post.clientReference;
        	
        	try {
				WebImageUtil.upload(m);
			} catch (Exception e) {
				Logga.Crash(e);
			}
        	
        	return image;
        }
        
        else if (post.type  == AppMatchPostType.VIDEO) {
        	
        }
    	
        // Reached for VIDEO and also for a missing type, since a null type matches no branch.
        throw new WebApplicationException(Response.Status.BAD_REQUEST);
    }

    /**
     * Counts heart rows per event id, e.g. three rows for event 42 give 42 -> 3. It leaves the
     * cursor at the end.
     */
    private static Map<Integer, Integer> mapHearts(DataSet hearts_ds) {
    	CountMap<Integer> map = new CountMap<Integer>();
    	while (hearts_ds.next()) {
    		map.increase(hearts_ds.getInt("eventId"));
    	}
    	return map;
    	
    }
    
    /**
     * Groups heart rows into a list of authors per event, in row order; the cursor must be
     * positioned before the first row.
     */
    private static Map<Integer, List<ExternalHeartAuthor>> mapHeartAuthors(DataSet ds) {
    	HashListMap<Integer,ExternalHeartAuthor> map = new HashListMap<Integer,ExternalHeartAuthor>();
    	while (ds.next()){
    		ExternalHeartAuthor author = new ExternalHeartAuthor(ds.getInt("appUserId"),ds.getString("username"),ds.getString("facebookUid"));
    		map.add(ds.getInt("eventId"), author); 
    	}
    	return map;
    	
    }
    
    /**
     * Collects the event ids from query_userHearts rows; the result is only used with contains, so
     * a duplicate id would not change anything.
     */
    private static List<Integer> getUserHeartedEventIds(DataSet ds) {
    	List<Integer> ids = new ArrayList<Integer>();
    	while (ds.next()) {
    		int eventId = ds.getInt("eventId");
    		ids.add(eventId);
    		}
    	return ids;
    	
    }
    
    /**
     * Per-event data that is not on the event entity itself: player and assist names from the
     * query joins and the author's identity, read by the External* constructors. The AppUser
     * constructor fills only the author fields.
     */
    public static class EventExternalizingContext {
    	public String playerName;
        public String assistName;
        public String authorName;
        public String facebookUid;
        public int authorAppUserId;
        
        public EventExternalizingContext() {}
        
        public EventExternalizingContext(AppUser liker) {
        	this.authorName = liker.getDisplayName();
            this.facebookUid = liker.getFacebookUid();
            authorAppUserId = liker.getId();
        }

        /**
         * True when a uid is present and not blank; a uid cleared because of the "X-" prefix
         * counts as absent.
         */
        public boolean isFacebookUser(){
            return !StringUtils.isBlank(facebookUid);
        }
    }
    
    /**
     * One side of a match as sent to the app. id stays 0 when the side has no entity, and shirt
     * colors are set only when the side is a Team. A club without a first color falls back to
     * blue.
     */
    public static class ExternalAppMatchTeam {
        public int id;
        public String name;
        public int score;
        public int[] periodScores;
        public String shirtColor;
        public String antiShirtColor;

        public List<ExternalAppMatchTeamPlayer> players;

		public ExternalAppMatchTeam(String name, Entity entity, int score, int[] periodScores) {
            this.name = name;
            this.score = score;
            this.periodScores = periodScores;

            if (entity != null) {
                id = entity.getId();

                if(entity instanceof Team) {
                    Team team = (Team) entity;
                    Color color = team.getRegClub().getColor1();

                    if (color == null) {
                        color = ColorImpl.byName.getEntity("blue");
                    }

                    shirtColor = color.getAsHex();
                    antiShirtColor = color.getAntiAsHex();
                }
            }
        }

        /**
         * Attaches the team's roster for this match, sorted by shirt number with unnumbered
         * players last, e.g. 7, none, 3 becomes 3, 7, none. Returns this so the caller can replace
         * the field in one step.
         */
        public ExternalAppMatchTeam withPlayers(Match match, Team team) {
            List<MatchPlayerWrapper> players = new MatchPlayersWrapper(match).getPlayers(team, false);

            this.players = Util.convertList(players, new Util.Converter<MatchPlayerWrapper, ExternalAppMatchTeamPlayer>() {
                @Override
                public ExternalAppMatchTeamPlayer convert(MatchPlayerWrapper s) {
                    return new ExternalAppMatchTeamPlayer(s);
                }
            });

            Collections.sort(this.players, new Comparator<ExternalAppMatchTeamPlayer>() {
                @Override
                public int compare(ExternalAppMatchTeamPlayer o1, ExternalAppMatchTeamPlayer o2) {
                    if (o1.shirtNr == null) return (o2.shirtNr == null) ? 0 : 1;
                    if (o2.shirtNr == null) return -1;
                    return Integer.compare(o1.shirtNr, o2.shirtNr);
                }
            });

            return this;
        }
    }

    /**
     * Roster entry; shirtNr is boxed so that a player without a number can be sent as null.
     */
    public static class ExternalAppMatchTeamPlayer {
        public int id;
        public String name;
        public Integer shirtNr;

        public boolean isMatchPlayer;

        public ExternalAppMatchTeamPlayer(MatchPlayerWrapper mpw) {
            this.id = mpw.getId();
            this.name = mpw.getNameString();
            this.shirtNr = mpw.getShirtNr();
            this.isMatchPlayer = mpw.isMatchPlayer;
        }
    }

    /**
     * Chooses how live results are rendered: basket for sports where isBasket is true, general for
     * all others, and each value builds its matching state from AppLiveResource.
     */
    public static enum LiveResultsSport {
        basket, general;

        public static LiveResultsSport forSport(Sport sport) {
            if (sport.isBasket()) return basket;
            return general;
        }

        public AppLiveResource.SportSpecificState makeSportSpecificState(Match match) {
            if (this == basket) return new AppLiveResource.BasketState(match);
            return new AppLiveResource.GeneralState(match);
        }
    }

    @ExternalPath("app/match/{matchId}")
    public static class ExternalAppMatch {
        public int matchId;
        public String matchNr;
        public ExternalAppMatchTeam home;
        public ExternalAppMatchTeam away;

        @ExternalPath("events")
        public String eventsUrl;

        public int matchLengthMinutes;
        public int periodCount;
        public List<Integer> matchPeriodLengths;

        public long startTime;
        public long liveStartTime;
        public boolean isLive;
        public boolean isFinished;
        public long serverNow;

        public int locationId;
        public String locationName;

        public String categoryName;
        public String categoryShortName;
        public String categoryStageName;
        public String divisionName;
        public String roundName;

        public boolean walkover;
        public boolean isHidden;
        public boolean hideResults;

        private String timeZone;

        public int periods = 1;

        public String uiType = "match";
        public LiveResultsSport liveResultsSport;

        private boolean canTie = true;

        /**
         * Has two paths. With a cached snapshot cm, the rule template, stage, times, live state,
         * results and arena come from it. Without one, they are read from the match's round,
         * division and time wrapper, and the match is reported as hidden, not live and not
         * finished, with 0 scores and empty period results; liveStartTime is left at 0 on that
         * path.
         */
        public ExternalAppMatch(Match match, CachedMatch cm, WebRequest wr, Edition edition, Cup cup) {
            matchId = match.getId();
            matchNr = (cm != null) ? cm.getMatchNr().getMatchNr() : match.getMatchNumber().getMatchNr();

            RuleTemplate rt = (cm != null) ? cm.getRuleTemplate(): match.getRound().getDivision().getLocalCategory().getRuleTemplate();

            StageSpecificValues<Integer> mls = rt.getMatchLengths();
            StageSpecificValues<List<Integer>> pls = rt.getPeriodLengths();

            Stage stage = (cm != null) ? (Stage)EntityFactory.get(cm.getStageId()) : match.getRound().getDivision().getStage();
            int stageRank = stage.getRank();
            
            // Match and period lengths can differ per stage, so they are looked up by the stage's
            // rank.
            matchLengthMinutes = mls.getForStage(stageRank);
            matchPeriodLengths = pls.getForStage(stageRank);
            periodCount = rt.getPeriodCount();
            
            hideResults = rt.getHideMatchResults();
            
            if (cm == null) {
                MatchTimeWrapper mtw = new MatchTimeWrapper(match);
                locationId = (mtw.getLocation() != null) ? mtw.getLocation().getId() : 0;

                startTime = Util.moveToCupTimeZone(mtw.getDate().getTimeInMillis(), stage.getCup());
                timeZone = stage.getCup().getTimeZone().getID();
                
                isLive = false;
                isFinished = false;
                isHidden = true;
                canTie = true;
                
            } else {
                startTime = Util.moveToCupTimeZone(cm.getStartTime(), stage.getCup());
                timeZone = cup.getTimeZone().getID();

                isLive = cm.isLive();

                // When the match is not live, liveStartTime repeats the scheduled start.
                if (isLive) liveStartTime = cm.getLiveStartTime();
                else liveStartTime = startTime;

                isFinished = cm.isFinished();
                locationId = cm.getArenaId();
                isHidden = false;
                
                canTie = cm.canTie();
            }
            
            String homeFormat = "<*'matchActor_simple' format='source(home)'*>";
            String awayFormat = "<*'matchActor_simple' format='source(away)'*>";

            // For individual sports, each side's name is prefixed by its players, with the source
            // name in parentheses.
            if (cm != null && cm.getSubCup().getSport().isIndividual()) {
                homeFormat = "<'home.players'> (" + homeFormat + ")";
                awayFormat = "<'away.players'> (" + awayFormat + ")";
            }

            Format formats = cup.getFormats();

            home = new ExternalAppMatchTeam(
                    match.getName().format(homeFormat, formats).get(wr.getLanguage()),
                    match.getHomeTeam(), (cm == null) ? 0 : cm.getHomeResult(), (cm == null) ? new int[0] : cm.getHomePeriodResults());

            away = new ExternalAppMatchTeam(
                    match.getName().format(awayFormat, formats).get(wr.getLanguage()),
                    match.getAwayTeam(), (cm == null) ? 0 : cm.getAwayResult(), (cm == null) ? new int[0] : cm.getAwayPeriodResults());

            walkover = match.isWalkover();

            serverNow = System.currentTimeMillis();
            
            // periods stays 1 unless the rule template decides the winner by periods, in which
            // case it equals the period count.
            if (rt.getWinByPeriods()) periods = rt.getPeriodCount();

            // locationId is 0 when no location is known; locationName stays null unless an arena
            // entity is found for the id.
            Arena arena = (Arena) EntityFactory.get(locationId);
            if (arena != null) {
                String name = arena.getName().format(formats.format("<*'arena_simple'*>"));
                locationName = name;
            }

            Division div = match.getRound().getDivision();
            LocalCategory lcat = div.getLocalCategory();

            categoryName = lcat.getNameString();
            categoryShortName = lcat.getShortName();
            categoryStageName = lcat.getShortName() + " " + stage.getName().get("name");
            divisionName = div.getName().format(formats.format("<*'division_simple'*>"));
            roundName = match.getRound().getName().format(formats.format("<*'round_simple'*>"));

            // Only cups using the live module get uiType "live", rosters for sides that are Teams,
            // and a liveResultsSport; otherwise liveResultsSport stays null and uiType stays
            // "match".
            if (cup.uses(Cup.Modules.live)) {
                uiType = "live";

                if (match.getHomeTeam() instanceof Team) {
                    this.home = this.home.withPlayers(match, (Team) match.getHomeTeam());
                }

                if (match.getAwayTeam() instanceof Team) {
                    this.away = this.away.withPlayers(match, (Team) match.getAwayTeam());
                }

                liveResultsSport = LiveResultsSport.forSport(match.getSubcup().getSport());
            }
        }
    }
    
    /**
     * Common serializable shape of every timeline item: absolute and relative time in millis, the
     * period, the entity class id and heart data. clientReference is filled only on replies to
     * post.
     */
    public static abstract class ExternalBaseEvent implements Serializable {
        private static final long serialVersionUID = -8679558090038027991L;

        public long time;
        public long relativeTime;
        public int classId;
        public int period;
        
        public int hearts;
        public boolean userHearted;
        public List<ExternalHeartAuthor> heartedBy = new ArrayList<ExternalHeartAuthor>();

        public String clientReference;
    	
    	public ExternalBaseEvent(BaseEvent event, EventExternalizingContext eec) {
            // classId identifies the concrete event implementation through the entity registry, so
            // the client can tell event kinds apart.
            classId = EntityFactory.lookupClassId(((BaseEventImpl)event).getClass());
    		time = event.getTime().getTime();
    		period = event.getPeriod();
    		relativeTime = event.getRelativeTime().getTime();
    	}
    	
    	/**
    	 * Replaces heartedBy with the given list rather than adding to it.
    	 */
    	public void setHearts(int hearts,boolean userHearted,List<ExternalHeartAuthor> list){
    		this.hearts = hearts;
    		this.userHearted = userHearted;
    		heartedBy = list;
    	}
    	
    	/**
    	 * Maps an event entity to its external form by the first instanceof test that matches, so
    	 * the order matters when an entity implements more than one interface. Any other type
    	 * gives null, and callers drop nulls.
    	 */
    	public static ExternalBaseEvent make(BaseEvent e, EventExternalizingContext eec) {
    		if (e instanceof Start) return new ExternalStart((Start)e, eec);
    		if (e instanceof Stop) return new ExternalStop((Stop)e, eec);
    		if (e instanceof RedCard) return new ExternalRedCard((RedCard)e, eec);
    		if (e instanceof YellowCard) return new ExternalYellowCard((YellowCard)e, eec);
    		if (e instanceof GreenCard) return new ExternalGreenCard((GreenCard)e, eec);
    		if (e instanceof MatchComment) return new ExternalMatchComment((MatchComment)e, eec);
    		if (e instanceof MatchImage) return new ExternalMatchImage((MatchImage)e, eec);
    		if (e instanceof Goal) return new ExternalGoal((Goal)e, eec);
    		if (e instanceof BotComment) return new ExternalBotComment((BotComment)e, eec);
    		
    		return null;
    	}
    }
    
    /**
     * Author block of app-posted events. originalName falls back to a fixed text when the name is
     * null, and name is that value after the name filter.
     */
    public static class ExternalAppBaseEventAuthor implements Serializable {
        private static final long serialVersionUID = -196729941339425771L;
        
        public String facebookUid;
        public String pictureUrl;
        public String name;
        public String originalName;
        public boolean isFacebookUser;
        public int appUserId;

        public ExternalAppBaseEventAuthor(EventExternalizingContext eec) {
            this.facebookUid = eec.facebookUid;
            this.isFacebookUser = eec.isFacebookUser();
            this.pictureUrl = "https://graph.facebook.com/" + facebookUid + "/picture";
            this.originalName = Util.coalesceString(eec.authorName, "Unknown user");
            this.name = FilterCommentUtil.filterName(this.originalName);
            this.appUserId = eec.authorAppUserId;
        }
    }
    
    /**
     * Base for user-posted events; the author is taken from the context, not from the entity.
     */
    public static abstract class ExternalAppBaseEvent extends ExternalBaseEvent {
    	public ExternalAppBaseEventAuthor author;
    	
    	public ExternalAppBaseEvent(AppBaseEvent event, EventExternalizingContext eec) {
    		super(event, eec);
    		author = new ExternalAppBaseEventAuthor(eec);
    	}
    }
    
    /**
     * Comment as sent; isPrivate and flagged are exposed so the timeline endpoint can filter on
     * them.
     */
    @ExternalPath("app/match/{matchId}/events/{id}")
    public static class ExternalMatchComment extends ExternalAppBaseEvent {
		private static final long serialVersionUID = 3479815221821399153L;

		public String comment;
    	public int id;
    	public int matchId;
    	public boolean isPrivate;
    	public boolean flagged;
    	
    	public ExternalMatchComment(MatchComment event, EventExternalizingContext eec) {
    		super(event, eec);
    		this.id = event.getId();
    		this.matchId = event.getMatch().getId();
    		this.comment = event.getComment();
    		this.isPrivate = event.isPrivate();
    		this.flagged = event.isFlagged();
    	}
    }
    
    /**
     * Image post with its URL and caption, filtered the same way as comments.
     */
    @ExternalPath("app/match/{matchId}/events/{id}")
    public static class ExternalMatchImage extends ExternalAppBaseEvent {
		private static final long serialVersionUID = -8806820127684994552L;
		public String comment;
    	public String url;
    	public int id;
    	public int matchId;
    	public boolean isPrivate;
    	public boolean flagged;
    	
    	public ExternalMatchImage(MatchImage event, EventExternalizingContext eec) {
    		super(event, eec);
    		this.id = event.getId();
    		this.matchId = event.getMatch().getId();
    		this.comment = event.getComment();
    		this.url = event.getUrl();
    		this.isPrivate = event.isPrivate();
    		this.flagged = event.isFlagged();
    	}
    }
    
    /**
     * Goal as sent. The scorer's id and name and the assist name are filled only for public
     * players, while both shirt numbers are always copied. Colors come from the scoring team's
     * club, and are blue when there is no club or no first color.
     */
    @ExternalPath("app/match/{matchId}/events/{id}")
    public static class ExternalGoal extends ExternalBaseEvent {
		private static final long serialVersionUID = 7206030213829348254L;
		public int scorerId;
    	public int scorerShirtNr;
    	
    	public String scorerName;
    	
    	public Goal.Actor actor;
    	
    	public String assistName;
		public int assistShirtNr;
    	
    	public int id;
    	public int matchId;
    	public String shirtColor;
    	public String antiShirtColor;

        public int value;
    	
    	public ExternalGoal(Goal goal, EventExternalizingContext eec) {
    		super(goal, eec);
    		this.id = goal.getId();
    		this.matchId = goal.getMatch().getId();
    		
    		this.scorerShirtNr = goal.getScorerNumber();
    		Player player = goal.getScorer();
    		if (player != null && player.isPublic()) {
    			this.scorerId = player.getId();
        		this.scorerName = player.getNameString();
    		}

            this.value = goal.getValue();

            this.actor = goal.getActor();
    		
    		Color color = null;
    		if (goal.getTeam().getRegClub() != null) color = goal.getTeam().getRegClub().getColor1();
    		if (color == null) color = ColorImpl.byName.getEntity("blue");
    		this.shirtColor = color.getAsHex();
    		this.antiShirtColor = color.getAntiAsHex();
    		
    		Player assister = goal.getAssistPlayer();
    		if (assister != null && assister.isPublic()) {
    			this.assistName = assister.getNameString();
    		}
    		this.assistShirtNr = goal.getAssistShirtNr();

    	}
    }
    
    /**
     * Card event: player id and name are filled only for a public player, while the shirt number
     * is always copied.
     */
    @ExternalPath("app/match/{matchId}/events/{id}")
    public static class ExternalRedCard extends ExternalBaseEvent {
		private static final long serialVersionUID = 1455980433138935362L;
		public int playerShirtNr;
    	public String playerName;
    	public int playerId;
    	
    	public Goal.Actor actor;
    	
    	public int id;
    	public int matchId;
    	
    	public ExternalRedCard(RedCard event, EventExternalizingContext eec) {
    		super(event, eec);
    		this.id = event.getId();
    		this.matchId = event.getMatch().getId();
    		this.playerShirtNr = event.getShirtNumber();
    		Player player = event.getPlayer();
    		if (player != null && player.isPublic()) {
    			this.playerId = player.getId();
    			this.playerName = player.getNameString();
    		}

            this.actor = event.getActor();
    	}
    }
    
    /**
     * Follows the same public-player rule as the red card.
     */
    @ExternalPath("app/match/{matchId}/events/{id}")
    public static class ExternalYellowCard extends ExternalBaseEvent {
		private static final long serialVersionUID = 4427179061293876390L;
		public int playerId;
		public int playerShirtNr;
    	public String playerName;
    	
    	public Goal.Actor actor;
    	
    	public int id;
    	public int matchId;
    	
    	public ExternalYellowCard(YellowCard event, EventExternalizingContext eec) {
    		super(event, eec);

    		this.id = event.getId();
    		this.matchId = event.getMatch().getId();
    		this.playerShirtNr = event.getShirtNumber();
    		Player player = event.getPlayer();

    		if (player != null && player.isPublic()) {
    			this.playerId = player.getId();
    			this.playerName = player.getNameString(); 
    		}

            this.actor = event.getActor();
    	}
    }
    
    /**
     * Follows the same public-player rule as the red card.
     */
    @ExternalPath("app/match/{matchId}/events/{id}")
    public static class ExternalGreenCard extends ExternalBaseEvent {
		private static final long serialVersionUID = 71828336574494249L;
		public int playerId;
		public int playerShirtNr;
    	public String playerName;
    	
    	public Goal.Actor actor;
    	
    	public int id;
    	public int matchId;
    	
    	public ExternalGreenCard(GreenCard event, EventExternalizingContext eec) {
    		super(event, eec);
    		this.id = event.getId();
    		this.matchId = event.getMatch().getId();
    		this.playerShirtNr = event.getShirtNumber();
    		Player player = event.getPlayer();
    		if (player != null && player.isPublic()) {
    			this.playerId = player.getId();
    			this.playerName = player.getNameString(); 
    		}

            this.actor = event.getActor();
    	}
    }
    
    /**
     * Carries only ids plus the base timing fields.
     */
    @ExternalPath("app/match/{matchId}/events/{id}")
    public static class ExternalStart extends ExternalBaseEvent {
		private static final long serialVersionUID = 5783948073725043384L;
		public int id;
    	public int matchId;
    	
		public ExternalStart(Start event, EventExternalizingContext eec) {
    		super(event, eec);
    		this.id = event.getId();
    		this.matchId = event.getMatch().getId();
		}
    }
    
    @ExternalPath("app/match/{matchId}/events/{id}")
    public static class ExternalStop extends ExternalBaseEvent {
		private static final long serialVersionUID = 8340331445860861870L;
		public int id;
    	public int matchId;
    	
    	public ExternalStop(Stop event, EventExternalizingContext eec) {
    		super(event, eec);
    		this.id = event.getId();
    		this.matchId = event.getMatch().getId();
    	}
    }
    
    /**
     * Bot text is passed on as the entity's map with integer keys.
     */
    @ExternalPath("app/match/{matchId}/events/{id}")
    public static class ExternalBotComment extends ExternalBaseEvent {
    	public int id;
    	public int matchId;
    	public Map<Integer,String> comment;
    	
    	public ExternalBotComment(BotComment event, EventExternalizingContext eec) {
    		super(event, eec);
    		this.id = event.getId();
    		this.matchId = event.getMatch().getId();
    		this.comment = event.getComment();
    	}
    }

    /**
     * Removes every event that query_events returns for the match; events hidden by its
     * blocked-user filter are not among them and stay.
     */
    public static void clear(int matchId) {
        DataSet events_ds = query_events.runQuery(matchId);
        
        while (events_ds.next()) {
            BaseEvent event = (BaseEvent)events_ds.getEntity();
            event.remove();
        }
    }
}
