-- Views over the cached matches.

-- Each cached match with the time it ends (start plus its scheduled duration).
CREATE OR REPLACE VIEW cash.view_matchTable AS
	SELECT m.matchId, m.homeId, m.awayId, m.homeClass, m.awayClass, m.arenaId, m.divisionId, m.editionId, m.subcupId,
			m.startTime, m.startTime + COALESCE(se.duration, 0) AS endTime
		FROM cash.matches AS m
		LEFT JOIN sched.scheduleEntities AS se ON se.entityId = m.matchId;

-- Divisions that have matches, all of them finished.
CREATE OR REPLACE VIEW cash.view_finishedDivisions AS
	SELECT d.id FROM cm.divisions AS d WHERE cash.division_finished(d.id);
