/*
 * Counts players for each club registration and totals them over rows. getAggregate goes through
 * the club's teams that are not marked removed and counts each team's non-removed players. It also
 * counts how many teams have at least one such player. The result is a small value object whose
 * toString gives the cell text. aggregate adds these per-row objects together, starting from the
 * first row's own result.
 */
package renterio.regman.manager.column;

import common.FieldObject;
import common.T;

import java.util.List;

import modules.regman.collection.PostCollection;
import modules.regman.iface.Post;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.TeamPlayerSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

import renterio.filter.MultiFilter;

public class PlayerCountColumn extends Column<PlayerCountColumn.PlayerCountColumnAggregate> {

    /**
     * Holds the player count, the number of teams with players and the total number of teams. plus
     * returns a new object and leaves both operands unchanged.
     */
    public static class PlayerCountColumnAggregate extends FieldObject {
        int players;
        int teamsWithPlayers;
        int teams;

        public PlayerCountColumnAggregate (int pc, int ptc, int tc) {
            players = pc;
            teamsWithPlayers = ptc;
            teams = tc;
        }
        
        @Override
        public String toString() {
            // With no players the cell shows "-", even when teams exist, for example 0 players in
            // 3 teams.
            if (players == 0)
                return "-";
            // Example: 3 teams, two of them with 11 and 9 players, give players 20,
            // teamsWithPlayers 2 and teams 3.
            return T.T("X st i Y/Z lag", players, teamsWithPlayers, teams);
        }
        
        public PlayerCountColumnAggregate plus (PlayerCountColumnAggregate aggregate) {
            return new PlayerCountColumnAggregate(players+aggregate.players, teamsWithPlayers+aggregate.teamsWithPlayers, teams+aggregate.teams);
        }
    }
    
    @Override
    public String getFormat() {
        return "";
    }

    @Override
    public Object getObject(Object object) {
        PlayerCountColumnAggregate aggregate = getAggregate(object);
        return aggregate;
    }
    
    private PlayerCountColumnAggregate getAggregate(Object object) {
        Post post = (Post) object;
        RegClubPostWrapper rcpw = (RegClubPostWrapper) post.wrap();
        
        PostCollection<TeamSubPostWrapper> teams = rcpw.getTeams().without("removed");
        int tc = teams.size();
        int pc = 0;
        int ptc = 0;

        for (TeamSubPostWrapper tspw : teams) {
            PostCollection<TeamPlayerSubPostWrapper> players = tspw.getPlayers().without("removed");
            // A team with no remaining players still counts in tc but not in ptc.
            if (players.isEmpty())
                continue;

            ptc++;
            pc += players.size();
        }
        return new PlayerCountColumnAggregate(pc, ptc, tc);
    }

    @Override
    public String getTitle() {
        return T.T("Spelare");
    }

    @Override
    public PlayerCountColumnAggregate aggregate(Object object, PlayerCountColumnAggregate aggregate, boolean invertFilters, List<MultiFilter<?>> filters) {
        // A null aggregate marks the first row, so that row's result becomes the starting total.
        if (aggregate == null) {
            return getAggregate(object);
        }
        return aggregate.plus(getAggregate(object));
    }
}
