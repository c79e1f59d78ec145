-- Keep the cash schema in step with the cup tables.

CREATE OR REPLACE FUNCTION cash.on_match_change() RETURNS trigger AS $$
BEGIN
	PERFORM cash.update_match(NEW.id);
	RETURN NULL;
END;
$$ LANGUAGE plpgsql;

DROP TRIGGER IF EXISTS matchCache ON cm.matches;
CREATE TRIGGER matchCache AFTER INSERT OR UPDATE ON cm.matches FOR EACH ROW EXECUTE PROCEDURE cash.on_match_change();

-- Positions, numbers and schedule rows name their match in matchId or entityId.
CREATE OR REPLACE FUNCTION cash.on_match_part_change() RETURNS trigger AS $$
DECLARE
	changed integer;
BEGIN
	IF TG_TABLE_NAME = 'scheduleentities' AND TG_OP = 'DELETE' THEN
		changed := OLD.entityId;
	ELSIF TG_TABLE_NAME = 'scheduleentities' THEN
		changed := NEW.entityId;
	ELSIF TG_OP = 'DELETE' THEN
		changed := OLD.matchId;
	ELSE
		changed := NEW.matchId;
	END IF;
	IF EXISTS (SELECT 1 FROM cm.matches WHERE id = changed) THEN
		PERFORM cash.update_match(changed);
	END IF;
	RETURN NULL;
END;
$$ LANGUAGE plpgsql;

DROP TRIGGER IF EXISTS matchCache ON cm.matchTeamPositions;
CREATE TRIGGER matchCache AFTER INSERT OR UPDATE OR DELETE ON cm.matchTeamPositions FOR EACH ROW EXECUTE PROCEDURE cash.on_match_part_change();
DROP TRIGGER IF EXISTS matchCache ON cm.matchNumbers;
CREATE TRIGGER matchCache AFTER INSERT OR UPDATE OR DELETE ON cm.matchNumbers FOR EACH ROW EXECUTE PROCEDURE cash.on_match_part_change();
DROP TRIGGER IF EXISTS matchCache ON sched.scheduleEntities;
CREATE TRIGGER matchCache AFTER INSERT OR UPDATE OR DELETE ON sched.scheduleEntities FOR EACH ROW EXECUTE PROCEDURE cash.on_match_part_change();

-- An event (a goal, a card, a start) changes the result and the last event of its match.
CREATE OR REPLACE FUNCTION cash.on_event_change() RETURNS trigger AS $$
DECLARE
	ev record;
BEGIN
	IF TG_OP = 'DELETE' THEN
		ev := OLD;
	ELSE
		ev := NEW;
	END IF;
	INSERT INTO cash.dirtyEvents (eventId, cupId, matchId)
		SELECT ev.id, COALESCE((SELECT cupId FROM cash.matches WHERE matchId = ev.matchId), 0), ev.matchId
		ON CONFLICT (eventId) DO NOTHING;
	IF EXISTS (SELECT 1 FROM cm.matches WHERE id = ev.matchId) THEN
		PERFORM cash.update_match(ev.matchId);
		PERFORM cash.update_lastEvent(ev.matchId);
	END IF;
	RETURN NULL;
END;
$$ LANGUAGE plpgsql;

DROP TRIGGER IF EXISTS eventCache ON cm.events;
CREATE TRIGGER eventCache AFTER INSERT OR UPDATE OR DELETE ON cm.events FOR EACH ROW EXECUTE PROCEDURE cash.on_event_change();

-- A goal row is written after its event row, and its value may be changed later.
CREATE OR REPLACE FUNCTION cash.on_goal_change() RETURNS trigger AS $$
DECLARE
	forMatch integer;
BEGIN
	SELECT matchId INTO forMatch FROM cm.events WHERE id = (CASE WHEN TG_OP = 'DELETE' THEN OLD.id ELSE NEW.id END);
	IF forMatch IS NOT NULL THEN
		PERFORM cash.update_match(forMatch);
		PERFORM cash.update_lastEvent(forMatch);
	END IF;
	RETURN NULL;
END;
$$ LANGUAGE plpgsql;

DROP TRIGGER IF EXISTS goalCache ON cm.goals;
CREATE TRIGGER goalCache AFTER INSERT OR UPDATE OR DELETE ON cm.goals FOR EACH ROW EXECUTE PROCEDURE cash.on_goal_change();

-- Filling or emptying a conference slot changes who plays its matches, unless the conference has
-- the setting PseudoTeamsTrigger 'off' while many slots are written.
CREATE OR REPLACE FUNCTION cash.on_conferenceTeam_change() RETURNS trigger AS $$
DECLARE
	conference integer;
BEGIN
	conference := CASE WHEN TG_OP = 'DELETE' THEN OLD.conferenceId ELSE NEW.conferenceId END;
	IF NOT EXISTS (SELECT 1 FROM public.settings WHERE entityId = conference AND name = 'PseudoTeamsTrigger' AND value = 'off') THEN
		PERFORM cash.on_hidden_updatePseudoTeams(conference);
	END IF;
	RETURN NULL;
END;
$$ LANGUAGE plpgsql;

DROP TRIGGER IF EXISTS conferenceTeamCache ON cm.rel_conferenceTeams;
CREATE TRIGGER conferenceTeamCache AFTER INSERT OR UPDATE OR DELETE ON cm.rel_conferenceTeams FOR EACH ROW EXECUTE PROCEDURE cash.on_conferenceTeam_change();
