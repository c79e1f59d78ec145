-- The reference rows that the code looks up by a fixed code, name or id, made once:
-- LanguageImpl.svenska()/english() and the languages of the translation dialog, CurrencyImpl.sek()/nok(),
-- the nations looked up by code and the nation Language.getNation() gives each language, the sports
-- SportImpl.byAlphaName() is asked for, the accounts CupBuilder makes admins of every cup (no password),
-- the sizes and surfaces an arena is given, ColorImpl.getStandardColor(), and the rows read by a fixed id:
-- SizeImpl.getSoccerSizes(), ColorImpl.getAntiColor(), Update.getCurrentVersion() and ApiConsumerImpl.getSportswik().
DO $$
BEGIN
	IF EXISTS (SELECT 1 FROM public.languages) THEN
		RETURN;
	END IF;
	INSERT INTO public.entities (id, class) VALUES (250, 62), (251, 61), (1337148, 148), (2927627, 164), (10226204, 218), (12061181, 213),
		(271, 75), (272, 75), (20918223, 1), (11377471, 222);
	INSERT INTO public.capabilities (id, class, feature) VALUES (250, 62, 'Size'), (251, 61, 'Size'), (1337148, 148, 'Size'), (2927627, 164, 'Size'),
		(10226204, 218, 'Size'), (12061181, 213, 'Size');
	INSERT INTO public.colors (id, class, name, red, green, blue, antiRed, antiGreen, antiBlue) VALUES (271, 75, 'black', 0, 0, 0, 255, 255, 255),
		(272, 75, 'white', 255, 255, 255, 0, 0, 0);
	INSERT INTO public.versions (id, class, name) VALUES (20918223, 1, '1.0');
	INSERT INTO web.apiConsumers (id, class, name) VALUES (11377471, 222, 'Sportswik');
	-- every other entity is numbered after the fixed ids
	PERFORM setval('public.entitySeq', 20918223);

	INSERT INTO public.colors (id, class, name, red, green, blue, antiRed, antiGreen, antiBlue) VALUES (public.entitiesCreate(0, 75), 75, 'blue', 0, 0, 255, 255, 255, 255);
	PERFORM public.capabilitiesCreate(0, v.class, v.feature) FROM (VALUES (59, 'Size'), (60, 'Size'), (63, 'Size'), (175, 'Size'), (254, 'Size'),
		(64, 'Surface'), (65, 'Surface'), (66, 'Surface'), (67, 'Surface'), (68, 'Surface'), (150, 'Surface'), (214, 'Surface')) AS v (class, feature);
	PERFORM public.languagesCreate(0, 2, v.code, v.name) FROM (VALUES ('sv', 'Svenska'), ('en', 'English'), ('nb', 'Norsk'), ('da', 'Dansk'), ('de', 'Deutsch'),
		('fi', 'Suomi'), ('es', U&'Espa\00F1ol'), ('fr', U&'Fran\00E7ais'), ('zh', U&'\4E2D\6587')) AS v (code, name);
	PERFORM public.currenciesCreate(0, 134, v.code, v.name) FROM (VALUES ('SEK', 'Swedish krona'), ('NOK', 'Norwegian krone'), ('DKK', 'Danish krone'),
		('EUR', 'Euro'), ('GBP', 'Pound sterling')) AS v (code, name);
	PERFORM public.nationsCreate(0, 4, v.name, v.code, l.id, c.id)
		FROM (VALUES ('Sweden', 'se', 'sv', 'SEK'), ('Norway', 'no', 'nb', 'NOK'), ('Denmark', 'dk', 'da', 'DKK'), ('Finland', 'fi', 'fi', 'EUR'),
			('Germany', 'de', 'de', 'EUR'), ('Spain', 'es', 'es', 'EUR'), ('France', 'fr', 'fr', 'EUR'), ('United Kingdom', 'gb', 'en', 'GBP')) AS v (name, code, lang, curr),
			public.languages AS l, public.currencies AS c
		WHERE l.code = v.lang AND c.code = v.curr;
	INSERT INTO cm.sports (id, class, name, alphaName) SELECT public.entitiesCreate(0, 7), 7, v.name, v.alphaName
		FROM (VALUES ('Fotboll', 'Utefotboll'), ('Handboll', 'Handboll'), ('Innebandy', 'Innebandy'), ('Basket', 'Basket')) AS v (name, alphaName);
	PERFORM public.usersCreate(0, 3, v.email) FROM (VALUES ('admin1@cups.example'), ('admin2@cups.example'), ('admin3@cups.example')) AS v (email);
END;
$$;
