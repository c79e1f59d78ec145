-- Websites, files, apps and API consumers.

-- The content of a page in the language, else the page's first content.
CREATE OR REPLACE FUNCTION web.getUsableContent(page integer, language integer) RETURNS integer AS $$
	SELECT id FROM web.pageContents WHERE pageId = $1 ORDER BY (languageId = $2) DESC, hidden, id LIMIT 1;
$$ LANGUAGE sql STABLE;

-- A page of no website (Gallery.createAlbum for a cup without one): the generated create, with no site.
CREATE OR REPLACE FUNCTION web.pagesCreate(sessionId integer, class integer) RETURNS integer AS $$
BEGIN
	RETURN web.pagesCreate(sessionId, class, NULL::integer);
END;
$$ LANGUAGE plpgsql;

-- A file uploaded to an edition (UploadFileService, WebImageUtil, the apps): the generated create, then its edition.
CREATE OR REPLACE FUNCTION web.webFilesCreate(sessionId integer, class integer, cup integer, edition integer, name text, fromIp text, uploadedAt bigint, uploader integer) RETURNS integer AS $$
DECLARE
	file integer;
BEGIN
	file := web.webFilesCreate(sessionId, class, cup, name, fromIp, uploadedAt, uploader);
	UPDATE web.webFiles SET editionId = edition WHERE id = file;
	RETURN file;
END;
$$ LANGUAGE plpgsql;

-- Moves the menu items of a site under one parent, from a rank on, by delta ranks.
CREATE OR REPLACE FUNCTION web.shiftMenuItems(sessionId integer, site integer, parent integer, pivotRank integer, delta integer) RETURNS integer AS $$
BEGIN
	UPDATE web.menuItems SET menuRank = menuRank + delta WHERE siteId = site AND parentId IS NOT DISTINCT FROM parent AND menuRank >= pivotRank;
	RETURN site;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION web.attachFile(sessionId integer, content integer, file integer) RETURNS integer AS $$
BEGIN
	INSERT INTO web.rel_attachedFiles (pageContentId, fileId) VALUES (content, file) ON CONFLICT DO NOTHING;
	RETURN file;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION web.tagFile(sessionId integer, file integer, context integer) RETURNS integer AS $$
BEGIN
	INSERT INTO web.rel_fileTags (fileId, contextId) VALUES (file, context) ON CONFLICT DO NOTHING;
	RETURN file;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION web.untagFile(sessionId integer, file integer, context integer) RETURNS integer AS $$
BEGIN
	DELETE FROM web.rel_fileTags WHERE fileId = file AND contextId = context;
	RETURN file;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION web.set_domainSecret(sessionId integer, forDomain text, fbApikey text, fbSecret text, mapsApikey text) RETURNS text AS $$
BEGIN
	INSERT INTO web.domainSecrets (domain, fb_apikey, fb_secret, maps_apikey) VALUES (forDomain, fbApikey, fbSecret, mapsApikey)
		ON CONFLICT (domain) DO UPDATE SET fb_apikey = EXCLUDED.fb_apikey, fb_secret = EXCLUDED.fb_secret, maps_apikey = EXCLUDED.maps_apikey;
	RETURN forDomain;
END;
$$ LANGUAGE plpgsql;

-- A NULL url removes the feed.
CREATE OR REPLACE FUNCTION web.set_rssFeed(sessionId integer, cup integer, language integer, feedUrl text) RETURNS integer AS $$
BEGIN
	IF feedUrl IS NULL THEN
		DELETE FROM web.rssFeeds WHERE cupId = cup AND languageId = language;
	ELSE
		INSERT INTO web.rssFeeds (cupId, languageId, url) VALUES (cup, language, feedUrl) ON CONFLICT (cupId, languageId) DO UPDATE SET url = EXCLUDED.url;
	END IF;
	RETURN cup;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION web.insert_pusherQueue(sessionId integer, pusherChannel text, pusherEvent text, pusherMessage text) RETURNS integer AS $$
BEGIN
	INSERT INTO web.pusherQueue (channel, eventName, message) VALUES (pusherChannel, pusherEvent, pusherMessage);
	RETURN 1;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION web.add_facebookNameCache(sessionId integer, facebookUid text, facebookName text) RETURNS text AS $$
BEGIN
	INSERT INTO web.facebookNameCache (uid, name) VALUES (facebookUid, facebookName) ON CONFLICT (uid) DO UPDATE SET name = EXCLUDED.name;
	RETURN facebookUid;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION web.setPayexTransactionInvoices(sessionId integer, tx integer, invoices integer[]) RETURNS integer AS $$
BEGIN
	DELETE FROM web.rel_payexTransactions_invoices WHERE payexTransactionId = tx;
	INSERT INTO web.rel_payexTransactions_invoices (payexTransactionId, invoiceId) SELECT DISTINCT tx, i FROM unnest(invoices) AS i WHERE i IS NOT NULL;
	RETURN tx;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION web.setPayexTransactionPayments(sessionId integer, tx integer, payments integer[]) RETURNS integer AS $$
BEGIN
	DELETE FROM web.rel_payexTransactions_payments WHERE payexTransactionId = tx;
	INSERT INTO web.rel_payexTransactions_payments (payexTransactionId, paymentId) SELECT DISTINCT tx, p FROM unnest(payments) AS p WHERE p IS NOT NULL;
	RETURN tx;
END;
$$ LANGUAGE plpgsql;

-- Changes that API consumers are told about; the poller removes each when it is sent.
CREATE OR REPLACE FUNCTION web.handle_apiChange(sessionId integer, entity integer, entityClass integer, edition integer) RETURNS integer AS $$
DECLARE
	changeId integer;
BEGIN
	DELETE FROM web.apiChanges WHERE entityId = entity;
	INSERT INTO web.apiChanges (entityId, class, editionId, created) VALUES (entity, entityClass, edition, (EXTRACT(EPOCH FROM NOW()) * 1000)::bigint)
		RETURNING id INTO changeId;
	RETURN changeId;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION web.remove_apiChange(sessionId integer, change integer) RETURNS integer AS $$
BEGIN
	DELETE FROM web.apiChanges WHERE id = change;
	RETURN change;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION web.add_apiConsumerCup(sessionId integer, consumer integer, cup integer) RETURNS integer AS $$
BEGIN
	INSERT INTO web.rel_apiConsumerCups (apiConsumerId, cupId) VALUES (consumer, cup) ON CONFLICT DO NOTHING;
	RETURN consumer;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION web.remove_apiConsumerCup(sessionId integer, consumer integer, cup integer) RETURNS integer AS $$
BEGIN
	DELETE FROM web.rel_apiConsumerCups WHERE apiConsumerId = consumer AND cupId = cup;
	RETURN consumer;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION web.add_apiConsumerEdition(sessionId integer, consumer integer, edition integer) RETURNS integer AS $$
BEGIN
	INSERT INTO web.rel_apiConsumerEditions (apiConsumerId, editionId) VALUES (consumer, edition) ON CONFLICT DO NOTHING;
	RETURN consumer;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION web.remove_apiConsumerEdition(sessionId integer, consumer integer, edition integer) RETURNS integer AS $$
BEGIN
	DELETE FROM web.rel_apiConsumerEditions WHERE apiConsumerId = consumer AND editionId = edition;
	RETURN consumer;
END;
$$ LANGUAGE plpgsql;

-- created is the time the edition was made known to the consumer, 0 until then.
CREATE OR REPLACE FUNCTION web.set_apiConsumerEditionCreated(sessionId integer, consumer integer, edition integer) RETURNS integer AS $$
BEGIN
	UPDATE web.rel_apiConsumerEditions SET created = (EXTRACT(EPOCH FROM NOW()) * 1000)::bigint WHERE apiConsumerId = consumer AND editionId = edition;
	RETURN consumer;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION web.unset_apiConsumerEditionCreated(sessionId integer, consumer integer, edition integer) RETURNS integer AS $$
BEGIN
	UPDATE web.rel_apiConsumerEditions SET created = 0 WHERE apiConsumerId = consumer AND editionId = edition;
	RETURN consumer;
END;
$$ LANGUAGE plpgsql;

-- App devices, installs and users.

CREATE OR REPLACE FUNCTION web.set_intendedLiveMatchId(sessionId integer, device text, forMatch integer) RETURNS integer AS $$
BEGIN
	INSERT INTO web.appDevices (deviceUuid, intendedLiveMatchId) VALUES (device, forMatch)
		ON CONFLICT (deviceUuid) DO UPDATE SET intendedLiveMatchId = EXCLUDED.intendedLiveMatchId;
	RETURN forMatch;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION web.set_favoriteTeamIds(sessionId integer, device text, edition integer, teams integer[]) RETURNS integer AS $$
BEGIN
	INSERT INTO web.rel_appDevices_favoriteTeams (deviceUuid, editionId, favoriteTeamIds) VALUES (device, edition, teams)
		ON CONFLICT (deviceUuid, editionId) DO UPDATE SET favoriteTeamIds = EXCLUDED.favoriteTeamIds;
	RETURN edition;
END;
$$ LANGUAGE plpgsql;

-- The device's number in the edition, given on first use (1, 2, ...).
CREATE OR REPLACE FUNCTION web.add_deviceEditionNumber(sessionId integer, device text, edition integer) RETURNS integer AS $$
DECLARE
	nr integer;
BEGIN
	SELECT number INTO nr FROM web.rel_deviceEditionNumbers WHERE deviceUUID = device AND editionId = edition;
	IF nr IS NULL THEN
		SELECT COALESCE(max(number), 0) + 1 INTO nr FROM web.rel_deviceEditionNumbers WHERE editionId = edition;
		INSERT INTO web.rel_deviceEditionNumbers (deviceUUID, editionId, number) VALUES (device, edition, nr);
	END IF;
	RETURN nr;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION web.add_appUserSession(sessionId integer, install integer, appUser integer) RETURNS integer AS $$
BEGIN
	INSERT INTO web.rel_appUserSessions (appUserId, appInstallId) VALUES (appUser, install)
		ON CONFLICT (appUserId, appInstallId) DO UPDATE SET removed = NULL;
	RETURN appUser;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION web.add_appInstallQrCode(sessionId integer, install integer, qrCode integer) RETURNS integer AS $$
BEGIN
	INSERT INTO web.rel_appInstallQrCodes (appInstallId, qrCodeId) VALUES (install, qrCode)
		ON CONFLICT (appInstallId, qrCodeId) DO UPDATE SET removed = NULL;
	RETURN install;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION web.setAppUserBracelet(appUser integer, edition integer, braceletCode text) RETURNS integer AS $$
BEGIN
	INSERT INTO web.rel_appUsersEdition (appUserId, editionId, bracelet) VALUES (appUser, edition, braceletCode)
		ON CONFLICT (appUserId, editionId) DO UPDATE SET bracelet = EXCLUDED.bracelet;
	RETURN appUser;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION web.setAppUserTeam(appUser integer, edition integer, team integer) RETURNS integer AS $$
BEGIN
	INSERT INTO web.rel_appUsersEdition (appUserId, editionId, teamId) VALUES (appUser, edition, team)
		ON CONFLICT (appUserId, editionId) DO UPDATE SET teamId = EXCLUDED.teamId;
	RETURN appUser;
END;
$$ LANGUAGE plpgsql;

-- Friendship goes both ways.
CREATE OR REPLACE FUNCTION web.makeAppUserFriends(appUser integer, friend integer) RETURNS integer AS $$
BEGIN
	INSERT INTO web.rel_appUserFriends (appUserId, friendAppUserId) VALUES (appUser, friend)
		ON CONFLICT (appUserId, friendAppUserId) DO UPDATE SET removed = NULL;
	INSERT INTO web.rel_appUserFriends (appUserId, friendAppUserId) VALUES (friend, appUser)
		ON CONFLICT (appUserId, friendAppUserId) DO UPDATE SET removed = NULL;
	RETURN appUser;
END;
$$ LANGUAGE plpgsql;

-- skill is one of power, accuracy, technique, stamina, speedshooting, reaction.
CREATE OR REPLACE FUNCTION web.setAppUserSkill(appUser integer, edition integer, skill text, skillValue integer) RETURNS integer AS $$
BEGIN
	INSERT INTO web.rel_appUserSkills (appUserId, editionId) VALUES (appUser, edition) ON CONFLICT DO NOTHING;
	EXECUTE 'UPDATE web.rel_appUserSkills SET ' || quote_ident(lower(skill)) || ' = ' || skillValue || ' WHERE appUserId = ' || appUser || ' AND editionId = ' || edition;
	RETURN appUser;
END;
$$ LANGUAGE plpgsql;
