-- Conference slots, playoff ladders and the teams placed in them.

CREATE OR REPLACE FUNCTION cm.insert_teamSlot(sessionId integer, conference integer, slot integer) RETURNS integer AS $$
BEGIN
	INSERT INTO cm.rel_conferenceTeams (conferenceId, conferenceRank) VALUES (conference, slot) ON CONFLICT DO NOTHING;
	RETURN conference;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION cm.delete_teamSlot(sessionId integer, conference integer, slot integer) RETURNS integer AS $$
BEGIN
	DELETE FROM cm.rel_conferenceTeams WHERE conferenceId = conference AND conferenceRank = slot;
	RETURN conference;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION cm.remove_teamSlot(sessionId integer, conference integer, slot integer) RETURNS integer AS $$
	SELECT cm.delete_teamSlot(sessionId, conference, slot);
$$ LANGUAGE sql;

CREATE OR REPLACE FUNCTION cm.update_teamSlot_lock(sessionId integer, isLocked integer, conference integer, slot integer) RETURNS integer AS $$
BEGIN
	UPDATE cm.rel_conferenceTeams SET locked = isLocked WHERE conferenceId = conference AND conferenceRank = slot;
	RETURN conference;
END;
$$ LANGUAGE plpgsql;

-- A team holds one slot at most, so it leaves any other slot first.
CREATE OR REPLACE FUNCTION cm.update_teamSlot_setTeam(sessionId integer, team integer, conference integer, slot integer) RETURNS integer AS $$
BEGIN
	UPDATE cm.rel_conferenceTeams SET teamId = NULL WHERE teamId = team AND NOT (conferenceId = conference AND conferenceRank = slot);
	INSERT INTO cm.rel_conferenceTeams (conferenceId, conferenceRank, teamId) VALUES (conference, slot, team)
		ON CONFLICT (conferenceId, conferenceRank) DO UPDATE SET teamId = EXCLUDED.teamId;
	RETURN conference;
END;
$$ LANGUAGE plpgsql;

-- Empties the slots that are not locked in the conferences of a category's stage.
CREATE OR REPLACE FUNCTION cm.delete_unlockedTeams(sessionId integer, category integer, stage integer, edition integer, subCup integer) RETURNS integer AS $$
BEGIN
	UPDATE cm.rel_conferenceTeams SET teamId = NULL
		WHERE locked = 0 AND teamId IS NOT NULL AND conferenceId IN (SELECT id FROM cm.divisions
			WHERE categoryId = category AND stageId = stage AND editionId = edition AND subCupId = subCup);
	RETURN category;
END;
$$ LANGUAGE plpgsql;

-- Places the teams of a category's stage that have no division into the empty slots, in slot order.
CREATE OR REPLACE FUNCTION cm.dealTeams(sessionId integer, category integer, stage integer, edition integer, subCup integer) RETURNS integer AS $$
DECLARE
	slot record;
	team integer;
	dealt integer := 0;
BEGIN
	FOR slot IN SELECT ct.conferenceId, ct.conferenceRank FROM cm.rel_conferenceTeams AS ct, cm.divisions AS d
			WHERE ct.conferenceId = d.id AND ct.teamId IS NULL AND d.categoryId = category AND d.stageId = stage AND d.editionId = edition AND d.subCupId = subCup
			ORDER BY ct.conferenceRank, d.id LOOP
		SELECT t.id INTO team FROM cm.view_teams AS t
			WHERE t.categoryId = category AND t.stageId = stage AND t.editionId = edition AND t.subCupId = subCup
				AND t.id NOT IN (SELECT teamId FROM cm.view_teamDivisions)
			ORDER BY t.id LIMIT 1;
		EXIT WHEN team IS NULL;
		UPDATE cm.rel_conferenceTeams SET teamId = team WHERE conferenceId = slot.conferenceId AND conferenceRank = slot.conferenceRank;
		dealt := dealt + 1;
	END LOOP;
	RETURN dealt;
END;
$$ LANGUAGE plpgsql;

-- 1 when the team may play in the league: the league's time alternative is one of the team's
-- wished week times, or either has none.
CREATE OR REPLACE FUNCTION cm.happydrag(team integer, league integer) RETURNS integer AS $$
	SELECT CASE WHEN ta.weekTime IS NULL OR NOT EXISTS (SELECT 1 FROM cm.rel_teamTimes WHERE teamId = $1)
				OR EXISTS (SELECT 1 FROM cm.rel_teamTimes WHERE teamId = $1 AND weekTime = ta.weekTime) THEN 1 ELSE 0 END
		FROM (SELECT 1) AS one
		LEFT JOIN cm.leagues AS l ON l.id = $2
		LEFT JOIN cm.timeAlternatives AS ta ON ta.id = l.timeAlternativeId;
$$ LANGUAGE sql STABLE;

-- The time alternatives of the leagues that are not locked are given back.
CREATE OR REPLACE FUNCTION cm.update_leagues_freeUnlockedTimeAlternatives(sessionId integer, subCup integer, edition integer) RETURNS integer AS $$
BEGIN
	UPDATE cm.leagues SET timeAlternativeId = NULL
		WHERE locked = 0 AND id IN (SELECT id FROM cm.divisions WHERE subCupId = subCup AND editionId = edition);
	RETURN edition;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION cm.removeTeamFromDivision(sessionId integer, team integer) RETURNS integer AS $$
BEGIN
	UPDATE cm.rel_conferenceTeams SET teamId = NULL WHERE teamId = team;
	UPDATE cm.rel_playoffTeams SET teamId = NULL WHERE teamId = team;
	RETURN team;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION cm.set_conferenceTeamRank(sessionId integer, conference integer, team integer, fixed integer) RETURNS integer AS $$
BEGIN
	DELETE FROM cm.rel_fixedConferenceTeamOrder WHERE conferenceId = conference AND (teamId = team OR fixedRank = fixed);
	INSERT INTO cm.rel_fixedConferenceTeamOrder (conferenceId, fixedRank, teamId) VALUES (conference, fixed, team);
	RETURN conference;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION cm.clear_conferenceTeamRank(sessionId integer, conference integer) RETURNS integer AS $$
BEGIN
	DELETE FROM cm.rel_fixedConferenceTeamOrder WHERE conferenceId = conference;
	RETURN conference;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION cm.set_conferenceStageTeamRank(sessionId integer, conference integer, teamRank integer, fixed integer) RETURNS integer AS $$
BEGIN
	INSERT INTO cm.rel_fixedConferenceStageTeamOrder (conferenceId, fixedStageRank, rank) VALUES (conference, fixed, teamRank)
		ON CONFLICT (conferenceId, rank) DO UPDATE SET fixedStageRank = EXCLUDED.fixedStageRank;
	RETURN conference;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION cm.clear_conferenceStageTeamRank(sessionId integer, conference integer, teamRank integer) RETURNS integer AS $$
BEGIN
	DELETE FROM cm.rel_fixedConferenceStageTeamOrder WHERE conferenceId = conference AND rank = teamRank;
	RETURN conference;
END;
$$ LANGUAGE plpgsql;

-- The position of the home or the away team ('homeTeamPos' or 'awayTeamPos') in a conference match.
CREATE OR REPLACE FUNCTION cm.update_matchTeamPositions(sessionId integer, forMatch integer, atPosition integer, side text) RETURNS integer AS $$
BEGIN
	INSERT INTO cm.matchTeamPositions (matchId) VALUES (forMatch) ON CONFLICT DO NOTHING;
	EXECUTE 'UPDATE cm.matchTeamPositions SET ' || quote_ident(lower(side)) || ' = ' || atPosition || ' WHERE matchId = ' || forMatch;
	RETURN forMatch;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION cm.update_matchTeamPositions(sessionId integer, forMatch integer, home integer, away integer) RETURNS integer AS $$
BEGIN
	INSERT INTO cm.matchTeamPositions (matchId, homeTeamPos, awayTeamPos) VALUES (forMatch, home, away)
		ON CONFLICT (matchId) DO UPDATE SET homeTeamPos = EXCLUDED.homeTeamPos, awayTeamPos = EXCLUDED.awayTeamPos;
	RETURN forMatch;
END;
$$ LANGUAGE plpgsql;

-- The rank of a team in its league table (0 when it has none).
CREATE OR REPLACE FUNCTION cm.getLeagueRank(team integer) RETURNS integer AS $$
	SELECT COALESCE((SELECT cr.rank FROM cash.conferenceResults AS cr, cm.leagues AS l WHERE cr.conferenceId = l.id AND cr.teamId = $1 LIMIT 1), 0);
$$ LANGUAGE sql STABLE;

CREATE OR REPLACE FUNCTION cm.insert_teamTime(sessionId integer, team integer, weekTimeValue bigint) RETURNS integer AS $$
BEGIN
	INSERT INTO cm.rel_teamTimes (teamId, weekTime) VALUES (team, weekTimeValue) ON CONFLICT DO NOTHING;
	RETURN team;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION cm.delete_teamTime(sessionId integer, team integer, weekTimeValue bigint) RETURNS integer AS $$
BEGIN
	DELETE FROM cm.rel_teamTimes WHERE teamId = team AND weekTime = weekTimeValue;
	RETURN team;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION cm.clear_teamTimes(sessionId integer, team integer) RETURNS integer AS $$
BEGIN
	DELETE FROM cm.rel_teamTimes WHERE teamId = team;
	RETURN team;
END;
$$ LANGUAGE plpgsql;

-- Playoff ladders: position 1 is the final, the positions below n are 2n and 2n + 1. A position
-- holds a match (its round's rank is the depth) or a team (rel_playoffTeams).

CREATE OR REPLACE FUNCTION cm.insert_playoffTeams(sessionId integer, playoff integer, atPosition integer, team integer) RETURNS integer AS $$
BEGIN
	INSERT INTO cm.rel_playoffTeams (playoffId, playoffRank, teamId) VALUES (playoff, atPosition, team)
		ON CONFLICT (playoffId, playoffRank) DO UPDATE SET teamId = EXCLUDED.teamId;
	RETURN playoff;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION cm.insert_playoffTeam(sessionId integer, playoff integer, atPosition integer, team integer) RETURNS integer AS $$
	SELECT cm.insert_playoffTeams(sessionId, playoff, atPosition, team);
$$ LANGUAGE sql;

CREATE OR REPLACE FUNCTION cm.clear_playoff(sessionId integer, forPlayoff integer) RETURNS integer AS $$
BEGIN
	DELETE FROM cm.rel_playoffTeams WHERE playoffId = forPlayoff;
	DELETE FROM cash.playoff WHERE playoffId = forPlayoff;
	RETURN forPlayoff;
END;
$$ LANGUAGE plpgsql;

-- The bronze match is the match of the round with rank -1.
CREATE OR REPLACE FUNCTION cm.delete_bronzeMatch(sessionId integer, playoff integer) RETURNS integer AS $$
BEGIN
	DELETE FROM public.entities WHERE id IN (SELECT m.id FROM cm.matches AS m, cm.rounds AS r WHERE m.roundId = r.id AND r.divisionId = playoff AND r.rank = -1);
	DELETE FROM public.entities WHERE id IN (SELECT id FROM cm.rounds WHERE divisionId = playoff AND rank = -1);
	RETURN playoff;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION cm.delete_playoff(sessionId integer, category integer, stage integer, edition integer, subCup integer) RETURNS integer AS $$
BEGIN
	DELETE FROM public.entities WHERE id IN (SELECT p.id FROM cm.playoffs AS p, cm.divisions AS d
		WHERE p.id = d.id AND d.categoryId = category AND d.stageId = stage AND d.editionId = edition AND d.subCupId = subCup);
	RETURN category;
END;
$$ LANGUAGE plpgsql;

-- The positions below position in a ladder of the given depth, position itself included.
CREATE OR REPLACE FUNCTION cm.treePositions(atPosition integer) RETURNS TABLE (pos integer, depth integer, offs integer) AS $$
	SELECT atPosition * (power(2, k))::integer + o, k, o FROM generate_series(0, 10) AS k, generate_series(0, 1023) AS o
		WHERE o < power(2, k);
$$ LANGUAGE sql IMMUTABLE;

-- Moves the subtree at fromPosition of one ladder to toPosition of another (or the same) ladder.
CREATE OR REPLACE FUNCTION cm.moveTreePart(fromPlayoff integer, fromPosition integer, toPlayoff integer, toPosition integer) RETURNS void AS $$
DECLARE
	node record;
BEGIN
	FOR node IN SELECT t.pos, t.depth, t.offs FROM cm.treePositions(fromPosition) AS t LOOP
		UPDATE cm.rel_playoffTeams SET playoffId = toPlayoff, playoffRank = -(toPosition * (power(2, node.depth))::integer + node.offs)
			WHERE playoffId = fromPlayoff AND playoffRank = node.pos;
		UPDATE cm.matches AS m SET roundId = target.id, roundRank = -(toPosition * (power(2, node.depth))::integer + node.offs)
			FROM cm.rounds AS r, cm.rounds AS target
			WHERE m.roundId = r.id AND r.divisionId = fromPlayoff AND r.rank >= 0 AND (power(2, r.rank))::integer + m.roundRank = node.pos
				AND target.divisionId = toPlayoff AND target.rank = floor(log(2, toPosition * (power(2, node.depth))::integer + node.offs));
	END LOOP;
END;
$$ LANGUAGE plpgsql;

-- Moved rows carry their new position negated until every move is done; this settles them.
CREATE OR REPLACE FUNCTION cm.settleTreeParts(playoff integer) RETURNS void AS $$
BEGIN
	UPDATE cm.rel_playoffTeams SET playoffRank = -playoffRank WHERE playoffId = playoff AND playoffRank < 0;
	UPDATE cm.matches AS m SET roundRank = -m.roundRank - (power(2, r.rank))::integer FROM cm.rounds AS r
		WHERE m.roundId = r.id AND r.divisionId = playoff AND m.roundRank < 0;
	PERFORM cash.refresh_playoff(playoff);
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION cm.deleteTreePart(sessionId integer, playoff integer, atPosition integer) RETURNS integer AS $$
BEGIN
	DELETE FROM cm.rel_playoffTeams WHERE playoffId = playoff AND playoffRank IN (SELECT pos FROM cm.treePositions(atPosition));
	DELETE FROM public.entities WHERE id IN (SELECT m.id FROM cm.matches AS m, cm.rounds AS r
		WHERE m.roundId = r.id AND r.divisionId = playoff AND r.rank >= 0 AND (power(2, r.rank))::integer + m.roundRank IN (SELECT pos FROM cm.treePositions(atPosition)));
	PERFORM cash.refresh_playoff(playoff);
	RETURN playoff;
END;
$$ LANGUAGE plpgsql;

-- Position 0 means the first free position of the ladder.
CREATE OR REPLACE FUNCTION cm.addTeamToTree(sessionId integer, playoff integer, atPosition integer, team integer) RETURNS integer AS $$
DECLARE
	free integer := atPosition;
BEGIN
	IF free = 0 THEN
		SELECT min(p) INTO free FROM generate_series(1, 2048) AS p
			WHERE p NOT IN (SELECT rank FROM cm.view_playoff WHERE playoffId = playoff) AND (p = 1 OR p / 2 IN (SELECT rank FROM cm.view_playoff WHERE playoffId = playoff AND id IN (SELECT id FROM cm.matches)));
	END IF;
	PERFORM cm.insert_playoffTeams(sessionId, playoff, free, team);
	PERFORM cash.refresh_playoff(playoff);
	RETURN free;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION cm.switchTreeParts(sessionId integer, playoff integer, positionA integer, positionB integer) RETURNS integer AS $$
BEGIN
	PERFORM cm.moveTreePart(playoff, positionA, playoff, positionB);
	PERFORM cm.moveTreePart(playoff, positionB, playoff, positionA);
	PERFORM cm.settleTreeParts(playoff);
	RETURN playoff;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION cm.switchTreePartsBetweenTrees(sessionId integer, playoffA integer, positionA integer, playoffB integer, positionB integer) RETURNS integer AS $$
BEGIN
	PERFORM cm.moveTreePart(playoffA, positionA, playoffB, positionB);
	PERFORM cm.moveTreePart(playoffB, positionB, playoffA, positionA);
	PERFORM cm.settleTreeParts(playoffA);
	PERFORM cm.settleTreeParts(playoffB);
	RETURN playoffA;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION cm.moveTreePartsBetweenTrees(sessionId integer, fromPlayoff integer, fromPosition integer, toPlayoff integer, toPosition integer) RETURNS integer AS $$
BEGIN
	PERFORM cm.deleteTreePart(sessionId, toPlayoff, toPosition);
	PERFORM cm.moveTreePart(fromPlayoff, fromPosition, toPlayoff, toPosition);
	PERFORM cm.settleTreeParts(toPlayoff);
	PERFORM cash.refresh_playoff(fromPlayoff);
	RETURN toPlayoff;
END;
$$ LANGUAGE plpgsql;
