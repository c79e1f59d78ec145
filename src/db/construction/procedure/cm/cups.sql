-- Cups, editions, categories and rule templates: relations and settings.

CREATE OR REPLACE FUNCTION cm.add_cupLanguage(sessionId integer, cup integer, language integer) RETURNS integer AS $$
BEGIN
	INSERT INTO cm.rel_cupLanguages (cupId, languageId) VALUES (cup, language) ON CONFLICT DO NOTHING;
	RETURN cup;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION cm.remove_cupLanguage(sessionId integer, cup integer, language integer) RETURNS integer AS $$
BEGIN
	DELETE FROM cm.rel_cupLanguages WHERE cupId = cup AND languageId = language;
	RETURN cup;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION cm.add_cupCurrency(sessionId integer, cup integer, currency integer) RETURNS integer AS $$
BEGIN
	INSERT INTO cm.rel_cupCurrencies (cupId, currencyId) VALUES (cup, currency) ON CONFLICT DO NOTHING;
	RETURN cup;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION cm.remove_cupCurrency(sessionId integer, cup integer, currency integer) RETURNS integer AS $$
BEGIN
	DELETE FROM cm.rel_cupCurrencies WHERE cupId = cup AND currencyId = currency;
	RETURN cup;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION cm.update_cupCurrency(sessionId integer, cup integer, currency integer, isExplicit integer, rate double precision) RETURNS integer AS $$
BEGIN
	INSERT INTO cm.rel_cupCurrencies (cupId, currencyId, explicit, exchangeRate) VALUES (cup, currency, isExplicit, rate)
		ON CONFLICT (cupId, currencyId) DO UPDATE SET explicit = EXCLUDED.explicit, exchangeRate = EXCLUDED.exchangeRate;
	RETURN cup;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION cm.add_cupModule(sessionId integer, cup integer, moduleName text) RETURNS integer AS $$
BEGIN
	INSERT INTO cm.rel_cupModules (module, cupId) VALUES (moduleName, cup) ON CONFLICT DO NOTHING;
	RETURN cup;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION cm.remove_cupModule(sessionId integer, cup integer, moduleName text) RETURNS integer AS $$
BEGIN
	DELETE FROM cm.rel_cupModules WHERE module = moduleName AND cupId = cup;
	RETURN cup;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION cm.use_cupModule(sessionId integer, cup integer, moduleName text) RETURNS integer AS $$
BEGIN
	INSERT INTO cm.rel_cupModules (module, uses, cupId) VALUES (moduleName, 1, cup) ON CONFLICT (module, cupId) DO UPDATE SET uses = 1;
	RETURN cup;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION cm.dontUse_cupModule(sessionId integer, cup integer, moduleName text) RETURNS integer AS $$
BEGIN
	INSERT INTO cm.rel_cupModules (module, uses, cupId) VALUES (moduleName, 0, cup) ON CONFLICT (module, cupId) DO UPDATE SET uses = 0;
	RETURN cup;
END;
$$ LANGUAGE plpgsql;

-- A cup has one value per format name.
CREATE OR REPLACE FUNCTION cm.insert_format(sessionId integer, cup integer, formatName text, formatValue text) RETURNS integer AS $$
BEGIN
	DELETE FROM cm.formats WHERE cupId = cup AND name = formatName;
	INSERT INTO cm.formats (cupId, name, value) VALUES (cup, formatName, formatValue);
	RETURN cup;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION cm.addLimitedSubCup(sessionId integer, forUser integer, subCup integer) RETURNS integer AS $$
BEGIN
	INSERT INTO cm.rel_userSubCupLimitation (userId, subCupId) VALUES (forUser, subCup) ON CONFLICT DO NOTHING;
	RETURN subCup;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION cm.relate_editionSubcup(sessionId integer, edition integer, subCup integer) RETURNS integer AS $$
BEGIN
	INSERT INTO cm.rel_editionSubCUps (editionId, subCupId) VALUES (edition, subCup) ON CONFLICT DO NOTHING;
	RETURN edition;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION cm.update_Original(sessionId integer, edition integer, subCup integer, isOriginal integer) RETURNS integer AS $$
BEGIN
	UPDATE cm.rel_editionSubCUps SET original = isOriginal WHERE editionId = edition AND subCupId = subCup;
	RETURN edition;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION cm.relate_editionLocation(sessionId integer, edition integer, location integer) RETURNS integer AS $$
BEGIN
	INSERT INTO cm.rel_editionLocations (editionId, locationId) VALUES (edition, location) ON CONFLICT DO NOTHING;
	RETURN edition;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION cm.unuse_editionLocation(sessionId integer, edition integer, location integer) RETURNS integer AS $$
BEGIN
	DELETE FROM cm.rel_editionLocations WHERE editionId = edition AND locationId = location;
	RETURN edition;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION cm.tag_editionStatus(sessionId integer, edition integer, subCup integer, statusTag text, stage integer) RETURNS integer AS $$
BEGIN
	INSERT INTO cm.rel_editionSubcupStatusTags (editionId, subCupId, stageId, tag)
		SELECT edition, subCup, stage, statusTag WHERE NOT EXISTS (SELECT 1 FROM cm.rel_editionSubcupStatusTags
			WHERE editionId = edition AND subCupId = subCup AND stageId IS NOT DISTINCT FROM stage AND tag = statusTag);
	RETURN edition;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION cm.untag_editionStatus(sessionId integer, edition integer, subCup integer, statusTag text, stage integer) RETURNS integer AS $$
BEGIN
	DELETE FROM cm.rel_editionSubcupStatusTags WHERE editionId = edition AND subCupId = subCup AND stageId IS NOT DISTINCT FROM stage AND tag = statusTag;
	RETURN edition;
END;
$$ LANGUAGE plpgsql;

-- A new edition starts with the locations of the one before (the edition wizards copy the locations with it, and make
-- the sub cups and categories themselves).
CREATE OR REPLACE FUNCTION cm.cloneEditions(sessionId integer, fromEdition integer, toEdition integer) RETURNS integer AS $$
BEGIN
	INSERT INTO cm.rel_editionLocations (editionId, locationId)
		SELECT toEdition, locationId FROM cm.rel_editionLocations WHERE editionId = fromEdition ON CONFLICT DO NOTHING;
	RETURN toEdition;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION cm.planEditionErasure(sessionId integer, forUser integer, edition integer, erasedData text, planned bigint) RETURNS integer AS $$
BEGIN
	INSERT INTO cm.rel_editionErasures (editionId, data, userId, plannedAt) VALUES (edition, erasedData, forUser, planned)
		ON CONFLICT (editionId, data) DO UPDATE SET userId = EXCLUDED.userId, plannedAt = EXCLUDED.plannedAt, erasedAt = NULL;
	RETURN edition;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION cm.unplanEditionErasure(sessionId integer, edition integer, erasedData text) RETURNS integer AS $$
BEGIN
	DELETE FROM cm.rel_editionErasures WHERE editionId = edition AND data = erasedData;
	RETURN edition;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION cm.registerEditionErasure(sessionId integer, edition integer, erasedData text, erased bigint) RETURNS integer AS $$
BEGIN
	UPDATE cm.rel_editionErasures SET erasedAt = erased WHERE editionId = edition AND data = erasedData;
	RETURN edition;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION cm.setEditionApprovedChecklistItem(sessionId integer, edition integer, subCup integer, checklistName text, itemClassName text,
		isApproved smallint, byUser integer) RETURNS integer AS $$
BEGIN
	INSERT INTO cm.rel_editionApprovedChecklistItems (editionId, subCupId, checklist, itemClass, approved, approvedByUserId)
		VALUES (edition, subCup, checklistName, itemClassName, isApproved, byUser)
		ON CONFLICT (editionId, subCupId, checklist, itemClass) DO UPDATE SET approved = EXCLUDED.approved, approvedByUserId = EXCLUDED.approvedByUserId,
			approvedTime = (EXTRACT(EPOCH FROM NOW()) * 1000)::bigint;
	RETURN edition;
END;
$$ LANGUAGE plpgsql;

-- The settings of a category in an edition and sub cup (rel_editionCategories), one column at a time.
CREATE OR REPLACE FUNCTION cm.set_localCategory(category integer, subCup integer, edition integer, columnName text, value text) RETURNS integer AS $$
BEGIN
	INSERT INTO cm.rel_editionCategories (categoryId, subCupId, editionId) VALUES (category, subCup, edition) ON CONFLICT DO NOTHING;
	EXECUTE 'UPDATE cm.rel_editionCategories SET ' || quote_ident(columnName) || ' = ' || COALESCE(value, 'NULL')
		|| ' WHERE categoryId = ' || category || ' AND subCupId = ' || subCup || ' AND editionId = ' || edition;
	RETURN category;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION cm.update_localCategory_setRuleTemplate(sessionId integer, category integer, subCup integer, edition integer, ruleTemplate integer) RETURNS integer AS $$
	SELECT cm.set_localCategory(category, subCup, edition, 'ruletemplateid', ruleTemplate::text);
$$ LANGUAGE sql;

CREATE OR REPLACE FUNCTION cm.update_localCategory_setTeamLimit(sessionId integer, category integer, subCup integer, edition integer, teamLimit integer) RETURNS integer AS $$
	SELECT cm.set_localCategory(category, subCup, edition, 'teamlimit', teamLimit::text);
$$ LANGUAGE sql;

CREATE OR REPLACE FUNCTION cm.update_localCategory_setFull(sessionId integer, category integer, subCup integer, edition integer, isFull integer) RETURNS integer AS $$
	SELECT cm.set_localCategory(category, subCup, edition, 'full', isFull::text);
$$ LANGUAGE sql;

CREATE OR REPLACE FUNCTION cm.update_localCategory_setPrice(sessionId integer, category integer, subCup integer, edition integer, price double precision) RETURNS integer AS $$
	SELECT cm.set_localCategory(category, subCup, edition, 'price', price::text);
$$ LANGUAGE sql;

CREATE OR REPLACE FUNCTION cm.update_localCategory_setNoVatLimit(sessionId integer, category integer, subCup integer, edition integer, noVatLimit double precision) RETURNS integer AS $$
	SELECT cm.set_localCategory(category, subCup, edition, 'novatlimit', noVatLimit::text);
$$ LANGUAGE sql;

CREATE OR REPLACE FUNCTION cm.update_localCategory_setVatPercentage(sessionId integer, category integer, subCup integer, edition integer, vatPercentage integer) RETURNS integer AS $$
	SELECT cm.set_localCategory(category, subCup, edition, 'vatpercentage', vatPercentage::text);
$$ LANGUAGE sql;

CREATE OR REPLACE FUNCTION cm.update_localCategory_setLotCategoryId(sessionId integer, category integer, subCup integer, edition integer, lotCategory integer) RETURNS integer AS $$
	SELECT cm.set_localCategory(category, subCup, edition, 'lotcategoryid', lotCategory::text);
$$ LANGUAGE sql;

CREATE OR REPLACE FUNCTION cm.update_localCategory_setCategoryType(sessionId integer, category integer, subCup integer, edition integer, categoryType text) RETURNS integer AS $$
	SELECT cm.set_localCategory(category, subCup, edition, 'type', quote_literal(categoryType));
$$ LANGUAGE sql;

CREATE OR REPLACE FUNCTION cm.update_localCategory_setRegistrationSuffix(sessionId integer, category integer, subCup integer, edition integer, suffix text) RETURNS integer AS $$
	SELECT cm.set_localCategory(category, subCup, edition, 'registrationsuffix', quote_literal(suffix));
$$ LANGUAGE sql;

CREATE OR REPLACE FUNCTION cm.update_localCategory_publishLot(sessionId integer, category integer, subCup integer, edition integer, stages integer[]) RETURNS integer AS $$
	SELECT cm.set_localCategory(category, subCup, edition, 'publishedlotstages', quote_literal(stages::text));
$$ LANGUAGE sql;

CREATE OR REPLACE FUNCTION cm.update_localCategory_publishSchedule(sessionId integer, category integer, subCup integer, edition integer, stages integer[]) RETURNS integer AS $$
	SELECT cm.set_localCategory(category, subCup, edition, 'publishedschedulestages', quote_literal(stages::text));
$$ LANGUAGE sql;

CREATE OR REPLACE FUNCTION cm.unbind_localCategory(sessionId integer, category integer, subCup integer, edition integer) RETURNS integer AS $$
BEGIN
	DELETE FROM cm.rel_editionCategories WHERE categoryId = category AND subCupId = subCup AND editionId = edition;
	RETURN category;
END;
$$ LANGUAGE plpgsql;

-- A rule template or sport setting is one column, named by the setting; format is 'integer' or 'text'.
CREATE OR REPLACE FUNCTION cm.set_rulteTemplateSetting(sessionId integer, ruleTemplate integer, value text, setting text, format text) RETURNS integer AS $$
BEGIN
	EXECUTE 'UPDATE cm.ruleTemplates SET ' || quote_ident(lower(setting)) || ' = ' || quote_nullable(value) || '::' || format || ' WHERE id = ' || ruleTemplate;
	RETURN ruleTemplate;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION cm.clear_rulteTemplateSetting(sessionId integer, ruleTemplate integer, setting text) RETURNS integer AS $$
BEGIN
	EXECUTE 'UPDATE cm.ruleTemplates SET ' || quote_ident(lower(setting)) || ' = NULL WHERE id = ' || ruleTemplate;
	RETURN ruleTemplate;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION cm.set_sportsetting(sessionId integer, sport integer, value text, setting text, format text) RETURNS integer AS $$
BEGIN
	EXECUTE 'UPDATE cm.sports SET ' || quote_ident(lower(setting)) || ' = ' || quote_nullable(value) || '::' || format || ' WHERE id = ' || sport;
	RETURN sport;
END;
$$ LANGUAGE plpgsql;

-- A rule template asks for at most one capability per feature (arena size, surface, ...).
CREATE OR REPLACE FUNCTION cm.update_ruleTemplateCapabilities(sessionId integer, ruleTemplate integer, capability integer) RETURNS integer AS $$
BEGIN
	DELETE FROM cm.rel_ruletemplateCapabilities AS rc USING public.capabilities AS c, public.capabilities AS newc
		WHERE rc.ruleTemplateId = ruleTemplate AND c.id = rc.capabilityId AND newc.id = capability AND c.feature = newc.feature;
	INSERT INTO cm.rel_ruletemplateCapabilities (ruleTemplateId, capabilityId) VALUES (ruleTemplate, capability) ON CONFLICT DO NOTHING;
	RETURN ruleTemplate;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION cm.delete_ruleTemplateCapabilities(sessionId integer, ruleTemplate integer, capabilityFeature text) RETURNS integer AS $$
BEGIN
	DELETE FROM cm.rel_ruletemplateCapabilities AS rc USING public.capabilities AS c
		WHERE rc.ruleTemplateId = ruleTemplate AND c.id = rc.capabilityId AND c.feature = capabilityFeature;
	RETURN ruleTemplate;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION cm.insert_stageTransitions(sessionId integer, stage integer, targetStage integer, size integer, maxRank integer, kind text) RETURNS integer AS $$
BEGIN
	INSERT INTO cm.rel_stageTransitions (stageId, targetStageId, divisionSize, maxTeamRank, transitionType) VALUES (stage, targetStage, size, maxRank, kind);
	RETURN stage;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION cm.delete_stageTransitions(sessionId integer, stage integer, targetStage integer, size integer, maxRank integer, kind text) RETURNS integer AS $$
BEGIN
	DELETE FROM cm.rel_stageTransitions WHERE stageId = stage AND targetStageId = targetStage AND divisionSize = size AND maxTeamRank = maxRank AND transitionType = kind;
	RETURN stage;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION cm.insert_tabuTime(sessionId integer, edition integer, subCup integer, tabu bigint) RETURNS integer AS $$
BEGIN
	INSERT INTO cm.tabuTimes (editionId, subcupId, tabuTime) SELECT edition, subCup, tabu
		WHERE NOT EXISTS (SELECT 1 FROM cm.tabuTimes WHERE editionId = edition AND subcupId = subCup AND tabuTime = tabu);
	RETURN edition;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION cm.delete_tabuTime(sessionId integer, edition integer, subCup integer, tabu bigint) RETURNS integer AS $$
BEGIN
	DELETE FROM cm.tabuTimes WHERE editionId = edition AND subcupId = subCup AND tabuTime = tabu;
	RETURN edition;
END;
$$ LANGUAGE plpgsql;
