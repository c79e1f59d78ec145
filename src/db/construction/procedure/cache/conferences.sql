-- Conference tables and the teams that conference ranks stand for.

-- The table of one conference from its finished matches: points, then goal difference, then goals,
-- then a fixed order set by hand, then the slot order. goalsLost is kept negative, as its readers
-- take it (goalsWon + goalsLost is the difference, and every rule column sorts descending).
CREATE OR REPLACE FUNCTION cash.update_conferenceResults(forConference integer) RETURNS void AS $$
BEGIN
	DELETE FROM cash.conferenceResults WHERE conferenceId = forConference;
	INSERT INTO cash.conferenceResults (conferenceId, rank, teamId, played, won, tied, lost, goalsWon, goalsLost, goalDiff, points, im, periodsWon, periodsLost, conferencetied)
		SELECT forConference, row_number() OVER (ORDER BY s.points DESC, s.goalsWon - s.goalsLost DESC, s.goalsWon DESC, s.fixedRank NULLS LAST, s.conferenceRank),
				s.teamId, s.played, s.won, s.tied, s.lost, s.goalsWon, -s.goalsLost, s.goalsWon - s.goalsLost, s.points, 0, s.periodsWon, s.periodsLost,
				CASE WHEN s.fixedRank IS NULL AND count(*) OVER (PARTITION BY s.points, s.goalsWon - s.goalsLost, s.goalsWon) > 1 THEN 1 ELSE 0 END
			FROM (
				SELECT slot.teamId, slot.conferenceRank, fixed.fixedRank,
						count(g.matchId)::integer AS played,
						count(*) FILTER (WHERE g.state = 'win')::integer AS won,
						count(*) FILTER (WHERE g.state = 'tie')::integer AS tied,
						count(*) FILTER (WHERE g.state = 'loss')::integer AS lost,
						COALESCE(sum(g.goalsWon), 0)::integer AS goalsWon, COALESCE(sum(g.goalsLost), 0)::integer AS goalsLost,
						COALESCE(sum(g.points), 0)::integer AS points,
						COALESCE(sum(g.periodsWon), 0)::integer AS periodsWon, COALESCE(sum(g.periodsLost), 0)::integer AS periodsLost
					FROM (SELECT ct.conferenceRank, COALESCE(cash.real_team(ct.teamId, NULL), ct.teamId) AS teamId
							FROM cm.rel_conferenceTeams AS ct WHERE ct.conferenceId = forConference AND ct.teamId IS NOT NULL) AS slot
					LEFT JOIN (
						SELECT m.matchId, m.homeId AS teamId, m.homeResultState AS state, m.homeResult AS goalsWon, m.awayResult AS goalsLost, m.homePoints AS points,
								hr.periodsWon, ar.periodsWon AS periodsLost
							FROM cash.matches AS m
							LEFT JOIN cash.matchResults AS hr ON hr.matchId = m.matchId AND hr.role = 'home'
							LEFT JOIN cash.matchResults AS ar ON ar.matchId = m.matchId AND ar.role = 'away'
							WHERE m.divisionId = forConference AND m.finished = 1
						UNION ALL
						SELECT m.matchId, m.awayId, m.awayResultState, m.awayResult, m.homeResult, m.awayPoints, ar.periodsWon, hr.periodsWon
							FROM cash.matches AS m
							LEFT JOIN cash.matchResults AS hr ON hr.matchId = m.matchId AND hr.role = 'home'
							LEFT JOIN cash.matchResults AS ar ON ar.matchId = m.matchId AND ar.role = 'away'
							WHERE m.divisionId = forConference AND m.finished = 1
					) AS g ON g.teamId = slot.teamId
					LEFT JOIN cm.rel_fixedConferenceTeamOrder AS fixed ON fixed.conferenceId = forConference AND fixed.teamId = slot.teamId
					WHERE slot.teamId IN (SELECT id FROM cm.teams)
					GROUP BY slot.teamId, slot.conferenceRank, fixed.fixedRank
			) AS s;
	INSERT INTO cash.dirtyConferences (conferenceId, cupId)
		SELECT d.id, e.cupId FROM cm.divisions AS d, cm.editions AS e WHERE d.id = forConference AND e.id = d.editionId
		ON CONFLICT DO NOTHING;
END;
$$ LANGUAGE plpgsql;

-- 1 when the division has matches and all of them are finished.
CREATE OR REPLACE FUNCTION cash.division_finished(forDivision integer) RETURNS boolean AS $$
	SELECT EXISTS (SELECT 1 FROM cm.matches AS m, cm.rounds AS r WHERE m.roundId = r.id AND r.divisionId = $1)
		AND NOT EXISTS (SELECT 1 FROM cm.matches AS m, cm.rounds AS r WHERE m.roundId = r.id AND r.divisionId = $1 AND m.finished = 0);
$$ LANGUAGE sql STABLE;

-- The pseudo teams that stand for a rank of the conference get that team once all its matches are played.
CREATE OR REPLACE FUNCTION cash.update_conferenceRealteams(forConference integer) RETURNS void AS $$
DECLARE
	pseudo record;
BEGIN
	FOR pseudo IN SELECT id, pseudoPlace FROM cm.pseudoTeams WHERE pseudoDivisionId = forConference LOOP
		DELETE FROM cash.realTeams WHERE entityId = pseudo.id;
		IF cash.division_finished(forConference) THEN
			INSERT INTO cash.realTeams (entityId, teamId, parentId, status)
				SELECT pseudo.id, teamId, forConference, 'win' FROM cash.conferenceResults WHERE conferenceId = forConference AND rank = pseudo.pseudoPlace;
		END IF;
		PERFORM cash.update_match(matchId) FROM cash.matchActors WHERE entityId = pseudo.id;
		PERFORM cash.update_conferenceResults(conferenceId) FROM cm.rel_conferenceTeams WHERE teamId = pseudo.id;
	END LOOP;
END;
$$ LANGUAGE plpgsql;

-- Ranks the teams that share a rank across the conferences of a stage (rankRank): points, goal difference, goals.
CREATE OR REPLACE FUNCTION cash.update_conferenceStageResults(forStage integer, forEdition integer, forSubCup integer, forCategory integer) RETURNS void AS $$
BEGIN
	UPDATE cash.conferenceResults AS cr SET rankRank = ranked.rankRank, ranktied = ranked.tied
		FROM (SELECT r.conferenceId, r.rank,
					row_number() OVER (PARTITION BY r.rank ORDER BY r.points DESC, r.goalDiff DESC, r.goalsWon DESC, fixed.fixedStageRank NULLS LAST, r.conferenceId) AS rankRank,
					CASE WHEN fixed.fixedStageRank IS NULL AND count(*) OVER (PARTITION BY r.rank, r.points, r.goalDiff, r.goalsWon) > 1 THEN 1 ELSE 0 END AS tied
				FROM cash.conferenceResults AS r
				JOIN cm.divisions AS d ON d.id = r.conferenceId
				LEFT JOIN cm.rel_fixedConferenceStageTeamOrder AS fixed ON fixed.conferenceId = r.conferenceId AND fixed.rank = r.rank
				WHERE d.stageId = forStage AND d.editionId = forEdition AND d.subCupId = forSubCup AND d.categoryId = forCategory) AS ranked
		WHERE cr.conferenceId = ranked.conferenceId AND cr.rank = ranked.rank;
END;
$$ LANGUAGE plpgsql;

-- Teams that stand for "the n:th best of rank r in a stage" get that team once all the stage's matches are played.
CREATE OR REPLACE FUNCTION cash.update_conferenceStageRealteams(forStage integer, forEdition integer, forSubCup integer, forCategory integer) RETURNS void AS $$
DECLARE
	pseudo record;
	stage_done boolean;
BEGIN
	SELECT NOT EXISTS (SELECT 1 FROM cash.matches WHERE stageId = forStage AND editionId = forEdition AND subcupId = forSubCup AND categoryId = forCategory AND finished = 0)
		INTO stage_done;
	FOR pseudo IN SELECT pst.id, pst.conferenceRank, pst.resultRank FROM cm.pseudoStageTeams AS pst, cm.baseTeams AS bt
			WHERE pst.conferenceStageId = forStage AND bt.id = pst.id AND bt.editionId = forEdition AND bt.subCupId = forSubCup AND bt.categoryId = forCategory LOOP
		DELETE FROM cash.realTeams WHERE entityId = pseudo.id;
		IF stage_done THEN
			INSERT INTO cash.realTeams (entityId, teamId, parentId, status)
				SELECT pseudo.id, cr.teamId, NULL, 'win' FROM cash.conferenceResults AS cr, cm.divisions AS d
					WHERE cr.conferenceId = d.id AND d.stageId = forStage AND d.editionId = forEdition AND d.subCupId = forSubCup AND d.categoryId = forCategory
						AND cr.rank = pseudo.conferenceRank AND cr.rankRank = pseudo.resultRank
					LIMIT 1;
		END IF;
		PERFORM cash.update_match(matchId) FROM cash.matchActors WHERE entityId = pseudo.id;
	END LOOP;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION cash.update_all_conferenceResults(forEdition integer, forSubCup integer) RETURNS void AS $$
DECLARE
	stage record;
BEGIN
	PERFORM cash.update_conferenceResults(c.id), cash.update_conferenceRealteams(c.id)
		FROM cm.conferences AS c, cm.divisions AS d WHERE c.id = d.id AND d.editionId = forEdition AND d.subCupId = forSubCup;
	FOR stage IN SELECT DISTINCT d.stageId, d.categoryId FROM cm.conferences AS c, cm.divisions AS d
			WHERE c.id = d.id AND d.editionId = forEdition AND d.subCupId = forSubCup LOOP
		PERFORM cash.update_conferenceStageResults(stage.stageId, forEdition, forSubCup, stage.categoryId);
	END LOOP;
END;
$$ LANGUAGE plpgsql;

-- Matches between empty slots of the conference are hidden, and so are pseudo teams for ranks the
-- conference cannot fill. Skipped while the conference setting PseudoTeamsTrigger is 'off'.
CREATE OR REPLACE FUNCTION cash.on_hidden_updatePseudoTeams(forConference integer) RETURNS void AS $$
BEGIN
	DELETE FROM cash.hidden WHERE entityId IN (SELECT m.id FROM cm.matches AS m, cm.rounds AS r WHERE m.roundId = r.id AND r.divisionId = forConference);
	INSERT INTO cash.hidden (entityId)
		SELECT m.id FROM cm.matches AS m, cm.rounds AS r, cm.matchTeamPositions AS p
			WHERE m.roundId = r.id AND r.divisionId = forConference AND p.matchId = m.id
				AND (NOT EXISTS (SELECT 1 FROM cm.rel_conferenceTeams WHERE conferenceId = forConference AND conferenceRank = p.homeTeamPos AND teamId IS NOT NULL)
					OR NOT EXISTS (SELECT 1 FROM cm.rel_conferenceTeams WHERE conferenceId = forConference AND conferenceRank = p.awayTeamPos AND teamId IS NOT NULL))
		ON CONFLICT DO NOTHING;
	DELETE FROM cash.hidden WHERE entityId IN (SELECT id FROM cm.pseudoTeams WHERE pseudoDivisionId = forConference);
	INSERT INTO cash.hidden (entityId)
		SELECT id FROM cm.pseudoTeams WHERE pseudoDivisionId = forConference
			AND pseudoPlace > (SELECT count(*) FROM cm.rel_conferenceTeams WHERE conferenceId = forConference AND teamId IS NOT NULL)
		ON CONFLICT DO NOTHING;
	PERFORM cash.update_match(m.id) FROM cm.matches AS m, cm.rounds AS r WHERE m.roundId = r.id AND r.divisionId = forConference;
END;
$$ LANGUAGE plpgsql;
