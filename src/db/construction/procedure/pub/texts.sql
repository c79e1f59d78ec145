-- Texts and their translations, static texts named by a key, and the translation log.

CREATE OR REPLACE FUNCTION public.newText(defaultLanguage integer) RETURNS integer AS $$
DECLARE
	textId integer;
BEGIN
	INSERT INTO public.texts (defaultLangId) VALUES (NULLIF(defaultLanguage, 0)) RETURNING id INTO textId;
	RETURN textId;
END;
$$ LANGUAGE plpgsql;

-- The text of a static key, created on first use.
CREATE OR REPLACE FUNCTION public.getStaticText(textName text, defaultLanguage integer) RETURNS integer AS $$
DECLARE
	staticId integer;
BEGIN
	SELECT textId INTO staticId FROM public.staticTexts WHERE name = textName;
	IF staticId IS NULL THEN
		staticId := public.newText(defaultLanguage);
		INSERT INTO public.staticTexts (name, textId) VALUES (textName, staticId);
	END IF;
	RETURN staticId;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION public.getStaticText_withCode(textName text, languageCode text) RETURNS integer AS $$
BEGIN
	RETURN public.getStaticText(textName, COALESCE((SELECT id FROM public.languages WHERE code = languageCode), 0));
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION public.deleteStaticText(textName text) RETURNS integer AS $$
DECLARE
	staticId integer;
BEGIN
	DELETE FROM public.staticTexts WHERE name = textName RETURNING textId INTO staticId;
	DELETE FROM public.texts WHERE id = staticId;
	RETURN staticId;
END;
$$ LANGUAGE plpgsql;

-- A static text with no translation in the language reads its default language's (the format texts of
-- FormatManager are written only in that), and with none there either reads back as its key (TextImpl.get,
-- FormatManager and NationImpl look for that); any other text without one reads NULL.
CREATE OR REPLACE FUNCTION public.read(forText integer, language integer) RETURNS text AS $$
	SELECT COALESCE((SELECT t.text FROM public.translations AS t WHERE t.textId = $1 AND t.languageId = $2),
		(SELECT t.text FROM public.staticTexts AS s, public.texts AS x, public.translations AS t
			WHERE s.textId = $1 AND x.id = $1 AND t.textId = $1 AND t.languageId = x.defaultLangId),
		(SELECT s.name FROM public.staticTexts AS s WHERE s.textId = $1));
$$ LANGUAGE sql;

CREATE OR REPLACE FUNCTION public.translate(forText integer, language integer, translation text) RETURNS integer AS $$
BEGIN
	INSERT INTO public.translations (textId, languageId, text, lastSavedTimestamp)
		VALUES (forText, language, translation, (EXTRACT(EPOCH FROM NOW()) * 1000)::bigint)
		ON CONFLICT (textId, languageId) DO UPDATE SET text = EXCLUDED.text, lastSavedTimestamp = EXCLUDED.lastSavedTimestamp;
	RETURN forText;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION public.removeTranslation(forText integer, language integer) RETURNS integer AS $$
BEGIN
	DELETE FROM public.translations WHERE textId = forText AND languageId = language;
	RETURN forText;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION public.logTranslation(textCode text, language integer, textId integer, translationText text, pageUrl text, exampleText text) RETURNS integer AS $$
BEGIN
	INSERT INTO public.translationsLog (code, languageId, translation, url, example, readCount, lastReadTimestamp)
		VALUES (textCode, language, translationText, pageUrl, exampleText, 1, (EXTRACT(EPOCH FROM NOW()) * 1000)::bigint)
		ON CONFLICT (code, languageId) DO UPDATE SET translation = EXCLUDED.translation, url = EXCLUDED.url, example = EXCLUDED.example,
			readCount = public.translationsLog.readCount + 1, lastReadTimestamp = EXCLUDED.lastReadTimestamp;
	RETURN textId;
END;
$$ LANGUAGE plpgsql;
