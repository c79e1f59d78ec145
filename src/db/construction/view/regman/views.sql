-- Views of registration posts by the form they belong to, with the values and related entities their callers read.

-- Every form with the edition and sub cup of the cup form at its root (without the name, which the post views have).
CREATE OR REPLACE VIEW regman.view_forms AS
	SELECT f.id, f.class, f.parentId, f.ancestorId, cf.editionId, cf.subCupId, cf.testMode
		FROM regman.entityView_forms AS f
		LEFT JOIN regman.cupForms AS cf ON cf.id = COALESCE(f.ancestorId, f.id);

-- A team post: its team once manifest, its category and team type, and its standby index.
CREATE OR REPLACE VIEW regman.view_teamPosts AS
	SELECT p.*,
			(SELECT entityId FROM regman.rel_entityPosts WHERE postId = p.id AND name = 'Team' LIMIT 1) AS teamId,
			(SELECT entityId FROM regman.rel_entityPosts WHERE postId = p.id AND name = 'TeamCategory' LIMIT 1) AS categoryId,
			regman.intValue(p.lastvalues -> 'TeamTypeId') AS teamTypeId,
			p.lastvalues -> 'StandbyIndex' AS standbyIndex, p.lastvalues -> 'TeamName' AS teamName, p.lastvalues -> 'Suffix' AS suffix
		FROM regman.entityView_posts AS p;

-- A club's registration post with its registration club.
CREATE OR REPLACE VIEW regman.view_regClubPosts AS
	SELECT p.*, rc.id AS registrationClubId, rc.name, rc.shortName, rc.contactName, rc.contactEmail, rc.contactPhone, rc.nationId,
			p.lastvalues -> 'OldContactEmail' AS oldContactEmail, p.lastvalues -> 'ImportId' AS importId, p.lastvalues -> 'ArrivalMethod' AS arrivalMethod, p.lastvalues -> 'ArrivalTime' AS arrivalTime,
			p.lastvalues -> 'DepartureMethod' AS departureMethod, p.lastvalues -> 'DepartureTime' AS departureTime
		FROM regman.entityView_posts AS p, club.registrationClubs AS rc
		WHERE rc.postId = p.id;

CREATE OR REPLACE VIEW regman.view_playerPosts AS
	SELECT p.*, p.lastvalues -> 'Name' AS name, p.lastvalues -> 'Email' AS email, p.lastvalues -> 'BirthDate' AS birthDate,
			p.lastvalues -> 'ShirtNr' AS shirtNr, p.lastvalues -> 'Height' AS height, p.lastvalues -> 'PassportNr' AS passportNr,
			p.lastvalues -> 'OverageStatus' AS overageStatus,
			(SELECT entityId FROM regman.rel_entityPosts WHERE postId = p.parentId AND name = 'Team' LIMIT 1) AS teamId
		FROM regman.entityView_posts AS p;

CREATE OR REPLACE VIEW regman.view_teamleaderPosts AS
	SELECT p.*, p.lastvalues -> 'Name' AS name, p.lastvalues -> 'Email' AS email, p.lastvalues -> 'Phone' AS phone, p.lastvalues -> 'Role' AS role,
			p.lastvalues -> 'OldEmail' AS oldEmail,
			(SELECT entityId FROM regman.rel_entityPosts WHERE postId = p.parentId AND name = 'Team' LIMIT 1) AS teamId
		FROM regman.entityView_posts AS p;

CREATE OR REPLACE VIEW regman.view_lodgingPosts AS
	SELECT p.*, regman.intValue(p.lastvalues -> 'Persons') AS persons,
			(SELECT entityId FROM regman.rel_entityPosts WHERE postId = p.id AND name = 'LodgingAlternative' LIMIT 1) AS lodgingAlternativeId
		FROM regman.entityView_posts AS p;

CREATE OR REPLACE VIEW regman.view_shoppingPosts AS
	SELECT p.*, regman.intValue(p.lastvalues -> 'Quantity') AS quantity,
			(SELECT entityId FROM regman.rel_entityPosts WHERE postId = p.id AND name = 'ShopProductVariant' LIMIT 1) AS productVariantId
		FROM regman.entityView_posts AS p;

CREATE OR REPLACE VIEW regman.view_lodgingExtraPosts AS
	SELECT p.*, regman.intValue(p.lastvalues -> 'Bookings') AS bookings,
			(SELECT entityId FROM regman.rel_entityPosts WHERE postId = p.id AND name = 'LodgingAlternativeExtra' LIMIT 1) AS lodgingAlternativeExtraId
		FROM regman.entityView_posts AS p;

CREATE OR REPLACE VIEW regman.view_individualSpecialFoodPosts AS
	SELECT p.*, p.lastvalues -> 'PersonName' AS personName, p.lastvalues -> 'Allergy' AS allergy,
			(SELECT entityId FROM regman.rel_entityPosts WHERE postId = p.id AND name = 'MealAlternative' LIMIT 1) AS mealAlternativeId
		FROM regman.entityView_posts AS p;

CREATE OR REPLACE VIEW regman.view_teamArrivalPosts AS
	SELECT p.*, p.lastvalues -> 'ArrivalIsActive' AS arrivalActive, p.lastvalues -> 'DepartureIsActive' AS departureActive,
			p.lastvalues -> 'ArrivalTime' AS arrivalTime, p.lastvalues -> 'DepartureTime' AS departureTime,
			p.lastvalues -> 'ArrivalMethod' AS arrivalMethod, p.lastvalues -> 'DepartureMethod' AS departureMethod
		FROM regman.entityView_posts AS p;

CREATE OR REPLACE VIEW regman.view_localRefereePosts AS
	SELECT p.*, p.lastvalues -> 'Name' AS name, p.lastvalues -> 'Email' AS email, p.lastvalues -> 'OldEmail' AS oldEmail,
			p.lastvalues -> 'Phone' AS phone, p.lastvalues -> 'RefereeRole' AS refereeRole
		FROM regman.entityView_posts AS p;
