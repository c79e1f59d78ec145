/*
 * Declares the tables of the res schema. They are per-match cache tables holding hidden actors,
 * team names, home and away actors, match results, period results and schedule rows, each tied by
 * foreign keys to tables in the cm and public schemas.
 */
package db.construction.schemas;

import db.construction.table.SchemaManager;
import db.construction.table.TablePart;

public class Res extends Schema {
 
    public Res(SchemaManager mgr) {
        super("res", mgr);
    }
 
    @Override
    void create() {
        newTable("cache_hidden").cols = new TablePart[]{
            integer("matchId"),
            integer("visibleActorId"),

            pK("matchId"),
            fK("matchId", "cm.matches", "id"),
            fK("visibleActorId", "public.entities", "id")
        };

        newTable("cache_teamNames").cols = new TablePart[]{
            integer("entityId"),
            text("name", true),

            pK("entityId"),
            fK("entityId", "public.entities", "id")
        };

        // The key on matchId and role, with role limited to home or away, allows at most one actor
        // for each side of a match.
        newTable("cache_matchActors").cols = new TablePart[]{
            integer("matchId"),
            integer("actorId"),
            
            text("role"),
            custom("CHECK (role IN ('home','away'))", ""),

            pK("matchId", "role"),
            fK("matchId", "cm.matches", "id"),
            fK("actorId", "public.entities", "id")
        };
        // Keyed by team and match, so each team has one result row per match; result stays NULL
        // until the match is resulted, while goals and points default to 0.
        newTable("cache_matchResults").cols = new TablePart[]{
            integer("matchId"),
            integer("teamId"),
            //null if not resulted
            text("result", true),
            integer("goals"),
            integer("points"),
            custom("CHECK (result IN (NULL, 'win','loss', 'tie'))", ""),

            pK("teamId", "matchId"),
            fK("teamId", "cm.baseTeams", "id"),
            fK("matchId", "cm.matches", "id")
        };
        // One row per team in each period of a match, which adds matchPeriod to the key used by
        // cache_matchResults.
        newTable("cache_periodResults").cols = new TablePart[]{
            integer("matchId"),
            integer("matchPeriod"),
            integer("teamId"),
            //null if not resulted
            text("result", true),
            integer("goals"),

            pK("matchId", "matchPeriod", "teamId"),
            fK("matchId", "cm.matches", "id"),
            fK("teamId", "cm.baseTeams", "id")
        };

        newTable("cache_scheduleMatches").cols = new TablePart[]{
                integer("matchId"),
                text("matchNr"),
                integer("locationId"),
                bigint("time"),

                pK("matchId"),
                fK("matchId", "cm.matches", "id"),
                fK("locationId", "public.locations", "id")
        };
    }
}
