-- Messages and their tags, the address book, the blacklist and short urls.

CREATE OR REPLACE FUNCTION public.tag_message(sessionId integer, message integer, entity integer, reason text) RETURNS integer AS $$
BEGIN
	INSERT INTO public.rel_messagesTags (messageId, entityId, tagreason) VALUES (message, entity, COALESCE(reason, ''))
		ON CONFLICT (messageId, entityId) DO UPDATE SET tagreason = EXCLUDED.tagreason;
	RETURN message;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION public.tag_message(sessionId integer, message integer, entity integer) RETURNS integer AS $$
BEGIN
	INSERT INTO public.rel_messagesTags (messageId, entityId) VALUES (message, entity) ON CONFLICT DO NOTHING;
	RETURN message;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION public.untag_message(sessionId integer, message integer, entity integer) RETURNS integer AS $$
BEGIN
	DELETE FROM public.rel_messagesTags WHERE messageId = message AND entityId = entity;
	RETURN message;
END;
$$ LANGUAGE plpgsql;

-- A reply carries the tags of the message it answers.
CREATE OR REPLACE FUNCTION public.clone_messageTags(sessionId integer, fromMessage integer, toMessage integer) RETURNS integer AS $$
BEGIN
	INSERT INTO public.rel_messagesTags (messageId, entityId, tagreason)
		SELECT toMessage, entityId, tagreason FROM public.rel_messagesTags WHERE messageId = fromMessage ON CONFLICT DO NOTHING;
	RETURN toMessage;
END;
$$ LANGUAGE plpgsql;

-- Per post of the form: received messages tagged with the post, by what they concern, and how many are unread.
CREATE OR REPLACE FUNCTION public.countPostMessages(form integer) RETURNS SETOF record AS $$
BEGIN
	RETURN QUERY SELECT p.id,
			count(*) FILTER (WHERE ',' || m.concerns || ',' LIKE '%,Lodging,%')::integer,
			count(*) FILTER (WHERE ',' || m.concerns || ',' LIKE '%,Food,%')::integer,
			count(*) FILTER (WHERE ',' || m.concerns || ',' LIKE '%,Lot,%')::integer,
			count(*) FILTER (WHERE ',' || m.concerns || ',' LIKE '%,Scheduling,%')::integer,
			count(*) FILTER (WHERE ',' || m.concerns || ',' LIKE '%,Economy,%')::integer,
			count(*) FILTER (WHERE ',' || m.concerns || ',' LIKE '%,Other,%')::integer,
			count(*)::integer,
			count(*) FILTER (WHERE m.isReadByReceiver IS DISTINCT FROM 1)::integer
		FROM regman.posts AS p, public.rel_messagesTags AS mt, public.messages AS m
		WHERE p.formId = form AND mt.entityId = p.id AND m.id = mt.messageId AND m.state = 'RECEIVED'
		GROUP BY p.id;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION public.addressBook_add(sessionId integer, cup integer, club text, personName text, personEmail text, language integer, cats text[], edition integer, imported bigint) RETURNS integer AS $$
BEGIN
	INSERT INTO public.addressBook (cupId, clubName, name, email, languageId, categories, importedInEditionId, importedDate)
		VALUES (cup, club, personName, personEmail, language, array_remove(cats, NULL), edition, imported)
		ON CONFLICT (cupId, email) DO UPDATE SET clubName = EXCLUDED.clubName, name = EXCLUDED.name, languageId = EXCLUDED.languageId,
			categories = EXCLUDED.categories, importedInEditionId = EXCLUDED.importedInEditionId, importedDate = EXCLUDED.importedDate;
	RETURN cup;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION public.blacklist(sessionId integer, cup integer, address text) RETURNS integer AS $$
BEGIN
	INSERT INTO public.blacklisted (cupId, email) VALUES (cup, address) ON CONFLICT DO NOTHING;
	RETURN cup;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION public.addshorturl(sessionId integer, shortCode text, longUrl text) RETURNS text AS $$
BEGIN
	INSERT INTO public.shorturls (code, url) VALUES (shortCode, longUrl) ON CONFLICT (code) DO UPDATE SET url = EXCLUDED.url;
	RETURN shortCode;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION public.lookupAndVisitShortUrl(sessionId integer, shortCode text) RETURNS text AS $$
DECLARE
	longUrl text;
BEGIN
	UPDATE public.shorturls SET visits = visits + 1 WHERE code = shortCode RETURNING url INTO longUrl;
	RETURN longUrl;
END;
$$ LANGUAGE plpgsql;

-- The longest prefix that all the values share (for example of invoice references), '' when none.
CREATE OR REPLACE FUNCTION public.shortest_prefix_step(prefix text, value text) RETURNS text AS $$
DECLARE
	n integer := 0;
BEGIN
	IF value IS NULL THEN
		RETURN prefix;
	ELSIF prefix IS NULL THEN
		RETURN value;
	END IF;
	WHILE n < least(length(prefix), length(value)) AND substr(prefix, n + 1, 1) = substr(value, n + 1, 1) LOOP
		n := n + 1;
	END LOOP;
	RETURN substr(prefix, 1, n);
END;
$$ LANGUAGE plpgsql IMMUTABLE;

CREATE OR REPLACE FUNCTION public.shortest_prefix_final(prefix text) RETURNS text AS $$
	SELECT COALESCE(prefix, '');
$$ LANGUAGE sql IMMUTABLE;

CREATE OR REPLACE AGGREGATE public.shortest_prefix(text) (SFUNC = public.shortest_prefix_step, STYPE = text, FINALFUNC = public.shortest_prefix_final);
