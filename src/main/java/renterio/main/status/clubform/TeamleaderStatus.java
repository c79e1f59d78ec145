/*
 * Summarises additions and removals in a list of team-leader sub-posts, grouped by parent team.
 * getMessage records each leader's latest revision action in map. It counts ADD and EDIT as added,
 * and counts REMOVE as removed only when the leader has an approved revision. It then names every
 * team with a counted change. When neither count is positive, the last branch still returns the
 * mixed text, with both numbers zero.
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
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.regman.wrap.team.TeamTeamleaderSubPostWrapper;

import renterio.Redirector;
import renterio.main.status.Status;

public class TeamleaderStatus implements Status {
    /**
     * Read from the current context's cup when the object is built, so a context must exist at
     * that time.
     */
    private Format f = Context.getContext().getCup().getFormats();
    private List<TeamTeamleaderSubPostWrapper> leaders;
    /**
     * Maps team to leader to action. getMessage fills it, and it is never cleared.
     */
    private Map<TeamSubPostWrapper, Map<TeamTeamleaderSubPostWrapper, Revision.Action>> map = new HashMap<>();

    public TeamleaderStatus(List<TeamTeamleaderSubPostWrapper> leaders) {
        this.leaders = leaders;
    }
    
    @Override
    public String getImage() {
        return "images/silk/information.png";
    }
    
    @Override
    public String getMessage() {
        for(TeamTeamleaderSubPostWrapper tspw : leaders) {
            get(tspw.getParent()).put(tspw, tspw.getPost().getLastRevision().getAction());
        }
        
        int added = 0;
        int removed = 0;
        Set<TeamSubPostWrapper> affected = new HashSet<>();
        
        for(TeamSubPostWrapper tspw : map.keySet()) {
            for(Map.Entry<TeamTeamleaderSubPostWrapper, modules.regman.iface.Revision.Action> entry : map.get(tspw).entrySet()) {
                Revision.Action action = entry.getValue();
                TeamTeamleaderSubPostWrapper ttspw = entry.getKey();
                // EDIT is counted as added, so an edited leader shows up in the added number.
                if(action == Revision.Action.ADD || action == Revision.Action.EDIT) {
                    added++;
                    affected.add(tspw);
                } else if (action == Revision.Action.REMOVE) {
                    // A leader removed before any approval is ignored and adds to neither count
                    // nor the affected teams.
                    if(ttspw.getPost().getLastApprovedRevision() != null) {
                        removed++;
                        affected.add(tspw);
                    }
                }
            }
        }
        
        // Example: one EDIT and two approved REMOVE entries across two teams give added 1 and
        // removed 2, which selects the mixed text naming both teams.
        if(added > 0 && removed == 0) {
            return T.T("Det har lagts till X lagledare till Y", added, nameTeams(affected));
        }
        else if(removed > 0 && added == 0) {
            return T.T("Det har tagits bort X lagledare från Y", removed, nameTeams(affected));
        }
        else {
            return T.T("Det har lagts till X och tagits bort Y lagledare från Z", added, removed, nameTeams(affected));
        }
    }

    
    /**
     * Renders each team with a fixed name pattern and joins them into one list through T.and.
     */
    private String nameTeams(Set<TeamSubPostWrapper> teams) {
        return T.and(Util.getNamedList(teams, "<'name' post=' '><'suffix'>"));
    }

    /**
     * Returns the inner map for a team, creating an empty one the first time that team is seen.
     */
    private Map<TeamTeamleaderSubPostWrapper, modules.regman.iface.Revision.Action> get(TeamSubPostWrapper tspw) {
        if(!map.containsKey(tspw)) {
            map.put(tspw, new HashMap<TeamTeamleaderSubPostWrapper, Revision.Action>());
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
