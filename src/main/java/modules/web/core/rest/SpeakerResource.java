/*
 * Serves a speaker view of an edition's matches. GET matches lists every match of the request's
 * edition with its finished flag, scores and two speaker announcement flags. PUT
 * matches/{matchId}/{column} sets one of those flags on a single match through the Match entity.
 */
package modules.web.core.rest;

import com.sun.jersey.api.core.ResourceContext;

import common.cache.NoCache;

import db.DataSet;
import db.Query;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;

import modules.EntityFactory;
import modules.cup.iface.Match;
import modules.cup.impl.MatchImpl;
import modules.web.core.WebRequest;

@Path("speaker")
public class SpeakerResource {
	@Context ResourceContext context;
	@Context WebRequest wr;
	
	public static class ExternalSpeakerMatch {
		public int matchid;
		public boolean finished;
		public int homeresult;
		public int awayresult;
		public boolean speakerAnnounced;
		public boolean speakerAnnouncedResult;

	}
	
	/**
	 * LEFT JOIN keeps matches that have no cm.matches row; %d is filled with the edition passed to
	 * runQuery.
	 */
	@NoCache
	private static Query query_matches = new Query(SpeakerResource.class, 0,
			"SELECT matchid, cash.matches.finished, cash.matches.homeresult, cash.matches.awayresult, speakerannounced, speakerannouncedresult "
			+ "FROM cash.matches "
			+ "LEFT JOIN cm.matches ON id = matchid "
			+ "WHERE editionid = %d ");
    
	/**
	 * Body of the PUT, e.g. {"value": true}.
	 */
	public static class ValueObject {public boolean value;}
    @Path("matches/{matchId}/{column}")
    @PUT
    public void save(@PathParam("matchId") int matchId, @PathParam("column") String column, ValueObject value) {
    	Match match = EntityFactory.get(matchId, MatchImpl.class);
    	
    	// column picks the flag, announced or announcedResult; any other value changes nothing.
    	if(column.equals("announced"))
    		match.setSpeakerAnnounced(value.value);
    	
    	if(column.equals("announcedResult"))
    		match.setSpeakerAnnouncedResult(value.value);
    }
    
    @Path("matches")
    @GET
    public List<ExternalSpeakerMatch> get() {
        DataSet ds = query_matches.runQuery(wr.getEdition());
        
        List<ExternalSpeakerMatch> matches = new ArrayList<>();
        
        // One object per result row, in the order the query returns them.
        while(ds.next()) {
        	ExternalSpeakerMatch m = new ExternalSpeakerMatch();
        	m.matchid = ds.getInt("matchid");
        	m.finished = ds.isTrue("finished");
        	m.homeresult = ds.getInt("homeresult");
        	m.awayresult = ds.getInt("awayresult");
        	
        	m.speakerAnnounced = ds.isTrue("speakerannounced");
        	m.speakerAnnouncedResult = ds.isTrue("speakerannouncedresult");
        	
        	matches.add(m);
        }
        return matches;
    }
}
