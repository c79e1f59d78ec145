/*
 * Turns rows of the web.apiChanges table into outgoing API model messages. A daemon thread polls
 * the table for rows above the last id it has seen and groups the new changes by entity id,
 * edition id and removal flag. It asks the message factory for templates, using builders the
 * constructor registers per entity class and model type. Templates are handled one at a time from
 * a sorted queue, and built messages are sent only on a pass where the poll returns nothing new. A
 * change row is marked through the mark query once no template built from it is still pending.
 */
package modules.web.api;

import common.HashListMap;
import common.Util;
import common.cache.NoCache;
import common.cache.NoCup;
import common.cache.Taint;
import common.cache.Taints;
import common.log.Logga;

import db.DataSet;
import db.Query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import modules.common.impl.LocationImpl;
import modules.cup.iface.Conference;
import modules.cup.iface.Division;
import modules.cup.iface.Edition;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.SubCup;
import modules.cup.iface.Team;
import modules.cup.impl.CategoryImpl;
import modules.cup.impl.ConferenceImpl;
import modules.cup.impl.EditionDayImpl;
import modules.cup.impl.EditionImpl;
import modules.cup.impl.LinkTeamImpl;
import modules.cup.impl.MatchImpl;
import modules.cup.impl.MatchTeamImpl;
import modules.cup.impl.NameClubImpl;
import modules.cup.impl.PlayerImpl;
import modules.cup.impl.PlayoffImpl;
import modules.cup.impl.PseudoStageTeamImpl;
import modules.cup.impl.PseudoTeamImpl;
import modules.cup.impl.RegistrationClubImpl;
import modules.cup.impl.RuleTemplateImpl;
import modules.cup.impl.TeamImpl;
import modules.cup.impl.TeamleaderImpl;
import modules.cup.impl.TournamentImpl;
import modules.lodging.impl.LodgingImpl;
import modules.lodging.impl.RestaurantImpl;
import modules.regman.impl.TravelCenterImpl;
import modules.schedule.iface.Arena;
import modules.schedule.impl.ArenaImpl;
import modules.web.api.model.ApiCategory;
import modules.web.api.model.ApiClub;
import modules.web.api.model.ApiGroup;
import modules.web.api.model.ApiLocation;
import modules.web.api.model.ApiMatch;
import modules.web.api.model.ApiModelBuilder;
import modules.web.api.model.ApiTeam;
import modules.web.api.model.ApiTeamPlayer;
import modules.web.api.model.ApiTeamStaff;
import modules.web.api.model.ApiTournament;

/**
 * Holds the static queueing queries and, per instance, the polling state; each constructed
 * instance starts its own poller thread.
 */
public class ApiPoller {
    /**
     * Returns change rows strictly above the given id in ascending id order; pollChanges relies on
     * that order to take the last row's id as the new high-water mark.
     */
    @NoCache
    @NoCup
    private static final Query poll =
            new Query(ApiPoller.class, 0,
                    "SELECT * FROM web.apiChanges WHERE id > %d ORDER BY id ASC");

    /**
     * Run by markAsUsed with a single change id, and only after no template built from that change
     * remains pending.
     */
    @NoCache
    @NoCup
    @Taint(Taints.log)
    private static final Query mark =
            new Query(ApiPoller.class, 1,
                    "SELECT web.remove_apiChange(0,%d)");

    /**
     * The third argument to web.handle_apiChange is a constant here, whereas the group and
     * tournament queries pass each row's class column.
     */
    @NoCache
    @NoCup
    private static final Query query_queueMatches =
            new Query(ApiPoller.class, 2,
                    "SELECT web.handle_apiChange(0, cm.matchId, 16, cm.editionId)" +
                            " FROM cash.matches AS cm WHERE editionId = %d AND subCupId = %d");

    /**
     * The arguments follow the order of the two %d placeholders, so the edition comes first and
     * the sub-cup second.
     */
    public static void queueApiMatches(Edition e, SubCup sc) {
        query_queueMatches.runQuery(e, sc);
    }

    /**
     * Selects from cm.divisions and passes each division's id, class column and edition id to the
     * same database function.
     */
    @NoCache
    @NoCup
    private static final Query query_queueGroups =
            new Query(ApiPoller.class, 3,
                    "SELECT web.handle_apiChange(0, div.id, div.class, div.editionId)" +
                            " FROM cm.divisions AS div WHERE editionId = %d AND subCupId = %d");

    /**
     * Same argument order as queueApiMatches: edition, then sub-cup.
     */
    public static void queueApiGroups(Edition e, SubCup sc) {
        query_queueGroups.runQuery(e, sc);
    }

    /**
     * One function call per row of cm.tournaments in the given edition and sub-cup, with the row's
     * class column as the third argument.
     */
    @NoCache
    @NoCup
    private static final Query query_queueTournament =
            new Query(ApiPoller.class, 4,
                    "SELECT web.handle_apiChange(0, t.id, t.class, t.editionId)" +
                            " FROM cm.tournaments AS t WHERE editionId = %d AND subCupId = %d");

    public static void queueApiTournament(Edition e, SubCup sc) {
        query_queueTournament.runQuery(e, sc);
    }

    /**
     * High-water mark of the last change id read. Only pollChanges advances it, and the poller
     * thread resets it to 0 whenever the template queue runs empty, so the next poll re-reads
     * every row still in the table.
     */
    private long lastPollId = 0;
    /**
     * Maps each change to the templates built from it that have not yet been processed; a change
     * is marked through the mark query only when its list becomes empty.
     */
    private HashListMap<ApiChange, ApiMessageTemplate> templateMap = new HashListMap<>();
    /**
     * Filled entirely by the constructor before the thread starts; after that only the poller
     * thread reads it, through handleChange.
     */
    private ApiMessageFactory factory = new ApiMessageFactory();

    /**
     * Receives each batch of built messages from the poller thread in a single call.
     */
    private ApiSender sender;
    private ApiPollerThread pollerThread;

    /**
     * Registers every builder and removal type first and starts the poller thread as the last
     * step, so the thread never asks the factory for templates before all builders are in place.
     */
    public ApiPoller(ApiSender sender) {
        this.sender = sender;

        // An edition yields one tournament model per sub-cup it contains; an edition with no
        // sub-cups yields an empty list.
        factory.addBuilder(EditionImpl.class, new ApiMessageBuilder<EditionImpl, ApiTournament>(ApiTournament.class) {
            @Override
            public List<ApiTournament> build(EditionImpl entity, ApiConsumer consumer, Edition edition) {
                List<ApiTournament> ts = new ArrayList<>();
                for (SubCup sc : entity.getSubCups())
                    ts.add(ApiModelBuilder.buildApiTournament(entity, sc, ApiModelBuilder.DetailLevel.sportswik));
                return ts;
            }
        });

        // Builds from the tournament's own edition and sub-cup rather than from the edition
        // argument.
        factory.addBuilder(TournamentImpl.class, new ApiMessageBuilder<TournamentImpl, ApiTournament>(ApiTournament.class) {
            @Override
            public List<ApiTournament> build(TournamentImpl entity, ApiConsumer consumer, Edition edition) {
                List<ApiTournament> ts = new ArrayList<>();
                ts.add(ApiModelBuilder.buildApiTournament(
                        entity.getEdition(), entity.getSubCup(),
                        ApiModelBuilder.DetailLevel.sportswik));
                return ts;
            }
        });
        // Uses the edition argument instead of the day entity, so a change to any day rebuilds the
        // tournament model of every sub-cup in that edition.
        factory.addBuilder(EditionDayImpl.class, new ApiMessageBuilder<EditionDayImpl, ApiTournament>(ApiTournament.class) {
            @Override
            public List<ApiTournament> build(EditionDayImpl entity, ApiConsumer consumer, Edition edition) {
                List<ApiTournament> ts = new ArrayList<>();
                for (SubCup sc : edition.getSubCups())
                    ts.add(ApiModelBuilder.buildApiTournament(edition, sc,
                            ApiModelBuilder.DetailLevel.sportswik));
                return ts;
            }
        });
        // Passes null where other removal registrations, such as the category one below, pass an
        // ApiTypes value.
        factory.addRemovedBuilder(EditionDayImpl.class, null);


        // One category model per local category of this category within the given edition.
        factory.addBuilder(CategoryImpl.class, new ApiMessageBuilder<CategoryImpl, ApiCategory>(ApiCategory.class) {
            @Override
            public List<ApiCategory> build(CategoryImpl cat, ApiConsumer consumer, Edition edition) {
                List<ApiCategory> list = new ArrayList<>();
                for (LocalCategory lc : cat.getLocals(edition))
                    list.add(ApiModelBuilder.buildApiCategory(lc,
                            ApiModelBuilder.DetailLevel.sportswik));
                return list;
            }
        });
        // Takes every local category of the rule template, without filtering by the edition
        // argument.
        factory.addBuilder(RuleTemplateImpl.class, new ApiMessageBuilder<RuleTemplateImpl, ApiCategory>(ApiCategory.class) {
            @Override
            public List<ApiCategory> build(RuleTemplateImpl rt, ApiConsumer consumer, Edition edition) {
                List<ApiCategory> list = new ArrayList<>();
                for (LocalCategory lc : rt.getAllLocalCategories())
                    list.add(ApiModelBuilder.buildApiCategory(lc,
                            ApiModelBuilder.DetailLevel.sportswik));
                return list;
            }
        });
        factory.addRemovedBuilder(CategoryImpl.class, ApiTypes.category);

        factory.addBuilder(NameClubImpl.class, new ApiMessageBuilder<NameClubImpl, ApiClub>(ApiClub.class) {
            @Override
            public List<ApiClub> build(NameClubImpl entity, ApiConsumer consumer, Edition edition) {
                return Collections.singletonList(
                        ApiModelBuilder.buildApiClub(entity,
                                ApiModelBuilder.DetailLevel.sportswik));
            }
        });
        // RegistrationClubImpl gets three builders, for club, team and group models; this one
        // describes the club through its name club.
        factory.addBuilder(RegistrationClubImpl.class, new ApiMessageBuilder<RegistrationClubImpl, ApiClub>(ApiClub.class) {
            @Override
            public List<ApiClub> build(RegistrationClubImpl entity, ApiConsumer consumer, Edition edition) {
                return Collections.singletonList(
                        ApiModelBuilder.buildApiClub(entity.getNameClub(),
                                ApiModelBuilder.DetailLevel.sportswik));
            }
        });
        // One team model per team of the registration; a registration with no teams yields an
        // empty list.
        factory.addBuilder(RegistrationClubImpl.class, new ApiMessageBuilder<RegistrationClubImpl, ApiTeam>(ApiTeam.class) {
            @Override
            public List<ApiTeam> build(RegistrationClubImpl entity, ApiConsumer consumer, Edition edition) {
                List<ApiTeam> msgs = new ArrayList<>();
                for (Team team : entity.getTeams())
                    msgs.add(ApiModelBuilder.buildApiTeam(team, ApiModelBuilder.DetailLevel.sportswik));

                return msgs;
            }
        });
        // Only teams whose division is a Conference contribute a group, and nothing removes
        // duplicates, so two teams in the same conference yield that group twice.
        factory.addBuilder(RegistrationClubImpl.class, new ApiMessageBuilder<RegistrationClubImpl, ApiGroup>(ApiGroup.class) {
            @Override
            public List<ApiGroup> build(RegistrationClubImpl entity, ApiConsumer consumer, Edition edition) {
                List<ApiGroup> msgs = new ArrayList<>();
                for (Team team : entity.getTeams()) {
                    Division div = team.getDivision();
                    if (div != null && div instanceof Conference) {
                        SubCup sc = div.getSubCup();
                        msgs.add(ApiModelBuilder.buildApiGroup(edition, sc, div, ApiModelBuilder.DetailLevel.sportswik));
                    }
                }
                return msgs;
            }
        });
        factory.addRemovedBuilder(NameClubImpl.class, ApiTypes.club);
        factory.addRemovedBuilder(RegistrationClubImpl.class, null);

        factory.addBuilder(TeamImpl.class, new ApiMessageBuilder<TeamImpl, ApiTeam>(ApiTeam.class) {
            @Override
            public List<ApiTeam> build(TeamImpl entity, ApiConsumer consumer, Edition edition) {
                return Collections.singletonList(
                        ApiModelBuilder.buildApiTeam(entity,
                                ApiModelBuilder.DetailLevel.sportswik));
            }
        });
        // A team change also refreshes the team's group, but only when its division is a
        // Conference; otherwise the list is empty.
        factory.addBuilder(TeamImpl.class, new ApiMessageBuilder<TeamImpl, ApiGroup>(ApiGroup.class) {
            @Override
            public List<ApiGroup> build(TeamImpl team, ApiConsumer consumer, Edition edition) {
                List<ApiGroup> msgs = new ArrayList<>();

                Division div = team.getDivision();
                if (div != null && div instanceof Conference) {
                    SubCup sc = div.getSubCup();
                    msgs.add(ApiModelBuilder.buildApiGroup(edition, sc, div, ApiModelBuilder.DetailLevel.sportswik));
                }

                return msgs;
            }
        });
        factory.addBuilder(PseudoTeamImpl.class, new ApiMessageBuilder<PseudoTeamImpl, ApiTeam>(ApiTeam.class) {
            @Override
            public List<ApiTeam> build(PseudoTeamImpl entity, ApiConsumer consumer, Edition edition) {
                return Collections.singletonList(
                        ApiModelBuilder.buildApiTeam(entity,
                                ApiModelBuilder.DetailLevel.sportswik));
            }
        });
        factory.addBuilder(PseudoStageTeamImpl.class, new ApiMessageBuilder<PseudoStageTeamImpl, ApiTeam>(ApiTeam.class) {
            @Override
            public List<ApiTeam> build(PseudoStageTeamImpl entity, ApiConsumer consumer, Edition edition) {
                return Collections.singletonList(
                        ApiModelBuilder.buildApiTeam(entity,
                                ApiModelBuilder.DetailLevel.sportswik));
            }
        });
        factory.addBuilder(MatchTeamImpl.class, new ApiMessageBuilder<MatchTeamImpl, ApiTeam>(ApiTeam.class) {
            @Override
            public List<ApiTeam> build(MatchTeamImpl entity, ApiConsumer consumer, Edition edition) {
                return Collections.singletonList(
                        ApiModelBuilder.buildApiTeam(entity,
                                ApiModelBuilder.DetailLevel.sportswik));
            }
        });
        // A link team is described through its real team, so the message carries the real team's
        // data.
        factory.addBuilder(LinkTeamImpl.class, new ApiMessageBuilder<LinkTeamImpl, ApiTeam>(ApiTeam.class) {
            @Override
            public List<ApiTeam> build(LinkTeamImpl entity, ApiConsumer consumer, Edition edition) {
                return Collections.singletonList(
                        ApiModelBuilder.buildApiTeam(entity.getRealTeam(),
                                ApiModelBuilder.DetailLevel.sportswik));
            }
        });

        // Every team-like class is registered for removal with the team type, except the link
        // team, which passes null.
        factory.addRemovedBuilder(TeamImpl.class, ApiTypes.team);
        factory.addRemovedBuilder(PseudoTeamImpl.class, ApiTypes.team);
        factory.addRemovedBuilder(PseudoStageTeamImpl.class, ApiTypes.team);
        factory.addRemovedBuilder(MatchTeamImpl.class, ApiTypes.team);
        factory.addRemovedBuilder(LinkTeamImpl.class, null);


        factory.addBuilder(TeamleaderImpl.class, new ApiMessageBuilder<TeamleaderImpl, ApiTeamStaff>(ApiTeamStaff.class) {
            @Override
            public List<ApiTeamStaff> build(TeamleaderImpl entity, ApiConsumer consumer, Edition edition) {
                return Collections.singletonList(ApiModelBuilder.buildApiTeamStaff(entity, ApiModelBuilder.DetailLevel.sportswik));
            }
        });
        factory.addRemovedBuilder(TeamleaderImpl.class, ApiTypes.teamStaff);

        // For each sub-cup, emits the location itself, each arena at that location, and each
        // ArenaImpl child of those arenas. For example, 2 sub-cups and 3 arenas with 2 children
        // each give 2 × (1 + 3 + 6) = 20 models.
        factory.addBuilder(LocationImpl.class, new ApiMessageBuilder<LocationImpl, ApiLocation>(ApiLocation.class) {
            @Override
            public List<ApiLocation> build(LocationImpl entity, ApiConsumer consumer, Edition edition) {
                // Arenas are fetched once, outside the sub-cup loop, and reused for every sub-cup.
                List<Arena> arenas = ArenaImpl.getArenasByLocation(edition, entity);

                List<ApiLocation> list = new ArrayList<>();

                for (SubCup sc : edition.getSubCups()) {
                    list.add(ApiModelBuilder.buildApiLocation(edition, sc, entity,
                            ApiModelBuilder.DetailLevel.sportswik));
                    for (Arena arena : arenas) {
                        list.add(ApiModelBuilder.buildApiLocation(edition, sc, arena,
                                ApiModelBuilder.DetailLevel.sportswik));
                        // Only direct children of type ArenaImpl are added; deeper levels are not
                        // walked here.
                        for (ArenaImpl asub : arena.getChildren(ArenaImpl.class, edition)) {
                            list.add(ApiModelBuilder.buildApiLocation(edition, sc, asub,
                                    ApiModelBuilder.DetailLevel.sportswik));
                        }
                    }
                }
                return list;
            }

        });
        // For each sub-cup, emits the grandparent when present, then the parent, then the arena
        // itself, so an arena gives three or two models per sub-cup. getParent() is used without a
        // null check, so the arena must have a parent.
        factory.addBuilder(ArenaImpl.class, new ApiMessageBuilder<ArenaImpl, ApiLocation>(ApiLocation.class) {
            @Override
            public List<ApiLocation> build(ArenaImpl entity, ApiConsumer consumer, Edition edition) {
                List<ApiLocation> list = new ArrayList<>();

                for (SubCup sc : edition.getSubCups()) {
                    if (entity.getParent().getParent() != null)
                        list.add(ApiModelBuilder.buildApiLocation(edition, sc, entity.getParent().getParent(),
                                ApiModelBuilder.DetailLevel.sportswik));

                    list.add(ApiModelBuilder.buildApiLocation(edition, sc, entity.getParent(),
                            ApiModelBuilder.DetailLevel.sportswik));
                    list.add(ApiModelBuilder.buildApiLocation(edition, sc, entity,
                            ApiModelBuilder.DetailLevel.sportswik));
                }
                return list;

            }

        });

        // Lodgings, restaurants and travel centers produce no messages, and their removal
        // registrations below pass null.
        factory.addBuilder(LodgingImpl.class, new ApiMessageBuilder<LodgingImpl, ApiLocation>(ApiLocation.class) {
            @Override
            public List<ApiLocation> build(LodgingImpl entity, ApiConsumer consumer, Edition edition) {
                return Collections.emptyList();
            }
        });

        factory.addBuilder(RestaurantImpl.class, new ApiMessageBuilder<RestaurantImpl, ApiLocation>(ApiLocation.class) {
            @Override
            public List<ApiLocation> build(RestaurantImpl entity, ApiConsumer consumer, Edition edition) {
                return Collections.emptyList();
            }
        });

        factory.addBuilder(TravelCenterImpl.class, new ApiMessageBuilder<TravelCenterImpl, ApiLocation>(ApiLocation.class) {
            @Override
            public List<ApiLocation> build(TravelCenterImpl entity, ApiConsumer consumer, Edition edition) {
                return Collections.emptyList();
            }
        });

        factory.addRemovedBuilder(LocationImpl.class, ApiTypes.location);
        factory.addRemovedBuilder(ArenaImpl.class, ApiTypes.location);
        factory.addRemovedBuilder(LodgingImpl.class, null);
        factory.addRemovedBuilder(RestaurantImpl.class, null);
        factory.addRemovedBuilder(TravelCenterImpl.class, null);

        factory.addBuilder(PlayerImpl.class, new ApiMessageBuilder<PlayerImpl, ApiTeamPlayer>(ApiTeamPlayer.class) {
            @Override
            public List<ApiTeamPlayer> build(PlayerImpl entity, ApiConsumer consumer, Edition edition) {
                // The sub-cup comes from the player's team, while the edition comes from the
                // argument.
                SubCup subCup = entity.getTeam().getSubCup();
                return Collections.singletonList(ApiModelBuilder.buildApiPlayer(edition, subCup, entity,
                        ApiModelBuilder.DetailLevel.sportswik));
            }

        });
        factory.addRemovedBuilder(PlayerImpl.class, ApiTypes.player);

        factory.addBuilder(ConferenceImpl.class, new ApiMessageBuilder<ConferenceImpl, ApiGroup>(ApiGroup.class) {
            @Override
            public List<ApiGroup> build(ConferenceImpl entity, ApiConsumer consumer, Edition edition) {
                SubCup subCup = entity.getSubCup();
                return Collections.singletonList(ApiModelBuilder.buildApiGroup(edition, subCup, entity,
                        ApiModelBuilder.DetailLevel.sportswik));
            }

        });

        factory.addBuilder(PlayoffImpl.class, new ApiMessageBuilder<PlayoffImpl, ApiGroup>(ApiGroup.class) {
            @Override
            public List<ApiGroup> build(PlayoffImpl entity, ApiConsumer consumer, Edition edition) {
                SubCup subCup = entity.getSubCup();
                return Collections.singletonList(ApiModelBuilder.buildApiGroup(edition, subCup, entity,
                        ApiModelBuilder.DetailLevel.sportswik));
            }

        });
        factory.addRemovedBuilder(ConferenceImpl.class, ApiTypes.group);
        factory.addRemovedBuilder(PlayoffImpl.class, ApiTypes.group);

        // match

        factory.addBuilder(MatchImpl.class, new ApiMessageBuilder<MatchImpl, ApiMatch>(ApiMatch.class) {
            @Override
            public List<ApiMatch> build(MatchImpl entity, ApiConsumer consumer, Edition edition) {
                SubCup subCup = entity.getSubcup();

                List<ApiMatch> apimatches = new ArrayList<>();
                apimatches.add(ApiModelBuilder.buildApiMatch(edition, subCup, entity,
                        ApiModelBuilder.DetailLevel.sportswik));
                return apimatches;
            }

        });

        // A second builder for matches produces a team model next to the match model.
        factory.addBuilder(MatchImpl.class, new ApiMessageBuilder<MatchImpl, ApiTeam>(ApiTeam.class) {
            @Override
            public List<ApiTeam> build(MatchImpl entity, ApiConsumer consumer, Edition edition) {
                SubCup subCup = entity.getSubcup();

                List<ApiTeam> list = new ArrayList<>();
                // The winner-team model is added only when the consumer's lower-cased name
                // contains the same string that names the detail level used throughout; every
                // other consumer gets an empty list.
                if (consumer.getName().toLowerCase().contains("sportswik")) {
                    list.add(ApiModelBuilder.buildApiFakeMatchWinnerTeam(edition, subCup, entity,
                            ApiModelBuilder.DetailLevel.sportswik));
                }
                return list;

            }

        });

        factory.addRemovedBuilder(MatchImpl.class, ApiTypes.match);

        // start thread
        pollerThread = new ApiPollerThread();
        pollerThread.start();
    }

    /**
     * Loops for the life of the process; as a daemon thread it does not keep the JVM running at
     * shutdown.
     */
    public class ApiPollerThread extends Thread {

        public ApiPollerThread() {
            super("ApiPollerThread");
            // Must be set before start(), which the constructor of ApiPoller calls only after
            // creating this thread.
            setDaemon(true);
        }

        @Override
        public void run() {
            // The queue and the current template are declared outside both loops, so they survive
            // an exception caught by the outer loop and work resumes with them.
            List<ApiMessageTemplate> templates = new ArrayList<ApiMessageTemplate>();
            ApiMessageTemplate current = null;
            while (true) {
                try {
                    // Each pass builds the current template, polls once, then either sends and
                    // marks the result or re-queues it, and finally picks the next template.
                    while (true) {
                        List<ApiMessage> messages = new ArrayList<ApiMessage>();
                        // The current template is built before polling; if the poll then returns
                        // new changes, these messages are dropped and the template goes back into
                        // the queue to be rebuilt later.
                        if (current != null) {
                            try {
                                messages.addAll(current.build());
                            } catch (Exception e) {
                                // A failing build is logged and counts as producing no messages;
                                // if the poll is empty the template is still marked as used below.
                                Logga.Crash(e);
                            }
                        }
                        List<ApiChange> newEvents = pollChanges();
                        // Only a poll that returns nothing lets messages out, so a burst of
                        // changes is folded into templates before anything is sent.
                        if (newEvents.isEmpty()) {
                            if (!messages.isEmpty())
                                send(messages);

                            if (current != null) {
                                // Releases the current template from each of its changes; used is
                                // true only if no other template still holds any of them.
                                boolean used = markAsUsed(current.changes, current);

                                // Example: queued templates hold changes 5–6 and 9 for entity 42
                                // in edition 3, and current holds removal change 12. Once 12 is
                                // fully used, both older templates are dropped and marked, because
                                // their last ids are below 12.
                                if (used && Util.last(current.changes).removed) {
                                    // all changes for this changeset were used up, 
                                    // and the last one was a remove
                                    // so, let's find all templates that concerns the same
                                    // entityId and editionId and remove all but the last
                                    ApiChange lastChange = Util.last(current.changes);

                                    // Iterates over a copy because templates is modified inside
                                    // the loop.
                                    for (ApiMessageTemplate t : new ArrayList<ApiMessageTemplate>(templates)) {
                                        if (Util.first(t.changes).entityId == Util.first(current.changes).entityId &&
                                                Util.first(t.changes).editionId == Util.first(current.changes).editionId) {
                                            // Only templates whose newest change comes before the
                                            // removal are dropped; later ones for the same entity
                                            // stay queued.
                                            if (Util.last(t.changes).id < lastChange.id) {
                                                // discard
                                                templates.remove(t);

                                                // Discarded templates are still marked, so their
                                                // change rows are cleared once no other template
                                                // holds them.
                                                markAsUsed(t.changes, t);
                                            }
                                        }
                                    }
                                }
                            }
                        } else if (!newEvents.isEmpty()) {
                            // The current template goes back into the queue unsent, and
                            // aggregate's sort decides when it is tried again.
                            if (current != null)
                                templates.add(current);
                            templates = aggregate(templates, newEvents);
                        }
                        // Takes the head of the sorted queue as the next template to build.
                        if (!templates.isEmpty())
                            current = templates.remove(0);
                        else {
                            // With nothing queued the state resets: lastPollId returns to 0 so the
                            // next poll reads every row still in the table, then the thread waits
                            // one second.
                            current = null;
                            templates = new ArrayList<ApiMessageTemplate>();
                            lastPollId = 0;
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception escaping the inner loop, such as one from polling or sending,
                    // is logged and followed by a one-second pause before the inner loop starts
                    // again.
                    Logga.Crash(e);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {
                    }
                }
            }
        }
    }

    /**
     * Groups the new changes, turns each group into templates through the factory, records them in
     * templateMap and appends them to the given list. That list is modified in place and returned
     * sorted by ApiMessageTemplate's own ordering.
     */
    private List<ApiMessageTemplate> aggregate(List<ApiMessageTemplate> oldTemplates, List<ApiChange> newChanges) {
        List<ApiMessageTemplate> templates = oldTemplates;

        Collection<List<ApiChange>> aggregatedChanges = aggregateChanges(newChanges);
        for (List<ApiChange> changes : aggregatedChanges) {
            Collection<? extends ApiMessageTemplate> ts = handleChange(changes);
            // Every change in the group gets all of the group's templates, so each change stays
            // pending until every one of them is processed.
            for (ApiChange change : changes)
                templateMap.addAll(change, ts);
            templates.addAll(ts);
        }

        // Sorting the whole list also repositions older templates, including a current template
        // that was just put back.
        Collections.sort(templates);
        return templates;
    }

    /**
     * Grouping key for aggregateChanges: two changes share a group only when entity id, edition id
     * and removal flag all match. An update and a removal of one entity in the same poll therefore
     * become separate groups.
     */
    private static class ApiChangeKey {
        int entityId;
        int editionId;
        boolean removed;

        public ApiChangeKey(ApiChange c) {
            entityId = c.entityId;
            editionId = c.editionId;
            removed = c.removed;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + editionId;
            result = prime * result + entityId;
            // 1231 and 1237 are the values Boolean.hashCode returns for true and false.
            result = prime * result + (removed ? 1231 : 1237);
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            // Requires the exact same class, so keys compare equal only to other ApiChangeKey
            // instances.
            if (getClass() != obj.getClass())
                return false;
            ApiChangeKey other = (ApiChangeKey) obj;
            if (editionId != other.editionId)
                return false;
            if (entityId != other.entityId)
                return false;
            if (removed != other.removed)
                return false;
            return true;
        }

    }

    /**
     * Changes are added to their groups in the ascending id order the poll returned. Example: (id
     * 7, entity 10, edition 2, update), (8, 10, 2, update) and (9, 10, 2, removal) give two
     * groups, [7, 8] and [9].
     */
    private Collection<List<ApiChange>> aggregateChanges(List<ApiChange> changes) {
        HashListMap<ApiChangeKey, ApiChange> map = new HashListMap<>();
        for (ApiChange c : changes) {
            ApiChangeKey key = new ApiChangeKey(c);
            map.add(key, c);
        }
        return map.values();
    }

    /**
     * Passes the whole group at once, so the factory sees every change of one entity, edition and
     * removal flag together.
     */
    private Collection<? extends ApiMessageTemplate> handleChange(List<ApiChange> changes) {
        return factory.getTemplates(changes);
    }

    private void send(List<ApiMessage> messages) {
        sender.send(messages);
    }

    /**
     * Uses &= rather than && so every change is processed even after one reports pending
     * templates; the result is true only if every change was released.
     */
    private boolean markAsUsed(List<ApiChange> changes, ApiMessageTemplate current) {
        boolean allUsed = true;
        for (ApiChange c : changes)
            allUsed &= markAsUsed(c, current);
        return allUsed;
    }

    /**
     * Removes this template from the change's pending list. When the list becomes empty, the
     * change leaves templateMap and its row is marked through the mark query; otherwise it waits
     * for the remaining templates.
     */
    private boolean markAsUsed(ApiChange change, ApiMessageTemplate current) {
        templateMap.remove(change, current);

        if (templateMap.get(change).isEmpty()) {
            templateMap.remove(change);
            mark.runQuery(change.id);
            return true;
        } else {
            return false;
        }
    }

    private List<ApiChange> pollChanges() {
        DataSet ds = poll.runQuery(lastPollId);

        List<ApiChange> changes = new ArrayList<ApiChange>();

        // Each row becomes one ApiChange, in the ascending id order of the query.
        while (ds.next()) {
            changes.add(new ApiChange(ds));
        }

        // An empty poll leaves lastPollId unchanged, so the next poll asks from the same point.
        if (!changes.isEmpty()) {
            // The rows arrive in ascending order, so the last one carries the highest id; for
            // example, rows 14, 15 and 18 set lastPollId to 18.
            lastPollId = changes.get(changes.size() - 1).id;
        }

        return changes;
    }
}
