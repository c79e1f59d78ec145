/*
 * Summarises additions and removals in a list of player sub-posts, grouped by parent team.
 * getMessage first records each player's latest revision action in map under its team. It then
 * counts ADD and EDIT as added, and counts REMOVE as removed only when the player has an approved
 * revision. Every team with a counted change is named. When nothing counts, it returns null.
 */
package renterio.main.status.clubform;

import common.T;
import common.Util;
import common.context.Context;
import common.name.Format;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.regman.iface.Revision;
import modules.regman.wrap.team.TeamPlayerSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

import renterio.Redirector;
import renterio.main.status.Status;

/**
 * Represents the changes in a player line
 *
 */
public class PlayerStatus implements Status {
    /**
     * Read from the current context's cup when the object is built, so a context must exist at
     * that time.
     */
    private Format f = Context.getContext().getCup().getFormats();
    private List<TeamPlayerSubPostWrapper> players;
    /**
     * Maps team to player to action. getMessage fills it, and it is never cleared.
     */
    private Map<TeamSubPostWrapper, Map<TeamPlayerSubPostWrapper, Revision.Action>> map = new HashMap<>();

    public PlayerStatus(List<TeamPlayerSubPostWrapper> players) {
        this.players = players;
    }
    
    @Override
    public String getImage() {
        return "images/silk/group.png";
    }
    
    @Override
    public String getMessage() {
        for(TeamPlayerSubPostWrapper pspw : players) {
            get(pspw.getParent()).put(pspw, pspw.getPost().getLastRevision().getAction());
        }
        
        int added = 0;
        int removed = 0;
        Set<TeamSubPostWrapper> affected = new HashSet<>();
        
        for(TeamSubPostWrapper tspw : map.keySet()) {
            for(Map.Entry<TeamPlayerSubPostWrapper, Revision.Action> entry : map.get(tspw).entrySet()) {
                Revision.Action action = entry.getValue();
                TeamPlayerSubPostWrapper tpspw = entry.getKey();
                // EDIT is counted as added, so an edited player shows up in the added number.
                if(action == Revision.Action.ADD || action == Revision.Action.EDIT) {
                    added++;
                    affected.add(tspw);
                } else if (action == Revision.Action.REMOVE) {
                    // A removed player that was never approved is skipped entirely. A player added
                    // and removed before approval therefore changes neither count nor the affected
                    // teams.
                    if(tpspw.getPost().getLastApprovedRevision() != null) {
                        removed++;
                        affected.add(tspw);
                    }
                }
            }
        }
        
        // Example: two ADD entries and one REMOVE with an approved revision give added 2 and
        // removed 1, which selects the mixed text.
        if(added > 0 && removed == 0) {
            return T.T("Det har lagts till X spelare till Y", added, nameTeams(affected));
        }
        else if(removed > 0 && added == 0) {
            return T.T("Det har tagits bort X spelare från Y", removed, nameTeams(affected));
        }
        else if(added > 0 && removed > 0) {
            return T.T("Det har lagts till X och tagits bort Y spelare från Z", added, removed, nameTeams(affected));
        }
        else {
            // Both counts are zero here, so there is nothing to report.
            return null;
        }
    }

    
    /**
     * Renders each team's name with the cup's format and joins them into one list through T.and.
     */
    private String nameTeams(Set<TeamSubPostWrapper> teams) {
        return T.and(Util.getNamedList(teams, f.format("<*'tspw_cat'*>")));
    }

    /**
     * Returns the inner map for a team, creating an empty one the first time that team is seen.
     */
    private Map<TeamPlayerSubPostWrapper, Revision.Action> get(TeamSubPostWrapper tspw) {
        if(!map.containsKey(tspw)) {
            map.put(tspw, new HashMap<TeamPlayerSubPostWrapper, Revision.Action>());
        }
        return map.get(tspw);
    }

    @Override
    public String getToolTip() {
        return "";
    }

    @Override
    public void redirect(Redirector r) {

    }

}
