/*
 * Declares the sched schema: arenas built on locations, schedule items, rules and blocks
 * registered as entities, opening hours, and relation tables that link rounds, categories,
 * conferences and areas to arenas, days, blocks and team counts for an edition and subcup.
 * create() only appends table definitions to the inherited list, and Schema.run() later creates
 * them in that order. Before any table is created, custom() makes the two sequences inside the
 * freshly recreated schema.
 */
package db.construction.schemas;

import db.DatabaseException;
import db.Query;
import db.construction.DatabaseRebuilder;
import db.construction.table.SchemaManager;
import db.construction.table.TablePart;

import java.sql.SQLException;

public class Sched extends Schema {

	public Sched(SchemaManager mgr) {
		super("sched", mgr);
	}

	@Override
	void create() {

		// An arena's id is also a location id, so every arena must first exist in
		// public.locations; rank and quality may stay NULL.
		newTable("arenas").cols = new TablePart[]{
				id,
				integer("rank", true),
				integer("quality", true),

				fK("id", "public.locations", "id")
		};
		// getTable finds the table by name and returns null when it is absent, so this call must
		// follow the newTable above.
		getTable("arenas").indexable();

		// editionId and subcupId go through param, which wraps them as Parameter parts, and eK
		// ties id to public.entities, so each item is also an entity row.
		newTable("scheduleItems").cols = new TablePart[]{
			id,
			param(integer("editionId")),
			param(integer("subcupId")),
			text("name"),

			eK("id"),
			fK("subcupId", "cm.subcups", "id"),
			fK("editionId", "cm.editions", "id")
		};

		newTable("scheduleRules").cols = new TablePart[]{
			id,
			param(integer("subcupId")),
			param(integer("editionId")),

			text("data"),
			text("categories"),
			text("divisions"),
			text("teams"),
			
			text("name"),
			bool("disabled"),

			eK("id"),
			fK("subcupId", "cm.subcups", "id"),
			fK("editionId", "cm.editions", "id")
		};

		// No primary key is declared, so nothing here stops the same entity from being booked at
		// one location and start time more than once.
		newTable("scheduleEntities").cols = new TablePart[]{
			integer("locationId"),
			bigint("startTime"),
			bigint("duration"),
			integer("entityId"),
			
			fK("locationId", "public.locations", "id"),
			fK("entityId", "public.entities", "id") 
		};

		// Keyed on entityId alone, so an entity has at most one recurringId.
		newTable("recurringEntities").cols = new TablePart[]{
			integer("recurringId"),
			integer("entityId"),

			pK("entityId"),
			fK("entityId", "public.entities", "id")
		};



		// One row per arena and edition day, with nullable times and game limit; arenaId
		// references sched.arenas rather than the location directly.
		newTable("openingHours").cols = new TablePart[]{
				integer("arenaId"),
				integer("editionDayId"),
				integer("openingTime", true),
				integer("closingTime", true),
				integer("maxGameCount", true),
				integer("closingTimeFixed", true),

				pK("arenaId", "editionDayId"),
				fK("arenaId", "sched.arenas", "id"),
				fK("editionDayId", "cm.editionDays", "id")
		};

		// A round is identified by subcup, edition, category, stage, conference size and round
		// rank; the edition day is part of the key, so one round can be listed for several days.
		newTable("rel_roundSchedules").cols = new TablePart[]{
				integer("subcupId"),
				integer("editionId"),
				integer("categoryId"),
				integer("stageId"),
				integer("conferenceSize", true),
				integer("roundRank"),
				integer("editionDayId"),
				
				pK("subCupId","editionId","categoryId","stageId", "conferenceSize", "roundRank", "editionDayId"),
                fK("subcupId", "cm.subcups", "id"),
                fK("editionId", "cm.editions", "id"),
                fK("categoryId", "cm.categories", "id"),
                fK("stageId", "cm.stages", "id"),
                fK("editionDayId", "cm.editionDays", "id")
		};
		// Uses the same round identification as rel_roundSchedules, but maps rounds to schedule
		// blocks and adds a rank column that is not part of the key.
		newTable("rel_scheduleBlockRounds").cols = new TablePart[]{
				integer("subcupId"),
				integer("editionId"),
				integer("categoryId"),
				integer("stageId"),
				integer("conferenceSize", true),
				integer("roundRank"),
				integer("scheduleBlockId"),
				integer("rank"),
				
				pK("subCupId","editionId","categoryId","stageId", "conferenceSize", "roundRank", "scheduleBlockId"),
                fK("subcupId", "cm.subcups", "id"),
                fK("editionId", "cm.editions", "id"),
                fK("categoryId", "cm.categories", "id"),
                fK("stageId", "cm.stages", "id"),
                fK("scheduleBlockId", "sched.scheduleblocks", "id")
		};
		
		// Team counts per area for an edition and subcup, with categoryId allowed to be NULL.
		newTable("rel_teamsInArea").cols = new TablePart[]{
				integer("editionId"),
				integer("subcupId"),
				integer("categoryId",true),
				integer("areaId"),
				integer("teams"),
				
				pK("editionId", "subcupId", "categoryId", "areaId"),
                fK("subcupId", "cm.subcups", "id"),
                fK("editionId", "cm.editions", "id"),
                fK("categoryId", "cm.categories", "id"),
                fK("areaId", "public.locations", "id")
		};
		
		newTable("rel_teamsWithSize").cols = new TablePart[]{
				integer("editionId"),
				integer("subcupId"),
				integer("sizeId"),
				integer("areaId"),
				integer("teams"),
				
				pK("editionId", "subcupId", "sizeId", "areaId"),
                fK("subcupId", "cm.subcups", "id"),
                fK("editionId", "cm.editions", "id"),
                fK("sizeId", "public.capabilities", "id"),
                fK("areaId", "public.locations", "id")
		};

		// Keyed on conferenceId alone, so each conference maps to a single area.
		newTable("rel_conferenceAreas").cols = new TablePart[]{
				integer("conferenceId"),
				integer("areaId"),

				pK("conferenceId"),
				fK("conferenceId", "cm.conferences", "id"),
				fK("areaId", "public.locations", "id")
		};

		// This table and the two after it share one shape, a category in an edition and subcup
		// paired with an arena, and differ only in name.
		newTable("rel_categoryArenas").cols = new TablePart[]{
				integer("categoryId"),
				integer("editionId"),
				integer("subcupId"),
				integer("arenaId"),

				pK("categoryId", "editionId", "subcupId", "arenaId"),
				fK("categoryId", "cm.categories", "id"),
				fK("editionId", "cm.editions", "id"),
				fK("subcupId", "cm.subcups", "id"),
				fK("arenaId", "sched.arenas", "id")
		};

		newTable("rel_categoryTabuArenas").cols = new TablePart[]{
				integer("categoryId"),
				integer("editionId"),
				integer("subcupId"),
				integer("arenaId"),

				pK("categoryId", "editionId", "subcupId", "arenaId"),
				fK("categoryId", "cm.categories", "id"),
				fK("editionId", "cm.editions", "id"),
				fK("subcupId", "cm.subcups", "id"),
				fK("arenaId", "sched.arenas", "id")
		};

		newTable("rel_categoryPreferredArenas").cols = new TablePart[]{
				integer("categoryId"),
				integer("editionId"),
				integer("subcupId"),
				integer("arenaId"),

				pK("categoryId", "editionId", "subcupId", "arenaId"),
				fK("categoryId", "cm.categories", "id"),
				fK("editionId", "cm.editions", "id"),
				fK("subcupId", "cm.subcups", "id"),
				fK("arenaId", "sched.arenas", "id")
		};

		newTable("rel_conferenceTabuDays").cols = new TablePart[]{
				integer("conferenceId"),
				integer("editionDayId"),

				pK("conferenceId", "editionDayId"),
				fK("conferenceId", "cm.conferences", "id"),
				fK("editionDayId", "cm.editionDays", "id")
		};
		//TABS
		
		newTable("scheduleTabs").cols = new TablePart[]{
				id,
				text("name"),
				text("groupName"),
				integer("splitAt"),
				integer("rank"),
				param(integer("editionId")),

				fK("editionId", "cm.editions", "id"),
				eK("id")
		};

		// Links schedule tabs to arenas; the composite key allows each arena once per tab.
		newTable("rel_scheduleTabArenas").cols = new TablePart[]{
				integer("scheduleTabId"),
				integer("arenaId"),

				pK("scheduleTabId", "arenaId"),
				fK("scheduleTabId", "sched.scheduleTabs", "id"),
				fK("arenaId", "sched.arenas", "id")
		};
		
		// roundIds and arenaIds are integer arrays that default to an empty array instead of NULL,
		// and locked is a smallint flag defaulting to 0.
		newTable("scheduleBlocks").cols = new TablePart[]{
				id,
				text("name"),
				param(integer("editionId")),
				param(integer("subcupId")),
			
				integer("editionDayId", true), // the day is set after the block is created
				integer("rank"),
				intarray("roundIds"),
				intarray("arenaIds"),
				bigint("startTime"),
				bool("locked"),

				eK("id"),
				fK("editionId", "cm.editions", "id"),
				fK("subcupId", "cm.subcups", "id"),
				fK("editionDayId", "cm.editionDays", "id") 
				
		};
	}

	private static final Query createRecurringSeq = new Query(Sched.class, 0, "CREATE SEQUENCE sched.recurringSeq");
    private static final Query createScheduleSeq = new Query(Sched.class, 1, "CREATE SEQUENCE sched.scheduleSeq");


	/**
	 * When Schema.run() calls this, it does so right after DROP SCHEMA ... CASCADE and CREATE
	 * SCHEMA in the same transaction, so plain CREATE SEQUENCE meets no earlier sequence of the
	 * same name.
	 */
	@Override
	public void custom() throws DatabaseException, SQLException {
		//create sequences for recurring events and schedules
		DatabaseRebuilder.me().execQuery("CREATE SEQUENCE sched.recurringSeq");
		DatabaseRebuilder.me().execQuery("CREATE SEQUENCE sched.scheduleSeq");
	}

}
