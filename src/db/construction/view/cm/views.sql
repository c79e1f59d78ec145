-- Views over the cup tables: every kind of division, team and event in one view each, and the playoff ladder.

-- The scheduled places and times are kept in sched.scheduleEntities (cm.insert_scheduleEntities writes there);
-- the code reads them under both names, so cm.scheduleEntities shows the same rows.
DO $$
BEGIN
	IF EXISTS (SELECT 1 FROM pg_tables WHERE schemaname = 'cm' AND tablename = 'scheduleentities') THEN
		DROP TABLE cm.scheduleEntities;
	END IF;
END;
$$;
CREATE OR REPLACE VIEW cm.scheduleEntities AS
	SELECT locationId, startTime, duration, entityId FROM sched.scheduleEntities;

-- ConferenceImpl reads a suffix, the number that tells a conference from those of the same name in its
-- category, stage, edition and sub-cup (1, 2, 3 ... by rank), beside the generated columns.
CREATE OR REPLACE VIEW cm.entityView_conferences AS
	SELECT c.id, d.class, d.categoryId, d.stageId, d.editionId, d.subCupId, c.name, c.size, c.rank,
			row_number() OVER (PARTITION BY d.categoryId, d.stageId, d.editionId, d.subCupId, c.name ORDER BY c.rank, c.id)::integer AS suffix
		FROM cm.conferences AS c, cm.divisions AS d
		WHERE c.id = d.id;

CREATE OR REPLACE VIEW cm.entityView_leagues AS
	SELECT l.id, d.class, d.categoryId, d.stageId, d.editionId, d.subCupId, c.name, c.size, c.rank, l.timeAlternativeId, l.locked,
			row_number() OVER (PARTITION BY d.categoryId, d.stageId, d.editionId, d.subCupId, c.name ORDER BY c.rank, c.id)::integer AS suffix
		FROM cm.leagues AS l, cm.conferences AS c, cm.divisions AS d
		WHERE l.id = c.id AND c.id = d.id;

CREATE OR REPLACE VIEW cm.view_divisions AS
	SELECT d.id, d.class, d.categoryId, d.stageId, d.editionId, d.subCupId,
			COALESCE(c.name, p.name) AS name, c.size, c.rank, l.timeAlternativeId, l.locked, c.suffix
		FROM cm.entityView_divisions AS d
		LEFT JOIN cm.entityView_conferences AS c ON c.id = d.id
		LEFT JOIN cm.playoffs AS p ON p.id = d.id
		LEFT JOIN cm.leagues AS l ON l.id = d.id;

CREATE OR REPLACE VIEW cm.view_divisions_fast AS
	SELECT * FROM cm.view_divisions;

-- Every base team with the columns of its kind (team, pseudo team, link, match, stage, clone or vacant team).
CREATE OR REPLACE VIEW cm.view_teams AS
	SELECT bt.id, bt.class, bt.stageId, bt.categoryId, bt.editionId, bt.subCupId,
			t.clubId, t.suffix, t.suffixed, COALESCE(t.name, vt.name) AS name,
			pt.pseudoDivisionId, pt.pseudoPlace, lt.linkDivisionId, lt.linkPosition,
			mt.matchId, mt.resultState, pst.conferenceStageId, pst.conferenceRank, pst.resultRank, ct.originalId
		FROM cm.entityView_baseTeams AS bt
		LEFT JOIN cm.teams AS t ON t.id = bt.id
		LEFT JOIN cm.vacantTeams AS vt ON vt.id = bt.id
		LEFT JOIN cm.pseudoTeams AS pt ON pt.id = bt.id
		LEFT JOIN cm.linkTeams AS lt ON lt.id = bt.id
		LEFT JOIN cm.matchTeams AS mt ON mt.id = bt.id
		LEFT JOIN cm.pseudoStageTeams AS pst ON pst.id = bt.id
		LEFT JOIN cm.cloneTeams AS ct ON ct.id = bt.id;

-- The division each placed team is in: a conference slot or a playoff position.
CREATE OR REPLACE VIEW cm.view_teamDivisions AS
	SELECT teamId, conferenceId AS divisionId FROM cm.rel_conferenceTeams WHERE teamId IS NOT NULL
	UNION
	SELECT teamId, playoffId AS divisionId FROM cm.rel_playoffTeams WHERE teamId IS NOT NULL;

-- Every event with the columns of its kind (goal, card, foul, timeout, comment, image, video, bot comment).
CREATE OR REPLACE VIEW cm.view_events AS
	SELECT e.id, e.class, e.period, e.matchId, e.time,
			COALESCE(g.actor, ae.actor, lf.actor, tmo.actor) AS actor, g.value,
			COALESCE(g.playerId, ae.playerId) AS playerId, COALESCE(g.shirtNr, ae.shirtNr) AS shirtNr,
			g.assistPlayerId, g.assistShirtNr, COALESCE(pf.foulType, lf.foulType) AS foulType, lf.leaderId,
			COALESCE(mc.appUserId, mi.appUserId, mv.appUserId) AS appUserId,
			COALESCE(mc.comment, mi.comment, mv.comment, bc.comment) AS comment, COALESCE(mi.url, mv.url) AS url,
			COALESCE(mc.isPrivate, mi.isPrivate) AS isPrivate, COALESCE(mc.flagged, mi.flagged) AS flagged, bc.template
		FROM cm.entityView_events AS e
		LEFT JOIN cm.goals AS g ON g.id = e.id
		LEFT JOIN cm.actorEvents AS ae ON ae.id = e.id
		LEFT JOIN cm.playerFouls AS pf ON pf.id = e.id
		LEFT JOIN cm.leaderFouls AS lf ON lf.id = e.id
		LEFT JOIN cm.timeouts AS tmo ON tmo.id = e.id
		LEFT JOIN web.matchComments AS mc ON mc.id = e.id
		LEFT JOIN web.matchImages AS mi ON mi.id = e.id
		LEFT JOIN web.matchVideos AS mv ON mv.id = e.id
		LEFT JOIN web.botComments AS bc ON bc.id = e.id;

-- Cards (yellow 151, red 152, green 212) with the team that got them; a public view, beside the events it reads.
CREATE OR REPLACE VIEW public.cards AS
	SELECT e.*, ma.entityId AS teamId FROM cm.view_events AS e, cash.matchActors AS ma
		WHERE e.class IN (151, 152, 212) AND ma.matchId = e.matchId AND ma.role = e.actor;

-- The positions of a playoff ladder: 1 is the final, 2 and 3 the semifinals, the bronze match
-- (round rank -1) is 0; a match sits at 2^(its round's rank) + its round rank, a team at its playoffRank.
CREATE OR REPLACE VIEW cm.view_playoff AS
	SELECT m.id, r.divisionId AS playoffId,
			CASE WHEN r.rank < 0 THEN 0 ELSE (power(2, r.rank))::integer + m.roundRank END AS rank
		FROM cm.matches AS m, cm.rounds AS r, cm.playoffs AS p
		WHERE m.roundId = r.id AND r.divisionId = p.id
	UNION ALL
	SELECT teamId, playoffId, playoffRank FROM cm.rel_playoffTeams WHERE teamId IS NOT NULL;

-- The resolved home and away team of each match.
CREATE OR REPLACE VIEW cm.view_matchActors AS
	SELECT matchId, homeId AS id, 'home'::text AS role, homeStatus AS status FROM cash.matches WHERE homeId IS NOT NULL
	UNION ALL
	SELECT matchId, awayId AS id, 'away'::text AS role, awayStatus AS status FROM cash.matches WHERE awayId IS NOT NULL;

-- The rule template of each round's category in its edition, falling back to the settings of the sub cup's sport.
-- A match length is given for all stages ("20") or per stage rank ("25,20", the last one for later stages).
CREATE OR REPLACE VIEW cm.view_roundSettings AS
	SELECT r.id AS roundId, d.id AS divisionId, ec.ruleTemplateId,
			COALESCE(NULLIF(ml.lengths[LEAST(GREATEST(st.rank, 1), array_length(ml.lengths, 1))], '')::integer, 0) AS matchLength, COALESCE(rt.pauseLength, s.pauseLength, 0) AS pauseLength,
			COALESCE(rt.periodcount, s.periodcount, 1) AS periodcount,
			COALESCE(rt.pointsWin, s.pointsWin, 3) AS pointsWin, COALESCE(rt.pointsTie, s.pointsTie, 1) AS pointsTie, COALESCE(rt.pointsLoss, s.pointsLoss, 0) AS pointsLoss,
			COALESCE(rt.hideMatchResults, s.hideMatchResults, 0) AS hideMatchResults, COALESCE(rt.hideTableResults, s.hideTableResults, 0) AS hideTableResults,
			COALESCE(rt.winBy, s.winBy) AS winBy
		FROM cm.rounds AS r
		JOIN cm.divisions AS d ON d.id = r.divisionId
		JOIN cm.subCups AS sc ON sc.id = d.subCupId
		LEFT JOIN cm.sports AS s ON s.id = sc.sportId
		LEFT JOIN cm.rel_editionCategories AS ec ON ec.categoryId = d.categoryId AND ec.editionId = d.editionId AND ec.subCupId = d.subCupId
		LEFT JOIN cm.ruleTemplates AS rt ON rt.id = ec.ruleTemplateId
		LEFT JOIN cm.stages AS st ON st.id = d.stageId,
		LATERAL (SELECT string_to_array(COALESCE(NULLIF(rt.matchLength, ''), s.matchLength), ',') AS lengths) AS ml;

-- The capabilities (arena size and the like) that the rule template of a match's category asks for.
CREATE OR REPLACE VIEW cm.view_matchCapabilities AS
	SELECT m.id AS matchId, m.roundId, rc.capabilityId
		FROM cm.matches AS m, cm.rounds AS r, cm.divisions AS d, cm.rel_editionCategories AS ec, cm.rel_ruletemplateCapabilities AS rc
		WHERE m.roundId = r.id AND r.divisionId = d.id
			AND ec.categoryId = d.categoryId AND ec.editionId = d.editionId AND ec.subCupId = d.subCupId
			AND rc.ruleTemplateId = ec.ruleTemplateId;

-- The points the teams of each name club have taken, best first.
CREATE OR REPLACE VIEW cm.ahus_nameclub_points AS
	SELECT nc.id AS nameClubId, nc.name, nc.editionId, nc.subCupId, sum(cr.points) AS points
		FROM club.nameClubs AS nc, club.rel_nameClubs AS rel, cm.teams AS t, cash.conferenceResults AS cr
		WHERE rel.nameClubId = nc.id AND t.clubId = rel.registrationClubId AND cr.teamId = t.id
		GROUP BY nc.id, nc.name, nc.editionId, nc.subCupId
		ORDER BY points DESC;
