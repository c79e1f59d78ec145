/*
 * Counts team leaders for a club registration and can sum those counts over many rows.
 * getAggregate walks the teams and their team-leader entries and counts the entries whose role is
 * Leader. getObject returns that result for each row, and aggregate folds rows together with plus,
 * starting from the first row when no total exists yet.
 */
package renterio.regman.manager.column;

import common.FieldObject;

import java.util.List;

import modules.regman.collection.PostCollection;
import modules.regman.iface.Post;
import modules.regman.impl.forms.team.TeamTeamleaderSubFormImpl;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.regman.wrap.team.TeamTeamleaderSubPostWrapper;

import renterio.filter.MultiFilter;

public class LeaderCountColumn extends Column<LeaderCountColumn.LeaderCountColumnAggregate> {

    /**
     * Immutable tally of leaders, of teams with at least one leader, and of all teams. toString
     * gives "-" when there are no leaders; otherwise, for example, 3, 2 and 3 fill "X st i Y/Z
     * lag".
     */
    public static class LeaderCountColumnAggregate extends FieldObject {

        int leaders;
        int teamsWithLeaders;
        int teams;

        public LeaderCountColumnAggregate(int pc, int ptc, int tc) {
            leaders = pc;
            teamsWithLeaders = ptc;
            teams = tc;
        }

        @Override
        public String toString() {
            if (leaders == 0) {
                return "-";
            }
            return common.T.T("X st i Y/Z lag", leaders, teamsWithLeaders, teams);
        }

        /**
         * Returns a new tally with each count added field by field, leaving both inputs unchanged.
         */
        public LeaderCountColumnAggregate plus(LeaderCountColumnAggregate aggregate) {
            return new LeaderCountColumnAggregate(leaders + aggregate.leaders, teamsWithLeaders + aggregate.teamsWithLeaders, teams + aggregate.teams);
        }
    }

    @Override
    public String getFormat() {
        return "";
    }

    @Override
    public Object getObject(Object object) {
        LeaderCountColumnAggregate aggregate = getAggregate(object);
        return aggregate;
    }

    private LeaderCountColumnAggregate getAggregate(Object object) {
        RegClubPostWrapper post = (RegClubPostWrapper) ((Post) object).wrap();
        PostCollection<TeamSubPostWrapper> teams = post.getTeams().without("removed");
        // tc counts every team in the filtered collection, including those without leaders, so it
        // becomes the Z in the summary.
        int tc = teams.size();
        int pc = 0;
        int ptc = 0;
        for (TeamSubPostWrapper tspw : teams) {
            PostCollection<TeamTeamleaderSubPostWrapper> leaders = tspw.getTeamleaders().without("removed");
            int leaderCountInTeam = 0;
            for (TeamTeamleaderSubPostWrapper ttspw : leaders) {
                // Entries with any other role are ignored. For example, teams with 2, 0 and 1
                // leaders give pc 3, ptc 2 and tc 3.
                if (ttspw.getRoleValue().getEnum() == TeamTeamleaderSubFormImpl.TeamLeaderRoles.Leader) {
                    leaderCountInTeam++;
                }
            }

            if (leaderCountInTeam > 0) {
                ptc++;
                pc += leaderCountInTeam;
            }
        }
        return new LeaderCountColumnAggregate(pc, ptc, tc);
    }

    @Override
    public String getTitle() {
        return common.T.T("Leaders");
    }

    @Override
    public LeaderCountColumnAggregate aggregate(Object object, LeaderCountColumnAggregate aggregate, boolean invertFilters, List<MultiFilter<?>> filters) {
        // A null running total means this is the first row; invertFilters and filters are not
        // used.
        if (aggregate == null) {
            return getAggregate(object);
        } else {
            return aggregate.plus(getAggregate(object));
        }
    }
}
