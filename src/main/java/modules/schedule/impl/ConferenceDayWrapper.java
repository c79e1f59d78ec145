/*
 * Keeps a conference's tabu days, which are edition days linked to the conference through
 * sched.rel_conferenceTabuDays, and lets callers list, add and remove them. Only the conference id
 * and the edition id are stored, so getEntity loads the conference again through
 * ConferenceImpl.byId. The add and remove queries carry the schedule taint, and the read query is
 * cached under that same taint.
 */
package modules.schedule.impl;

import common.EntityWrapper;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;

import db.Filter;
import db.Query;

import java.util.List;

import modules.cup.iface.Conference;
import modules.cup.iface.EditionDay;
import modules.cup.impl.ConferenceImpl;

public class ConferenceDayWrapper implements EntityWrapper<Conference> {

    private static final long serialVersionUID = -8022811946075736104L;
    @Taint(Taints.schedule)
    private static final Query addTabuDay = new Query(ConferenceDayWrapper.class, 0, "SELECT sched.addConferenceTabuDay(0, %d, %d)");

    @Taint(Taints.schedule)
    private static final Query removeTabuDay = new Query(ConferenceDayWrapper.class, 1, "SELECT sched.removeConferenceTabuDay(0, %d, %d)");

    @Cached(Taints.schedule)
    @Filter("conferenceId = %d")
    private static final Query getDays = new Query(ConferenceDayWrapper.class, 2,
            "SELECT * FROM cm.entityView_editionDays, sched.rel_conferenceTabuDays"
            + " \tWHERE id = editionDayId AND editionId = %d ");

    private int conferenceId, editionId;

    /**
     * Both ids are read straight away, so the conference must be non-null and must have an
     * edition.
     */
    public ConferenceDayWrapper(Conference conference) {
        this.conferenceId = conference.getId();
        this.editionId = conference.getEdition().getId();
    }

    /**
     * Builds the wrapper from ids alone, without loading the conference.
     */
    public ConferenceDayWrapper(int conferenceId, int editionId) {
        this.conferenceId = conferenceId;
        this.editionId = editionId;
    }

    @Override
    public Conference getEntity() {
        return ConferenceImpl.byId(conferenceId);
    }

    public List<EditionDay> getTabuDays() {
        return getDays.getEntities(EditionDay.class, conferenceId, editionId);
    }

    public void addTabuDay(EditionDay day) {
        addTabuDay.runQuery(conferenceId, day);
    }

    public void removeTabuDay(EditionDay day) {
        removeTabuDay.runQuery(conferenceId, day);
    }
}
