/*
 * Serves tournament data under the ntb path. The matches endpoint streams an XML export with StAX:
 * a tournament header, then for each category its groups and finals. Each group is a Conference
 * division with its matches and result table. The finals are the category's Playoff matches,
 * merged and sorted. Two further endpoints return objects for the upcoming matches and for one
 * team; these link to kiosk team paths. The injected WebRequest supplies the cup, edition,
 * language and name formats for every call. The shared static date formatters hold mutable state,
 * so every use is wrapped in a synchronized block on that formatter.
 */
package modules.web.core.rest.ntb;

import com.sun.jersey.api.core.ResourceContext;

import common.name.Name;
import common.name.NameCache;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import modules.EntityFactory;
import modules.common.iface.Location;
import modules.cup.iface.Category;
import modules.cup.iface.Conference;
import modules.cup.iface.Division;
import modules.cup.iface.Edition;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.Playoff;
import modules.cup.iface.Round;
import modules.cup.iface.SubCup;
import modules.cup.iface.Team;
import modules.cup.impl.RoundImpl;
import modules.cup.impl.TeamImpl;
import modules.cup.impl.TournamentImpl;
import modules.cup.results.iface.Goal;
import modules.cup.wrap.CachedMatch;
import modules.cup.wrap.ConferenceTeamWrapper;
import modules.cup.wrap.DivisionWrapper;
import modules.cup.wrap.MatchCache;
import modules.cup.wrap.TeamResultWrapper;
import modules.schedule.iface.Arena;
import modules.schedule.impl.ArenaImpl;
import modules.web.core.WebRequest;
import modules.web.core.rest.kiosk.KioskTeamUrl;
import modules.web.core.rest.providers.ExternalPath;
import modules.web.core.util.generator.UrlGenerator;
import modules.web.tools.WebTool;

@Path("ntb")
public class NtbResource {

    /**
     * Sorts by start time and breaks ties by match id. Without the tie-break, two matches starting
     * at the same moment would compare equal in the TreeMap, and the second would replace the
     * first.
     */
    private static final Comparator<CachedMatch> matchComparator = new Comparator<CachedMatch>() {
        @Override
        public int compare(CachedMatch o1, CachedMatch o2) {
            int c = Long.compare(o1.getStartTime(), o2.getStartTime());
            if (c == 0) c = Integer.compare(o1.getMatchId(), o2.getMatchId());
            return c;
        }
    };

    @Context ResourceContext context;
    @Context WebRequest wr;

    /**
     * SimpleDateFormat keeps mutable state, so these shared instances are used only inside
     * synchronized blocks.
     */
    private static SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
    private static SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm");

    /**
     * Writes nodeName as a leaf element whose only content is value.
     */
    private static void simple(XMLStreamWriter w, String nodeName, String value) throws XMLStreamException {
        w.writeStartElement(nodeName);
        w.writeCharacters(value);
        w.writeEndElement();
    }

    /**
     * Writes one class element. A groups block holds one group per Conference division, with its
     * matches in list order and its table. A finals block holds the matches of every Playoff
     * division. Divisions of any other type are skipped.
     */
    private void writeCategory(XMLStreamWriter w, LocalCategory cat, common.name.Format formats) throws XMLStreamException {
        w.writeStartElement("class");

        simple(w, "class_code", cat.getShortName());
        simple(w, "class_name", cat.getNameString());

        List<Division> divs = cat.getDivisions();

        w.writeStartElement("groups");

        for (Division div : divs) {

            if (div instanceof Conference) {
                Conference conf = (Conference) div;


                w.writeStartElement("group");

                // Appending "" turns the suffix into the element text.
                simple(w, "group_nbr", conf.suffix() + "");

                writeMatches(w, conf.getCachedMatches(), formats);

                writeResultTable(w, conf);

                w.writeEndElement();

            }

        }
        w.writeEndElement();

        w.writeStartElement("finals");
        // Keys on matchComparator so that finals from all playoffs come out together in time
        // order. The value remembers which playoff each match belongs to, for naming.
        Map<CachedMatch, Playoff> finalMatches = new TreeMap<>(matchComparator);

        for (Division div : divs) {

            if (div instanceof Playoff) {
                Playoff playoff = (Playoff) div;
                for (CachedMatch cm : playoff.getCachedMatches())
                    finalMatches.put(cm, playoff);
            }
        }
        writeMatches(w, finalMatches, formats);

        w.writeEndElement();


        w.writeEndElement();
    }

    /**
     * Writes rows in the order getTeamTable returns them.
     */
    private void writeResultTable(XMLStreamWriter w, Conference conf) throws XMLStreamException {
        w.writeStartElement("result_table");

        List<ConferenceTeamWrapper> table = new DivisionWrapper(conf).getTeamTable();
        for (ConferenceTeamWrapper ctw : table) {
            w.writeStartElement("result_row");

            simple(w, "nbr", ctw.getRank() + "");
            // The team name comes from NameCache in the request language.
            simple(w, "v1", NameCache.me().getName(ctw.getTeam(), wr.getLanguage(), "<*'baseTeam_simple'*>"));
            simple(w, "played", ctw.get("played") + "");
            simple(w, "win", ctw.get("won") + "");
            simple(w, "draw", ctw.get("tied") + "");
            simple(w, "lost", ctw.get("lost") + "");
            // goalsLost is held as a negative number
            simple(w, "goals", ctw.get("goalsWon") + ":" + -ctw.get("goalsLost"));

            // goalsLost is negative, so adding it gives the difference. With 5 scored and -2
            // conceded, diff is 3 and the element reads "+3". Zero gets no sign, and a negative
            // value carries its own minus.
            int diff = ctw.get("goalsWon") + ctw.get("goalsLost");
            String sign = "";
            if (diff > 0) sign = "+";

            simple(w, "v7", sign + diff);
            simple(w, "points", ctw.get("points") + "");

            w.writeEndElement();
        }

        w.writeEndElement();
    }

    /**
     * The map overload passes each playoff along so that writeMatch adds the final-level fields.
     * Entries come out in the map's key order.
     */
    private void writeMatches(final XMLStreamWriter w, Map<CachedMatch, Playoff> finalMatches, common.name.Format formats) throws XMLStreamException {
        w.writeStartElement("matches");


        for (Map.Entry<CachedMatch, Playoff> e : finalMatches.entrySet())
            writeMatch(w, e.getKey(), e.getValue(), formats);

        w.writeEndElement();
    }

    /**
     * The list overload passes null for the playoff, so group matches get no final-level fields.
     */
    private void writeMatches(final XMLStreamWriter w, List<CachedMatch> matches, common.name.Format formats) throws XMLStreamException {
        w.writeStartElement("matches");

        for (CachedMatch cm : matches)
            writeMatch(w, cm, null, formats);

        w.writeEndElement();
    }

    /**
     * Writes one match element. A missing arena still yields empty field and location elements, so
     * every match has the same set of elements.
     */
    public void writeMatch(final XMLStreamWriter w, CachedMatch cm, Playoff playoff, common.name.Format formats) throws XMLStreamException {

        w.writeStartElement("match");

        simple(w, "matchnbr", cm.getMatchNr().getMatchNr());

        String matchDate, matchTime;
        // Each shared formatter is locked while it formats the start time.
        synchronized (dateFormatter) { matchDate = dateFormatter.format(cm.getStartTime()); }
        synchronized (timeFormatter) { matchTime = timeFormatter.format(cm.getStartTime()); }
        simple(w, "match_date", matchDate);
        simple(w, "match_time", matchTime);

        Arena arena =  EntityFactory.get(cm.getArenaId(), ArenaImpl.class);
        if (arena != null) {
            Location location = arena.getLocation();

            simple(w, "match_field", arena.getName().format(formats.format("<*'arena_simple'*>")));
            simple(w, "match_location", location.getName().get("name"));
        }
        else {
            simple(w, "match_field", "");
            simple(w, "match_location", "");
        }

        if (playoff != null) {
            Round round = EntityFactory.get(cm.getRoundId(), RoundImpl.class);
            // Turns the round rank r into the label 1/2^r: rank 0 gives "1/1", rank 2 gives "1/4".
            String roundName = "1/" + (int)Math.pow(2, round.rank());
            simple(w, "match_final_level", roundName);

            // Joins the playoff name, the round label and the match's position in the round
            // counted from 1. For example, "A-1/4-2" is the second match of a rank 2 round in
            // playoff A.
            simple(w, "match_final_name", playoff.getName().get("name") + "-" + roundName + "-" + (cm.getMatch().getRoundRank()+1));
        }

        // Team names are looked up in NameCache by match id and language id, with a format that
        // picks the home or away side.
        simple(w, "team_home", NameCache.me().getName(cm.getMatchId(), wr.getLanguage().getId(), "<*'matchActor_simple' format='source(home)'*>"));
        simple(w, "team_away", NameCache.me().getName(cm.getMatchId(), wr.getLanguage().getId(), "<*'matchActor_simple' format='source(away)'*>"));

        simple(w, "goals_home", cm.getHomeResult() + "");
        simple(w, "goals_away", cm.getAwayResult() + "");

        // No winner gives an empty element. A home winner gives "H" and any other winner gives
        // "A".
        Goal.Actor winner = cm.getWinner();
        if (winner != null) {
            simple(w, "winner", winner == Goal.Actor.home ? "H" : "A");
        }
        else
            simple(w, "winner", "");

        // These elements are always written empty.
        simple(w, "result_reason", "");
        simple(w, "comment", "");
        simple(w, "referee", "");

        w.writeEndElement();
    }

    /**
     * Streams the XML straight into the response output while it is built. A category short name
     * limits the export to that category; without one, every lot category is written.
     */
    @Path("matches")
    @Produces("text/xml")
    @GET
    public Response matches(@QueryParam("category") String categoryShortName) {

        StreamingOutput stream = new StreamingOutput() {

            @Override
            public void write(OutputStream arg0) throws IOException, WebApplicationException {

                XMLOutputFactory f = XMLOutputFactory.newInstance();

                Edition edition = wr.getEdition();
                // Assumes the edition has at least one sub-cup, and exports only the first.
                SubCup subcup = edition.getSubCups().get(0);
                common.name.Format formats = wr.getCup().getFormats();

                try {
                    XMLStreamWriter w = f.createXMLStreamWriter(arg0);

                    w.writeStartDocument();

                    w.writeStartElement("tournament");


                    simple(w, "tournament_name", wr.getCup().getNameString() + " " + wr.getEdition().getNameString());
                    simple(w, "tournament_arranger", "Sample Sports Club / Sample Tournament");
                    simple(w, "tournament_startdate", "2016-07-31");
                    simple(w, "tournament_enddate", "2016-08-08");
                    simple(w, "tournament_website", "www.tournament.example");
                    simple(w, "tournament_arranger", "Sample Sports Club / Sample Tournament");

                    w.writeStartElement("classes");

                    List<LocalCategory> cats = TournamentImpl.get(edition, subcup).getLotCategories();
                    for (Category cat : cats) {
                        LocalCategory lcat = cat.getLocal(subcup, edition);
                        if (categoryShortName != null && !categoryShortName.equals(cat.getShortName()))
                            continue;

                        writeCategory(w, lcat, formats);
                    }

                    w.writeEndElement();

                    w.writeEndElement();
                    w.flush();
                } catch (XMLStreamException e) {
                    e.printStackTrace();
                }


            }


        };

        return Response.ok(stream).build();
    }

    /**
     * Wraps each coming match of the request's edition from MatchCache in a response object, in
     * the order the cache returns them.
     */
    @Path("coming")
    @GET
    public List<ExternalMatchResponse> coming() {
        List<ExternalMatchResponse> matches = new ArrayList<>();

        for (CachedMatch cm : MatchCache.me().getComingMatches(wr.getEdition().getId(), 200)) {
            matches.add(new ExternalMatchResponse(cm, wr));
        }


        return matches;
    }

    /**
     * A team search hit: its id, its name in the cup's team format, and its category name.
     */
    @ExternalPath("/kiosk/team/{id}")
    public static class ExternalSearchTeamResponse {
        public int id;
        public String name;
        public String category;

        @ExternalPath
        public String url;

        public ExternalSearchTeamResponse(Team team, WebRequest wr) {
            String format = wr.getCup().getFormats().format("<*'team_simple'*>");
            id = team.getId();
            name = team.getName().format(format);
            category = team.getCategory().getNameString();
        }
    }

    /**
     * Also shared, and used only under synchronized blocks.
     */
    private static SimpleDateFormat dayFormat = new SimpleDateFormat("d MMM");
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    /**
     * One match as shown on kiosk pages. The team links use templates that refer to the homeId and
     * awayId fields.
     */
    @ExternalPath("/kiosk/team/{homeId}")
    public static class ExternalMatchResponse {
        public String arena;
        public String day;
        public String time;
        public String category;
        public String division;
        public String homeTeam;
        public int homeId;
        @ExternalPath("/kiosk/team/{homeId}")
        public String homeTeamUrl;
        public String awayTeam;
        public int awayId;
        @ExternalPath("/kiosk/team/{awayId}")
        public String awayTeamUrl;
        public Goal.Actor winner;
        public boolean finished;
        public ExternalMatchResultResult result;

        public ExternalMatchResponse(CachedMatch cm, WebRequest wr) {
            // Each format is limited to one source (arena, home, away or division), so the match's
            // single Name object yields every label.
            String arenaFormat = wr.getCup().getFormats().format("<*'arena_simple' format='source(arena)'*>");
            String homeTeamFormat = wr.getCup().getFormats().format("<*'matchActor_simple' format='source(home)'*>");
            String awayTeamFormat = wr.getCup().getFormats().format("<*'matchActor_simple' format='source(away)'*>");
            String divisionFormat = wr.getCup().getFormats().format("<*'division_simple' format='source(division)'*>");

            Name name = cm.getName();

            this.arena = name.format(arenaFormat);
            this.homeTeam = name.format(homeTeamFormat);
            this.awayTeam  = name.format(awayTeamFormat);

            this.homeId = cm.getHomeId();
            this.awayId = cm.getAwayId();

            // The start time is epoch milliseconds, so it is wrapped in a Date before formatting
            // with the shared formatter.
            synchronized (dayFormat) { this.day = dayFormat.format(new Date(cm.getStartTime())); }
            synchronized (timeFormat) { this.time = timeFormat.format(new Date(cm.getStartTime())); }

            winner = cm.getWinner();

            finished = cm.isFinished();
            category = name.format("<'category.name'>");

            division = name.format(divisionFormat);

            result = new ExternalMatchResultResult(cm);


        }

    }

    /**
     * The home and away scores of a match, as MatchCache holds them.
     */
    public static class ExternalMatchResultResult {
        public int home;
        public int away;

        public ExternalMatchResultResult(CachedMatch cm) {
            home = cm.getHomeResult();
            away = cm.getAwayResult();
        }
    }

    /**
     * A team id that matches no team returns null, which JAX-RS sends as 204 No Content.
     */
    @GET
    @Path("team/{teamId}")
    public ExternalTeamResponse get(@PathParam("teamId") int teamId) {
        Team team = EntityFactory.get(teamId, TeamImpl.class);

        if (team != null)
            return new ExternalTeamResponse(team, wr);

        return null;
    }

    /**
     * One group-table row, with the team stats copied as the ConferenceTeamWrapper holds them.
     * goalsLost keeps that wrapper's sign.
     */
    @ExternalPath("/kiosk/team/{teamId}")
    public static class ExternalGroupTableRowReponse {
        public int teamId;
        public String team;
        @ExternalPath
        public String teamUrl;
        public int played;
        public int won;
        public int tied;
        public int lost;
        public int points;
        public int goalsWon;
        public int goalsLost;

        public ExternalGroupTableRowReponse(String name, ConferenceTeamWrapper ctw, WebRequest wr) {
            team = name;
            teamId = ctw.getTeam().getId();
            played = ctw.get("played");
            won = ctw.get("won");
            tied = ctw.get("tied");
            lost = ctw.get("lost");
            points = ctw.get("points");
            goalsWon = ctw.get("goalsWon");
            goalsLost = ctw.get("goalsLost");
        }
    }

    /**
     * Builds a kiosk team URL with the request's WebTool generator, with REST ids turned on.
     */
    private static String generateTeamUrl(int teamId, WebRequest wr) {
        UrlGenerator urlgen = new WebTool(wr).getUrlGenerator();
        urlgen.getIdsGenerator().rest(true);
        urlgen.setPath(new KioskTeamUrl(teamId));
        return urlgen.getUrl();
    }


    /**
     * A team's page data: its name and category, every match MatchCache lists for it, and its
     * group table.
     */
    @ExternalPath("")
    public static class ExternalTeamResponse {
        public int id;
        public String name;
        public String category;
        public String division;
        public List<ExternalGroupTableRowReponse> groupTable;
        public List<ExternalMatchResponse> matches;

        public ExternalTeamResponse(Team team, WebRequest wr) {
            String format = wr.getCup().getFormats().format("<*'team_simple'*>");
            String divisionFormat = wr.getCup().getFormats().format("<*'division_simple'*>");

            id = team.getId();
            name = team.getName().format(format);
            category = team.getCategory().getNameString();

            matches = new ArrayList<>();
            for (CachedMatch cm : MatchCache.me().getTeamMatches(team.getId()))
                matches.add(new ExternalMatchResponse(cm, wr));


            groupTable = new ArrayList<>();
            new TeamResultWrapper(team);

            Division d = team.getDivision();
            if (d != null)
                division = d.getName().format(divisionFormat);

            // The group table is filled only for a Conference division. A team with no division
            // leaves both division and groupTable empty.
            if (d instanceof Conference) {
                DivisionWrapper wrapper = new DivisionWrapper(d);

                for (ConferenceTeamWrapper ctw : wrapper.getTeamTable()) {
                    String teamName = ctw.getTeam().getName().format(format);

                    groupTable.add(new ExternalGroupTableRowReponse(teamName, ctw, wr));
                }

            }
        }

    }
}
