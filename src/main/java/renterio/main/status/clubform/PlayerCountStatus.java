/*
 * Summarises how many players a club has registered across its teams that are not marked removed.
 * The counts are computed on every getMessage call from the stored post, so they follow changes to
 * it.
 */
package renterio.main.status.clubform;

import common.T;

import modules.regman.collection.PostCollection;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.TeamPlayerSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

import renterio.Redirector;
import renterio.main.status.Status;

/**
 * Represents the number of players a club has registered.
 *
 */
public class PlayerCountStatus implements Status {

    private RegClubPostWrapper post;

    public PlayerCountStatus(RegClubPostWrapper post) {
        this.post = post;
    }

    @Override
    public String getImage() {
        return "images/silk/group.png";
    }

    @Override
    public String getMessage() {
        // Removed teams and removed players are left out. tc counts the remaining teams, ptc those
        // with at least one player, and pc the total players in them.
        PostCollection<TeamSubPostWrapper> teams = post.getTeams().without("removed");
        int tc = teams.size();
        int pc = 0;
        int ptc = 0;
        for(TeamSubPostWrapper tspw : teams) {
            PostCollection<TeamPlayerSubPostWrapper> players = tspw.getPlayers().without("removed");
            if(!players.isEmpty()) {
                ptc++;
                pc += players.size();
            }
        }
        // Example: three teams with 5, 0 and 7 players give ptc 2, which is below tc 3, so the
        // text reports 12 players in 2 of 3 teams.
        if(ptc == 0) {
            return T.T("X har inte registrerat några spelare", post.getName().get("name"));
        }
        else if(ptc < tc) {
            return T.T("X har registrerat totalt Y st spelare i Z utav sina W lag", post.getName().get("name"), pc, ptc, tc);
        }
        else {
            // Here every team has players. One team gets a plain count, two teams get the "both"
            // wording, and more get the "all" wording.
            if(tc == 1) {
                return T.T("X har registrerat Y st spelare", post.getName().get("name"), pc);
            }
            else if(tc == 2) {
                return T.T("X har registrerat totalt Y st spelare i sina båda lag", post.getName().get("name"), pc);
            }
            else {
                return T.T("X har registrerat totalt Y st spelare i alla sina lag", post.getName().get("name"), pc);
            }
        }
    }

    @Override
    public String getToolTip() {
        return "";
    }

    @Override
    public void redirect(Redirector r) {

    }

}
