-- Match numbers (cm.matchNumbers, read as MatchNumber "ddMMAAMM"): a scheduled match is numbered by its day, its
-- arena's rank among the arenas of the edition's matches that day (sched.arenas.rank, then the location order) and
-- its rank on that arena that day by start time. Numbers follow the schedule until they are locked for the edition's
-- sub-cup (Matchnumbers_locked); from then on a match keeps its number and only new matches are numbered.
CREATE OR REPLACE FUNCTION cm.number_matches(forEdition integer, forDay date) RETURNS void AS $$
BEGIN
	INSERT INTO cm.matchNumbers (matchId, month, day, arenaRank, matchRank, startTime, matchNumber)
		SELECT n.matchId, EXTRACT(MONTH FROM forDay), EXTRACT(DAY FROM forDay), n.arenaRank, n.matchRank, n.startTime,
				to_char(forDay, 'DDMM') || lpad(n.arenaRank::text, 2, '0') || lpad(n.matchRank::text, 2, '0')
			FROM (SELECT se.entityId AS matchId, se.startTime, d.subCupId,
						dense_rank() OVER (ORDER BY COALESCE(a.rank, 0), l.lft, se.locationId)::integer AS arenaRank,
						row_number() OVER (PARTITION BY se.locationId ORDER BY se.startTime, se.entityId)::integer AS matchRank
					FROM sched.scheduleEntities AS se
					JOIN cm.matches AS mt ON mt.id = se.entityId
					JOIN cm.rounds AS r ON r.id = mt.roundId
					JOIN cm.divisions AS d ON d.id = r.divisionId
					LEFT JOIN sched.arenas AS a ON a.id = se.locationId
					LEFT JOIN public.locations AS l ON l.id = se.locationId
					WHERE d.editionId = forEdition AND to_timestamp(se.startTime / 1000.0)::date = forDay) AS n
			WHERE NOT EXISTS (SELECT 1 FROM cm.rel_editionSubCupStatusTags AS t, cm.matchNumbers AS old
				WHERE t.editionId = forEdition AND t.subCupId = n.subCupId AND t.tag = 'Matchnumbers_locked' AND old.matchId = n.matchId)
		ON CONFLICT (matchId) DO UPDATE SET month = EXCLUDED.month, day = EXCLUDED.day, arenaRank = EXCLUDED.arenaRank, matchRank = EXCLUDED.matchRank,
				startTime = EXCLUDED.startTime, matchNumber = EXCLUDED.matchNumber
			WHERE cm.matchNumbers.matchNumber IS DISTINCT FROM EXCLUDED.matchNumber;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION cm.on_scheduleEntity_number() RETURNS trigger AS $$
DECLARE
	edition integer;
BEGIN
	IF TG_OP <> 'INSERT' THEN
		SELECT d.editionId INTO edition FROM cm.matches AS mt JOIN cm.rounds AS r ON r.id = mt.roundId JOIN cm.divisions AS d ON d.id = r.divisionId
			WHERE mt.id = OLD.entityId;
		IF edition IS NOT NULL THEN
			DELETE FROM cm.matchNumbers AS nr WHERE nr.matchId = OLD.entityId AND NOT EXISTS (SELECT 1 FROM sched.scheduleEntities WHERE entityId = OLD.entityId)
				AND NOT EXISTS (SELECT 1 FROM cm.rel_editionSubCupStatusTags AS t, cm.divisions AS d, cm.rounds AS r, cm.matches AS mt
					WHERE mt.id = OLD.entityId AND r.id = mt.roundId AND d.id = r.divisionId AND t.editionId = d.editionId AND t.subCupId = d.subCupId
						AND t.tag = 'Matchnumbers_locked');
			PERFORM cm.number_matches(edition, to_timestamp(OLD.startTime / 1000.0)::date);
		END IF;
	END IF;
	IF TG_OP <> 'DELETE' THEN
		SELECT d.editionId INTO edition FROM cm.matches AS mt JOIN cm.rounds AS r ON r.id = mt.roundId JOIN cm.divisions AS d ON d.id = r.divisionId
			WHERE mt.id = NEW.entityId;
		IF edition IS NOT NULL THEN
			PERFORM cm.number_matches(edition, to_timestamp(NEW.startTime / 1000.0)::date);
		END IF;
	END IF;
	RETURN NULL;
END;
$$ LANGUAGE plpgsql;

DROP TRIGGER IF EXISTS matchNumbers ON sched.scheduleEntities;
CREATE TRIGGER matchNumbers AFTER INSERT OR UPDATE OR DELETE ON sched.scheduleEntities FOR EACH ROW EXECUTE PROCEDURE cm.on_scheduleEntity_number();
