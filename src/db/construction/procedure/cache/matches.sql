-- The cash schema caches what the cup tables imply: who plays each match, its results, tables and ladders.
-- Each change is noted in a dirty table that the server polls (poll_dirty*) to clear its caches.

-- The real team behind an actor entity: a team itself, the original of a clone, or what cash.realTeams
-- resolved it to (a pseudo, link or match team, or the winner/loser of a match).
CREATE OR REPLACE FUNCTION cash.real_team(actor integer, wanted text) RETURNS integer AS $$
DECLARE
	found_team integer;
BEGIN
	IF actor IS NULL THEN
		RETURN NULL;
	END IF;
	IF EXISTS (SELECT 1 FROM cm.teams WHERE id = actor) OR EXISTS (SELECT 1 FROM cm.vacantTeams WHERE id = actor) THEN
		RETURN actor;
	END IF;
	SELECT originalId INTO found_team FROM cm.cloneTeams WHERE id = actor;
	IF found_team IS NULL THEN
		SELECT teamId INTO found_team FROM cash.realTeams WHERE entityId = actor AND status IS NOT DISTINCT FROM COALESCE(wanted, 'win') LIMIT 1;
	END IF;
	RETURN found_team;
END;
$$ LANGUAGE plpgsql STABLE;

-- Recomputes everything cached about one match, then what depends on it.
CREATE OR REPLACE FUNCTION cash.update_match(forMatch integer) RETURNS void AS $$
DECLARE
	m record;
	settings record;
	pos integer;
	home_actor integer;
	away_actor integer;
	home_state text;
	away_state text;
	home_team integer;
	away_team integer;
	home_goals integer;
	away_goals integer;
	home_periods integer;
	away_periods integer;
	home_result text;
	away_result text;
	arena integer;
	start_time bigint;
	start_day date;
	was_finished integer;
	was_live integer;
	first_period integer;
	last_period integer;
BEGIN
	SELECT mt.id, mt.roundRank, mt.finished, mt.penalties, mt.walkover, r.rank AS depth, r.divisionId, d.categoryId, d.stageId,
			d.editionId, d.subCupId, e.cupId
		INTO m
		FROM cm.matches AS mt
		JOIN cm.rounds AS r ON r.id = mt.roundId
		JOIN cm.divisions AS d ON d.id = r.divisionId
		JOIN cm.editions AS e ON e.id = d.editionId
		WHERE mt.id = forMatch;
	IF NOT FOUND THEN
		DELETE FROM cash.matches WHERE matchId = forMatch;
		RETURN;
	END IF;

	-- Who plays: conference slots by position, or the two positions below it in a playoff ladder.
	IF EXISTS (SELECT 1 FROM cm.conferences WHERE id = m.divisionId) THEN
		SELECT ct.teamId INTO home_actor FROM cm.matchTeamPositions AS p, cm.rel_conferenceTeams AS ct
			WHERE p.matchId = forMatch AND ct.conferenceId = m.divisionId AND ct.conferenceRank = p.homeTeamPos;
		SELECT ct.teamId INTO away_actor FROM cm.matchTeamPositions AS p, cm.rel_conferenceTeams AS ct
			WHERE p.matchId = forMatch AND ct.conferenceId = m.divisionId AND ct.conferenceRank = p.awayTeamPos;
	ELSIF EXISTS (SELECT 1 FROM cm.playoffs WHERE id = m.divisionId) THEN
		IF m.depth < 0 THEN
			SELECT id INTO home_actor FROM cm.view_playoff WHERE playoffId = m.divisionId AND rank = 2 AND id IN (SELECT id FROM cm.matches);
			SELECT id INTO away_actor FROM cm.view_playoff WHERE playoffId = m.divisionId AND rank = 3 AND id IN (SELECT id FROM cm.matches);
			home_state := 'loss';
			away_state := 'loss';
		ELSE
			pos := (power(2, m.depth))::integer + m.roundRank;
			SELECT id INTO home_actor FROM cm.view_playoff WHERE playoffId = m.divisionId AND rank = 2 * pos AND id IN (SELECT id FROM cm.matches);
			IF home_actor IS NULL THEN
				SELECT teamId INTO home_actor FROM cm.rel_playoffTeams WHERE playoffId = m.divisionId AND playoffRank = 2 * pos;
			ELSE
				home_state := 'win';
			END IF;
			SELECT id INTO away_actor FROM cm.view_playoff WHERE playoffId = m.divisionId AND rank = 2 * pos + 1 AND id IN (SELECT id FROM cm.matches);
			IF away_actor IS NULL THEN
				SELECT teamId INTO away_actor FROM cm.rel_playoffTeams WHERE playoffId = m.divisionId AND playoffRank = 2 * pos + 1;
			ELSE
				away_state := 'win';
			END IF;
		END IF;
	END IF;
	DELETE FROM cash.matchActors WHERE matchId = forMatch;
	IF home_actor IS NOT NULL THEN
		INSERT INTO cash.matchActors (matchId, entityId, role, status) VALUES (forMatch, home_actor, 'home', home_state);
	END IF;
	IF away_actor IS NOT NULL THEN
		INSERT INTO cash.matchActors (matchId, entityId, role, status) VALUES (forMatch, away_actor, 'away', away_state);
	END IF;
	home_team := COALESCE(cash.real_team(home_actor, home_state), home_actor);
	away_team := COALESCE(cash.real_team(away_actor, away_state), away_actor);

	-- Results: goals per period and side, periods won, and the outcome once the match is finished.
	SELECT * INTO settings FROM cm.view_roundSettings AS rs WHERE rs.roundId = (SELECT roundId FROM cm.matches WHERE id = forMatch);
	DELETE FROM cash.periodResults WHERE matchId = forMatch;
	INSERT INTO cash.periodResults (matchId, period, role, goals)
		SELECT forMatch, e.period, g.actor, sum(g.value) FROM cm.events AS e, cm.goals AS g
			WHERE g.id = e.id AND e.matchId = forMatch AND g.actor IS NOT NULL GROUP BY e.period, g.actor;
	SELECT COALESCE(sum(goals) FILTER (WHERE role = 'home'), 0), COALESCE(sum(goals) FILTER (WHERE role = 'away'), 0), min(period), max(period)
		INTO home_goals, away_goals, first_period, last_period FROM cash.periodResults WHERE matchId = forMatch;
	SELECT count(*) FILTER (WHERE h > a), count(*) FILTER (WHERE a > h) INTO home_periods, away_periods FROM (
		SELECT period, COALESCE(sum(goals) FILTER (WHERE role = 'home'), 0) AS h, COALESCE(sum(goals) FILTER (WHERE role = 'away'), 0) AS a
			FROM cash.periodResults WHERE matchId = forMatch GROUP BY period) AS periods;
	IF m.finished = 1 THEN
		home_result := CASE WHEN home_goals > away_goals THEN 'win' WHEN home_goals < away_goals THEN 'loss' ELSE 'tie' END;
		away_result := CASE WHEN home_result = 'win' THEN 'loss' WHEN home_result = 'loss' THEN 'win' ELSE 'tie' END;
	END IF;
	DELETE FROM cash.matchResults WHERE matchId = forMatch;
	INSERT INTO cash.matchResults (matchId, role, status, goals, periodsWon, points) VALUES
		(forMatch, 'home', home_result, home_goals, home_periods,
			CASE home_result WHEN 'win' THEN settings.pointsWin WHEN 'tie' THEN settings.pointsTie WHEN 'loss' THEN settings.pointsLoss END),
		(forMatch, 'away', away_result, away_goals, away_periods,
			CASE away_result WHEN 'win' THEN settings.pointsWin WHEN 'tie' THEN settings.pointsTie WHEN 'loss' THEN settings.pointsLoss END);

	-- The cached match row.
	SELECT locationId, startTime INTO arena, start_time FROM sched.scheduleEntities WHERE entityId = forMatch LIMIT 1;
	start_day := to_timestamp(start_time / 1000.0)::date;
	SELECT finished, live INTO was_finished, was_live FROM cash.matches WHERE matchId = forMatch;
	DELETE FROM cash.matches WHERE matchId = forMatch;
	INSERT INTO cash.matches (matchId, matchNr, arenaId, startTime, finished, live, homeStatus, homeId, awayStatus, awayId,
			homeResult, homePeriodResults, homeResultState, awayResult, awayPeriodResults, awayResultState,
			roundId, divisionId, stageId, editionId, subcupId, cupId, categoryId, month, day, year, dow, locationId,
			homeClass, awayClass, homePoints, awayPoints, penalties, walkover, dayIndex, rank)
		SELECT forMatch, (SELECT matchNumber FROM cm.matchNumbers WHERE matchId = forMatch), arena, start_time, m.finished, COALESCE(was_live, 0),
			home_state, home_team, away_state, away_team,
			home_goals, (SELECT array_agg(COALESCE((SELECT goals FROM cash.periodResults WHERE matchId = forMatch AND role = 'home' AND period = p), 0) ORDER BY p)
				FROM generate_series(COALESCE(least(first_period, 1), 1), greatest(last_period, settings.periodcount, 1)) AS p), home_result,
			away_goals, (SELECT array_agg(COALESCE((SELECT goals FROM cash.periodResults WHERE matchId = forMatch AND role = 'away' AND period = p), 0) ORDER BY p)
				FROM generate_series(COALESCE(least(first_period, 1), 1), greatest(last_period, settings.periodcount, 1)) AS p), away_result,
			(SELECT roundId FROM cm.matches WHERE id = forMatch), m.divisionId, m.stageId, m.editionId, m.subCupId, m.cupId, m.categoryId,
			EXTRACT(MONTH FROM start_day), EXTRACT(DAY FROM start_day), EXTRACT(YEAR FROM start_day), EXTRACT(DOW FROM start_day),
			public.getLocationParent(arena),
			(SELECT class FROM public.entities WHERE id = home_team), (SELECT class FROM public.entities WHERE id = away_team),
			(SELECT points FROM cash.matchResults WHERE matchId = forMatch AND role = 'home'),
			(SELECT points FROM cash.matchResults WHERE matchId = forMatch AND role = 'away'),
			m.penalties, m.walkover,
			(SELECT index FROM cm.editionDays AS ed WHERE ed.editionId = m.editionId
				AND ed.year = EXTRACT(YEAR FROM start_day) AND ed.month = EXTRACT(MONTH FROM start_day) AND ed.day = EXTRACT(DAY FROM start_day)),
			m.roundRank;
	INSERT INTO cash.dirtyMatches (matchId, cupId) VALUES (forMatch, m.cupId) ON CONFLICT DO NOTHING;

	-- The winner and loser of a finished match, for the matches and match teams that wait for them.
	DELETE FROM cash.realTeams WHERE entityId = forMatch OR entityId IN (SELECT id FROM cm.matchTeams WHERE matchId = forMatch);
	IF home_result IN ('win', 'loss') AND home_team IN (SELECT id FROM cm.teams) AND away_team IN (SELECT id FROM cm.teams) THEN
		INSERT INTO cash.realTeams (entityId, teamId, parentId, status) VALUES
			(forMatch, CASE WHEN home_result = 'win' THEN home_team ELSE away_team END, NULL, 'win'),
			(forMatch, CASE WHEN home_result = 'win' THEN away_team ELSE home_team END, NULL, 'loss');
		INSERT INTO cash.realTeams (entityId, teamId, parentId, status)
			SELECT mt.id, rt.teamId, forMatch, 'win' FROM cm.matchTeams AS mt, cash.realTeams AS rt
				WHERE mt.matchId = forMatch AND rt.entityId = forMatch AND rt.status = mt.resultState;
	END IF;
	PERFORM cash.update_match(ma.matchId) FROM cash.matchActors AS ma
		WHERE ma.matchId != forMatch AND (ma.entityId = forMatch OR ma.entityId IN (SELECT id FROM cm.matchTeams WHERE matchId = forMatch));

	-- A finished conference match moves the table, and the teams that its ranks stand for.
	IF (m.finished = 1 OR was_finished = 1) AND EXISTS (SELECT 1 FROM cm.conferences WHERE id = m.divisionId) THEN
		PERFORM cash.update_conferenceResults(m.divisionId);
		PERFORM cash.update_conferenceRealteams(m.divisionId);
	END IF;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION cash.update_schedule_matchCache(forMatch integer) RETURNS void AS $$
BEGIN
	PERFORM cash.update_match(forMatch);
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION cash.set_live(sessionId integer, forMatch integer, isLive integer) RETURNS void AS $$
BEGIN
	UPDATE cash.matches SET live = isLive WHERE matchId = forMatch;
	INSERT INTO cash.dirtyMatches (matchId, cupId) SELECT matchId, cupId FROM cash.matches WHERE matchId = forMatch ON CONFLICT DO NOTHING;
END;
$$ LANGUAGE plpgsql;

-- The ladder positions of a playoff (matches and the teams placed at the leaves), then its matches from the leaves up.
CREATE OR REPLACE FUNCTION cash.refresh_playoff(forPlayoff integer) RETURNS void AS $$
BEGIN
	DELETE FROM cash.playoff WHERE playoffId = forPlayoff;
	INSERT INTO cash.playoff (playoffId, index, entityId)
		SELECT DISTINCT ON (rank) playoffId, rank, id FROM cm.view_playoff WHERE playoffId = forPlayoff
			ORDER BY rank, (id IN (SELECT id FROM cm.matches)) DESC;
	PERFORM cash.update_match(p.id) FROM (SELECT id FROM cm.view_playoff WHERE playoffId = forPlayoff AND id IN (SELECT id FROM cm.matches) ORDER BY rank DESC) AS p;
	INSERT INTO cash.dirtyPlayoffs (playoffId, cupId)
		SELECT d.id, e.cupId FROM cm.divisions AS d, cm.editions AS e WHERE d.id = forPlayoff AND e.id = d.editionId
		ON CONFLICT DO NOTHING;
END;
$$ LANGUAGE plpgsql;

-- A finished playoff match passes its winner and loser on up the ladder.
CREATE OR REPLACE FUNCTION cash.refresh_playoffBranch(forMatch integer) RETURNS void AS $$
BEGIN
	PERFORM cash.update_match(forMatch);
	INSERT INTO cash.dirtyPlayoffs (playoffId, cupId)
		SELECT divisionId, cupId FROM cash.matches WHERE matchId = forMatch ON CONFLICT DO NOTHING;
END;
$$ LANGUAGE plpgsql;

-- The rows noted since the last poll, removed as they are read.
CREATE OR REPLACE FUNCTION cash.poll_dirtyMatches() RETURNS TABLE (matchId integer, cupId integer) AS $$
	DELETE FROM cash.dirtyMatches RETURNING matchId, cupId;
$$ LANGUAGE sql;

CREATE OR REPLACE FUNCTION cash.poll_dirtyConferences() RETURNS TABLE (conferenceId integer, cupId integer) AS $$
	DELETE FROM cash.dirtyConferences RETURNING conferenceId, cupId;
$$ LANGUAGE sql;

CREATE OR REPLACE FUNCTION cash.poll_dirtyPlayoffs() RETURNS TABLE (playoffId integer, cupId integer) AS $$
	DELETE FROM cash.dirtyPlayoffs RETURNING playoffId, cupId;
$$ LANGUAGE sql;

CREATE OR REPLACE FUNCTION cash.poll_dirtyEvents() RETURNS TABLE (eventId integer, cupId integer, matchId integer) AS $$
	DELETE FROM cash.dirtyEvents RETURNING eventId, cupId, matchId;
$$ LANGUAGE sql;

-- The latest event of a match and the state of its clock (alive after a Start event, class 81).
CREATE OR REPLACE FUNCTION cash.update_lastEvent(forMatch integer) RETURNS void AS $$
BEGIN
	DELETE FROM cash.events WHERE matchId = forMatch;
	INSERT INTO cash.events (matchId, lastEventId, period, relativeTime, absoluteTime, eventClass, homeResult, awayResult, state,
			actor, value, teamId, playerId, playerName, shirtNr, eventCount)
		SELECT forMatch, e.id, e.period,
				e.time - COALESCE((SELECT min(time) FROM cm.events WHERE matchId = forMatch AND class = 81), e.time), e.time, e.class,
				COALESCE(m.homeResult, 0), COALESCE(m.awayResult, 0),
				CASE WHEN (SELECT class FROM cm.events WHERE matchId = forMatch AND class IN (81, 82) ORDER BY time DESC, id DESC LIMIT 1) = 81
					THEN 'alive' ELSE 'paused' END,
				e.actor, e.value, CASE e.actor WHEN 'home' THEN m.homeId WHEN 'away' THEN m.awayId END,
				e.playerId, p.name, e.shirtNr, (SELECT count(*) FROM cm.events WHERE matchId = forMatch)
			FROM cm.view_events AS e
			LEFT JOIN cash.matches AS m ON m.matchId = forMatch
			LEFT JOIN cm.players AS p ON p.id = e.playerId
			WHERE e.matchId = forMatch
			ORDER BY e.time DESC, e.id DESC LIMIT 1;
END;
$$ LANGUAGE plpgsql;
