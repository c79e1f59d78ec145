/*
 * Serves read-only referee data for the request's edition and hands "/referees/{id}" paths on to a
 * RefereeResource. findReferee finds one referee by number and lists all of that referee's
 * matches. getReferees first checks that referees are released for the subcup and published for
 * each requested day. It then collects the referees working those days and lists only their
 * matches on those days. Match data is read from cached matches, and names are formatted with the
 * cup's formats.
 */
package modules.web.core.rest.referees;

import com.sun.jersey.api.core.ResourceContext;

import common.Util;
import common.Util.Converter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import modules.EntityFactory;
import modules.cup.iface.Cup;
import modules.cup.iface.Division;
import modules.cup.iface.Edition;
import modules.cup.iface.Edition.EditionStatusTags;
import modules.cup.iface.EditionDay;
import modules.cup.iface.Match;
import modules.cup.iface.SubCup;
import modules.cup.wrap.CachedMatch;
import modules.cup.wrap.MatchCache;
import modules.referee.iface.Referee;
import modules.referee.iface.Referee.RefereePositions;
import modules.referee.impl.RefereeImpl;
import modules.schedule.iface.Arena;
import modules.web.core.WebRequest;

@Path("referees")
public class RefereesResource {
  
  @Context
  ResourceContext rescontext;
  
  @Context
  WebRequest wr;
  
  @Path("{id}")
  public RefereeResource referee(@PathParam("id") int id) {
    Referee ref = EntityFactory.get(id, RefereeImpl.class);

    RefereeResource res = rescontext.getResource(RefereeResource.class);
    res.setReferee(ref);
    return res;
  }
  
  public static class ExternalRefereeMatch {
    
    public int id;
    public String matchNumber;
    public long startTime;
    public String location;
    public String category;
    public String categoryShortName;
    public String group;
    
    /**
     * A null cached match gives start time 0 and location "-". Category and group still come from
     * the match's round division.
     */
    public ExternalRefereeMatch(Match m, CachedMatch cm, Cup cup) {
      this.id = m.getId();
      this.matchNumber = m.getMatchNumber().getMatchNr();
      this.startTime = cm==null?0:cm.getStartTime();
      Arena arena = cm==null?null:(Arena) EntityFactory.get(cm.getArenaId());
      this.location = arena==null?"-":arena.getName().format(cup.getFormats().format("<*'arena_simple'*>"));
      
      Division div = m.getRound().getDivision();
      this.category = div.getLocalCategory().getNameString();
      this.categoryShortName = div.getLocalCategory().getShortName();
      this.group = div.getName().format(cup.getFormats().format("<*'division_simple'*>"));
    }
  }
  
  public static class ExternalRefereeMatchReference {
    public RefereePositions refereePosition;
    public ExternalRefereeMatch match;
  }
  
  public static class ExternalReferee {
    
    public String name;
    public String nr;
    public String firstName;
    public String lastName;
    public List<ExternalRefereeMatchReference> matches;
    
    public ExternalReferee(Referee ref) {
      name = ref.getNameString();
      firstName = ref.getLocalRefereePostWrapper().getFirstName();
      lastName = ref.getLocalRefereePostWrapper().getLastName();
      nr = ref.getRefereeNr();
    }
  }
  
  @GET
  @Path("findReferee")
  public ExternalReferee findReferee(@QueryParam("q") String q) {
    Edition edition = wr.getEdition();
    Cup cup = edition.getCup();
    // The lookup searches only the edition's first subcup; an unknown number gives 404.
    Referee ref = RefereeImpl.getRefereeByNr(edition, edition.getSubCups().get(0), q);
    if (ref == null) {
      throw new WebApplicationException(Response.Status.NOT_FOUND);
    }
    
    ExternalReferee er = new ExternalReferee(ref);
    er.matches = new ArrayList<ExternalRefereeMatchReference>();
    
    // Unlike getReferees, this lists every match of the referee, with no filter by day or
    // publishing.
    List<Match> matches = ref.getMatches();
    for (Match m : matches) {
      CachedMatch cm = m.getCachedMatch();
      
      RefereePositions pos = ref.getPosition(m, null);
      
      ExternalRefereeMatchReference pm = new ExternalRefereeMatchReference();
      pm.refereePosition = pos;
      pm.match = new ExternalRefereeMatch(m, cm, cup);
      er.matches.add(pm);
    }
    return er;
  }
  
  @GET
  public List<ExternalReferee> getReferees(@QueryParam("day") String days) {
    Edition edition = wr.getEdition();
    // A 403 with a JSON body {"error": ...} lets the client tell an unreleased edition from an
    // unpublished day.
    if(!edition.hasStatusTag(wr.getSubCup(), EditionStatusTags.Referee_Released)) {
      Map<String, String> notPublishedResponse = new HashMap<>();
      notPublishedResponse.put("error", "Not published yet");
      throw new WebApplicationException(Response.status(Response.Status.FORBIDDEN).entity(notPublishedResponse).build());
    }
    Cup cup = edition.getCup();

    // Unknown dates are dropped, so a query with no valid date gives an empty list, passes every
    // check and returns no referees.
    List<EditionDay> editionDays = parseDays(days, wr.getEdition());
    for(EditionDay d : editionDays) {
      if(!d.isRefereesPublished()) {
        Map<String, String> notPublishedResponse = new HashMap<>();
        notPublishedResponse.put("error", "Not published for this day");
        throw new WebApplicationException(Response.status(Response.Status.FORBIDDEN).entity(notPublishedResponse).build());
      }
    }
    List<Integer> editionDayIndexes = Util.convertList(editionDays, new Converter<EditionDay, Integer>() {
      @Override public Integer convert(EditionDay s) {
        return s.getIndex();
      }
    });
    
    // LinkedHashSet drops a referee who works several of the days while keeping first-seen order.
    // matchMap holds only matches on the requested days.
    Set<Referee> referees = new LinkedHashSet<>();
    Map<Integer, CachedMatch> matchMap = new HashMap<Integer, CachedMatch>();
    for(EditionDay d : editionDays) {
      referees.addAll(RefereeImpl.getRefereesPerDay(d));
      for(CachedMatch cm : MatchCache.me().getMatchesOn(d)) {
        matchMap.put(cm.getMatchId(), cm);
      }
    }
    
    List<ExternalReferee> output = new ArrayList<>();
    for (Referee ref : referees) {
      ExternalReferee er = new ExternalReferee(ref);
      er.matches = new ArrayList<ExternalRefereeMatchReference>();
      
      List<Match> matches = ref.getMatches();
      for (Match m : matches) {
        
        // A match not on a requested day has no entry and is left out of this referee's list.
        CachedMatch cm = matchMap.get(m.getId());
        if(cm != null) {
          boolean hasMatch = editionDayIndexes.contains(cm.getDayIndex());
          if(hasMatch) {
            RefereePositions pos = ref.getPosition(m, null);
      
            ExternalRefereeMatchReference pm = new ExternalRefereeMatchReference();
            pm.refereePosition = pos;
            pm.match = new ExternalRefereeMatch(m, cm, cup);
            er.matches.add(pm);
          } else {
            System.err.println("WEIRD!");
          }
        }
      }
      output.add(er);
    }
    return output;
  }
  
  /**
   * Dates are matched as "yyyy-MM-dd" text against the edition days. Entries that match no day are
   * skipped without error, and a date given twice appears twice.
   */
  private List<EditionDay> parseDays(String days, Edition edition) {
    String[] dayArray = days.split(",");
    
    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
    List<EditionDay> alldays = edition.getEditionDays();
    Map<String, EditionDay> map = new HashMap<String, EditionDay>();
    for(EditionDay d : alldays) {
      String s = df.format(d.getDate());
      map.put(s, d);
    }
    
    List<EditionDay> dayList = new ArrayList<>();
    for(String sd : dayArray) {
      EditionDay d = map.get(sd);
      if(d != null) {
        dayList.add(d);
      }
    }
    return dayList;
  }
}
