/*
 * Builds the paragraphs of a text describing one team in a cup edition. Each sentence is made by
 * filling a CompositeName with named values and formatting it through a template key in the
 * request language. generateParagraphs sets the order: participation and conference placement
 * share a paragraph, then come the latest-result sentence and the previous-edition sentence. When
 * the team's club has no other teams, club origin, club participation, distance and area sentences
 * from ClubDescriber are added around them. Match data comes from the shared MatchCache, and a
 * match's division is loaded by id through DivisionImpl.SQL.
 */
package common.text;

import common.Tuple;
import common.compare.TeamResultComparator;
import common.name.composite.CompositeName;

import db.Query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import modules.common.iface.Nation;
import modules.common.impl.CompositeTextImpl;
import modules.cup.iface.BaseTeam;
import modules.cup.iface.Conference;
import modules.cup.iface.Division;
import modules.cup.iface.Edition;
import modules.cup.iface.NameClub;
import modules.cup.iface.Playoff;
import modules.cup.iface.Stage;
import modules.cup.iface.Team;
import modules.cup.impl.DivisionImpl;
import modules.cup.results.iface.Goal;
import modules.cup.wrap.CachedMatch;
import modules.cup.wrap.MatchCache;
import modules.web.core.WebRequest;

public class TeamDescriber extends Describer {

    /**
     * Takes two %d values, team then conference, in the order getIntValue receives them below, and
     * reads the single stored rank.
     */
    private static Query getTeamPlacement = new Query(TeamDescriber.class, 0, "SELECT rank FROM cash.conferenceresults WHERE teamId = %d"
            + "\n\tAND conferenceId = %d\n");

    private Team team;

    public TeamDescriber(WebRequest wr, Team team) {
        super(wr, wr.getLanguage(), team.getEdition(), team.getSubCup());
        this.team = team;
    }

    @Override
    public void generateParagraphs() {
        NameClub nc = team.getRegClub().getNameClub();
        // The club's teams minus this one; whether the list is empty decides the layout below, and
        // it is passed on to getParticipation.
        List<Team> siblings = nc.getTeams(true);
        siblings.remove(team);

        // Club-level sentences from ClubDescriber are included only when the team is its club's
        // only team.
        if (siblings.isEmpty()) {
            ClubDescriber describer = new ClubDescriber(wr, nc);
            addParagraph(describer.getOrigin(), describer.getParticipation());
            // siblings is empty here, so getParticipation counts this team as the only twin.
            addParagraph(getParticipation(siblings), getConferencePlacement());
            addParagraph(getResultString());
            addParagraph(getPrevoiusResultString());
            addParagraph(describer.getDistanceDescription(), describer.getAreaDescription());
        } else {
            addParagraph(getParticipation(siblings), getConferencePlacement());
            addParagraph(getResultString());
            addParagraph(getPrevoiusResultString());
        }
    }

    /**
     * Twins are this team plus the siblings with the same category id; other teams are the
     * category's teams minus the twins, which leaves teams of other name clubs. Distinct nations
     * are counted over the clubs of those other teams. Example: a category of 10 teams, 2 from
     * this club and 8 from clubs of 3 nations, gives twinCount 2, teamCount 8 and nationCount 3.
     */
    public String getParticipation(List<Team> siblings) {
        List<Team> twins = new ArrayList<Team>();
        twins.add(team);
        List<Team> otherTeams = team.getLocalCategory().getTeams();
        for (Team t : siblings) {
            if (t.getCategoryId() == team.getCategoryId()) {
                twins.add(t);
            }
        }
        otherTeams.removeAll(twins);

        // A set, so several teams from one nation count once.
        Set<Nation> nations = new HashSet<Nation>();
        // The loop variable shadows the field, so team here is each other team, not the described
        // one.
        for (Team team : otherTeams) {
            nations.add(team.getRegClub().getNation());
        }

        CompositeName name = new CompositeName();
        name.add("twinCount", twins.size());
        name.add("teamCount", otherTeams.size());
        name.add("nationCount", nations.size());
        name.add("category", team.getLocalCategory().getName());
        name.add("tense", getTense());
        name.add("team", team.getName());

        return name.format("Describers.Team.Participation", formats).get(lang);
    }

    /**
     * Yields null unless the draw is published for this sub-cup, the team has a division that is
     * not a playoff, and its category has at least two divisions. Example: 4 conferences and a
     * 5-team division give conferenceCount 4 and a list of 4 linked team names.
     */
    public String getConferencePlacement() {
        if (edition.hasStatusTag(subCup, Edition.EditionStatusTags.Lot_published)) {
            Division division = team.getDivision();
            if (division == null) {
                return null;
            }

            if (division instanceof Playoff) {
                return null;
            }

            List<Division> divisions = team.getLocalCategory().getDivisions();
            if (divisions.size() < 2) {
                return null;
            }

            List<BaseTeam> teams = division.getTeams();
            // Removes the described team so that the list names only its division opponents.
            teams.remove(team);

            CompositeName name = new CompositeName();
            name.add("conferenceCount", divisions.size());
            name.add("team", team.getName());
            name.add("division", division.getName());
            name.add("tense", getTense());

            CompositeTextImpl text = new CompositeTextImpl();
            // Each opponent is rendered with the baseTeam_simple_link pattern, and the joined text
            // becomes the teams value.
            text.addAll(teams, "<*'baseTeam_simple_link'*>", formats);
            name.add("teams", text.get(lang));

            return name.format("Describers.Team.ConferencePlacement", formats).get(lang);
        } else {
            return null;
        }
    }

    /**
     * Takes the team's latest match from MatchCache and loads its division by id. A playoff
     * division goes to getPlayoffResult, and any other division is cast to Conference. Null when
     * the team has no match.
     */
    public String getResultString() {
        CachedMatch cm = MatchCache.me().getLatestTeamMatch(team.getId(), false);
        if (cm == null) {
            return null;
        }

        Division division = (Division) DivisionImpl.SQL.getEntity(cm.getDivisionId());
        if (division instanceof Playoff) {
            return getPlayoffResult(cm, (Playoff) division);
        } else {
            return getConferenceResult(cm, (Conference) division);
        }
    }

    private String getConferenceResult(CachedMatch cm, Conference division) {
        CompositeName name = new CompositeName(team.getName());
        name.add("division", division.getName());
        name.add("team", team.getName());
        name.add("edition", edition.getName());
        name.add("subcup", subCup.getName());

        MatchCache.me().getTeamMatches(team.getId());

        if (division.isStarted()) {
            name.add("place", getTeamPlacement.getIntValue(team, division));
            return "";
        }
        return "";
    }

    /**
     * Builds a sentence only for a finished match, chosen by the team's placement from MatchCache.
     * Place 1 gives Winner, when the playoff is finished and names the team as winner. Place 2
     * gives RunnerUp under the same conditions with the runner-up. A place above 2 gives "". No
     * placement gives Out. Any other case returns "".
     */
    public String getPlayoffResult(CachedMatch cm, Playoff playoff) {

        CompositeName name = new CompositeName(team.getName());
        name.add("playoff", playoff.getName());
        name.add("match", cm.getName());
        // Names the opponent's side: away when this team is at home, home otherwise.
        name.add("opponent", cm.getHomeId() == team.getId() ? "away" : "home");
        name.add("team", team.getName());
        name.add("edition", edition.getName());
        name.add("subcup", subCup.getName());

        // The conference rank and name are added only when the team's own division is a
        // conference, separate from the playoff the match belongs to.
        Division division = team.getDivision();
        if (division instanceof Conference) {
            name.add("place", getTeamPlacement.getIntValue(team, division));
            name.add("conference", division.getName());
        }

        if (cm.isFinished()) {

            Tuple<Stage, Integer> placements = MatchCache.me().getTeamPlacement(team);
            // -1 marks a missing placement tuple and leads to the Out branch; a tuple with place 3
            // instead returns "".
            int place = placements != null ? placements.getSecond() : -1;

            // Vinnare
            if (playoff.isFinished() && playoff.getWinner().equals(team) && place == 1) {
                return name.format("Describers.Team.Playoff.Winner", formats).get(lang);
            }

            // Tvåa
            if (playoff.isFinished() && playoff.getRunnerUp().equals(team) && place == 2) {
                return name.format("Describers.Team.Playoff.RunnerUp", formats).get(lang);
            }

            // Slutspeleliminerad
            if (place > 2) {
                return "";
            }

            // Nådde inte hela vägen
            if (place == -1) {
                Team winner = playoff.getWinner();
                Team second = playoff.getRunnerUp();

                // Winner and runner-up names are only added once the playoff has a winner.
                if (winner != null) {
                    name.add("winner", winner.getName());
                    name.add("second", second.getName());
                }
                return name.format("Describers.Team.Playoff.Out", formats).get(lang);
            }
            return "";

        }

        return "";
    }

    /**
     * Picks this team's corresponding teams in the previous edition, sorts them with
     * TeamResultComparator and describes the first one's latest match. A sentence comes only when
     * that match was in a playoff whose rankings exist with a first value of at most 1 and which
     * has a winner. Otherwise, and when there is no previous edition, no team or no match, the
     * result is null.
     */
    public String getPrevoiusResultString() {
        if (edition.getPrevious() == null) {
            return null;
        }

        List<Team> teams = team.getCorrespondingTeam(edition.getPrevious());

        if (teams.isEmpty()) {
            return null;
        }

        // The order is decided by TeamResultComparator; only the team at index 0 is described.
        Collections.sort(teams, new TeamResultComparator());
        Team t = teams.get(0);

        CachedMatch cm = MatchCache.me().getLatestTeamMatch(t.getId(), true);

        if (cm == null) {
            return null;
        }

        Division div = (Division) DivisionImpl.SQL.getEntity(cm.getDivisionId());

        if (!(div instanceof Playoff) || div == null) {
            return null;
        }

        Playoff playoff = (Playoff) div;

        if (playoff.getRankings() == null || playoff.getRankings().getFirst() > 1) {
            return null;
        }

        CompositeName name = new CompositeName();
        // Finds which side of the match t played, so that comparing with the match winner sets the
        // boolean winner value.
        Goal.Actor actor = cm.getActor(t.getId());

        name.add("playoff", playoff.getName());
        name.add("edition", edition.getPrevious());
        name.add("match", cm.getName());
        name.add("opponent", cm.getHomeId() == t.getId() ? "away" : "home");
        name.add("team", t.getName());
        name.add("edition", edition.getPrevious().getName());
        name.add("subcup", subCup.getName());
        name.add("winner", cm.getWinner() == actor);

        // The template is chosen by whether t equals the playoff's winner, its runner-up, or
        // neither.
        if (playoff.getWinner() != null) {
            if (playoff.getWinner().equals(t)) {
                return name.format("Describers.Team.Previous.Winner", formats).get(lang);
            } else if (playoff.getRunnerUp().equals(t)) {
                return name.format("Describers.Team.Previous.RunnerUp", formats).get(lang);
            } else {
                return name.format("Describers.Team.Previous.Out", formats).get(lang);
            }
        } else {
            return null;
        }
    }
}
