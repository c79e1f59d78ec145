/*
 * Links a conference to the lodging area (a Location) chosen for it, reading and writing that link
 * through two database queries, and gathers the lodging area of each of the conference's teams.
 * The read query is cached under the location and general taints, while the write query is marked
 * with @Taint. Team areas are looked up one by one through a TeamAreaWrapper per team.
 */
package modules.schedule.impl;

import common.EntityWrapper;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;

import db.Query;

import java.util.HashMap;
import java.util.Map;

import modules.common.iface.Location;
import modules.cup.iface.BaseTeam;
import modules.cup.iface.Conference;
import modules.cup.iface.Cup;

public class ConferenceAreaWrapper implements EntityWrapper<Conference> {

    private static final long serialVersionUID = -3302201047225038587L;

    @Cached({Taints.location, Taints.general})
    private static final Query getConferenceArea = new Query(ConferenceAreaWrapper.class, 0,
            "SELECT l.* FROM entityView_locations AS l, sched.rel_conferenceAreas AS ca"
            + "\tWHERE ca.areaId = l.id AND ca.conferenceId = %d");

    @Taint
    private static final Query setConferenceArea = new Query(ConferenceAreaWrapper.class, 1, "SELECT sched.set_conferenceArea(0,%d,%s)");

    private Conference conference;

    public ConferenceAreaWrapper(Conference conference) {
        this.conference = conference;
    }

    /**
     * A null conference counts as not using the module; otherwise the answer comes from the cup
     * that owns the conference's edition.
     */
    public boolean isModuleUsed() {
        if (conference == null) {
            return false;
        }
        return conference.getEdition().getCup().has(Cup.Modules.lodgingSchedule);
    }

    @Override
    public Conference getEntity() {
        return conference;
    }

    public Location getArea() {
        return getConferenceArea.getEntity(conference);
    }

    public void setArea(Location location) {
        setConferenceArea.runQuery(conference, location);
    }

    /**
     * A new map is built on each call, with one TeamAreaWrapper lookup per team; teams that are
     * equal as map keys end up as a single entry.
     */
    public Map<BaseTeam, Location> getTeamLodgingAreas() {
        Map<BaseTeam, Location> map = new HashMap<>();
        for (BaseTeam team : conference.getTeams()) {
            Location source = new TeamAreaWrapper(team).getArea();
            map.put(team, source);
        }
        return map;
    }
}
