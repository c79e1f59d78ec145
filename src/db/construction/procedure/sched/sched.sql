-- Scheduling settings: opening hours, tabu arenas and days, areas, round schedules and schedule blocks.

CREATE OR REPLACE FUNCTION sched.set_openingHours(arena integer, editionDay integer, columnName text, value integer) RETURNS integer AS $$
BEGIN
	INSERT INTO sched.openingHours (arenaId, editionDayId) VALUES (arena, editionDay) ON CONFLICT DO NOTHING;
	EXECUTE 'UPDATE sched.openingHours SET ' || quote_ident(columnName) || ' = ' || COALESCE(value::text, 'NULL')
		|| ' WHERE arenaId = ' || arena || ' AND editionDayId = ' || editionDay;
	RETURN arena;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION sched.update_openingTime(sessionId integer, arena integer, editionDay integer, minutes integer) RETURNS integer AS $$
	SELECT sched.set_openingHours($2, $3, 'openingtime', $4);
$$ LANGUAGE sql;

CREATE OR REPLACE FUNCTION sched.update_closingTime(sessionId integer, arena integer, editionDay integer, minutes integer) RETURNS integer AS $$
	SELECT sched.set_openingHours($2, $3, 'closingtime', $4);
$$ LANGUAGE sql;

CREATE OR REPLACE FUNCTION sched.update_closingTimeFixed(sessionId integer, arena integer, editionDay integer, fixed integer) RETURNS integer AS $$
	SELECT sched.set_openingHours($2, $3, 'closingtimefixed', $4);
$$ LANGUAGE sql;

-- NULL removes the limit.
CREATE OR REPLACE FUNCTION sched.update_maxGameCount(sessionId integer, arena integer, editionDay integer, count integer) RETURNS integer AS $$
	SELECT sched.set_openingHours($2, $3, 'maxgamecount', $4);
$$ LANGUAGE sql;

-- The arena's hours of the day go to every arena inside the location.
CREATE OR REPLACE FUNCTION sched.clone_OpeningHours(sessionId integer, arena integer, editionDay integer, location integer) RETURNS integer AS $$
BEGIN
	INSERT INTO sched.openingHours (arenaId, editionDayId, openingTime, closingTime, maxGameCount, closingTimeFixed)
		SELECT a.id, oo.editionDayId, oo.openingTime, oo.closingTime, oo.maxGameCount, oo.closingTimeFixed
			FROM sched.openingHours AS oo, public.locations AS loc, public.locations AS child, sched.arenas AS a
			WHERE oo.arenaId = arena AND oo.editionDayId = editionDay AND loc.id = location AND a.id = child.id AND a.id != arena
				AND child.lft BETWEEN loc.lft AND loc.rgt AND child.cupId IS NOT DISTINCT FROM loc.cupId
		ON CONFLICT (arenaId, editionDayId) DO UPDATE SET openingTime = EXCLUDED.openingTime, closingTime = EXCLUDED.closingTime,
			maxGameCount = EXCLUDED.maxGameCount, closingTimeFixed = EXCLUDED.closingTimeFixed;
	RETURN arena;
END;
$$ LANGUAGE plpgsql;

-- The arena's hours of the day go to the other days of the edition.
CREATE OR REPLACE FUNCTION sched.clone_OpeningHours(sessionId integer, arena integer, editionDay integer) RETURNS integer AS $$
BEGIN
	INSERT INTO sched.openingHours (arenaId, editionDayId, openingTime, closingTime, maxGameCount, closingTimeFixed)
		SELECT arena, other.id, oo.openingTime, oo.closingTime, oo.maxGameCount, oo.closingTimeFixed
			FROM sched.openingHours AS oo, cm.editionDays AS day, cm.editionDays AS other
			WHERE oo.arenaId = arena AND oo.editionDayId = editionDay AND day.id = editionDay AND other.editionId = day.editionId AND other.id != day.id
		ON CONFLICT (arenaId, editionDayId) DO UPDATE SET openingTime = EXCLUDED.openingTime, closingTime = EXCLUDED.closingTime,
			maxGameCount = EXCLUDED.maxGameCount, closingTimeFixed = EXCLUDED.closingTimeFixed;
	RETURN arena;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION sched.addCategoryTabuArena(sessionId integer, category integer, edition integer, subCup integer, arena integer) RETURNS integer AS $$
BEGIN
	INSERT INTO sched.rel_categoryTabuArenas (categoryId, editionId, subcupId, arenaId) VALUES (category, edition, subCup, arena) ON CONFLICT DO NOTHING;
	RETURN arena;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION sched.removeCategoryTabuArena(sessionId integer, category integer, edition integer, subCup integer, arena integer) RETURNS integer AS $$
BEGIN
	DELETE FROM sched.rel_categoryTabuArenas WHERE categoryId = category AND editionId = edition AND subcupId = subCup AND arenaId = arena;
	RETURN arena;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION sched.addConferenceTabuDay(sessionId integer, conference integer, editionDay integer) RETURNS integer AS $$
BEGIN
	INSERT INTO sched.rel_conferenceTabuDays (conferenceId, editionDayId) VALUES (conference, editionDay) ON CONFLICT DO NOTHING;
	RETURN conference;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION sched.removeConferenceTabuDay(sessionId integer, conference integer, editionDay integer) RETURNS integer AS $$
BEGIN
	DELETE FROM sched.rel_conferenceTabuDays WHERE conferenceId = conference AND editionDayId = editionDay;
	RETURN conference;
END;
$$ LANGUAGE plpgsql;

-- A NULL area frees the conference from its area.
CREATE OR REPLACE FUNCTION sched.set_conferenceArea(sessionId integer, conference integer, area integer) RETURNS integer AS $$
BEGIN
	IF area IS NULL THEN
		DELETE FROM sched.rel_conferenceAreas WHERE conferenceId = conference;
	ELSE
		INSERT INTO sched.rel_conferenceAreas (conferenceId, areaId) VALUES (conference, area) ON CONFLICT (conferenceId) DO UPDATE SET areaId = EXCLUDED.areaId;
	END IF;
	RETURN conference;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION sched.update_teamsInArea(sessionId integer, subCup integer, edition integer, category integer, area integer, teamCount integer) RETURNS integer AS $$
BEGIN
	INSERT INTO sched.rel_teamsInArea (editionId, subcupId, categoryId, areaId, teams) VALUES (edition, subCup, category, area, teamCount)
		ON CONFLICT (editionId, subcupId, categoryId, areaId) DO UPDATE SET teams = EXCLUDED.teams;
	RETURN area;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION sched.remove_teamsInArea(sessionId integer, subCup integer, edition integer, category integer, area integer) RETURNS integer AS $$
BEGIN
	DELETE FROM sched.rel_teamsInArea WHERE editionId = edition AND subcupId = subCup AND categoryId = category AND areaId = area;
	RETURN area;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION sched.update_teamsWithSize(sessionId integer, subCup integer, edition integer, size integer, area integer, teamCount integer) RETURNS integer AS $$
BEGIN
	INSERT INTO sched.rel_teamsWithSize (editionId, subcupId, sizeId, areaId, teams) VALUES (edition, subCup, size, area, teamCount)
		ON CONFLICT (editionId, subcupId, sizeId, areaId) DO UPDATE SET teams = EXCLUDED.teams;
	RETURN area;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION sched.remove_teamsWithSize(sessionId integer, subCup integer, edition integer, size integer, area integer) RETURNS integer AS $$
BEGIN
	DELETE FROM sched.rel_teamsWithSize WHERE editionId = edition AND subcupId = subCup AND sizeId = size AND areaId = area;
	RETURN area;
END;
$$ LANGUAGE plpgsql;

-- The day a round (of a category, stage and conference size) is played.
CREATE OR REPLACE FUNCTION sched.update_roundSchedule(sessionId integer, subCup integer, edition integer, category integer, stage integer, size integer,
		round integer, editionDay integer) RETURNS integer AS $$
BEGIN
	INSERT INTO sched.rel_roundSchedules (subcupId, editionId, categoryId, stageId, conferenceSize, roundRank, editionDayId)
		VALUES (subCup, edition, category, stage, size, round, editionDay) ON CONFLICT DO NOTHING;
	RETURN editionDay;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION sched.remove_roundSchedule(sessionId integer, subCup integer, edition integer, category integer, stage integer, size integer,
		round integer, editionDay integer) RETURNS integer AS $$
BEGIN
	DELETE FROM sched.rel_roundSchedules WHERE subcupId = subCup AND editionId = edition AND categoryId = category AND stageId = stage
		AND conferenceSize = size AND roundRank = round AND editionDayId = editionDay;
	RETURN editionDay;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION sched.remove_roundSchedule(sessionId integer, subCup integer, edition integer) RETURNS integer AS $$
BEGIN
	DELETE FROM sched.rel_roundSchedules WHERE subcupId = subCup AND editionId = edition;
	RETURN edition;
END;
$$ LANGUAGE plpgsql;

-- The rounds of a schedule block, in rank order.
CREATE OR REPLACE FUNCTION sched.insert_scheduleBlockRound(sessionId integer, subCup integer, edition integer, category integer, stage integer, size integer,
		round integer, block integer) RETURNS integer AS $$
BEGIN
	INSERT INTO sched.rel_scheduleBlockRounds (subcupId, editionId, categoryId, stageId, conferenceSize, roundRank, scheduleBlockId, rank)
		VALUES (subCup, edition, category, stage, size, round, block,
			(SELECT COALESCE(max(rank), 0) + 1 FROM sched.rel_scheduleBlockRounds WHERE scheduleBlockId = block))
		ON CONFLICT DO NOTHING;
	RETURN block;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION sched.remove_scheduleBlockRound(sessionId integer, subCup integer, edition integer, category integer, stage integer, size integer,
		round integer, block integer) RETURNS integer AS $$
BEGIN
	DELETE FROM sched.rel_scheduleBlockRounds WHERE subcupId = subCup AND editionId = edition AND categoryId = category AND stageId = stage
		AND conferenceSize = size AND roundRank = round AND scheduleBlockId = block;
	RETURN block;
END;
$$ LANGUAGE plpgsql;

-- Swaps the round with its neighbour in the block: step -1 moves it up (lower rank), 1 down.
CREATE OR REPLACE FUNCTION sched.moveScheduleBlockRound(subCup integer, edition integer, category integer, stage integer, size integer, round integer, block integer, step integer)
		RETURNS integer AS $$
DECLARE
	own integer;
	other integer;
BEGIN
	SELECT rank INTO own FROM sched.rel_scheduleBlockRounds WHERE subcupId = subCup AND editionId = edition AND categoryId = category AND stageId = stage
		AND conferenceSize = size AND roundRank = round AND scheduleBlockId = block;
	SELECT rank INTO other FROM sched.rel_scheduleBlockRounds WHERE scheduleBlockId = block AND (rank - own) * step > 0 ORDER BY rank * step LIMIT 1;
	IF other IS NOT NULL THEN
		UPDATE sched.rel_scheduleBlockRounds SET rank = own WHERE scheduleBlockId = block AND rank = other;
		UPDATE sched.rel_scheduleBlockRounds SET rank = other WHERE subcupId = subCup AND editionId = edition AND categoryId = category AND stageId = stage
			AND conferenceSize = size AND roundRank = round AND scheduleBlockId = block;
	END IF;
	RETURN block;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION sched.increaseRank_scheduleBlockRound(sessionId integer, subCup integer, edition integer, category integer, stage integer, size integer,
		round integer, block integer) RETURNS integer AS $$
	SELECT sched.moveScheduleBlockRound($2, $3, $4, $5, $6, $7, $8, -1);
$$ LANGUAGE sql;

CREATE OR REPLACE FUNCTION sched.decreaseRank_scheduleBlockRound(sessionId integer, subCup integer, edition integer, category integer, stage integer, size integer,
		round integer, block integer) RETURNS integer AS $$
	SELECT sched.moveScheduleBlockRound($2, $3, $4, $5, $6, $7, $8, 1);
$$ LANGUAGE sql;

-- Swaps the block with its neighbour among the blocks of the edition and sub cup.
CREATE OR REPLACE FUNCTION sched.moveScheduleBlock(subCup integer, edition integer, block integer, step integer) RETURNS integer AS $$
DECLARE
	own integer;
	neighbour record;
BEGIN
	SELECT rank INTO own FROM sched.scheduleBlocks WHERE id = block;
	SELECT id, rank INTO neighbour FROM sched.scheduleBlocks WHERE editionId = edition AND subcupId = subCup AND (rank - own) * step > 0 ORDER BY rank * step LIMIT 1;
	IF neighbour.id IS NOT NULL THEN
		UPDATE sched.scheduleBlocks SET rank = own WHERE id = neighbour.id;
		UPDATE sched.scheduleBlocks SET rank = neighbour.rank WHERE id = block;
	END IF;
	RETURN block;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION sched.increaseRank_scheduleBlock(sessionId integer, subCup integer, edition integer, block integer) RETURNS integer AS $$
	SELECT sched.moveScheduleBlock($2, $3, $4, -1);
$$ LANGUAGE sql;

CREATE OR REPLACE FUNCTION sched.decreaseRank_scheduleBlock(sessionId integer, subCup integer, edition integer, block integer) RETURNS integer AS $$
	SELECT sched.moveScheduleBlock($2, $3, $4, 1);
$$ LANGUAGE sql;

-- Two rounds swap places and times, match by match (same rank in the round) and the rounds themselves.
CREATE OR REPLACE FUNCTION sched.switchScheduleEntities(sessionId integer, roundA integer, roundB integer) RETURNS integer AS $$
DECLARE
	pair record;
	placeA record;
	placeB record;
BEGIN
	FOR pair IN SELECT a.id AS aId, b.id AS bId FROM cm.matches AS a, cm.matches AS b
			WHERE a.roundId = roundA AND b.roundId = roundB AND a.roundRank = b.roundRank
		UNION ALL SELECT roundA, roundB LOOP
		SELECT locationId, startTime, duration INTO placeA FROM sched.scheduleEntities WHERE entityId = pair.aId;
		SELECT locationId, startTime, duration INTO placeB FROM sched.scheduleEntities WHERE entityId = pair.bId;
		DELETE FROM sched.scheduleEntities WHERE entityId IN (pair.aId, pair.bId);
		IF placeB.startTime IS NOT NULL THEN
			INSERT INTO sched.scheduleEntities (locationId, startTime, duration, entityId) VALUES (placeB.locationId, placeB.startTime, placeB.duration, pair.aId);
		END IF;
		IF placeA.startTime IS NOT NULL THEN
			INSERT INTO sched.scheduleEntities (locationId, startTime, duration, entityId) VALUES (placeA.locationId, placeA.startTime, placeA.duration, pair.bId);
		END IF;
	END LOOP;
	RETURN roundA;
END;
$$ LANGUAGE plpgsql;
