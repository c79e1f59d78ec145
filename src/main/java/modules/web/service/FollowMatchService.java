/*
 * Returns the latest recorded event of a match as JSON, for clients that follow the match live.
 * When an event exists, it sends the event's ids, times, actor, player, period, value, running
 * score and state, together with the server time. When none exists, it sends only the match id,
 * lastEventId false and the server time. A blank matchId returns at once, without setting any
 * format or status.
 */
package modules.web.service;

import common.Util;

import java.util.Map;

import modules.cup.impl.LastEvent;
import modules.web.core.WebRequest;

import org.apache.commons.lang.StringUtils;

@ReadInBulk
public class FollowMatchService implements Service {

    private WebRequest wr;

    public FollowMatchService(WebRequest wr) {
        this.wr = wr;
    }

    @Override
    public void service(ServiceResponse resp, Map<String, String> params) {
        String _matchId = params.get("matchId");
        if (StringUtils.isBlank(_matchId)) {
            return;
        }

        // A non-numeric id throws NumberFormatException here, and this method does not catch it.
        int matchId = Integer.parseInt(_matchId);

        resp.format = ServiceResponse.OutputFormat.JSON;
        LastEvent event = LastEvent.getLastEvent(matchId);

        if (event != null) {
            resp.jsonRoot.put("matchId", matchId);
            resp.jsonRoot.put("lastEventId", event.getLastEventId());
            resp.jsonRoot.put("relativeTime", event.getRelativeTime());
            resp.jsonRoot.put("absoluteTime", event.getAbsoluteTime());
            // The server clock in milliseconds is sent so that the client can set the event times
            // against the current time.
            resp.jsonRoot.put("currentTime", System.currentTimeMillis());

            resp.jsonRoot.put("eventClass", event.getEventClass().toString());
            resp.jsonRoot.put("actor", event.getActor().toString());
            resp.jsonRoot.put("teamId", event.getTeamId());
            resp.jsonRoot.put("playerId", event.getPlayerId());
            // A missing player name is sent as an empty string, not null.
            resp.jsonRoot.put("playerName", Util.coalesce(event.getPlayerName(), ""));
            resp.jsonRoot.put("shirtNr", event.getShirtNr());
            resp.jsonRoot.put("period", event.getPeriod());
            resp.jsonRoot.put("value", event.getValue());
            resp.jsonRoot.put("homeResult", event.getHomeResult());
            resp.jsonRoot.put("awayResult", event.getAwayResult());
            resp.jsonRoot.put("state", event.getState().toString());
        } else {
            resp.jsonRoot.put("matchId", matchId);
            // The value false instead of an event id tells the client that the match has no event
            // yet.
            resp.jsonRoot.put("lastEventId", false);
            resp.jsonRoot.put("currentTime", System.currentTimeMillis());
        }
        resp.setStatus(0, "OK");
    }
}
