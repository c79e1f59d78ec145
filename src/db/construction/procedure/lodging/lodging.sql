-- Lodging: who sleeps in which dorms on which days, and who eats where.
-- A lodging entity is a club (or other entity) booked on a lodging alternative; its teams are in rel_lodgingClubTeams.

CREATE OR REPLACE FUNCTION lodging.lodge(sessionId integer, dorm integer, entity integer, dormCount integer) RETURNS integer AS $$
BEGIN
	INSERT INTO lodging.rel_dormLodgings (dormId, entityId, dorms) VALUES (dorm, entity, dormCount)
		ON CONFLICT (dormId, entityId) DO UPDATE SET dorms = EXCLUDED.dorms;
	RETURN entity;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION lodging.unlodge(sessionId integer, entity integer) RETURNS integer AS $$
BEGIN
	DELETE FROM lodging.rel_dormLodgings WHERE entityId = entity;
	DELETE FROM lodging.rel_lodgingEntityDorms WHERE entityId = entity;
	RETURN entity;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION lodging.add_dormsDay(sessionId integer, dorm integer, editionDay integer) RETURNS integer AS $$
BEGIN
	INSERT INTO lodging.rel_dormsDays (dormsId, editionDayId) VALUES (dorm, editionDay) ON CONFLICT DO NOTHING;
	RETURN dorm;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION lodging.remove_dormsDay(sessionId integer, dorm integer, editionDay integer) RETURNS integer AS $$
BEGIN
	DELETE FROM lodging.rel_dormsDays WHERE dormsId = dorm AND editionDayId = editionDay;
	RETURN dorm;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION lodging.addAll_dormsDay(sessionId integer, dorm integer, edition integer) RETURNS integer AS $$
BEGIN
	INSERT INTO lodging.rel_dormsDays (dormsId, editionDayId) SELECT dorm, id FROM cm.editionDays WHERE editionId = edition ON CONFLICT DO NOTHING;
	RETURN dorm;
END;
$$ LANGUAGE plpgsql;

-- Numbered dorms given to an entity, or to one of its teams (subEntity).
CREATE OR REPLACE FUNCTION lodging.add_lodgingEntityDorms(sessionId integer, entity integer, subEntity integer, dorm integer, nr integer) RETURNS integer AS $$
BEGIN
	INSERT INTO lodging.rel_lodgingEntityDorms (entityId, subEntityId, dormId, dormNbr) VALUES (entity, subEntity, dorm, nr) ON CONFLICT DO NOTHING;
	RETURN entity;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION lodging.remove_lodgingEntityDorms(sessionId integer, entity integer, subEntity integer, dorm integer, nr integer) RETURNS integer AS $$
BEGIN
	DELETE FROM lodging.rel_lodgingEntityDorms WHERE entityId = entity AND subEntityId = subEntity AND dormId = dorm AND dormNbr = nr;
	RETURN entity;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION lodging.remove_lodgingEntityDorms(sessionId integer, entity integer, dorm integer, nr integer) RETURNS integer AS $$
BEGIN
	DELETE FROM lodging.rel_lodgingEntityDorms WHERE entityId = entity AND dormId = dorm AND dormNbr = nr;
	RETURN entity;
END;
$$ LANGUAGE plpgsql;

-- A team moves to another lodging entity.
CREATE OR REPLACE FUNCTION lodging.move_lodgingClubTeams(sessionId integer, toEntity integer, team integer) RETURNS integer AS $$
BEGIN
	UPDATE lodging.rel_lodgingClubTeams SET lodgingEntityId = toEntity WHERE teamId = team;
	RETURN team;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION lodging.remove_lodgingClubTeams(sessionId integer, team integer, alternative integer) RETURNS integer AS $$
BEGIN
	DELETE FROM lodging.rel_lodgingClubTeams WHERE teamId = team
		AND lodgingEntityId IN (SELECT id FROM lodging.lodgingEntities WHERE lodgingAlternativeId = alternative);
	RETURN team;
END;
$$ LANGUAGE plpgsql;

-- Books persons of a team on a lodging alternative, through the lodging entity of the team's club
-- (a LodgingRegClubImpl, class 54, made on first use). No persons removes the booking.
CREATE OR REPLACE FUNCTION lodging.relate_lodgingAlternativeTeams(sessionId integer, alternative integer, team integer, personCount integer) RETURNS integer AS $$
DECLARE
	club integer;
	entity integer;
BEGIN
	SELECT clubId INTO club FROM cm.teams WHERE id = team;
	SELECT id INTO entity FROM lodging.lodgingEntities WHERE entityId = club AND lodgingAlternativeId = alternative;
	IF entity IS NULL THEN
		entity := lodging.lodgingEntitiesCreate(sessionId, 54, club, alternative);
	END IF;
	DELETE FROM lodging.rel_lodgingClubTeams WHERE teamId = team AND lodgingEntityId = entity;
	IF personCount > 0 THEN
		INSERT INTO lodging.rel_lodgingClubTeams (lodgingEntityId, teamId, persons) VALUES (entity, team, personCount);
	END IF;
	RETURN entity;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION lodging.relate_chosenLodging(sessionId integer, team integer, chosen integer) RETURNS integer AS $$
BEGIN
	UPDATE lodging.rel_lodgingClubTeams SET chosenLodgingId = chosen WHERE teamId = team;
	RETURN team;
END;
$$ LANGUAGE plpgsql;

-- The area (the location around the lodging) where a team sleeps: its chosen lodging, else the lodging of its dorms.
CREATE OR REPLACE FUNCTION lodging.getTeamLodgingArea(team integer) RETURNS integer AS $$
	SELECT public.getLocationParent(COALESCE(
		(SELECT chosenLodgingId FROM lodging.rel_lodgingClubTeams WHERE teamId = $1 AND chosenLodgingId IS NOT NULL LIMIT 1),
		(SELECT d.lodgingId FROM lodging.rel_lodgingClubTeams AS lct, lodging.rel_dormLodgings AS dl, lodging.dorms AS d
			WHERE lct.teamId = $1 AND dl.entityId = lct.lodgingEntityId AND d.id = dl.dormId LIMIT 1)));
$$ LANGUAGE sql STABLE;

-- Meals: a lodging's guests of an alternative eat at a restaurant; single entities can be placed too.
CREATE OR REPLACE FUNCTION lodging.relate_lodgingsEat(sessionId integer, lodging integer, restaurant integer, alternative integer, meal integer,
		fromTime bigint, toTime bigint, edition integer, day integer) RETURNS integer AS $$
BEGIN
	INSERT INTO lodging.rel_lodgingsEat (lodgingId, restaurantId, lodgingAlternativeId, mealId, dinnerTime, dinnerEndTime, editionId, dayIndex)
		VALUES (lodging, restaurant, alternative, meal, fromTime, toTime, edition, day)
		ON CONFLICT (lodgingId, restaurantId, mealId, dinnerTime) DO UPDATE SET dinnerEndTime = EXCLUDED.dinnerEndTime,
			lodgingAlternativeId = EXCLUDED.lodgingAlternativeId, editionId = EXCLUDED.editionId, dayIndex = EXCLUDED.dayIndex;
	RETURN lodging;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION lodging.unrelate_lodgingsMeal(sessionId integer, lodging integer, meal integer, edition integer, day integer, alternative integer) RETURNS integer AS $$
BEGIN
	DELETE FROM lodging.rel_lodgingsEat WHERE lodgingId = lodging AND mealId = meal AND editionId = edition AND dayIndex = day AND lodgingAlternativeId = alternative;
	RETURN lodging;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION lodging.relate_lodgingEntitiesEat(sessionId integer, entity integer, restaurant integer, meal integer, fromTime bigint, toTime bigint, day integer)
		RETURNS integer AS $$
BEGIN
	INSERT INTO lodging.rel_lodgingEntitiesEat (entityId, restaurantId, mealId, dinnerTime, dinnerEndTime, dayIndex) VALUES (entity, restaurant, meal, fromTime, toTime, day)
		ON CONFLICT (entityId, restaurantId, mealId, dinnerTime) DO UPDATE SET dinnerEndTime = EXCLUDED.dinnerEndTime, dayIndex = EXCLUDED.dayIndex;
	RETURN entity;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION lodging.unrelate_lodgingEntitiesEat(sessionId integer, entity integer, restaurant integer, meal integer, day integer) RETURNS integer AS $$
BEGIN
	DELETE FROM lodging.rel_lodgingEntitiesEat WHERE entityId = entity AND restaurantId = restaurant AND mealId = meal AND dayIndex = day;
	RETURN entity;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION lodging.unrelate_lodgingEntitiesEat(sessionId integer, entity integer, restaurant integer, meal integer) RETURNS integer AS $$
BEGIN
	DELETE FROM lodging.rel_lodgingEntitiesEat WHERE entityId = entity AND restaurantId = restaurant AND mealId = meal;
	RETURN entity;
END;
$$ LANGUAGE plpgsql;

-- The second id is a restaurant or a meal.
CREATE OR REPLACE FUNCTION lodging.unrelate_lodgingEntitiesEat(sessionId integer, entity integer, restaurantOrMeal integer) RETURNS integer AS $$
BEGIN
	DELETE FROM lodging.rel_lodgingEntitiesEat WHERE entityId = entity AND (restaurantId = restaurantOrMeal OR mealId = restaurantOrMeal);
	RETURN entity;
END;
$$ LANGUAGE plpgsql;
