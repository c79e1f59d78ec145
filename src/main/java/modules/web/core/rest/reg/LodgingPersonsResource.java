/*
 * Builds the outside view of a team's lodging-person slots and stores or removes single slot
 * entries. The team wrapper must be set through setPostWrapper before any request method runs,
 * because each one reads it. get groups bed slots by booking id from the team's non-removed
 * lodgings and fills each slot with the stored lodging-person post that has the same booking id
 * and index. PUT and DELETE address one slot by that same pair. Only get locks, on the object the
 * shared static syncer returns for the current team wrapper.
 */
package modules.web.core.rest.reg;

import common.HashListMap;
import common.HashMatrix;
import common.Syncer;
import common.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;

import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.regman.collection.PostCollection;
import modules.regman.iface.LodgingAlternative;
import modules.regman.iface.LodgingPersonQuestion;
import modules.regman.iface.RegClubForm;
import modules.regman.iface.Revision;
import modules.regman.impl.LodgingPersonQuestionImpl;
import modules.regman.wrap.team.LodgingPersonSubPostWrapper;
import modules.regman.wrap.team.LodgingSubPostWrapper;
import modules.regman.wrap.team.TeamPlayerSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.regman.wrap.team.TeamTeamleaderSubPostWrapper;
import modules.web.core.WebRequest;
import modules.web.core.rest.RegistrationResource;
import modules.web.core.rest.model.reg.ExternalLodgingAlternative;
import modules.web.core.rest.providers.ExternalPath;

public class LodgingPersonsResource {

    /**
     * Static, so every instance shares it; get synchronizes on the object this returns for tspw.
     */
    private static Syncer<TeamSubPostWrapper> syncer = Syncer.forEntityWrappers();
    @Context
    WebRequest wr;
    /**
     * Set through setPostWrapper; every request method dereferences it without a null check.
     */
    private TeamSubPostWrapper tspw;

    public void setPostWrapper(TeamSubPostWrapper tspw) {
        this.tspw = tspw;
    }

    /**
     * Serves as both the GET output for a filled slot and the request body of PUT; questions is
     * keyed by question id.
     */
    public static class ExternalTeamLodgingPersonPost {
        String id;
        String name;
        public Map<Integer, Object> questions = new HashMap<Integer, Object>();

        public RegistrationResource.ConsentPayload consent;

        /**
         * Adds an entry only for answered questions: numbers, strings for text and textarea, the
         * option id for choice (left out when the option is null) and a boolean for yesno. id is
         * not set here; get sets it afterwards.
         */
        public ExternalTeamLodgingPersonPost(LodgingPersonSubPostWrapper lpspw) {
            name = lpspw.getNameString();
            // The form is reached two parents up from the lodging-person post.
            RegClubForm<?> form = lpspw.getParent().getParent().getForm();
            List<LodgingPersonQuestion> questions = LodgingPersonQuestionImpl.getQuestions(form.getEdition(), form.getSubCup());
            for (LodgingPersonQuestion lpq : questions) {
                if (lpspw.hasQuestionAnswer(lpq)) {
                    if (lpq.getQuestionType() == LodgingPersonQuestion.LodgingPersonQuestionType.number) {
                        this.questions.put(lpq.getId(), lpspw.getQuestionAnswerNumber(lpq));
                    } else if (lpq.getQuestionType() == LodgingPersonQuestion.LodgingPersonQuestionType.text) {
                        this.questions.put(lpq.getId(), lpspw.getQuestionAnswer(lpq));
                    } else if (lpq.getQuestionType() == LodgingPersonQuestion.LodgingPersonQuestionType.textarea) {
                        this.questions.put(lpq.getId(), lpspw.getQuestionAnswer(lpq));
                    } else if (lpq.getQuestionType() == LodgingPersonQuestion.LodgingPersonQuestionType.choice) {
                        LodgingPersonQuestion.LodgingPersonQuestionOption opt = lpspw.getQuestionAnswerOption(lpq);
                        if (opt != null) {
                            this.questions.put(lpq.getId(), opt.id);
                        }
                    } else if (lpq.getQuestionType() == LodgingPersonQuestion.LodgingPersonQuestionType.yesno) {
                        this.questions.put(lpq.getId(), lpspw.getQuestionAnswerBoolean(lpq));
                    }
                }
            }
        }

    }

    @ExternalPath("{index}")
    public static class ExternalTeamLodgingPersonSlot {
        String bookingId;
        int index;
        ExternalLodgingAlternative alt;

        /**
         * Stays null when no stored post exists for this booking id and index, which marks the
         * slot as empty.
         */
        ExternalTeamLodgingPersonPost value;

    }

    @ExternalPath("{bookingId}")
    public static class ExternalTeamLodgingPersonSlotGroup {
        String bookingId;
        String name;
        ExternalLodgingAlternative alt;
        List<ExternalTeamLodgingPersonSlot> slots = new ArrayList<ExternalTeamLodgingPersonSlot>();
    }

    @ExternalPath("reg/{regClubPostId}/teams/{teamSubPostId}/lodgingPersons")
    public static class ExternalTeamLodgingResponse {
        int regClubPostId;
        int teamSubPostId;
        List<ExternalTeamLodgingPersonSlotGroup> groups = new ArrayList<ExternalTeamLodgingPersonSlotGroup>();
        /**
         * Being a set, equal names from different sources appear once.
         */
        Set<String> names = new HashSet<String>();

        @ExternalPath
        String url;
    }

    @GET
    public ExternalTeamLodgingResponse get() {
        Cup cup = wr.getCup();

        ExternalTeamLodgingResponse resp;
        synchronized (syncer.get(tspw)) {
            // First, collect all the lodging person posts available in database.
            // This might be more than what will actually be available when the
            // correct matrix has been calculated below, so it is important to
            // look it up in this collection later below and treat
            // non-availability of data as a naturally occurring event.
            HashMatrix<String, Integer, LodgingPersonSubPostWrapper> indexedPosts = new HashMatrix<String, Integer, LodgingPersonSubPostWrapper>();
            PostCollection<LodgingPersonSubPostWrapper> lodgingPersonPosts = tspw.getLodgingPersons().without("removed");

            for (LodgingPersonSubPostWrapper lpspw : lodgingPersonPosts) {
                String bookingId = lpspw.getBookingId();
                int index = lpspw.getIndex();

                // Posts whose booking id or index fall outside the slots built below are still
                // indexed here, but they are never shown.
                indexedPosts.put(bookingId, index, lpspw);
            }

            // Collect how many beds will need referencing to the external club.
            // The beds are grouped in groups, each group having a booking id, and
            // a lodging alternative. The lodging alternative is known and equal
            // for any lodging post of the team with a matching booking id.
            // The index is simply running.
            Map<String, Integer> bedsPerBooking = new LinkedHashMap<String, Integer>();
            Map<String, LodgingAlternative> altsPerBooking = new HashMap<String, LodgingAlternative>();

            HashListMap<String, LodgingSubPostWrapper> bookingId_lspws = new HashListMap<String, LodgingSubPostWrapper>();

            PostCollection<LodgingSubPostWrapper> _lspws = tspw.getLodgings();
            _lspws = _lspws.without("removed");
            for (LodgingSubPostWrapper lspw : _lspws) {
                LodgingAlternative alt = lspw.getLodgingAlternative();
                // Alternatives that do not collect lodging persons get no group and no slots.
                if (!alt.shouldCollectLodgingPersons()) {
                    continue;
                }
                // The alternative's id, as a string, is the fallback when no generated group id is
                // used, so lodgings of one such alternative share a group.
                String bookingId = Util.coalesceString(LodgingPersonSubPostWrapper.generateUniqueBookingGroupId(cup, lspw), alt.getId() + "");

                // Beds per lodging are persons times the alternative's persons, e.g. 2 × 4 = 8.
                int beds = lspw.getPersons() * alt.getPersons();
                int curBeds = Util.coalesce(bedsPerBooking.get(bookingId), 0);

                // Lodgings sharing a booking id keep the larger count rather than the sum: 8 and
                // then 6 leave 8.
                bedsPerBooking.put(bookingId, Math.max(curBeds, beds));

                // The last lodging seen for a booking id decides the alternative kept for it.
                altsPerBooking.put(bookingId, alt);

                bookingId_lspws.add(bookingId, lspw);
            }

            resp = new ExternalTeamLodgingResponse();

            resp.regClubPostId = tspw.getParent().getPost().getId();
            resp.teamSubPostId = tspw.getPost().getId();

            for (TeamTeamleaderSubPostWrapper ttspw : tspw.getTeamleaders().without("removed")) {
                resp.names.add(ttspw.getNameString());
            }
            // Names of lodging persons marked removed are the ones added here.
            for (LodgingPersonSubPostWrapper lpspw : tspw.getLodgingPersons().where("removed")) {
                resp.names.add(lpspw.getNameString());
            }
            for (TeamPlayerSubPostWrapper tpspw : tspw.getPlayers().without("removed")) {
                resp.names.add(tpspw.getNameString());
            }
            for (String bookingId : bookingId_lspws.keySet()) {
                // Unboxing cannot fail, since every key of bookingId_lspws was also put into
                // bedsPerBooking in the same loop.
                int beds = bedsPerBooking.get(bookingId);
                LodgingAlternative alt = altsPerBooking.get(bookingId);

                ExternalTeamLodgingPersonSlotGroup group = new ExternalTeamLodgingPersonSlotGroup();
                group.bookingId = bookingId;
                group.alt = new ExternalLodgingAlternative(alt, null, wr);
                // An alternative tied to a lodging is named by that lodging's name followed by the
                // described name; otherwise the described name is used alone.
                if (alt.getForLodging() != null) {
                    List<LodgingSubPostWrapper> lspws = bookingId_lspws.get(bookingId);
                    group.name = generateBookingGroupName(lspws);
                } else {
                    group.name = alt.getDescribedName();
                }

                // Slots run from 0 to beds - 1, so with 8 beds the indexes are 0 to 7.
                for (int i = 0; i < beds; i++) {
                    ExternalTeamLodgingPersonSlot slot = new ExternalTeamLodgingPersonSlot();
                    slot.bookingId = bookingId;
                    slot.index = i;
                    slot.alt = new ExternalLodgingAlternative(alt, null, wr);

                    // Patch in any existing value for this generated slot. If there is
                    // no such value, the value stays null, marking the slot as empty.
                    LodgingPersonSubPostWrapper lpspw = indexedPosts.get(bookingId, i);
                    if (lpspw != null) {
                        slot.value = new ExternalTeamLodgingPersonPost(lpspw);
                        // For booking id "12" and slot 3 the id becomes "12:3".
                        slot.value.id = bookingId + ":" + i;
                    }

                    group.slots.add(slot);
                }

                resp.groups.add(group);
            }

        }

        return resp;
    }

    /**
     * Called only when the alternative has a lodging, with a list holding at least one entry
     * because its key came from the same map; only the first lodging's alternative is read.
     */
    private String generateBookingGroupName(List<LodgingSubPostWrapper> lspws) {
        LodgingAlternative alt = Util.first(lspws).getLodgingAlternative();

        return alt.getForLodging().getName().get("name") + " " + alt.getDescribedName();
    }

    @DELETE
    public void deleteLodgingPerson(@QueryParam("bookingId") String bookingId, @QueryParam("index") int index) {
        LodgingPersonSubPostWrapper lpspw = tspw.findLodgingPerson(bookingId, index);
        if (lpspw != null && lpspw.matches("!removed")) {
            lpspw.setRemoved();
        }
    }

    @PUT
    public void saveLodgingPerson(@QueryParam("bookingId") String bookingId, @QueryParam("index") int index, ExternalTeamLodgingPersonPost value) {
        RegClubForm<?> form = tspw.getParent().getForm();

        // Called on every save with the slot's booking id, index and the sent name, before the
        // answers are written.
        LodgingPersonSubPostWrapper lpspw = tspw.addLodgingPerson(bookingId, index, value.name);

        Edition edition = form.getEdition();
        SubCup subCup = form.getSubCup();
        // Only questions of the form's current edition and sub-cup are written; other keys in the
        // payload are ignored.
        for (LodgingPersonQuestion pq : LodgingPersonQuestionImpl.getQuestions(edition, subCup)) {

            // With no questions map, every question is skipped and only the name is saved.
            if (value.questions == null) {
                continue;
            }

            Object v = value.questions.get(pq.getId());

            if (v == null) {
                continue;
            }
            // A value of the wrong JSON type throws ClassCastException, e.g. a string sent for a
            // yesno question.
            if (pq.getQuestionType() == LodgingPersonQuestion.LodgingPersonQuestionType.yesno) {
                lpspw.setQuestionAnswer(pq, ((Boolean) v).booleanValue());
            } else if (pq.getQuestionType() == LodgingPersonQuestion.LodgingPersonQuestionType.number) {
                // intValue truncates, so 2.7 is stored as 2.
                lpspw.setQuestionAnswer(pq, ((Number) v).intValue());
            } else if (pq.getQuestionType() == LodgingPersonQuestion.LodgingPersonQuestionType.text) {
                lpspw.setQuestionAnswer(pq, (String) v);
            } else if (pq.getQuestionType() == LodgingPersonQuestion.LodgingPersonQuestionType.textarea) {
                lpspw.setQuestionAnswer(pq, (String) v);
            } else if (pq.getQuestionType() == LodgingPersonQuestion.LodgingPersonQuestionType.choice) {
                lpspw.setQuestionAnswer(pq, (String) v);
            }
        }

        // Every save puts the entry back to PENDING, and it is manifested only when the team
        // itself is manifested.
        lpspw.setStatus(Revision.Status.PENDING);

        if (tspw.isManifested()) {
            lpspw.manifest();
        }
    }

}
