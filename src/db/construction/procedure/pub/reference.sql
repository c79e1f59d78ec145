-- The reference rows that the code looks up by a fixed code, name or id, made once:
-- LanguageImpl.svenska()/english() and the languages of the translation dialog, CurrencyImpl.sek()/nok(),
-- the nations looked up by code and the nation Language.getNation() gives each language, the sports
-- SportImpl.byAlphaName() is asked for, the accounts CupBuilder makes admins of every cup (no password),
-- the sizes and surfaces an arena is given, ColorImpl.getStandardColor(), and the rows read by a fixed id:
-- SizeImpl.getSoccerSizes(), ColorImpl.getAntiColor(), Update.getCurrentVersion() and ApiConsumerImpl.getSportswik(),
-- and the system mails SystemMailManager looks up by the path of each SystemMailPath the code sends (plain English;
-- <'key'> are the variables of the mail's name, $key its data, rendered by Velocity), the static texts (sv, en) of the
-- password recovery mail, and the lodging types with the static texts of their names.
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
	-- the rules a new category copies from its sport: the sport's arena size (by size class), the lot settings, and the
	-- match rules that the draw, the scheduling and the results read (one meeting, rounds automatic, 20 minutes in two ordinary
	-- periods and a pause of 5, points for a win, a tie and a loss)
	UPDATE cm.sports AS s SET arenaSize = c.id, roundTemplate = 'Round', sortOrder = 'Ranking', dealer = 'Spread', winBy = 'goals',
		vscount = 1, roundCount = 0, matchLength = '20', periodcount = 2, periodTypes = 'period,period', pauseLength = 5,
		pointsWin = 3, pointsTie = 1, pointsLoss = 0
		FROM (VALUES ('Utefotboll', 61), ('Handboll', 60), ('Innebandy', 175), ('Basket', 59)) AS v (alphaName, class), public.capabilities AS c
		WHERE s.alphaName = v.alphaName AND c.class = v.class;
	PERFORM public.usersCreate(0, 3, v.email) FROM (VALUES ('admin1@cups.example'), ('admin2@cups.example'), ('admin3@cups.example')) AS v (email);
	INSERT INTO public.systemMails (id, class, name, subject, content, variables) SELECT public.entitiesCreate(0, 221), 221, v.name, v.subject, v.content, '{}'
		FROM (VALUES
		($m$general.AdminWelcome$m$, $m$Welcome as administrator of <'cup.name'>$m$, $m$Hello <'receiver.name'>,
you are now an administrator of <'cup.name'>. Log in with <'user.email'> and the password <'password'>.$m$),
		($m$general.TosMail$m$, $m$Terms of service for <'organizer.name'>$m$, $m$Hello <'contact.name'>,
please read and accept the terms of service: <'tosUrl'>$m$),
		($m$general.PasswordRecovery$m$, $m$A new password for <'cup.name'>$m$, $m$Hello <'receiver.name'>,
choose a new password here: <'recoveryUrl'>$m$),
		($m$general.ReceivedMessage$m$, $m$<'cup.name'>: a new message$m$, $m$Subject: $message.subject
$message.body$m$),
		($m$general.NewEditionStandardMail$m$, $m$<'cup.name'> <'edition.name'> is set up$m$, $m$Hello <'receiver.name'>,
<'cup.name'> <'edition.name'> is set up. Its website: <'websiteUrl'>$m$),
		($m$general.NewCupStandardMail$m$, $m$<'cup.name'> is set up$m$, $m$Hello <'receiver.name'>,
<'cup.name'> is set up. Its website: <'websiteUrl'>$m$),
		($m$invoice.Invoice$m$, $m$Invoice <'invoice.nr'> from <'cup.name'>$m$, $m$Invoice <'invoice.nr'>: <'invoice.amount'>, due <'invoice.dueDate'>.
$!invoiceTable
#if($payUrl)Pay by card: $payUrl#end$m$),
		($m$invoice.CancelledInvoice$m$, $m$Invoice <'invoice.nr'> from <'cup.name'> is cancelled$m$, $m$Invoice <'invoice.nr'> is cancelled.
$!invoiceTable$m$),
		($m$invoice.InvoiceAdjusted$m$, $m$Invoice <'invoice.nr'> from <'cup.name'> is changed$m$, $m$Invoice <'invoice.nr'> is changed: <'invoice.amount'>, due <'invoice.dueDate'>.
$!invoiceTable$m$),
		($m$invoice.InvoiceReminder$m$, $m$Reminder: invoice <'invoice.nr'> from <'cup.name'>$m$, $m$Invoice <'invoice.nr'> of <'invoice.amount'> was due <'invoice.dueDate'>.
$!invoiceTable$m$),
		($m$invoice.InvoicePreminder$m$, $m$Invoice <'invoice.nr'> from <'cup.name'> is due soon$m$, $m$Invoice <'invoice.nr'> of <'invoice.amount'> is due <'invoice.dueDate'>.
$!invoiceTable$m$),
		($m$invoice.InvoicesSummary$m$, $m$Invoices$m$, $m$#foreach($i in $invoices)Invoice $i.invoiceNr: $i.amount, due $i.dueDate
#{end}<'paid'> of <'total'> <'currency'> paid, <'remainder'> <'currency'> left to pay.$m$),
		($m$registration.StandardPostWrapper$m$, $m$Your registration to <'cup.name'>$m$, $m$Hello <'receiver.name'>,
thank you for registering <'club.name'> to <'cup.name'> <'edition.name'>.
#foreach($team in $teams)$team.name
#end
Your registration: <'editUrl'>
Log in with <'user.email'> and the password <'password'>.$m$),
		($m$registration.LeaguePostWrapper$m$, $m$Your registration to <'cup.name'>$m$, $m$Hello <'receiver.name'>,
thank you for registering <'club.name'> to <'cup.name'> <'edition.name'>.
#foreach($team in $teams)$team.name
#end
Your registration: <'editUrl'>
Log in with <'user.email'> and the password <'password'>.$m$),
		($m$registration.TeamsApproved$m$, $m$Your teams in <'cup.name'> are approved$m$, $m$<'approvedCount'> of the <'teamCount'> teams of <'club.name'> are approved: <'teams'>$m$),
		($m$registration.TeamsOnStandby$m$, $m$Your teams in <'cup.name'> are on the waiting list$m$, $m$<'standbyCount'> of the <'teamCount'> teams of <'club.name'> are on the waiting list: <'teams'>$m$),
		($m$registration.PaymentRegistered$m$, $m$Payment registered - <'cup.name'>$m$, $m$We have registered your payment of <'amount'> <'currency'>: <'paid'> of <'total'> <'currency'> are paid.
<'economyUrl'>$m$),
		($m$registration.InvoicePaymentRegistered$m$, $m$Payment registered - <'cup.name'>$m$, $m$We have registered your payment of <'amount'> <'currency'>: <'paid'> of <'total'> <'currency'> are paid.
<'economyUrl'>$m$),
		($m$registration.EnterPlayers$m$, $m$Enter your players - <'cup.name'>$m$, $m$Enter the players of your teams in <'cup.name'>: <'playersUrl'>$m$),
		($m$registration.ExternalEconomy$m$, $m$Pay your registration - <'cup.name'>$m$, $m$Pay your registration to <'cup.name'> here: <'externalEconomyUrl'>$m$),
		($m$registration.Checkin$m$, $m$Check in to <'cup.name'>$m$, $m$Check in your teams here: <'url'>$m$),
		($m$registration.TeamScheduling$m$, $m$Your match wishes - <'cup.name'>$m$, $m$Tell us your wishes for the schedule of your teams here: <'teamSchedulingUrl'>$m$),
		($m$teamleader.Assigned$m$, $m$You are team leader in <'cup.name'>$m$, $m$Hello <'inferredName'>,
you are team leader of <'teams'> of <'club.name'>. Log in here: <'loginurl'>$m$)) AS v (name, subject, content);
	-- the static texts of the password recovery mail (RecoverPassword), with its variables <'user.email'> and <'password'>
	WITH v AS (SELECT nextval('public.texts_id_seq')::integer AS id, v.* FROM (VALUES ('RecoverMail_Subject', 'Your new password', U&'Ditt nya l\00F6senord'),
			('RecoverMail_Body', 'Hello <''user.email''>, you asked for a new password. Your new password is <''password''>',
				U&'Hej <''user.email''>, du bad om ett nytt l\00F6senord. Ditt nya l\00F6senord \00E4r <''password''>')) AS v (name, en, sv)),
		t AS (INSERT INTO public.texts (id, defaultLangId) SELECT v.id, l.id FROM v, public.languages AS l WHERE l.code = 'en'),
		s AS (INSERT INTO public.staticTexts (name, textId) SELECT v.name, v.id FROM v)
	INSERT INTO public.translations (textId, languageId, text) SELECT v.id, l.id, CASE l.code WHEN 'sv' THEN v.sv ELSE v.en END
		FROM v, public.languages AS l WHERE l.code IN ('sv', 'en');
	-- the lodging types the code tells apart by name (LodgingTypeImpl.isSchool() and the others, "Mat" and "Extra" in the
	-- lodging part and the restaurants' meal table), with the static texts of their names ("LodgingType-" + name, sv and en)
	PERFORM lodging.lodgingTypesCreate(0, 49, v.name) FROM (VALUES ('Skola'), ('Hotell'), ('Vandrarhem'), ('Stugby'), ('Camping'), ('Mat'), ('Extra')) AS v (name);
	WITH v AS (SELECT nextval('public.texts_id_seq')::integer AS id, v.* FROM (VALUES ('Skola', 'School'), ('Hotell', 'Hotel'), ('Vandrarhem', 'Hostel'),
			('Stugby', 'Cabins'), ('Camping', 'Camping'), ('Mat', 'Food'), ('Extra', 'Extra')) AS v (sv, en)),
		t AS (INSERT INTO public.texts (id, defaultLangId) SELECT v.id, l.id FROM v, public.languages AS l WHERE l.code = 'en'),
		s AS (INSERT INTO public.staticTexts (name, textId) SELECT 'LodgingType-' || v.sv, v.id FROM v)
	INSERT INTO public.translations (textId, languageId, text) SELECT v.id, l.id, CASE l.code WHEN 'sv' THEN v.sv ELSE v.en END
		FROM v, public.languages AS l WHERE l.code IN ('sv', 'en');
END;
$$;
