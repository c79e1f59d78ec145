/*
 * Declares the tables of the schema named cash by assigning a TablePart array to each table that
 * newTable returns inside create. There are result tables for periods, matches and conferences,
 * with CHECK text restricting role and status values. There are also lookup tables for real teams,
 * match actors, hidden entities and playoff slots; dirty* tables of ids and cupId; and wide
 * per-match and per-event rows. Many parts name cm.* tables and public.entities by qualified name.
 * In the migration tool, create runs right after the schema is added to the shared SchemaManager.
 */
package db.construction.schemas;

import db.construction.table.SchemaManager;
import db.construction.table.TablePart;

public class Cache extends Schema {

	public Cache(SchemaManager mgr) {
		// The schema name handed to Schema is cash, together with the manager shared by all
		// schemas.
		super("cash", mgr);
	}

	@Override
	void create() {
		
		// The custom part's CHECK limits role to the strings home and away; its second argument is
		// left empty, as in every custom part in this file.
		newTable("periodResults").cols = new TablePart[] {
			integer("matchId"),
			integer("period"),
			text("role"),
			integer("goals"),
			pK("matchId", "period", "role"),
			fK("matchId", "cm.matches", "id"),
			custom("CHECK (role IN ('home','away')) ", "")
		};

		// Two CHECK parts: role as in periodResults, and status limited to win, loss or tie;
		// status, periodsWon and points get the true argument while goals does not.
		newTable("matchResults").cols = new TablePart[] {
			integer("matchId"),
			text("role"),
			text("status", true),
			integer("goals"),
			integer("periodsWon", true),
			integer("points", true),
			pK("matchId", "role"),
			fK("matchId", "cm.matches", "id"),
			custom("CHECK (role IN ('home','away')) ", ""),
			custom("CHECK (status IN ('win', 'loss', 'tie'))", "")
		};

		// Every im_ column repeats a plain counter name such as played, won or goalsWon and,
		// unlike those plain counters, is given the true argument.
		newTable("conferenceResults").cols = new TablePart[] {
			integer("conferenceId"),
			integer("rank"),
			integer("teamId"),
			integer("played"),
			integer("won"),
			integer("tied"),
			integer("lost"),
			integer("goalsWon"),
			integer("goalsLost"),
			integer("goalDiff", true), // read by TeamConferenceTable and ConferencePrintWrapper
			integer("points"),
			integer("im"),
			integer("periodsWon"),
			integer("periodsLost"),
			integer("im_played", true),
			integer("im_won", true),
			integer("im_tied", true),
			integer("im_lost", true),
			integer("im_goalsWon", true),
			integer("im_goalsLost", true),
			integer("im_points", true),
			integer("im_periodsWon", true),
			integer("im_periodsLost", true),
			integer("rankRank", true),
			integer("conferencetied", true),
			integer("ranktied", true),
			pK("conferenceId", "rank"),
			fK("conferenceId", "cm.conferences", "id"),
			fK("teamId", "cm.teams", "id")
		};

		// entityId, teamId and parentId all name public.entities in their fK parts; only the
		// parentId one carries the extra true argument.
		newTable("realTeams").cols = new TablePart[] {
			integer("entityId"),
			integer("teamId"),
			integer("parentId", true),
			text("status", true),
			pK("entityId","teamId"),
			fK("entityId", "public.entities", "id"),
			fK("teamId", "public.entities", "id"),
			fK("parentId", "public.entities", "id", true)
		};

		// The pK list holds matchId and role but not entityId; role carries the same home or away
		// CHECK as the result tables.
		newTable("matchActors").cols = new TablePart[] {
				integer("matchId"),
				integer("entityId"),
				text("role"),
				text("status", true),
				pK("matchId", "role"),
				fK("matchId", "cm.matches", "id"),
				fK("entityId", "public.entities", "id"),
				custom("CHECK (role IN ('home','away')) ", "")
		};

		newTable("hidden").cols = new TablePart[] {
				integer("entityId"),
				pK("entityId"),
				fK("entityId", "public.entities", "id")
		};

		newTable("playoff").cols = new TablePart[] {
				integer("playoffId"),
				integer("index"),
				integer("entityId"),
				pK("playoffId", "index"),
				fK("playoffId", "cm.playoffs", "id"),
				fK("entityId", "public.entities", "id")
		};

		// One wide row per match: each side gets status, id, result, an intarray of period
		// results, result state, class and points, next to every level id from round up to
		// category and the date split into month, day, year and dow.
		newTable("matches").cols = new TablePart[] {
				integer("matchId"),
				text("matchNr", true),
				integer("arenaId", true),
				bigint("startTime", true),
				bool("finished"),
				bool("live"),
				text("homeStatus", true),
				integer("homeId", true),
				text("awayStatus", true),
				integer("awayId", true),
				integer("homeResult", true),
				intarray("homePeriodResults", true),
				text("homeResultState", true),
				integer("awayResult", true),
				intarray("awayPeriodResults", true),
				text("awayResultState", true),
				integer("roundId"),
				integer("divisionId"),
				integer("stageId"),
				integer("editionId"),
				integer("subcupId"),
				integer("cupId"),
				integer("categoryId"),
				integer("month", true),
				integer("day", true),
				integer("year", true),
				integer("dow", true),
				integer("locationId", true),
				integer("homeClass", true),
				integer("awayClass", true),
				integer("homePoints", true),
				integer("awayPoints", true),
				bool("penalties"),
				bool("walkover"),
				integer("dayIndex", true),
				integer("rank", true),
				pK("matchId"),
				fK("matchId", "cm.matches", "id"),
				fK("editionId", "cm.editions", "id"),
				fK("subcupId", "cm.subcups", "id"),
				fK("stageId", "cm.stages", "id"),
				fK("cupId", "cm.cups", "id"),
				fK("roundId", "cm.rounds", "id"),
				fK("divisionId", "cm.divisions", "id"),
				fK("homeId", "public.entities", "id"),
				fK("awayId", "public.entities", "id")
		};
		
		// The four dirty tables list no fK parts, unlike the result tables above; dirtyEvents also
		// carries matchId.
		newTable("dirtyMatches").cols = new TablePart[] {
				integer("matchId"),
				integer("cupId"),
				pK("matchId")
		};
		
		newTable("dirtyEvents").cols = new TablePart[] {
				integer("eventId"),
				integer("cupId"),
				integer("matchId"),
				pK("eventId")
		};
		
		newTable("dirtyConferences").cols = new TablePart[] {
				integer("conferenceId"),
				integer("cupId", true),
				pK("conferenceId")
		};
		
		newTable("dirtyPlayoffs").cols = new TablePart[] {
				integer("playoffId"),
				integer("cupId", true),
				pK("playoffId")
		};

		// names and events list only columns, with neither pK nor fK parts.
		newTable("names").cols = new TablePart[] {
				integer("entityId"),
				integer("cupId"),
				integer("laguageId"),
				text("format"),
				text("name")
		};

		// Times come as two bigint columns, relativeTime and absoluteTime, while actor, value and
		// the team and player fields get the true argument.
		newTable("events").cols = new TablePart[] {
				integer("matchId"),
				integer("lastEventId"),
				integer("period"),
				bigint("relativeTime"),
				bigint("absoluteTime"),
				integer("eventClass"),
				integer("homeResult"),
				integer("awayResult"),
				text("state"),
				text("actor", true),
				integer("value", true),
				integer("teamId", true),
				integer("playerId", true),
				text("playerName", true),
				integer("shirtNr", true),
				integer("eventCount", true)
		};
	}
}
