-- The arenas where scheduled entities are placed.
CREATE OR REPLACE VIEW sched.rel_scheduleEntities AS
	SELECT locationId AS arenaId, entityId, startTime, duration FROM sched.scheduleEntities;
