/*
 * Draws teams into a conference without touching the database until the draw is done. Each real
 * slot is copied into an in-memory wrapper, so dealers and conflict solvers can move teams between
 * wrappers freely. manifest then copies the wrappers' teams back into the real slots. While it
 * copies, the pseudo-team trigger setting is off. Clearing the setting afterwards runs the update
 * query and updateRealTeams once, after all the writes.
 */
package algorithm.conference;

import algorithm.conflict.ConflictGroup;
import algorithm.deal.DealerGroup;

import common.cache.Taint;

import db.Query;

import java.util.ArrayList;
import java.util.List;

import modules.cup.iface.BaseTeam;
import modules.cup.iface.Conference;
import modules.cup.iface.TeamSlot;

public class ConferenceWrapper extends ConflictGroup<BaseTeam> implements DealerGroup<BaseTeam> {
    /**
     * Runs with the conference as its only argument, each time the trigger setting is cleared in
     * setNoHiddenTeamsTrigger.
     */
    @Taint
    public static final Query updatePseudoTeams = new Query(ConferenceWrapper.class, 0, "SELECT cash.on_hidden_updatePseudoTeams(%d)");
    protected Conference conference;

    /**
     * Holds a copy of one real slot's team, rank and lock flag, read when the wrapper is built.
     * Afterwards only the team can change; lock throws, so the lock flag stays as it was read.
     */
    private class TeamSlotWrapper implements TeamSlot {
        private static final long serialVersionUID = -2999831627937406374L;
        private BaseTeam team;
        private int rank;
        private boolean locked;

        public TeamSlotWrapper(TeamSlot slot) {
            team = slot.getTeam();
            rank = slot.getConferenceRank();
            locked = slot.isLocked();
        }

        public BaseTeam getEntity() {
            return team;
        }

        public BaseTeam getTeam() {
            return team;
        }

        public void setTeam(BaseTeam team) {
            this.team = team;
        }

        public boolean isLocked() {
            return locked;
        }

        public void lock(boolean lock) {
            throw new UnsupportedOperationException();
        }

        public Conference getConference() {
            return conference;
        }

        public int getConferenceRank() {
            return rank;
        }

        /**
         * Consistent with equals, which also compares only conference and rank. For example,
         * conference id 7 and rank 3 give 21.
         */
        @Override
        public int hashCode() {
            return conference.getId() * rank;
        }

        @Override
        public boolean equals(Object object) {
            if (object instanceof TeamSlot) {
                TeamSlot teamSlot = (TeamSlot) object;
                return equals(teamSlot);
            }
            return false;
        }

        /**
         * Returns 0 for an empty slot, so manifest can tell which wrappers hold a team.
         */
        public int getTeamId() {
            if (team == null) {
                return 0;
            }
            return team.getId();
        }

        /**
         * Ignores the team, so two wrappers for the same rank of the same conference are equal
         * whatever team they hold.
         */
        public boolean equals(TeamSlot teamSlot) {
            return teamSlot.getConferenceRank() == rank && teamSlot.getConference().equals(conference);
        }
    }

    /**
     * Holds one wrapper per real slot, in the order getSlots returned. manifest pairs each wrapper
     * with the real slot at the same position.
     */
    protected List<TeamSlotWrapper> teams = new ArrayList<TeamSlotWrapper>();

    public ConferenceWrapper(Conference series) {
        conference = series;
        for (TeamSlot slot : conference.getSlots()) {
            teams.add(new TeamSlotWrapper(slot));
        }
    }
    /**
     * Returns the conference rank, not the list position, of the first slot that is both empty and
     * unlocked, or -1 if there is none.
     */
    public int getFirstEmptySlot() {
        for (TeamSlotWrapper slot : teams) {
            if (slot.getTeam() == null && !slot.isLocked()) {
                return slot.getConferenceRank();
            }
        }
        return -1;
    }
    public int getSize() {
        return conference.size();
    }

    /**
     * Counts only occupied slots through getChildren, so an empty locked slot makes the conference
     * count as not full.
     */
    public boolean isFull() {
        return getChildren().size() == conference.size();
    }


    /**
     * index is a position in the wrapper list, not a conference rank.
     */
    public void addObject(BaseTeam team, int index) {
        teams.get(index).setTeam(team);
    }

    public Conference getSubject() {
        return conference;
    }

    public List<BaseTeam> getChildren() {
        List<BaseTeam> teams = new ArrayList<BaseTeam>();
        for (TeamSlot slot : this.teams) {
            if (slot.getTeam() != null) {
                teams.add(slot.getTeam());
            }
        }
        return teams;
    }

    /**
     * Matches by team id rather than object identity and returns the wrapper holding the team, or
     * null if the team is not placed here. setToken accepts the returned value to move another
     * team into that slot.
     */
    public Object getToken(BaseTeam item) {
        for (TeamSlot ts : teams) {
            if (ts.getTeam() != null && ts.getTeam().getId() == (item.getId())) {
                return ts;
            }
        }
        return null;
    }

    public void setToken(Object token, BaseTeam item) {
        if (!(token instanceof TeamSlot)) {
            throw new RuntimeException("app app app!!!");
        }
        ((TeamSlot) token).setTeam(item);
    }

    /**
     * true writes "off" to the conference setting. false clears the setting, then runs the
     * pseudo-team query and updateRealTeams.
     */
    public void setNoHiddenTeamsTrigger(boolean noHiddenTeamsTrigger) {
        if (noHiddenTeamsTrigger) {
            conference.getSetting("PseudoTeamsTrigger").set("off");
        } else {
            conference.getSetting("PseudoTeamsTrigger").clear();
            updatePseudoTeams.runQuery(conference);
            conference.updateRealTeams();
        }
    }

    /**
     * Real slots are written only where a wrapper holds a team, so empty wrappers leave their real
     * slot unchanged.
     */
    public void manifest() {
        setNoHiddenTeamsTrigger(true);
        List<TeamSlot> real = conference.getSlots();
        for (int i = 0; i < teams.size(); i++) {
            if (teams.get(i).getTeamId() > 0) {
                real.get(i).setTeam(teams.get(i).getTeam());
            }
        }
        setNoHiddenTeamsTrigger(false);
    }
}
