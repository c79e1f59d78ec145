-- Relations of discounts, team types, lodging alternatives, team dependences and transport alternatives.

CREATE OR REPLACE FUNCTION regman.relate_discountEntity(sessionId integer, discount integer, entity integer) RETURNS integer AS $$
BEGIN
	INSERT INTO regman.rel_discountEntities (discountId, entityId) VALUES (discount, entity) ON CONFLICT DO NOTHING;
	RETURN discount;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION regman.unrelate_discountEntity(sessionId integer, discount integer, entity integer) RETURNS integer AS $$
BEGIN
	DELETE FROM regman.rel_discountEntities WHERE discountId = discount AND entityId = entity;
	RETURN discount;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION regman.setCategoryCost(sessionId integer, category integer, edition integer, subCup integer, cost double precision) RETURNS integer AS $$
BEGIN
	INSERT INTO regman.categoryPrices (categoryId, editionId, subcupId, price) VALUES (category, edition, subCup, cost)
		ON CONFLICT (categoryId, editionId, subcupId) DO UPDATE SET price = EXCLUDED.price;
	RETURN category;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION regman.add_teamTypeCategory(sessionId integer, teamType integer, category integer) RETURNS integer AS $$
BEGIN
	INSERT INTO regman.rel_teamType_category (teamTypeId, categoryId) VALUES (teamType, category) ON CONFLICT DO NOTHING;
	RETURN teamType;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION regman.remove_teamTypeCategory(sessionId integer, teamType integer, category integer) RETURNS integer AS $$
BEGIN
	DELETE FROM regman.rel_teamType_category WHERE teamTypeId = teamType AND categoryId = category;
	RETURN teamType;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION regman.set_teamTypeCategoryPrice(sessionId integer, teamType integer, category integer, cost double precision) RETURNS integer AS $$
BEGIN
	INSERT INTO regman.rel_teamType_category (teamTypeId, categoryId, price) VALUES (teamType, category, cost)
		ON CONFLICT (categoryId, teamTypeId) DO UPDATE SET price = EXCLUDED.price;
	RETURN teamType;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION regman.add_lodgingAlternativeCategory(sessionId integer, alternative integer, category integer) RETURNS integer AS $$
BEGIN
	INSERT INTO regman.rel_lodgingAlternativeCategories (lodgingAlternativeId, categoryId) VALUES (alternative, category) ON CONFLICT DO NOTHING;
	RETURN alternative;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION regman.remove_lodgingAlternativeCategory(sessionId integer, alternative integer, category integer) RETURNS integer AS $$
BEGIN
	DELETE FROM regman.rel_lodgingAlternativeCategories WHERE lodgingAlternativeId = alternative AND categoryId = category;
	RETURN alternative;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION regman.add_lodgingAlternativeChoosableLodging(sessionId integer, alternative integer, lodging integer) RETURNS integer AS $$
BEGIN
	INSERT INTO regman.rel_lodgingAlternativeChoosableLodgings (lodgingAlternativeId, lodgingId) VALUES (alternative, lodging) ON CONFLICT DO NOTHING;
	RETURN alternative;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION regman.remove_lodgingAlternativeChoosableLodging(sessionId integer, alternative integer, lodging integer) RETURNS integer AS $$
BEGIN
	DELETE FROM regman.rel_lodgingAlternativeChoosableLodgings WHERE lodgingAlternativeId = alternative AND lodgingId = lodging;
	RETURN alternative;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION regman.add_lodgingAlternativeTeamType(sessionId integer, alternative integer, teamType integer) RETURNS integer AS $$
BEGIN
	INSERT INTO regman.rel_lodgingAlternative_teamType (lodgingAlternativeId, teamTypeId) VALUES (alternative, teamType) ON CONFLICT DO NOTHING;
	RETURN alternative;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION regman.remove_lodgingAlternativeTeamType(sessionId integer, alternative integer, teamType integer) RETURNS integer AS $$
BEGIN
	DELETE FROM regman.rel_lodgingAlternative_teamType WHERE lodgingAlternativeId = alternative AND teamTypeId = teamType;
	RETURN alternative;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION regman.set_teamTypeRequiresLodgingAlternative(sessionId integer, teamType integer, alternative integer, valid integer) RETURNS integer AS $$
BEGIN
	INSERT INTO regman.rel_lodgingAlternative_teamType (lodgingAlternativeId, teamTypeId, validForRequireLodgingAlternatives) VALUES (alternative, teamType, valid)
		ON CONFLICT (lodgingAlternativeId, teamTypeId) DO UPDATE SET validForRequireLodgingAlternatives = EXCLUDED.validForRequireLodgingAlternatives;
	RETURN alternative;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION regman.add_teamDependencePost(sessionId integer, dependence integer, post integer) RETURNS integer AS $$
BEGIN
	INSERT INTO regman.rel_teamDependencePosts (dependenceId, postId) VALUES (dependence, post) ON CONFLICT DO NOTHING;
	RETURN dependence;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION regman.remove_teamDependencePost(sessionId integer, dependence integer, post integer) RETURNS integer AS $$
BEGIN
	DELETE FROM regman.rel_teamDependencePosts WHERE dependenceId = dependence AND postId = post;
	RETURN dependence;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION regman.add_teamDependenceTeam(sessionId integer, dependence integer, team integer) RETURNS integer AS $$
BEGIN
	INSERT INTO regman.rel_teamDependenceTeams (dependenceId, teamId) VALUES (dependence, team) ON CONFLICT DO NOTHING;
	RETURN dependence;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION regman.remove_teamDependenceTeam(sessionId integer, dependence integer, team integer) RETURNS integer AS $$
BEGIN
	DELETE FROM regman.rel_teamDependenceTeams WHERE dependenceId = dependence AND teamId = team;
	RETURN dependence;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION regman.add_transportAlternativeTravelCenter(sessionId integer, alternative integer, center integer) RETURNS integer AS $$
BEGIN
	INSERT INTO regman.rel_transportAlternativeTravelCenters (transportAlternativeId, travelCenterId) VALUES (alternative, center) ON CONFLICT DO NOTHING;
	RETURN alternative;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION regman.remove_transportAlternativeTravelCenter(sessionId integer, alternative integer, center integer) RETURNS integer AS $$
BEGIN
	DELETE FROM regman.rel_transportAlternativeTravelCenters WHERE transportAlternativeId = alternative AND travelCenterId = center;
	RETURN alternative;
END;
$$ LANGUAGE plpgsql;

-- direction is 'arrival' or 'departure'.
CREATE OR REPLACE FUNCTION regman.add_transportAlternativeEditionDay(sessionId integer, alternative integer, editionDay integer, travelDirection text) RETURNS integer AS $$
BEGIN
	INSERT INTO regman.rel_transportAlternativeEditionDays (transportAlternativeId, editionDayId, direction) VALUES (alternative, editionDay, travelDirection) ON CONFLICT DO NOTHING;
	RETURN alternative;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION regman.remove_transportAlternativeEditionDay(sessionId integer, alternative integer, editionDay integer, travelDirection text) RETURNS integer AS $$
BEGIN
	DELETE FROM regman.rel_transportAlternativeEditionDays WHERE transportAlternativeId = alternative AND editionDayId = editionDay AND direction = travelDirection;
	RETURN alternative;
END;
$$ LANGUAGE plpgsql;
