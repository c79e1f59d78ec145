-- Scheduling, edition days, match players, referees and goal statistics.

-- A scheduled entity (match or round) has one place and time; sched.scheduleEntities holds it.
CREATE OR REPLACE FUNCTION cm.insert_scheduleEntities(sessionId integer, location integer, entity integer, start bigint, length bigint) RETURNS integer AS $$
BEGIN
	DELETE FROM sched.scheduleEntities WHERE entityId = entity;
	INSERT INTO sched.scheduleEntities (locationId, startTime, duration, entityId) VALUES (location, start, length, entity);
	RETURN entity;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION cm.delete_scheduleEntities(sessionId integer, entity integer) RETURNS integer AS $$
BEGIN
	DELETE FROM sched.scheduleEntities WHERE entityId = entity;
	DELETE FROM cm.scheduleEntities WHERE entityId = entity;
	RETURN entity;
END;
$$ LANGUAGE plpgsql;

-- A day number for a time in seconds, so that times can be compared by day.
CREATE OR REPLACE FUNCTION public.get_dayId(seconds bigint) RETURNS integer AS $$
	SELECT (to_timestamp($1)::date - DATE '1970-01-01');
$$ LANGUAGE sql STABLE;

-- The edition day that a time (in milliseconds) falls on.
CREATE OR REPLACE FUNCTION cm.get_editionDayId(sessionId integer, edition integer, millis bigint) RETURNS integer AS $$
	SELECT ed.id FROM cm.editionDays AS ed, (SELECT to_timestamp($3 / 1000.0)::date AS d) AS t
		WHERE ed.editionId = $2 AND ed.year = EXTRACT(YEAR FROM t.d) AND ed.month = EXTRACT(MONTH FROM t.d) AND ed.day = EXTRACT(DAY FROM t.d);
$$ LANGUAGE sql STABLE;

CREATE OR REPLACE FUNCTION cm.editionDayDate(editionDay bigint) RETURNS date AS $$
	SELECT make_date(year, month, day) FROM cm.editionDays WHERE id = $1 AND year > 0 AND month > 0 AND day > 0;
$$ LANGUAGE sql STABLE;

-- Day comparisons by edition day id; a missing day leaves the interval open.
CREATE OR REPLACE FUNCTION cm.isDaySameOrAfter(editionDay bigint, otherDay bigint) RETURNS boolean AS $$
	SELECT COALESCE(cm.editionDayDate($1) >= cm.editionDayDate($2), true);
$$ LANGUAGE sql STABLE;

CREATE OR REPLACE FUNCTION cm.isDaySameOrBefore(editionDay bigint, otherDay bigint) RETURNS boolean AS $$
	SELECT COALESCE(cm.editionDayDate($1) <= cm.editionDayDate($2), true);
$$ LANGUAGE sql STABLE;

CREATE OR REPLACE FUNCTION cm.in_editionDayInterval(editionDay bigint, fromDay bigint, toDay bigint) RETURNS boolean AS $$
	SELECT cm.isDaySameOrAfter($1, $2) AND cm.isDaySameOrBefore($1, $3);
$$ LANGUAGE sql STABLE;

CREATE OR REPLACE FUNCTION cm.addToMatch(sessionId integer, forMatch integer, team integer, player integer) RETURNS integer AS $$
BEGIN
	INSERT INTO cm.rel_matchPlayers (matchId, playerId, teamId, shirtnr)
		SELECT forMatch, player, team, (SELECT shirtnr FROM cm.players WHERE id = player)
			WHERE NOT EXISTS (SELECT 1 FROM cm.rel_matchPlayers WHERE matchId = forMatch AND playerId = player);
	RETURN player;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION cm.removeFromMatch(sessionId integer, forMatch integer, player integer) RETURNS integer AS $$
BEGIN
	DELETE FROM cm.rel_matchPlayers WHERE matchId = forMatch AND playerId = player;
	RETURN player;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION cm.setMatchPosition(sessionId integer, forMatch integer, player integer, playerPosition text) RETURNS integer AS $$
BEGIN
	UPDATE cm.rel_matchPlayers SET position = playerPosition WHERE matchId = forMatch AND playerId = player;
	RETURN player;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION cm.setMatchShirtNr(sessionId integer, forMatch integer, player integer, nr integer) RETURNS integer AS $$
BEGIN
	UPDATE cm.rel_matchPlayers SET shirtnr = nr WHERE matchId = forMatch AND playerId = player;
	RETURN player;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION cm.insert_teamPlayer(sessionId integer, team integer, player integer) RETURNS integer AS $$
BEGIN
	INSERT INTO cm.rel_teamPlayers (playerId, teamId) VALUES (player, team) ON CONFLICT DO NOTHING;
	RETURN player;
END;
$$ LANGUAGE plpgsql;

-- Referees: their matches (one row per position), partners, sub referees, licenses and free times.

CREATE OR REPLACE FUNCTION cm.insert_refereeMatches(sessionId integer, referee integer, forMatch integer, refereePosition text) RETURNS integer AS $$
BEGIN
	INSERT INTO cm.rel_refereeMatches (matchId, refereeId, position) VALUES (forMatch, referee, refereePosition) ON CONFLICT DO NOTHING;
	RETURN referee;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION cm.delete_refereeMatches(sessionId integer, referee integer, forMatch integer) RETURNS integer AS $$
BEGIN
	DELETE FROM cm.rel_refereeMatches WHERE matchId = forMatch AND refereeId = referee;
	RETURN referee;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION cm.delete_refereeMatchPosition(sessionId integer, referee integer, forMatch integer, refereePosition text) RETURNS integer AS $$
BEGIN
	DELETE FROM cm.rel_refereeMatches WHERE matchId = forMatch AND refereeId = referee AND position = refereePosition;
	RETURN referee;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION cm.validate_referee(sessionId integer, referee integer, forMatch integer) RETURNS integer AS $$
BEGIN
	UPDATE cm.rel_refereeMatches SET validated = 1 WHERE matchId = forMatch AND refereeId = referee;
	RETURN referee;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION cm.insert_refereePartner(sessionId integer, referee integer, partner integer) RETURNS integer AS $$
BEGIN
	INSERT INTO cm.rel_refereePartners (refereeId, partnerId) VALUES (referee, partner) ON CONFLICT DO NOTHING;
	RETURN referee;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION cm.delete_refereePartner(sessionId integer, referee integer, partner integer) RETURNS integer AS $$
BEGIN
	DELETE FROM cm.rel_refereePartners WHERE refereeId = referee AND partnerId = partner;
	RETURN referee;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION cm.relate_referees(sessionId integer, referee integer, subReferee integer) RETURNS integer AS $$
BEGIN
	INSERT INTO cm.rel_subReferees (refereeId, subRefereeId) VALUES (referee, subReferee) ON CONFLICT DO NOTHING;
	RETURN referee;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION cm.unrelate_referees(sessionId integer, referee integer, subReferee integer) RETURNS integer AS $$
BEGIN
	DELETE FROM cm.rel_subReferees WHERE refereeId = referee AND subRefereeId = subReferee;
	RETURN referee;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION cm.insert_refereeRefereeLicense(sessionId integer, referee integer, license integer) RETURNS integer AS $$
BEGIN
	INSERT INTO cm.rel_refereeRefereeLicenses (refereeId, licenseId) SELECT referee, license
		WHERE NOT EXISTS (SELECT 1 FROM cm.rel_refereeRefereeLicenses WHERE refereeId = referee AND licenseId = license);
	RETURN referee;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION cm.delete_refereeRefereeLicense(sessionId integer, referee integer, license integer) RETURNS integer AS $$
BEGIN
	DELETE FROM cm.rel_refereeRefereeLicenses WHERE refereeId = referee AND licenseId = license;
	RETURN referee;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION cm.insert_refereeTime(sessionId integer, referee integer, dayIndex integer, fromMillis bigint, toMillis bigint) RETURNS integer AS $$
BEGIN
	INSERT INTO cm.rel_refereeTimes (refereeId, editionDayIndex, fromTime, toTime) VALUES (referee, dayIndex, fromMillis, toMillis)
		ON CONFLICT (refereeId, editionDayIndex) DO UPDATE SET fromTime = EXCLUDED.fromTime, toTime = EXCLUDED.toTime;
	RETURN referee;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION cm.delete_refereeTime(sessionId integer, referee integer, dayIndex integer) RETURNS integer AS $$
BEGIN
	DELETE FROM cm.rel_refereeTimes WHERE refereeId = referee AND editionDayIndex = dayIndex;
	RETURN referee;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION cm.mute_refereeWarning(sessionId integer, referee integer, forMatch integer, warningName text) RETURNS integer AS $$
BEGIN
	INSERT INTO cm.rel_mutedRefereeWarnings (refereeId, warning, matchId) SELECT referee, warningName, forMatch
		WHERE NOT EXISTS (SELECT 1 FROM cm.rel_mutedRefereeWarnings WHERE refereeId = referee AND warning = warningName AND matchId = forMatch);
	RETURN referee;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION cm.unmute_refereeWarning(sessionId integer, referee integer, forMatch integer, warningName text) RETURNS integer AS $$
BEGIN
	DELETE FROM cm.rel_mutedRefereeWarnings WHERE refereeId = referee AND warning = warningName AND matchId = forMatch;
	RETURN referee;
END;
$$ LANGUAGE plpgsql;

-- What a referee cost applies to. An id of 0 stands for none and is not stored.
CREATE OR REPLACE FUNCTION cm.add_refereeCostCategory(sessionId integer, cost integer, category integer) RETURNS integer AS $$
BEGIN
	INSERT INTO cm.rel_refereeCostCategories (costId, categoryId) VALUES (cost, category) ON CONFLICT DO NOTHING;
	RETURN cost;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION cm.remove_refereeCostCategory(sessionId integer, cost integer, category integer) RETURNS integer AS $$
BEGIN
	DELETE FROM cm.rel_refereeCostCategories WHERE costId = cost AND categoryId = category;
	RETURN cost;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION cm.add_refereeCostStage(sessionId integer, cost integer, stage integer) RETURNS integer AS $$
BEGIN
	INSERT INTO cm.rel_refereeCostStages (costId, stageId) VALUES (cost, stage) ON CONFLICT DO NOTHING;
	RETURN cost;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION cm.remove_refereeCostStage(sessionId integer, cost integer, stage integer) RETURNS integer AS $$
BEGIN
	DELETE FROM cm.rel_refereeCostStages WHERE costId = cost AND stageId = stage;
	RETURN cost;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION cm.add_refereeCostLicense(sessionId integer, cost integer, license integer) RETURNS integer AS $$
BEGIN
	INSERT INTO cm.rel_refereeCostLicenses (costId, licenseId) SELECT cost, license WHERE license != 0 ON CONFLICT DO NOTHING;
	RETURN cost;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION cm.remove_refereeCostLicense(sessionId integer, cost integer, license integer) RETURNS integer AS $$
BEGIN
	DELETE FROM cm.rel_refereeCostLicenses WHERE costId = cost AND licenseId = license;
	RETURN cost;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION cm.add_refereeCostLodgingAlternative(sessionId integer, cost integer, alternative integer) RETURNS integer AS $$
BEGIN
	INSERT INTO cm.rel_refereeCostLodgingAlternatives (costId, lodgingAlternativeId) SELECT cost, alternative WHERE alternative != 0 ON CONFLICT DO NOTHING;
	RETURN cost;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION cm.remove_refereeCostLodgingAlternatives(sessionId integer, cost integer, alternative integer) RETURNS integer AS $$
BEGIN
	DELETE FROM cm.rel_refereeCostLodgingAlternatives WHERE costId = cost AND lodgingAlternativeId = alternative;
	RETURN cost;
END;
$$ LANGUAGE plpgsql;

-- Facts about the scorer of a goal and the scoring team, for the comment bot.
CREATE OR REPLACE FUNCTION cm.goal_statistics(sessionId integer, goal integer) RETURNS TABLE (
		teamMatches integer, teamMatchesPlayed integer, teamWonMatches integer, teamTiedMatches integer, teamLostMatches integer,
		teamMadeGoals integer, teamLostGoals integer, teamMatchesInStage integer, teamMatchesPlayedInStage integer,
		teamMadeGoalsInStage integer, teamLostGoalsInStage integer, teamGoalStreakInMatch integer,
		playerRankTotal integer, playerRankCategory integer) AS $$
	WITH g AS (SELECT e.matchId, gl.actor, gl.playerId, m.editionId, m.stageId, m.categoryId,
				CASE gl.actor WHEN 'home' THEN m.homeId ELSE m.awayId END AS teamId
			FROM cm.goals AS gl, cm.events AS e, cash.matches AS m WHERE gl.id = $2 AND e.id = gl.id AND m.matchId = e.matchId),
		tm AS (SELECT m.*, CASE WHEN m.homeId = g.teamId THEN m.homeResult ELSE m.awayResult END AS made,
				CASE WHEN m.homeId = g.teamId THEN m.awayResult ELSE m.homeResult END AS lost,
				CASE WHEN m.homeId = g.teamId THEN m.homeResultState ELSE m.awayResultState END AS state
			FROM cash.matches AS m, g WHERE g.teamId IN (m.homeId, m.awayId) AND m.editionId = g.editionId),
		scorers AS (SELECT gl.playerId, m.categoryId, sum(gl.value) AS goals FROM cm.goals AS gl, cm.events AS e, cash.matches AS m, g
			WHERE e.id = gl.id AND m.matchId = e.matchId AND m.editionId = g.editionId AND gl.playerId IS NOT NULL GROUP BY gl.playerId, m.categoryId)
	SELECT (SELECT count(*) FROM tm)::integer, (SELECT count(*) FROM tm WHERE finished = 1)::integer,
		(SELECT count(*) FROM tm WHERE state = 'win')::integer, (SELECT count(*) FROM tm WHERE state = 'tie')::integer,
		(SELECT count(*) FROM tm WHERE state = 'loss')::integer,
		(SELECT COALESCE(sum(made), 0) FROM tm)::integer, (SELECT COALESCE(sum(lost), 0) FROM tm)::integer,
		(SELECT count(*) FROM tm, g WHERE tm.stageId = g.stageId)::integer, (SELECT count(*) FROM tm, g WHERE tm.stageId = g.stageId AND tm.finished = 1)::integer,
		(SELECT COALESCE(sum(made), 0) FROM tm, g WHERE tm.stageId = g.stageId)::integer, (SELECT COALESCE(sum(lost), 0) FROM tm, g WHERE tm.stageId = g.stageId)::integer,
		(SELECT count(*) FROM cm.goals AS gl, cm.events AS e, g WHERE e.id = gl.id AND e.matchId = g.matchId AND gl.actor = g.actor)::integer,
		(SELECT count(*) + 1 FROM (SELECT playerId, sum(goals) AS goals FROM scorers GROUP BY playerId) AS s
			WHERE s.goals > COALESCE((SELECT sum(goals) FROM scorers, g WHERE scorers.playerId = g.playerId), 0))::integer,
		(SELECT count(*) + 1 FROM scorers, g WHERE scorers.categoryId = g.categoryId
			AND scorers.goals > COALESCE((SELECT sum(s2.goals) FROM scorers AS s2 WHERE s2.playerId = g.playerId AND s2.categoryId = g.categoryId), 0))::integer
	FROM g;
$$ LANGUAGE sql STABLE;
