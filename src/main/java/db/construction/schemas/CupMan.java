/*
 * Declares every table of the cm database schema: cups and organizers, editions and sub-cups,
 * categories, stages, divisions and the team kinds built on baseTeams, matches and their events,
 * referees and their costs, and a set of follow-up and pricing records. The constructor binds the
 * schema name "cm". custom() issues two CREATE SEQUENCE statements through
 * DatabaseRebuilder.me().execQuery. create() defines each table by assigning a TablePart array,
 * built from the inherited column and constraint helpers, to the cols of the object newTable
 * returns. The commonId defaults of cups and organizers call nextval on those two sequences, so
 * the sequences have to exist before those tables are created.
 */
package db.construction.schemas;

import db.DatabaseException;
import db.construction.DatabaseRebuilder;
import db.construction.table.SchemaManager;
import db.construction.table.TablePart;

import java.sql.SQLException;

import modules.cup.iface.RuleTemplate;

/**
 * Schema subclass whose work is done in two overrides, custom() for raw SQL and create() for table
 * lists. Neither returns a value; both act only through side effects, on DatabaseRebuilder and on
 * the tables reached through newTable and getTable.
 */
public class CupMan extends Schema {
    /**
     * "cm" is the schema name passed up with the manager. The qualified targets written in
     * create(), such as "cm.cups", "cm.editions" and "cm.referees", spell out that same name, so
     * those strings and this argument have to change together.
     */
    public CupMan(SchemaManager mgr) {
        super("cm", mgr);
    }

    /**
     * Statements here run outside the table lists. Each is a plain CREATE SEQUENCE without IF NOT
     * EXISTS, so PostgreSQL rejects it when the sequence already exists. Nothing in this method
     * catches that, so the error reaches the caller as an SQLException or DatabaseException.
     */
    @Override
    protected void custom() throws DatabaseException, SQLException {
        // Sequence used by the default of cups.commonId. PostgreSQL resolves the name inside
        // nextval('...') when the default is defined, so this statement has to run before cups is
        // created. A new sequence starts at 1, so the first cup inserted without a commonId gets 1
        // and the next gets 2.
        DatabaseRebuilder.me().execQuery("CREATE SEQUENCE cm.seq_cupcommonid");
        // Separate counter for organizers.commonId. Because it is a different sequence, it counts
        // on its own: the first cup and the first organizer both receive commonId 1, so a commonId
        // by itself does not tell which kind of row it came from.
        DatabaseRebuilder.me().execQuery("CREATE SEQUENCE cm.seq_orgcommonid");
    }

    /**
     * Each newTable call gets an array that mixes column entries with pK, fK, eK, unique and CHECK
     * entries. Some entries name tables that are declared further down: cups names cm.organizers,
     * tournaments names cm.subCups, and rel_fixedConferenceTeamOrder names cm.teams. The order of
     * the calls in this method is therefore not the order in which tables depend on one another.
     */
    @Override
    void create() {
        // Main cup row. It holds five module_* switches, the language and currency ids wrapped in
        // param, and commonId, whose default calls nextval on cm.seq_cupcommonid so an insert that
        // omits commonId takes the next sequence value. instagramTags is a TEXT[] column whose
        // default literal '{}' is the empty array. adminLanguageId is given 11, matchnumberScheme
        // "standard" and botCommentScheme "happy" as their extra arguments. The fK entries name
        // public.languages twice, public.currencies and cm.organizers.
        newTable("cups").cols = new TablePart[]{
                id,
                text("name"),
                integer("organizerId",true),
                bool("module_regman"),
                bool("module_lodging"),
                bool("module_referee"),
                bool("module_live"),
                bool("module_sms"),
                integer("cupmunityId"),
                text("alphaName"),
                text("resultPresentation"),
                param(integer("defaultLanguageId")),
                text("facebookLikeURL"),
                bool("demo"),
                bool("hidden"),
                text("size"),
                text("smsName"),
                text("linkTo"),
                text("cupType"),
                param(integer("defaultCurrencyId")),
                text("mailSenderName"),
                text("mailSenderAlphaName"),
                param(integer("adminLanguageId", 11)),
                text("googleAnalyticsCode", true),
                text("facebookPixelID", true),
                text("environment", "se"),
                custom("commonId", "INTEGER", "nextval('cm.seq_cupcommonid')", false), // a Column, so the entity view shows it
                text("twitterUsername"),
                text("instagramUserId"),
                custom("instagramTags", "TEXT[]", "'{}'", true), // CupImpl.setInstagramTags writes NULL for no tags
                text("matchnumberScheme","standard"),
                text("botCommentScheme","happy"),
                text("privacyPolicyUrl"),
                text("privacyPolicyStrategy", true),
                bigintTime("created"),

                eK("id"),
                fK("defaultLanguageId", "public.languages", "id"),
                fK("defaultCurrencyId", "public.currencies", "id"),
                fK("adminLanguageId", "public.languages", "id"),
                fK("organizerId", "cm.organizers", "id"),
        };

        // Runs only after the cups array above is assigned. The same getTable(...).indexable()
        // step follows eleven tables in all: cups, editions, subCups, categories, baseTeams,
        // divisions, conferences, leagues, playoffs, teams and referees. A newly added table gets
        // this treatment only if it is given its own call.
        getTable("cups").indexable();

        // Organizer row that cups.organizerId names. Its columns fall into identity (name,
        // orgNumber, orgNumberSuffix, nationId), terms acceptance (tosDate, tosUserId, tosName,
        // tosIP), invoicing fields, and contact fields. commonId draws from cm.seq_orgcommonid,
        // the second sequence made in custom().
        newTable("organizers").cols = new TablePart[]{
                id,

                param(text("name")),
                param(text("orgNumber")),
                param(text("orgNumberSuffix")),
                param(integer("nationId")),
                integer("currencyId", true),
                text("environment", "'se'"),
                custom("commonId", "INTEGER", "nextval('cm.seq_orgcommonid')", false),
                bigintTime("created"),

                bigint("tosDate"),
                integer("tosUserId"),
                text("tosName"),
                text("tosIP"),

                text("internalNotes"),
                text("invoiceAtt"),
                text("invoiceAddressLine1"),
                text("invoiceAddressLine2"),
                text("invoicePostal"),
                text("invoiceStreet"),
                text("invoiceCity"),
                text("invoiceEmail"),
                text("invoiceBy"),

                text("contactName"),
                text("contactPhone"),
                text("contactEmail"),

                eK("id"),
                fK("nationId", "public.nations", "id"),
                fK("currencyId", "public.currencies", "id"),
        };

        // Email local part per cup. localPart is the only column in the pK entry, and cupId
        // appears only in the fK entry toward cm.cups.
        newTable("rel_cupemails").cols = new TablePart[]{
            text("localPart"),
            integer("cupId"),
            pK("localPart"),
            fK("cupId", "cm.cups", "id"),
        };

        // Pairs cups with languages. The pK entry lists both ids, and there is one fK entry per
        // side, into cm.cups and public.languages.
        newTable("rel_cupLanguages").cols = new TablePart[]{
                integer("cupId"),
                integer("languageId"),
                pK("cupId", "languageId"),
                fK("cupId", "cm.cups", "id"),
                fK("languageId", "public.languages", "id"),
        };

        // Currency list per cup. The pK entry is the cup and currency pair; explicit is a plain
        // bool alongside it, and exchangeRate is a decimal column carrying the true flag.
        newTable("rel_cupCurrencies").cols = new TablePart[]{
                integer("cupId"),
                integer("currencyId"),
                bool("explicit"),
                decimal("exchangeRate", true),
                pK("cupId", "currencyId"),
                fK("cupId", "cm.cups", "id"),
                fK("currencyId", "public.currencies", "id"),
        };

        // Name and value store per cup, with value as a longText column. The list has no pK, eK or
        // unique entry, only the fK entry for cupId.
        newTable("formats").cols = new TablePart[]{
            integer("cupId"),
            text("name"),
            longText("value"),
            fK("cupId", "cm.cups", "id"),
        };

        // Admin entries are keyed by cupCommonId and email, not by cups.id. No fK entry
        // accompanies cupCommonId, so nothing in this list ties it to a commonId actually present
        // in cm.cups. createdAt and lastModifiedAt both use bigintTime.
        newTable("rel_cupAdmins").cols = new TablePart[]{
                integer("cupCommonId"),
                text("email"),
                bool("active",false,true),
                text("name"),
                text("phone"),
                text("resources"),
                text("roles"),
                text("otherRole"),
                bigintTime("createdAt"),
                bigintTime("lastModifiedAt"),
                pK("cupCommonId", "email"),
        };

        // Module switch per cup stored as rows, next to the module_* bool columns of cups. The pK
        // entry lists module first, then cupId, and uses carries the true flag.
        newTable("rel_cupModules").cols = new TablePart[]{
                text("module"),
                bool("uses", true),
                integer("cupId"),
                pK("module",  "cupId"),
                fK("cupId", "cm.cups", "id"),
        };

        // Stages are owned by a cup and ordered by an integer rank. They are named by
        // editions.initStageId, baseTeams, divisions, pseudoStageTeams, rel_stageTransitions (for
        // both stageId and targetStageId) and rel_refereeCostStages.
        newTable("stages").cols = new TablePart[]{
            id,
            param(integer("cupId")),
            text("name"),
            integer("rank"),
            eK("id"),
            fK("cupId", "cm.cups", "id")
        };

        // One edition of a cup, with startDate as a bigint. initStageId carries the true flag both
        // on the column and as the extra argument of its fK entry toward cm.stages.
        // onboardingState, preliminaryRegistrationOpenDate and handOverDate also carry the flag.
        newTable("editions").cols = new TablePart[]{
            id,
            param(integer("cupId")),
            text("name"),
            bigint("startDate"),
            integer("initStageId", true),
            text("alphaName"),
            text("gameTemplate"),
            bool("demo"),
            bool("datesVerified"),
            text("tournamentState"),
            text("onboardingState", true),
            bigint("preliminaryRegistrationOpenDate", true),
            bigint("handOverDate", true),

            eK("id"),
            fK("cupId", "cm.cups", "id"),
            fK("initStageId", "cm.stages", "id", true),
        };
        getTable("editions").indexable();

        // Erasure records per edition. The pK entry pairs editionId with the free-text data
        // column. plannedAt is a bigint and erasedAt is a flagged bigint, and userId is named
        // against public.users.
        newTable("rel_editionErasures").cols = new TablePart[]{
                integer("editionId"),
                text("data"),
                integer("userId"),
                bigint("plannedAt"),
                bigint("erasedAt", true),
                pK("editionId", "data"),
                fK("editionId", "cm.editions", "id"),
                fK("userId", "public.users", "id"),
        };

        // The unique entry over editionId and subCupId allows one tournaments row for each edition
        // and sub-cup pair. tournamentPulses and customerPriceSettings both refer back to this
        // table through their tournamentId columns.
        newTable("tournaments").cols = new TablePart[]{
                id,
                param(integer("editionId")),
                param(integer("subCupId")),
                text("externalResultsUrl", true),
                eK("id"),
                unique("editionId", "subCupId"),
                fK("editionId", "cm.editions", "id"),
                fK("subCupId", "cm.subCups", "id"),
        };

        // Days of an edition, stored as separate day, month and year integers plus dow. The unique
        // entry over editionId, day, month and year means that a second row with the same edition
        // and the same three date parts conflicts with the first. index carries the true flag.
        newTable("editionDays").cols = new TablePart[]{
            id,
            integer("index", true),
            param(integer("editionId")),
            param(integer("day")),
            param(integer("month")),
            param(integer("year")),
            integer("dow"),
            bool("playDay"),
            text("name"),
            bool("schedulePublished"),
            bool("refereesPublished"),
            eK("id"),
            fK("editionId", "cm.editions", "id"),
            unique("editionId", "day", "month", "year"),
        };

        // Links editions to public.locations. The pK entry lists both ids.
        newTable("rel_editionLocations").cols = new TablePart[]{
                integer("editionId"),
                integer("locationId"),
                pK("editionId", "locationId"),
                fK("editionId", "editions", "id"),
                fK("locationId", "public.locations", "id"),
        };

        // arrivalDelay and useArrivalInformationInSchedule use hstore, the key/value type from the
        // PostgreSQL hstore extension, so that extension must be installed for this table to be
        // created. The remaining columns form three pairs, for player, leader and other teams: a
        // use...TeamDependenciesInSchedule bool and a matching ...TeamDependencyRest integer.
        newTable("editionSettings").cols = new TablePart[]{
                id,
                param(integer("editionId")),
                custom("arrivalDelay", "hstore", "NULL", true),
                custom("useArrivalInformationInSchedule", "hstore", "NULL", true),
                bool("usePlayerTeamDependenciesInSchedule", true),
                bool("useLeaderTeamDependenciesInSchedule", true),
                bool("useOtherTeamDependenciesInSchedule", true),
                integer("playerTeamDependencyRest", true),
                integer("leaderTeamDependencyRest", true),
                integer("otherTeamDependencyRest", true),
                eK("id"),
                fK("editionId", "editions", "id"),
        };

        // Each settings column is named from the toString() of a RuleTemplate.Settings constant,
        // so renaming a constant, or changing what it prints, changes the column the rebuild
        // creates. resultPresentation defaults to "Result". Unlike ruleTemplates, this list also
        // has an fK entry that ties the arenaSize column to public.capabilities.
        newTable("sports").cols = new TablePart[]{
            id,
            text("name"),
            text("alphaName"),
            integer(RuleTemplate.Settings.arenaSize.toString(), true),
            integer(RuleTemplate.Settings.arenaSurface.toString(), true),
            integer(RuleTemplate.Settings.bronzeMatch.toString(), true),
            text(RuleTemplate.Settings.capabilities.toString(), true),
            text(RuleTemplate.Settings.individualGoals.toString(), true),
            text(RuleTemplate.Settings.conferenceSizes.toString(), true),
            text(RuleTemplate.Settings.conflicts.toString(), true),
            text(RuleTemplate.Settings.dealer.toString(), true),
            text(RuleTemplate.Settings.matchLength.toString(), true), // "20", or per stage rank "25,20" (RoundImpl)
            integer(RuleTemplate.Settings.pauseLength.toString(), true),
            integer(RuleTemplate.Settings.periodcount.toString(), true),
            integer(RuleTemplate.Settings.pointsLoss.toString(), true),
            integer(RuleTemplate.Settings.pointsTie.toString(), true),
            integer(RuleTemplate.Settings.pointsWin.toString(), true),
            text(RuleTemplate.Settings.resultOrder.toString(), true),
            integer(RuleTemplate.Settings.roundCount.toString(), true),
            text(RuleTemplate.Settings.roundTemplate.toString(), true),
            text(RuleTemplate.Settings.seedGroups.toString(), true),
            text(RuleTemplate.Settings.sortOrder.toString(), true),
            integer(RuleTemplate.Settings.vscount.toString(), true),
            text(RuleTemplate.Settings.winBy.toString(), true),
            text(RuleTemplate.Settings.refereePositions.toString(), true),
            integer(RuleTemplate.Settings.pointsSmallLoss.toString(), true),
            integer(RuleTemplate.Settings.pointsSmallWin.toString(), true),
            text(RuleTemplate.Settings.periodTypes.toString(), true),
            text(RuleTemplate.Settings.periodLengths.toString(), true),
            text(RuleTemplate.Settings.periodGoalStrategies.toString(), true),
            integer(RuleTemplate.Settings.hideTableResults.toString(), true),
            integer(RuleTemplate.Settings.hideMatchResults.toString(), true),
            integer(RuleTemplate.Settings.nightRest.toString(), true),
            integer(RuleTemplate.Settings.groupRest.toString(), true),
            integer(RuleTemplate.Settings.playoffRest.toString(), true),
            integer(RuleTemplate.Settings.interStageRest.toString(), true),
            integer(RuleTemplate.Settings.latestMatchtime.toString(), true),
            integer(RuleTemplate.Settings.minimizeRest.toString(), true),
            integer(RuleTemplate.Settings.playoffJitterSameDay.toString(), true),
            integer(RuleTemplate.Settings.playoffJitter.toString(), true),
            integer(RuleTemplate.Settings.maxGroupRest.toString(), true),
            integer(RuleTemplate.Settings.oneArenaForTeams.toString(), true),
            text(RuleTemplate.Settings.stageTeamRanks.toString(), true),
            text(RuleTemplate.Settings.stageTeamStrategy.toString(), true),
            text(RuleTemplate.Settings.resultPresentation.toString(), "Result"),
            integer(RuleTemplate.Settings.matchesCannotTie.toString(), true),
            integer(RuleTemplate.Settings.lotOnlyFirstStage.toString(), true),
            integer(RuleTemplate.Settings.latestMatchTimeFixed.toString(), true),
            integer(RuleTemplate.Settings.registerAssists.toString(), true),
            integer(RuleTemplate.Settings.registerCards.toString(), true),
            integer(RuleTemplate.Settings.playoffJitterEnabled.toString(), true),
            integer(RuleTemplate.Settings.earliestMatchTimes.toString(), true),
            integer(RuleTemplate.Settings.parallellGameCount.toString(), true),
            integer(RuleTemplate.Settings.finalRoundJitterEnabled.toString(), true),
            integer(RuleTemplate.Settings.finalRoundJitter.toString(), true),
            text(RuleTemplate.Settings.timeIntervals.toString(), true),
            integer(RuleTemplate.Settings.maxInterStageRest.toString(), true),
            integer(RuleTemplate.Settings.maintainRoundOrder.toString(), true),
            integer(RuleTemplate.Settings.registerGreenCards.toString(), true),
            integer(RuleTemplate.Settings.useExtraConference.toString(), true),
            integer(RuleTemplate.Settings.oneDayForTeams.toString(), true),
            integer(RuleTemplate.Settings.oneArenaForCategory.toString(), true),
            integer(RuleTemplate.Settings.singleConference.toString(), true),
            integer(RuleTemplate.Settings.fillPlayoffWithBest.toString(), true),
            integer(RuleTemplate.Settings.matchLimit.toString(), true),
            text(RuleTemplate.Settings.autoLotSettings.toString(), true),
            integer(RuleTemplate.Settings.maintainRoundRank.toString(), true),
            integer(RuleTemplate.Settings.maxDayPlayTime.toString(), true),
            integer(RuleTemplate.Settings.adjustMaxDayPlayTimeForImplicitRounds.toString(), true),
            integer(RuleTemplate.Settings.adjustMaxRestForImplicitRounds.toString(), true),
            integer(RuleTemplate.Settings.extraGroupRest.toString(), true),

            integer(RuleTemplate.Settings.yellowCardPenaltyCount.toString(), true),
            eK("id"),
            fK(RuleTemplate.Settings.arenaSize.toString(), "public.capabilities", "id"),
        };


        // Sub-cup is the pairing of a cup with a sport. Both ids are wrapped in param, and the fK
        // entries name sports and cups without a schema prefix.
        newTable("subCups").cols = new TablePart[]{
            id,
            param(integer("cupId")),
            param(integer("sportId")),
            eK("id"),
            fK("sportId", "sports", "id"),
            fK("cupId", "cups", "id"),
        };
        getTable("subCups").indexable();

        // Pairs users with sub-cups. The pK entry lists userId and subCupId, with fK entries into
        // public.users and cm.subcups.
        newTable("rel_userSubCupLimitation").cols = new TablePart[]{
                integer("userId"),
                integer("subCupId"),
                pK("userId","subCupId"),
                fK("userId", "public.users", "id"),
                fK("subCupId", "cm.subcups", "id")
        };

        // Sub-cups attached to an edition. original is a bool on the pair, and the pK entry lists
        // editionId and subcupId.
        newTable("rel_editionSubCUps").cols = new TablePart[]{
            integer("editionId"),
            integer("subCupId"),
            bool("original"),
            pK("editionId","subcupId"),
            fK("editionId", "editions", "id"),
            fK("subCupId", "subCups", "id"),
        };

        // Free-text tags per edition and sub-cup. stageId carries the true flag but has no fK
        // entry. The list has no pK entry, so the same tag can be stored more than once.
        newTable("rel_editionSubcupStatusTags").cols = new TablePart[]{
            integer("editionId"),
            integer("subCupId"),
            integer("stageId", true),
            text("tag"),
            fK("editionId", "editions", "id"),
            fK("subCupId", "subCups", "id"),
        };


        // Category of a cup with rank, age and playerCount. gender defaults to "none", and
        // allowedassociationtypes is a text column carrying the flag.
        newTable("categories").cols = new TablePart[]{
            id,
            param(integer("cupId")),
            text("name"),
            text("shortName"),
            integer("rank"),
            integer("age"),
            text("gender","none"),
            text("allowedassociationtypes", true),
            integer("invitational"),
            integer("playerCount"),
            text("color", true), // a new category has no colour (CategoriesModel)
            eK("id"),
            fK("cupId", "cups", "id"),
        };
        getTable("categories").indexable();

        // Common row for every team kind. Seven later tables pair their own id with a baseTeams id
        // through fK("id", "baseTeams", "id"): teams, pseudoTeams, linkTeams, matchTeams,
        // pseudoStageTeams, cloneTeams and vacantTeams. A baseTeams row has to exist before any of
        // those rows can use its id. stageId is the only id here that carries the true flag.
        newTable("baseTeams").cols = new TablePart[]{
                id,
                integer("stageId", true),
                param(integer("categoryId")),
                param(integer("editionId")),
                param(integer("subCupId")),
                eK("id"),
                fK("stageId", "stages", "id", true),
                fK("categoryId", "categories", "id"),
                fK("editionId", "editions", "id"),
                fK("subCupId", "subCups", "id"),
        };

        getTable("baseTeams").indexable();


        // Division sits inside a category, stage, edition and sub-cup, all wrapped in param.
        // conferences and playoffs reuse a division id as their own id, and leagues reuse a
        // conference id, so a league row sits on top of a conference row, which in turn sits on
        // top of a division row.
        newTable("divisions").cols = new TablePart[]{
            id,
            param(integer("categoryId")),
            param(integer("stageId")),
            param(integer("editionId")),
            param(integer("subCupId")),
            eK("id"),
            fK("categoryId", "categories", "id"),
            fK("stageId", "stages", "id"),
            fK("editionId", "editions", "id"),
            fK("subCupId", "subCups", "id"),
        };

        getTable("divisions").indexable();

        // Conference data layered on a divisions row through fK("id", "divisions", "id"), with
        // size and rank integers. name defaults to the SQL literal '' written with its quotes.
        newTable("conferences").cols = new TablePart[]{
            id,
            text("name", "''"),
            integer("size"),
            integer("rank"),
            fK("id", "divisions", "id"),
        };

        getTable("conferences").indexable();

        // Team slots in a conference. The pK entry is conferenceId plus conferenceRank, so slots
        // are addressed by position. teamId carries the true flag and has its own unique entry, so
        // one team can fill at most one slot, while several empty slots with no team can sit side
        // by side.
        newTable("rel_conferenceTeams").cols = new TablePart[]{
                integer("conferenceId"),
                integer("conferenceRank"),
                integer("teamId", true),
                bool("locked"),
                pK("conferenceId", "conferenceRank"),
                fK("conferenceId", "conferences", "id"),
                unique("teamId"),
                fK("teamId", "cm.baseTeams", "id", true),
            };

        // Fixed team order inside a conference, with the pK entry over conferenceId and fixedRank.
        // teamId names cm.teams, not baseTeams, and its fK entry carries the extra true argument.
        newTable("rel_fixedConferenceTeamOrder").cols = new TablePart[]{
                integer("conferenceId"),
                integer("fixedRank"),
                integer("teamId"),
                pK("conferenceId", "fixedRank"),
                fK("conferenceId", "conferences", "id"),
            fK("teamId", "cm.teams", "id", true)
        };
        // Stage-rank order for a conference. The pK entry is conferenceId plus rank, and
        // fixedStageRank is stored beside each position.
        newTable("rel_fixedConferenceStageTeamOrder").cols = new TablePart[]{
                integer("conferenceId"),
                integer("fixedStageRank"),
                integer("rank"),
                pK("conferenceId", "rank"),
                fK("conferenceId", "conferences", "id"),
        };


        // Times stored as bigint per edition and sub-cup, with no id and no pK entry. The integer
        // column is written "subcupId" while its fK entry writes "subCupId".
        newTable("tabuTimes").cols = new TablePart[]{
            param(integer("editionId")),
            param(integer("subcupId")),
            param(bigint("tabuTime")),
            fK("subCupId", "subCups", "id"),
            fK("editionId", "editions", "id")
        };

        // Weekly time slots stored as bigint weekTime, each for an arena in sched.arenas within a
        // sub-cup and edition. leagues.timeAlternativeId names this table.
        newTable("timeAlternatives").cols = new TablePart[]{
            id,
            param(bigint("weekTime")),
            param(integer("arenaId")),
            param(integer("subCupId")),
            param(integer("editionId")),
            eK("id"),
            fK("arenaId", "sched.arenas", "id"),
            fK("subCupId", "cm.subCups", "id"),
            fK("editionId", "cm.editions", "id")
        };

        // League data on top of a conferences row: a locked bool and an optional
        // timeAlternativeId, whose fK entry carries the extra true argument.
        newTable("leagues").cols = new TablePart[]{
            id,
            integer("timeAlternativeId", true),
            bool("locked"),
            fK("id", "conferences", "id"),
            fK("timeAlternativeId", "timeAlternatives", "id", true),
        };

        getTable("leagues").indexable();

        // Rounds of a division ordered by rank. matches.roundId names this table.
        newTable("rounds").cols = new TablePart[]{
            id,
            param(integer("divisionId")),
            param(integer("rank")),
            eK("id"),
            fK("divisionId", "divisions", "id"),
        };

        // Match within a round, placed by roundRank, with status bools (finished, penalties,
        // walkover, confirmedByPhone, confirmedByReport, speakerAnnounced, speakerAnnouncedResult)
        // and an optional matchReportFileId. Events, referee assignments, match numbers, positions
        // and rankings all refer to matches by matchId.
        newTable("matches").cols = new TablePart[]{
            id,
            param(integer("roundId")),
            param(integer("roundRank")),
            bool("finished"),
            bool("penalties"),
            bool("walkover"),
            bool("confirmedByPhone"),
            bool("confirmedByReport"),
            bool("speakerAnnounced"),
            bool("speakerAnnouncedResult"),
            integer("matchReportFileId", true),
            eK("id"),
            fK("roundId", "rounds", "id"),
        };

        // Home and away positions per match. matchId is both the fK column and the only pK column,
        // so each match has at most one row. Both positions carry the true flag.
        newTable("matchTeamPositions").cols = new TablePart[]{
            integer("matchId"),
            integer("homeTeamPos", true),
            integer("awayTeamPos", true),
            fK("matchId", "matches", "id"),
            pK("matchId"),
        };

        // Playoff data on a divisions row. Only an optional name is added here, and its team slots
        // live in rel_playoffTeams.
        newTable("playoffs").cols = new TablePart[]{
            id,
            text("name", true),
            fK("id", "divisions", "id"),
        };

        getTable("playoffs").indexable();

        // Placement results per edition, category, sub-cup and stage. The CHECK lets status hold
        // only 'win' or 'loss': 'tie' is rejected by PostgreSQL. A NULL status still passes,
        // because a CHECK rejects a row only when the expression is false. stageId and matchId
        // have no part in the uniqueness beyond what the pK entry lists.
        newTable("rel_editionRanking").cols = new TablePart[]{
                integer("editionId"),
                integer("categoryId"),
                integer("subcupId"),
                integer("matchId"),
                text("status"),
                integer("rank"),
                integer("stageId"),
                pK("rank", "editionId", "categoryId", "subCupId", "stageId"),
                fK("editionId", "cm.editions", "id"),
                fK("categoryId", "cm.categories", "id"),
                fK("subcupId", "cm.subcups", "id"),
                fK("matchId", "cm.matches", "id"),
                custom("CHECK( status IN ('win','loss') )", ""),
        };



        // Playoff slots addressed by the pK entry playoffId plus playoffRank. teamId carries the
        // true flag and names baseTeams, so any team kind can fill a slot.
        newTable("rel_playoffTeams").cols = new TablePart[]{
                integer("playoffId"),
                integer("playoffRank"),
                integer("teamId", true),
                pK("playoffId", "playoffRank"),
                fK("playoffId", "playoffs", "id"),
                fK("teamId", "baseTeams", "id"),
        };

        // Team kind defined by a division and a place in it (pseudoDivisionId, pseudoPlace),
        // layered on baseTeams through its id.
        newTable("pseudoTeams").cols = new TablePart[]{
            id,
            param(integer("pseudoDivisionId")),
            param(integer("pseudoPlace")),
            fK("id", "baseTeams", "id"),
            fK("pseudoDivisionId", "divisions", "id"),
        };

        // Team kind defined by a linked division and a position in it, again sharing its id with
        // baseTeams.
        newTable("linkTeams").cols = new TablePart[]{
            id,
            param(integer("linkDivisionId")),
            param(integer("linkPosition")),
            fK("id", "baseTeams", "id"),
            fK("linkDivisionId", "divisions", "id"),
        };

        // Team kind tied to a match, with resultState text, sharing its id with baseTeams.
        newTable("matchTeams").cols = new TablePart[]{
            id,
            param(integer("matchId")),
            param(text("resultState")),
            fK("id", "baseTeams", "id"),
            fK("matchId", "matches", "id"),
        };

        // Team kind defined by a stage, a conference rank and a result rank, layered on baseTeams.
        // conferenceStageId is named against stages.
        newTable("pseudoStageTeams").cols = new TablePart[]{
            id,
            param(integer("conferenceStageId")),
            param(integer("conferenceRank")),
            param(integer("resultRank")),
            fK("id", "baseTeams", "id"),
            fK("conferenceStageId", "stages", "id"),
        };

        // Team kind that copies another team: originalId names teams, while its own id names
        // baseTeams.
        newTable("cloneTeams").cols = new TablePart[]{
                id,
                param(integer("originalId")),
                fK("id", "baseTeams", "id"),
                fK("originalId", "teams", "id"),
        };
        // Team kind that holds only a name on top of its baseTeams row.
        newTable("vacantTeams").cols = new TablePart[]{
                id,
                text("name"),
                fK("id", "baseTeams", "id"),
        };
        // Same settings columns as sports, in the same order, plus cupId. The two arrays are
        // separate, so a new RuleTemplate.Settings column has to be added to both if it is meant
        // to exist in both tables. Unlike sports, no fK entry here ties arenaSize to
        // public.capabilities. rel_editionCategories.ruleTemplateId and
        // rel_ruletemplateCapabilities name this table.
        newTable("ruleTemplates").cols = new TablePart[]{
            id,
            param(integer("cupId")),
            integer(RuleTemplate.Settings.arenaSize.toString(), true),
            integer(RuleTemplate.Settings.arenaSurface.toString(), true),
            integer(RuleTemplate.Settings.bronzeMatch.toString(), true),
            text(RuleTemplate.Settings.capabilities.toString(), true),
            text(RuleTemplate.Settings.individualGoals.toString(), true),
            text(RuleTemplate.Settings.conferenceSizes.toString(), true),
            text(RuleTemplate.Settings.conflicts.toString(), true),
            text(RuleTemplate.Settings.dealer.toString(), true),
            text(RuleTemplate.Settings.matchLength.toString(), true), // "20", or per stage rank "25,20" (RoundImpl)
            integer(RuleTemplate.Settings.pauseLength.toString(), true),
            integer(RuleTemplate.Settings.periodcount.toString(), true),
            integer(RuleTemplate.Settings.pointsLoss.toString(), true),
            integer(RuleTemplate.Settings.pointsTie.toString(), true),
            integer(RuleTemplate.Settings.pointsWin.toString(), true),
            text(RuleTemplate.Settings.resultOrder.toString(), true),
            integer(RuleTemplate.Settings.roundCount.toString(), true),
            text(RuleTemplate.Settings.roundTemplate.toString(), true),
            text(RuleTemplate.Settings.seedGroups.toString(), true),
            text(RuleTemplate.Settings.sortOrder.toString(), true),
            integer(RuleTemplate.Settings.vscount.toString(), true),
            text(RuleTemplate.Settings.winBy.toString(), true),
            text(RuleTemplate.Settings.refereePositions.toString(), true),
            integer(RuleTemplate.Settings.pointsSmallLoss.toString(), true),
            integer(RuleTemplate.Settings.pointsSmallWin.toString(), true),
            text(RuleTemplate.Settings.periodTypes.toString(), true),
            text(RuleTemplate.Settings.periodLengths.toString(), true),
            text(RuleTemplate.Settings.periodGoalStrategies.toString(), true),
            integer(RuleTemplate.Settings.hideTableResults.toString(), true),
            integer(RuleTemplate.Settings.hideMatchResults.toString(), true),
            integer(RuleTemplate.Settings.nightRest.toString(), true),
            integer(RuleTemplate.Settings.groupRest.toString(), true),
            integer(RuleTemplate.Settings.playoffRest.toString(), true),
            integer(RuleTemplate.Settings.interStageRest.toString(), true),
            integer(RuleTemplate.Settings.latestMatchtime.toString(), true),
            integer(RuleTemplate.Settings.minimizeRest.toString(), true),
            integer(RuleTemplate.Settings.playoffJitterSameDay.toString(), true),
            integer(RuleTemplate.Settings.playoffJitter.toString(), true),
            integer(RuleTemplate.Settings.maxGroupRest.toString(), true),
            integer(RuleTemplate.Settings.oneArenaForTeams.toString(), true),
            text(RuleTemplate.Settings.stageTeamRanks.toString(), true),
            text(RuleTemplate.Settings.stageTeamStrategy.toString(), true),
            text(RuleTemplate.Settings.resultPresentation.toString(), "Result"),
            integer(RuleTemplate.Settings.matchesCannotTie.toString(), true),
            integer(RuleTemplate.Settings.lotOnlyFirstStage.toString(), true),
            integer(RuleTemplate.Settings.latestMatchTimeFixed.toString(), true),
            integer(RuleTemplate.Settings.registerAssists.toString(), true),
            integer(RuleTemplate.Settings.registerCards.toString(), true),
            integer(RuleTemplate.Settings.playoffJitterEnabled.toString(), true),
        integer(RuleTemplate.Settings.earliestMatchTimes.toString(), true),
        integer(RuleTemplate.Settings.parallellGameCount.toString(), true),
        integer(RuleTemplate.Settings.finalRoundJitterEnabled.toString(), true),
        integer(RuleTemplate.Settings.finalRoundJitter.toString(), true),
        text(RuleTemplate.Settings.timeIntervals.toString(), true),
            integer(RuleTemplate.Settings.maxInterStageRest.toString(), true),
            integer(RuleTemplate.Settings.maintainRoundOrder.toString(), true),
            integer(RuleTemplate.Settings.registerGreenCards.toString(), true),
            integer(RuleTemplate.Settings.useExtraConference.toString(), true),
            integer(RuleTemplate.Settings.oneDayForTeams.toString(), true),
            integer(RuleTemplate.Settings.oneArenaForCategory.toString(), true),
            integer(RuleTemplate.Settings.singleConference.toString(), true),
            integer(RuleTemplate.Settings.fillPlayoffWithBest.toString(), true),
            integer(RuleTemplate.Settings.matchLimit.toString(), true),
            text(RuleTemplate.Settings.autoLotSettings.toString(), true),
            integer(RuleTemplate.Settings.maintainRoundRank.toString(), true),
            integer(RuleTemplate.Settings.maxDayPlayTime.toString(), true),
            integer(RuleTemplate.Settings.adjustMaxDayPlayTimeForImplicitRounds.toString(), true),
            integer(RuleTemplate.Settings.adjustMaxRestForImplicitRounds.toString(), true),
            integer(RuleTemplate.Settings.extraGroupRest.toString(), true),
            integer(RuleTemplate.Settings.yellowCardPenaltyCount.toString(), true),

            eK("id"),
            fK("cupId", "cups", "id"),
        };

        // Weekly times per team, with the pK entry over teamId and weekTime, so a team lists each
        // bigint time at most once. The team is named via baseTeams.
        newTable("rel_teamTimes").cols = new TablePart[]{
            integer("teamId"),
            bigint("weekTime"),
            pK("teamId", "weekTime"),
            fK("teamId", "baseTeams", "id"),
        };

        // Registered team: a club from club.registrationClubs plus an optional suffix and name,
        // with a suffixed bool. Its id is also a baseTeams id. teamleaders, players,
        // rel_teamPlayers, cloneTeams.originalId and rel_fixedConferenceTeamOrder name this table.
        newTable("teams").cols = new TablePart[]{
            id,
            param(integer("clubId")),
            integer("suffix", true),
            text("name", true),
            bool("suffixed"),
            fK("id", "baseTeams", "id"),
            fK("clubId", "club.registrationClubs", "id"),
        };

        getTable("teams").indexable();

        // Leaders of a team. name, phone, email and role each carry the true flag.
        // leaderFouls.leaderId names this table.
        newTable("teamleaders").cols = new TablePart[]{
                id,
                param(integer("teamId")),
                text("name", true),
                text("phone", true),
                text("email", true),
                text("role", true),
                eK("id"),
                fK("teamId", "teams", "id"),
        };


        // Players per team and edition. shirtnr is an integer and birthdate is text, and every
        // descriptive column carries the true flag. goals and actorEvents name players through
        // playerId.
        newTable("players").cols = new TablePart[]{
            id,
            param(integer("teamId")),
            param(integer("editionId")),
            text("name", true),
            integer("shirtnr", true),
            text("birthdate", true),
            text("email", true),
            integer("height", true),
            bool("ispublic", true),
            eK("id"),
            fK("teamId", "teams", "id"),
        };

        // Players taking part in a match, with position, shirtnr and teamId. The list has no pK
        // entry, so a player can appear twice for the same match.
        newTable("rel_matchPlayers").cols = new TablePart[]{
                integer("matchId"),
                integer("playerId"),
                text("position", true),
                integer("shirtnr", true),
                integer("teamId", true),
                fK("playerId", "players", "id"),
                fK("matchId", "matches", "id"),
        };

        // Team membership keyed by playerId and teamId. playerId here names public.persons, not
        // cm.players, so the two player columns in this schema do not refer to the same table.
        newTable("rel_teamPlayers").cols = new TablePart[]{
            integer("playerId"),
            integer("teamId"),
            integer("shirtNbr", true),
            pK("playerId", "teamId"),
            fK("playerId", "public.persons", "id"),
            fK("teamId", "cm.teams", "id"),
        };

        // Movement between stages. The CHECK allows transitionType only as 'ordinary', 'elite' or
        // 'link', and rejects any other text, including a different capitalisation such as 'Link'.
        // Both stage columns name cm.stages.
        newTable("rel_stageTransitions").cols = new TablePart[]{
                integer("stageId"),
                integer("targetStageId"),
                integer("divisionSize"),
                integer("maxTeamRank"),
                text("transitionType"),
                fK("stageId", "cm.stages", "id"),
                fK("targetStageId", "cm.stages", "id"),
                custom("CHECK (transitionType IN ('ordinary','elite','link'))", ""),
        };

        // Settings of a category inside an edition and sub-cup, with the pK entry over all three.
        // It holds price, noVatLimit and vatPercentage, two intarray lists of published stages,
        // and an optional ruleTemplateId whose fK entry carries the extra true argument.
        newTable("rel_editionCategories").cols = new TablePart[]{
            integer("categoryId"),
            integer("ruleTemplateId", true),
            integer("subCupId"),
            integer("editionId"),
            integer("teamLimit", true),
            bool("\"full\"", true), // full is a reserved word in PostgreSQL
            decimal("price", true),
            decimal("noVatLimit", true),
            integer("vatPercentage", true),
            intarray("publishedLotStages", true),
            intarray("publishedScheduleStages", true),
            text("registrationSuffix"),
            text("type"),
            integer("lotCategoryId"),
            pK("categoryId", "subCupId", "editionId"),
            fK("categoryId", "categories", "id"),
            fK("ruleTemplateId", "ruleTemplates", "id", true),
            fK("subCupId", "subCups", "id"),
            fK("editionId", "editions", "id"),
        };

        // Base event of a match, with period and bigintTime time. goals, actorEvents, leaderFouls
        // and timeouts each reuse an events id as their own id.
        newTable("events").cols = new TablePart[]{
            id,
            param(integer("period")),
            param(integer("matchId")),
            bigintTime("time"),
            eK("id"),
            fK("matchId", "matches", "id"),
        };

        // Goal event. The CHECK limits actor to 'home' or 'away'. playerId and assistPlayerId both
        // name cm.players, each with a shirt number beside it for when no player id is stored.
        newTable("goals").cols = new TablePart[]{
            id,
            param(text("actor")),
            integer("value"),
            integer("playerId", true),
            integer("shirtNr", true),
            integer("assistPlayerId", true),
            integer("assistShirtNr", true),
            fK("id", "events", "id"),
            fK("playerId", "cm.players", "id"),
            fK("assistPlayerId", "cm.players", "id"),

            custom("CHECK (actor IN ('home','away')) ", ""),
        };

        // Event by a player of one side, with the same home/away CHECK as goals. playerFouls and
        // tournamentPenalties.redCardId name this table.
        newTable("actorEvents").cols = new TablePart[]{
                id,
                param(text("actor")),
                integer("playerId", true),
                integer("shirtNr", true),
                fK("id", "events", "id"),
                fK("playerId", "cm.players", "id"),
                custom("CHECK (actor IN ('home','away')) ", ""),
        };

        // Suspension record per match, team and shirt number. yellowCards is an intarray, and
        // numberOfMatches and notes carry the true flag.
        newTable("tournamentPenalties").cols = new TablePart[]{
                id,
                param(integer("redCardId")),  //the actorEvent ID for the card
                param(integer("matchId")),
                param(integer("teamId")),
                param(integer("shirtNr")),
                intarray("yellowCards", true),
                integer("numberOfMatches", true),
                bool("validated"),
                text("notes", true),
                eK("id"),
                fK("matchId", "cm.matches", "id"),
                fK("redCardId", "cm.actorEvents", "id"),
        };

        // Foul kind on top of an actorEvents row, so the side and player come from that row and
        // its events row.
        newTable("playerFouls").cols = new TablePart[]{
            id,
            param(text("foulType")),
            fK("id", "actorEvents", "id"),
        };

        // Leader foul, layered directly on events, not on actorEvents. leaderId names
        // cm.teamleaders, and actor carries the same home/away CHECK.
        newTable("leaderFouls").cols = new TablePart[]{
            id,
            param(text("actor")),
            param(integer("leaderId", true)),
            param(text("foulType")),
            fK("id", "events", "id"),
            fK("leaderId", "cm.teamleaders", "id"),
            custom("CHECK (actor IN ('home','away')) ", ""),
        };

        // Timeout per side, layered on events, with the home/away CHECK.
        newTable("timeouts").cols = new TablePart[]{
            id,
            param(text("actor")),
            fK("id", "events", "id"),
            custom("CHECK (actor IN ('home','away')) ", ""),
        };

        // Referee per edition and sub-cup, with contact, bank, numbering and club fields, all
        // carrying the true flag except name. Partners, sub-referees, times, licences, match
        // assignments, reviews and muted warnings all point back here.
        newTable("referees").cols = new TablePart[]{
            id,
            param(integer("editionId")),
            param(integer("subCupId")),
            text("name"),
            text("birthdate", true),
            text("personnrsuffix", true),
            text("email", true),
            text("phone", true),
            text("shirtsize", true),
            text("bank", true),
            text("bank_account", true),
            text("bank_clearing", true),
            text("bank_bic", true),
            text("bank_iban", true),
            text("refereeNr", true),
            text("groupNr", true),
            text("districtCode", true),
            text("refereeClub", true),
            text("refereeRole", true),
            bool("ispublic", true),

            eK("id"),
            fK("editionId", "cm.editions", "id"),
            fK("subCupId", "cm.subcups", "id"),
        };
        getTable("referees").indexable();



        // Pairs of referees, both columns naming cm.referees. The pK entry is ordered (refereeId,
        // partnerId), so the pair A,B and the pair B,A are two different rows.
        newTable("rel_refereePartners").cols = new TablePart[]{
            integer("refereeId"),
            integer("partnerId"),
            pK("refereeId", "partnerId"),
            fK("refereeId", "cm.referees", "id"),
            fK("partnerId", "cm.referees", "id"),
        };

        // Referee to sub-referee pairs within cm.referees, with the pK entry over both ids.
        newTable("rel_subReferees").cols = new TablePart[]{
                integer("refereeId"),
                integer("subRefereeId"),
                pK("refereeId", "subRefereeId"),
                fK("refereeId", "cm.referees", "id"),
                fK("subRefereeId", "cm.referees", "id"),
        };

        // Availability window per referee and day index, with bigint fromTime and toTime.
        // editionDayIndex is a plain integer with no fK entry, so nothing here ties it to
        // editionDays. The pK entry allows one window per referee per index.
        newTable("rel_refereeTimes").cols = new TablePart[]{
            integer("refereeId"),
            integer("editionDayIndex"),
            bigint("fromTime"),
            bigint("toTime"),
            pK("refereeId", "editionDayIndex"),
            fK("refereeId", "cm.referees", "id"),
        };

        // Referee cost rule per edition and sub-cup, with a decimal cost. mode defaults to the
        // quoted SQL literal 'none'. The four rel_refereeCost* tables narrow a cost to stages,
        // categories, lodging alternatives or licences.
        newTable("refereeCosts").cols = new TablePart[]{
                id,
                decimal("cost"),
                param(integer("editionId")),
                param(integer("subcupId")),
                text("mode", "'none'"),
                text("refereePosition",true),
                eK("id"),
                fK("editionId", "cm.editions", "id"),
                fK("subcupId", "cm.subcups", "id"),
        };


        // Stages a cost applies to, with the pK entry over costId and stageId.
        newTable("rel_refereeCostStages").cols = new TablePart[]{
            integer("costId"),
            integer("stageId"),
            pK("costId", "stageId"),
            fK("costId", "cm.refereeCosts", "id"),
            fK("stageId", "cm.stages", "id"),
        };


        // Categories a cost applies to, with the pK entry over costId and categoryId.
        newTable("rel_refereeCostCategories").cols = new TablePart[]{
            integer("costId"),
            integer("categoryId"),
            pK("costId", "categoryId"),
            fK("costId", "cm.refereeCosts", "id"),
            fK("categoryId", "cm.categories", "id"),
        };

        // Lodging alternatives a cost applies to. They are named in the regman schema, so that
        // table has to exist for this one to be built.
        newTable("rel_refereeCostLodgingAlternatives").cols = new TablePart[]{
                integer("costId"),
                integer("lodgingAlternativeId", true),
                pK("costId", "lodgingAlternativeId"),
                fK("costId", "cm.refereeCosts", "id"),
                fK("lodgingAlternativeId", "regman.lodgingAlternatives", "id"),
        };
        // Licences a cost applies to. cm.refereeLicenses is declared just after this table.
        newTable("rel_refereeCostLicenses").cols = new TablePart[]{
                integer("costId"),
                integer("licenseId", true),
                pK("costId", "licenseId"),
                fK("costId", "cm.refereeCosts", "id"),
                fK("licenseId", "cm.refereeLicenses", "id"),
        };

        // Licence definitions per edition and sub-cup, with a rank and with positions and
        // categoryIds stored as text.
        newTable("refereeLicenses").cols = new TablePart[]{
                id,
                param(text("name")),
                param(integer("editionId")),
                param(integer("subCupId")),
                integer("rank"),
                text("positions"),
                text("categoryIds"),
                eK("id"),
                fK("editionId", "cm.editions", "id"),
                fK("subCupId", "cm.subCups", "id"),
        };

        // Licences held by referees. There is no pK entry, so the same licence can be recorded
        // twice for a referee.
        newTable("rel_refereeRefereeLicenses").cols = new TablePart[]{
                integer("refereeId"),
                integer("licenseId"),
                fK("refereeId", "referees", "id"),
                fK("licenseId", "refereeLicenses", "id"),
        };

        // Referee assignments. The pK entry is matchId, refereeId and position, so one referee can
        // hold several positions in the same match. validated is an integer.
        newTable("rel_refereeMatches").cols = new TablePart[]{
            integer("matchId"),
            integer("refereeId"),
            text("position", true),
            integer("validated"),
            pK("matchId", "refereeId", "position"),
            fK("matchId", "matches", "id"),
            fK("refereeId", "referees", "id"),
        };

        // Booked time slots of public.entities at public.locations, with bigint startTime and
        // duration. The list has no key entry.
        newTable("scheduleEntities").cols = new TablePart[]{
            integer("locationId"),
            bigint("startTime"),
            bigint("duration"),
            integer("entityId"),
            fK("locationId", "public.locations", "id"),
            fK("entityId", "public.entities", "id"),
        };


        // Computed match number per match: matchId is both the fK column and the only pK column,
        // and the month, day, arena rank, match rank and startTime are stored beside the text
        // matchNumber.
        newTable("matchNumbers").cols = new TablePart[] {
            integer("matchId"),
            integer("month"),
            integer("day"),
            integer("arenaRank"),
            integer("matchRank"),
            bigint("startTime"),
            text("matchNumber"),
            pK("matchId"),
            fK("matchId", "cm.matches", "id"),
        };

        // Capabilities of a rule template, with the pK entry over both ids and the capabilities
        // found in public.capabilities.
        newTable("rel_ruletemplateCapabilities").cols = new TablePart[]{
            integer("ruleTemplateId"),
            integer("capabilityId"),
            pK("ruleTemplateId", "capabilityId"),
            fK("ruleTemplateId", "cm.ruleTemplates", "id"),
            fK("capabilityId", "public.capabilities", "id"),
        };

        // Change records with subject and object ids, a bigintTime date, and the category, edition
        // and sub-cup they fall under.
        newTable("changes").cols = new TablePart[]{
                id,
                param(integer("subjectId")),
                param(integer("objectId")),
                bigintTime("date"),
                param(integer("categoryId")),
                param(integer("editionId")),
                param(integer("subcupId")),
                eK("id"),
                fK("categoryId", "categories", "id"),
                fK("subcupId", "subcups", "id"),
                fK("editionId", "editions", "id"),
        };

        // Checklist approvals. The pK entry is edition, sub-cup, checklist and itemClass, so each
        // item is stored once per edition and sub-cup. approvedByUserId names public.users.
        newTable("rel_editionApprovedChecklistItems").cols = new TablePart[]{
                integer("editionId"),
                integer("subCupId"),
                text("checklist"),
                text("itemClass"),
                bool("approved",false,true),
                bigintTime("approvedTime"),
                integer("approvedByUserId"),
                pK("editionId", "subCupId", "checklist","itemClass"),
                fK("subcupId", "subcups", "id"),
                fK("editionId", "editions", "id"),
                fK("approvedByUserId", "public.users", "id"),
        };

        // Print images per cup. The unique entry on cupId allows one settings row per cup.
        newTable("cupPrintSettings").cols = new TablePart[]{
                id,
                param(integer("cupId")),
                text("backgroundImage"),
                text("cornerImage"),
                text("topImage"),
                text("sideImage"),
                eK("id"),
                unique("cupId"),
                fK("cupId", "cm.cups", "id"),
        };

        // Timed events at a location within an edition, with bigint start and end times.
        newTable("customLocationEvents").cols = new TablePart[]{
                id,
                param(integer("editionId")),
                param(integer("locationId")),
                bigint("startTime"),
                bigint("endTime"),
                eK("id"),

                fK("editionId", "cm.editions", "id"),
                fK("locationId", "public.locations", "id"),
        };

        // Districts per edition and nation, each with a code, a name and an isPrivate bool.
        newTable("districts").cols = new TablePart[]{
                id,
                param(integer("editionId")),
                param(integer("nationId")),
                param(text("code")),
                param(text("name")),
                bool("isPrivate"),
                eK("id"),
                fK("editionId", "cm.editions", "id"),
                fK("nationId", "public.nations", "id"),
        };

        // Previous time, location and referees of a moved match. oldRefereeIds is an hstore column
        // defaulting to NULL, and tainted is a bool.
        newTable("rel_refereeMatchesMoved").cols = new TablePart[]{
                integer("matchId"),
                integer("editionId"),
                bigint("oldTime"),
                integer("oldLocationId"),
                bool("tainted"),
                custom("oldRefereeIds", "hstore", "NULL", true),
                fK("matchId", "matches", "id"),
        };

        // Requested referee swap for a match position. oldRefereeId carries the true flag and
        // newRefereeId does not. appInstallId and signature are stored with the request, next to
        // approved and approvedByUserId.
        newTable("refereeChanges").cols = new TablePart[]{
                id,
                param(integer("matchId")),
                param(text("refereePosition")),
                param(integer("oldRefereeId", true)),
                param(integer("newRefereeId")),
                bigintTime("created"),
                integer("appInstallId"),
                text("signature"),
                bool("approved"),
                integer("approvedByUserId"),
                param(integer("editionId")),
                eK("id"),
                fK("editionId", "cm.editions", "id"),
        };

        // Review of a referee by a coach for one match and position, using a refereeReviewSettings
        // id. It holds decimal marks, card counts, a bigint readDate carrying the flag, and state
        // bools (approved, submitted, onPaper, reviewed).
        newTable("refereeReviews").cols = new TablePart[]{
                id,
                param(integer("refereeId")),
                param(integer("coachId")),
                param(integer("matchId")),
                param(integer("settingsId")),
                param(text("refereePosition")),
                text("reviewContent"),
                decimal("marks"),
                text("assessment"),
                integer("difficulty"),
                text("refereeName"),
                bigintTime("created"),
                bigint("readDate", true),
                bool("approved"),
                bool("submitted"),
                bool("onPaper"),
                bool("reviewed"),
                param(integer("editionId")),
                integer("yellowCards"),
                integer("redCards"),
                eK("id"),
                fK("editionId", "cm.editions", "id"),
                fK("matchId", "cm.matches", "id"),
        };

        // Review setup per edition. pointScale, reviewTitles, positions and categoryIds are stored
        // as text.
        newTable("refereeReviewSettings").cols = new TablePart[]{
                id,
                text("name"),
                text("pointScale"),
                text("reviewTitles"),
                text("positions"),
                text("categoryIds"),
                param(integer("editionId")),
                bool("registerCards"),
                eK("id"),
                fK("editionId", "cm.editions", "id"),
        };

        // Uses custom("id", "SERIAL") instead of the id entry, so PostgreSQL fills id from an
        // implicit sequence of its own. There are no fK entries: the cup, edition, sub-cup and
        // user ids are plain integers, and changes is free text.
        newTable("cupSettingsHistory").cols = new TablePart[]{
                custom("id", "SERIAL"),
                integer("cupId"),
                integer("editionId"),
                integer("subCupId"),
                integer("userId"),
                bigintTime("changedDate"),
                text("changes")
        };

        // Monthly follow-up per cup. The verification times are bigint columns carrying the true
        // flag, and responsibleGodId names public.users.
        newTable("cupPulses").cols = new TablePart[]{
                id,
                param(integer("cupId")),
                param(integer("responsibleGodId")),
                integer("month"),
                bigint("adminVerifiedByGod",true),

                bigint("paymentSettingsDoneAccordingToGod",true),
                bigint("paymentSettingsVerifiedByGod",true),
                bigint("paymentSettingsVerifiedByCup",true),

                bigint("websiteDoneAccordingToGod",true),
                bigint("websiteVerifiedByGod",true),
                bigint("websiteVerifiedByCup",true),

                eK("id"),
                fK("cupId", "cm.cups", "id"),
                fK("responsibleGodId","public.users", "id"),
        };

        // Follow-up per edition, with a deadline and bigint verification times for dates, each
        // carrying the flag.
        newTable("editionPulses").cols = new TablePart[]{
                id,
                param(integer("editionId")),
                bigint("deadline",true),
                text("comment"),
                bigint("datesVerifiedByCup",true),
                bigint("datesVerifiedByGod",true),
                bigint("datesChangedByCup",true),

                eK("id"),
                fK("editionId", "cm.editions", "id"),
        };

        // Follow-up per tournament, with bigint verification times for categories, prices,
        // registration settings and terms, plus the user who accepted the terms.
        newTable("tournamentPulses").cols = new TablePart[]{
                id,
                param(integer("tournamentId")),
                bigint("categoriesVerifiedByCup",true),
                bigint("categoriesVerifiedByGod",true),
                bigint("categoryPricesVerifiedByCup",true),
                bigint("categoryPricesVerifiedByGod",true),
                bigint("registrationSettingsVerifiedByCup",true),
                bigint("registrationSettingsVerifiedByGod",true),
                bigint("tosAcceptedByCup",true),
                integer("tosAcceptedByUserId",true),

                eK("id"),
                fK("tournamentId", "cm.tournaments", "id"),
                fK("tosAcceptedByUserId", "public.users", "id"),
        };

        // Pricing agreed per tournament, stored as integer prices and estimates plus
        // includeTransactionFee and free-text fields. currencyId has no fK entry here.
        newTable("customerPriceSettings").cols = new TablePart[] {
                id,
                param(integer("tournamentId")),
                integer("currencyId"),
                integer("fixedPrice"),
                integer("fixedPriceLimit"),
                integer("pricePerTeam"),
                integer("pricePerSMSSubscription"),
                integer("pricePerCustomSMS"),
                integer("appPrice"),
                integer("fixedLivePrice"),
                integer("pricePerPhone"),
                bool("includeTransactionFee"),
                text("comments"),
                text("customDevelopment"),
                integer("estimatedTeamCount"),
                integer("estimatedPhoneCount"),
                text("customerType"),
                eK("id"),
                fK("tournamentId", "cm.tournaments", "id"),
        };

        // Saved game templates per cup and user, holding teamCount, matchCount and a hasResults
        // bool, with the template itself in content.
        newTable("gameTemplates").cols = new TablePart[]{
                id,
                param(integer("cupId")),
                param(integer("userId")),
                text("name"),
                text("description"),
                integer("teamCount"),
                integer("matchCount"),
                bool("hasResults"),
                text("content"),
                eK("id"),
                fK("cupId", "cm.cups", "id"),
                fK("userId", "public.users", "id"),
        };

        // Silenced warnings per referee and match. There is no pK entry, so the same warning text
        // can be stored more than once.
        newTable("rel_mutedRefereeWarnings").cols = new TablePart[]{
                integer("refereeId"),
                text("warning"),
                integer("matchId"),
                fK("refereeId", "referees", "id"),
                fK("matchId", "matches", "id"),
        };
    }
}
