-- Generic entity writes. A value arrives as the text of an SQL expression: 5, 'text', $$text$$ or NULL.

CREATE OR REPLACE FUNCTION public.update_entities(sessionId integer, tableName text, columnName text, value text, entityId integer) RETURNS integer AS $$
BEGIN
	EXECUTE 'UPDATE ' || tableName || ' SET ' || columnName || ' = ' || COALESCE(value, 'NULL') || ' WHERE id = ' || entityId;
	RETURN entityId;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION public.update_entities_array(sessionId integer, tableName text, columnNames text[], vals text[], entityId integer) RETURNS integer AS $$
DECLARE
	sets text := '';
BEGIN
	IF array_length(columnNames, 1) IS NULL THEN
		RETURN entityId;
	END IF;
	FOR i IN 1 .. array_length(columnNames, 1) LOOP
		IF i > 1 THEN
			sets := sets || ', ';
		END IF;
		sets := sets || columnNames[i] || ' = ' || COALESCE(vals[i], 'NULL');
	END LOOP;
	EXECUTE 'UPDATE ' || tableName || ' SET ' || sets || ' WHERE id = ' || entityId;
	RETURN entityId;
END;
$$ LANGUAGE plpgsql;

-- Child rows go with the entity through their foreign keys (ON DELETE CASCADE).
CREATE OR REPLACE FUNCTION public.delete_entities(sessionId integer, entityId integer) RETURNS integer AS $$
BEGIN
	DELETE FROM public.entities WHERE id = entityId;
	RETURN entityId;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION public.update_settings(sessionId integer, settingName text, settingValue text, entity integer) RETURNS integer AS $$
BEGIN
	INSERT INTO public.settings (entityId, name, value) VALUES (entity, settingName, settingValue)
		ON CONFLICT (entityId, name) DO UPDATE SET value = EXCLUDED.value;
	RETURN entity;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION public.addEntityTag(sessionId integer, entity integer, tag text) RETURNS integer AS $$
BEGIN
	INSERT INTO public.searchTags (entityId, value) VALUES (entity, tag) ON CONFLICT DO NOTHING;
	RETURN entity;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION public.removeEntityTag(sessionId integer, entity integer, tag text) RETURNS integer AS $$
BEGIN
	DELETE FROM public.searchTags WHERE entityId = entity AND value = tag;
	RETURN entity;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION public.insert_addressDetails(sessionId integer, entity integer, field text, value text) RETURNS integer AS $$
BEGIN
	INSERT INTO public.addresses (entityId) VALUES (entity) ON CONFLICT DO NOTHING;
	EXECUTE 'UPDATE public.addresses SET ' || quote_ident(lower(field)) || ' = ' || quote_nullable(value) || ' WHERE entityId = ' || entity;
	RETURN entity;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION public.insert_entityDescription(sessionId integer, cup integer, entity integer, ctx text, language integer, descr text) RETURNS integer AS $$
BEGIN
	INSERT INTO public.rel_entityDescriptions (cupId, entityId, context, languageId, description) VALUES (cup, entity, ctx, language, descr)
		ON CONFLICT (cupId, entityId, context, languageId) DO UPDATE SET description = EXCLUDED.description;
	RETURN entity;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION public.delete_entityDescription(sessionId integer, cup integer, entity integer, ctx text, language integer) RETURNS integer AS $$
BEGIN
	DELETE FROM public.rel_entityDescriptions WHERE cupId = cup AND entityId = entity AND context = ctx AND languageId = language;
	RETURN entity;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION public.clone_entityDescriptions(sessionId integer, cup integer, fromEntity integer, toEntity integer) RETURNS integer AS $$
BEGIN
	INSERT INTO public.rel_entityDescriptions (cupId, entityId, context, languageId, description)
		SELECT cupId, toEntity, context, languageId, description FROM public.rel_entityDescriptions WHERE cupId = cup AND entityId = fromEntity
		ON CONFLICT (cupId, entityId, context, languageId) DO UPDATE SET description = EXCLUDED.description;
	RETURN toEntity;
END;
$$ LANGUAGE plpgsql;

-- Copies each description of the cup that has a text in fromLanguage but none in toLanguage.
CREATE OR REPLACE FUNCTION public.ensureCupLanguage_entityDescriptions(sessionId integer, cup integer, fromLanguage integer, toLanguage integer) RETURNS integer AS $$
BEGIN
	INSERT INTO public.rel_entityDescriptions (cupId, entityId, context, languageId, description)
		SELECT cupId, entityId, context, toLanguage, description FROM public.rel_entityDescriptions WHERE cupId = cup AND languageId = fromLanguage
		ON CONFLICT DO NOTHING;
	RETURN cup;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION public.insert_sponsoredEntity(sessionId integer, sponsor integer, entity integer) RETURNS integer AS $$
BEGIN
	INSERT INTO public.rel_sponsoredEntities (sponsorId, entityId, rank)
		VALUES (sponsor, entity, (SELECT COALESCE(max(rank), 0) + 1 FROM public.rel_sponsoredEntities WHERE entityId = entity))
		ON CONFLICT DO NOTHING;
	RETURN sponsor;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION public.delete_sponsoredEntity(sessionId integer, sponsor integer, entity integer) RETURNS integer AS $$
BEGIN
	DELETE FROM public.rel_sponsoredEntities WHERE sponsorId = sponsor AND entityId = entity;
	RETURN sponsor;
END;
$$ LANGUAGE plpgsql;
