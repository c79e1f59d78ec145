/*
 * Builds search-result boxes for clubs. assemble goes through the clubs found by the search and
 * adds one box per club that has teams, under the club group. createSearchBox picks the layout
 * from how many teams the search data lists for the club. A lone team gets a detailed box about
 * its division or playoff and its next match, while zero or several teams get a summary body from
 * createBody. Every body built here is a CompositeBody holding a TitledLinksBody under "body",
 * which NationAssembly relies on when it reuses createSearchBox.
 */
package common.search.assembly;

import common.Util;
import common.cache.CacheSession;
import common.cache.Taints;
import common.log.Logga;
import common.name.composite.CompositeName;
import common.search.SearchData;
import common.search.result.CompositeBody;
import common.search.result.SearchBox;
import common.search.result.SearchBoxContent;
import common.search.result.SearchResult;
import common.search.result.SearchResultGallery;
import common.search.result.Title;
import common.search.result.TitledLinksBody;

import db.Query;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import modules.cup.iface.BaseTeam;
import modules.cup.iface.Conference;
import modules.cup.iface.Division;
import modules.cup.iface.NameClub;
import modules.cup.iface.Playoff;
import modules.cup.iface.Team;
import modules.cup.wrap.CachedMatch;
import modules.cup.wrap.MatchCache;
import modules.web.website.impl.Gallery;

public class ClubAssembly implements AssemblyPoint
{
    /**
     * Reads the team's stored rank in a conference. The two %d slots are filled from the team and
     * the conference passed to getIntValue, in that order.
     */
    private static Query getTeamPlacement = new Query(ClubAssembly.class, 0, "SELECT rank FROM cash.conferenceresults WHERE teamId = %d\n" +
    	                                                                  "\tAND conferenceId = %d\n");
    
    @Override
    public void assemble(SearchData data, SearchResult result, CacheSession taints)
    {
        Set<NameClub> nameClubs = data.getNameClubs();
        
        // The filter uses nc.getTeams(true), but the box lists data.getTeams(nc). A club kept here
        // can therefore still reach createBody with an empty list and get the NoTeams text.
        for (NameClub nc : nameClubs)
            if (!nc.getTeams(true).isEmpty())
                result.add(SearchResult.SearchBoxGroups.club, createSearchBox(nc, data, taints));
    }
    
    /**
     * This will construct a SearchBox using one NameClub object
     */
    public static SearchBox createSearchBox(NameClub nameClub, SearchData data, CacheSession taints)
    {
        Logga.Debug("Search", "Assembling club: " + nameClub.getName().get("name"));
        SearchBox box = new SearchBox();
        
        // The team count from the search data decides the layout: exactly one team takes the
        // detailed path, and 0 or 2 or more teams go to createBody.
        List<Team> teams = data.getTeams(nameClub);
        int teamCount = teams.size();
        
        // The title has to be set here, before createSingleTeamBox runs, because that method casts
        // getTitle() to Title to add the team subtitle.
        box.setTitle(nameClub.getName().format("<link='/result/club/<'id'>' title='<'name'>'>", false));
        
        if (teams.size() == 1)
        {
            Team team = teams.get(0);
            Division div = team.getDivision();
            /**
             * We want a playoff board if the conference is finished
             */
            if (div instanceof Conference)
            {
                Conference c = (Conference)div;
                if (c.isFinished())
                {
                    // A finished conference is replaced by the team's target division, which may
                    // be a playoff, so the box shows where the team goes on; a null target keeps
                    // the conference.
                    Division target = c.getTargetDivision(team);
                    if (target != null)
                        div = target;
                }
            }
                
            /**
             * A single team gets a box about its current division
             */
            createSingleTeamBox(box, data, nameClub, team, div, taints);
        }
        
        else
        {
            /**
             * Make a body with links to teams in all groups
             */
            box.setBody(ClubAssembly.createBody(nameClub, data, teamCount, teams));
        }
        
        return box;
    }
    
    /**
     * Create the body for a club with a single team, based on its division and next match
     * @param box
     * @param data
     * @param club
     * @param team
     * @param division
     * @param taints
     */
    private static void createSingleTeamBox(SearchBox box, SearchData data,
                                            NameClub club, Team team, Division division, CacheSession taints)
    {
        if (!data.hasMap() && data.hasDateData())
        {
            
        }
        
        /**
         * Get the next unfinished match
         */
        List<CachedMatch> matches = MatchCache.me().getMatchesWithTeam(team.getId());

        // Takes the first unfinished match in the order MatchCache returns them. If every match is
        // finished, the last entry is used instead, and with no matches next stays null.
        CachedMatch next = null;
        for (CachedMatch m : matches)
        {
            if (!m.isFinished())
            {
                next = m;
                break;
            }
        }
        
        /**
         * Could be the last match
         */
        if (next == null && !matches.isEmpty())
            next = matches.get(matches.size() - 1);
        
        Title title = (Title)box.getTitle();
        title.setSubtitle(team.getName().format("(<link='/result/team/<'id'>' title='<*'team_shortcat'*>'>)", 
                                                data.formats, false));
        /**
         * Check if this team is in playoff or conference phase
         */
        if (division instanceof Playoff)
        {
            // Records the playoff id on the cache session. Without a next match the box falls back
            // to createBody with a one-team list, so teamCount and groupCount are both 1.
            taints.cacheMe(Taints.playoff_id, division.getId());
            if (next != null)
                createPlayoffSingleBody(box, data, club, team, (Playoff)division, next);
            else
                box.setBody(createBody(club, data, 1, Collections.singletonList(team)));
        }
        else
        {
            taints.cacheMe(Taints.division_id, division.getId());
            // Any non-Playoff division that reaches this line must be a Conference, or the cast
            // throws ClassCastException.
            createConferenceSingleBody(box, data, club, team, (Conference)division);
        }
    }
    
    private static void createConferenceSingleBody(SearchBox box, SearchData data, NameClub club, Team team, Conference division)
    {
        List<BaseTeam> teams = division.getTeams();
        // Takes the searched team out of the list so the links below name only the other teams in
        // its division.
        teams.remove(team);
        
        CompositeBody composite = new CompositeBody();
        TitledLinksBody body = new TitledLinksBody();
        composite.add("body", body);
        box.setBody(composite);
        
        CompositeName name = new CompositeName(club.getName());
        name.add("gender", data.getGender());
        name.add("index", data.getIndex());
        name.add("division", division.getName());
        name.add("team", team.getName());
        name.add("edition", data.edition.getName());
        name.add("subcup", data.subcup.getName());
        // Passes the number of cached matches the conference holds for this team to the template.
        name.add("teamMatchCount", division.getCachedMatches(team).size());
        
        // The placement is read from the database only once the conference has started. Otherwise
        // the NotStarted text is used and no place is added.
        if (division.isStarted())
        {
            name.add("place", getTeamPlacement.getIntValue(team, division));
            body.setText(name.format("Search.ClubAssembly.SingleTeamConferenceNoDateNoMap.Started", data.formats));
        }
        else
            body.setText(name.format("Search.ClubAssembly.SingleTeamConferenceNoDateNoMap.NotStarted", data.formats));
        
        for (BaseTeam bt : teams)
            body.addLink(bt.getName().format("<link='/result/team/<'id'>' title='<*'team_simple'*>'>", data.formats));
        
        Gallery gallery = new Gallery(data.cup, data.edition, team);
        // The pictures section is added only when the team's gallery for this cup and edition is
        // non-empty.
        if (gallery.getSize() > 0)
        {
            SearchResultGallery srg = new SearchResultGallery();
            srg.setGallery("/result/team/" + team.getId() + "/pictures", new Gallery(data.cup, data.edition, team));
            composite.add("images", srg);
        }
    }
    
    /**
     * Displays most important information about this team.
     * @param box
     * @param playoff
     */
    private static void createPlayoffSingleBody(SearchBox box, SearchData data, NameClub club, Team team, Playoff playoff, CachedMatch match)
    {
        CompositeBody composite = new CompositeBody();
        TitledLinksBody body = new TitledLinksBody(SearchBoxContent.SearchBoxLayouts.floating);
        composite.add("body", body);
        box.setBody(composite);
        
        CompositeName name = new CompositeName(club.getName());
        name.add("gender", data.getGender());
        name.add("index", data.getIndex());
        name.add("playoff", playoff.getName());
        name.add("match", match.getName());
        // Added as an empty string when this team's result state for the match is "win", and as
        // null otherwise.
        name.add("teamWon", Util.equals(match.getResultState(team.getId()), "win") ? "" : null);
        // If the team plays at home, the opponent side is "away", and the other way round.
        name.add("opponent", match.getHomeId() == team.getId() ? "away" : "home");
        name.add("team", team.getName());
        name.add("edition", data.edition.getName());
        name.add("subcup", data.subcup.getName());
        
        // A finished match gives Winner or RunnerUp only when the playoff is finished too. A
        // finished match while the playoff is still running gives Out, and an unfinished match
        // gives Running.
        if (match.isFinished())
        {
            if (playoff.isFinished() && playoff.getWinner().equals(team))
            {
                body.setText(name.format("Search.ClubAssembly.SingleTeamPlayoffNoDateNoMap.Winner", data.formats));
            }
            else if (playoff.isFinished() && playoff.getRunnerUp().equals(team))
            {
                body.setText(name.format("Search.ClubAssembly.SingleTeamPlayoffNoDateNoMap.RunnerUp", data.formats));
            }
            else
                body.setText(name.format("Search.ClubAssembly.SingleTeamPlayoffNoDateNoMap.Out", data.formats));
        }
        else
            body.setText(name.format("Search.ClubAssembly.SingleTeamPlayoffNoDateNoMap.Running", data.formats));
        
        Gallery gallery = new Gallery(data.cup, data.edition, team);
        if (gallery.getSize() > 0)
        {
            SearchResultGallery srg = new SearchResultGallery();
            srg.setGallery("/result/team/" + team.getId() + "/pictures", new Gallery(data.cup, data.edition, team));
            composite.add("images", srg);
        }
    }
    
    /**
     * Builds the summary body for clubs with zero or several teams, and for a single playoff team
     * that has no match. In the shown callers teamCount equals the list size.
     */
    private static SearchBoxContent createBody(NameClub club, SearchData data, int teamCount, List<Team> teams)
    {
        CompositeBody composite = new CompositeBody();
        TitledLinksBody body = new TitledLinksBody(SearchBoxContent.SearchBoxLayouts.floating);
        composite.add("body", body);
        
        /**
         * create CompositeName for noun
         */
        CompositeName name = new CompositeName(club.getName());
        name.add("teamCount", teamCount);
        name.add("gender", data.getGender());
        name.add("index", data.getIndex());
        // The category name is added only when the search has a category.
        if (data.hasCategory())
            name.add("category", data.getCategory().getName());
        name.add("edition", data.edition.getName());
        name.add("subcup", data.subcup.getName());
        name.add("groupCount", teams.size());
        
        // Up to 12 teams get one link each plus the ManyTeams text, so 12 teams yield 12 links.
        // From 13 teams on, TooManyTeams is shown with no links.
        if (!teams.isEmpty() && teams.size() < 13)
        {
            /**
             * Add links to teams in template
             */
            for (Team team : teams)
                body.addLink(team.getName().format("<link='/result/team/<'id'>' title='<*'team_cat'*>'>", data.formats));
            body.setText(name.format("Search.ClubAssembly.ManyTeams", data.formats));
        }
        else if (teams.isEmpty())
        {
            body.setText(name.format("Search.ClubAssembly.NoTeams", data.formats));
        }
        else /* there are too many teams in the club */
        {
            /**
             * Create text without links
             */
            body.setText(name.format("Search.ClubAssembly.TooManyTeams", data.formats));
        }
        
        // Unlike the single-team boxes, this gallery is the club's and links to the club pictures
        // page.
        Gallery gallery = new Gallery(data.cup, data.edition, club);
        if (gallery.getSize() > 0)
        {
            SearchResultGallery srg = new SearchResultGallery();
            srg.setGallery("/result/club/" + club.getId() + "/pictures", gallery);
            composite.add("images", srg);
        }
        
        return composite;
    }
    
}
