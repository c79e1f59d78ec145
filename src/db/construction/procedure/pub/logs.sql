-- Logins, client installs, requests, devices and support calls.

CREATE OR REPLACE FUNCTION public.logLogin(sessionId integer, forUser integer, loginContext text, agent text) RETURNS integer AS $$
BEGIN
	INSERT INTO public.loginLog (userId, context, userAgent) VALUES (forUser, loginContext, agent);
	RETURN forUser;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION public.logClientInstallPing(sessionId integer, install integer, doff integer, google integer) RETURNS integer AS $$
BEGIN
	INSERT INTO public.rel_clientInstallPings (clientInstallId, doffPing, googlePing) VALUES (install, doff, google);
	RETURN install;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION public.logClientInstallTraceRt(sessionId integer, install integer, doff text, google text) RETURNS integer AS $$
BEGIN
	INSERT INTO public.rel_clientInstallTraceRts (clientInstallId, doffTraceRt, googleTraceRt) VALUES (install, doff, google);
	RETURN install;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION public.logClientInstallUserLogin(sessionId integer, install integer, forUser integer) RETURNS integer AS $$
BEGIN
	INSERT INTO public.rel_clientInstallUserLogins (clientInstallId, userId, lastLogin) VALUES (install, forUser, (EXTRACT(EPOCH FROM NOW()) * 1000)::bigint)
		ON CONFLICT (clientInstallId, userId) DO UPDATE SET lastLogin = EXCLUDED.lastLogin;
	RETURN install;
END;
$$ LANGUAGE plpgsql;

-- Returns the id of the new row, which the response is later written to.
CREATE OR REPLACE FUNCTION public.requestsLog_add(sessionId integer, forUser integer, requestUrl text, requested bigint, responded bigint, snippet text, agent text) RETURNS integer AS $$
DECLARE
	logId integer;
BEGIN
	INSERT INTO public.requestsLog (userId, url, requestDate, responseDate, responseSnippet, userAgent) VALUES (forUser, requestUrl, requested, responded, snippet, agent)
		RETURNING id INTO logId;
	RETURN logId;
END;
$$ LANGUAGE plpgsql;

-- 1 when the device sends this request id for the first time, else 0 (the stored response is then sent again).
CREATE OR REPLACE FUNCTION public.allowRequest(sessionId integer, device integer, forRequest text, requestText text) RETURNS integer AS $$
DECLARE
	nowMs bigint := (EXTRACT(EPOCH FROM NOW()) * 1000)::bigint;
BEGIN
	UPDATE public.deviceLog SET count = count + 1, updated = nowMs WHERE deviceId = device AND requestId = forRequest;
	IF FOUND THEN
		RETURN 0;
	END IF;
	INSERT INTO public.deviceLog (deviceId, requestId, request, count, created, updated) VALUES (device, forRequest, requestText, 1, nowMs, nowMs);
	RETURN 1;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION public.setDeviceResponse(sessionId integer, device integer, forRequest text, responseStatus text, responseText text) RETURNS integer AS $$
BEGIN
	UPDATE public.deviceLog SET status = responseStatus, response = responseText, updated = (EXTRACT(EPOCH FROM NOW()) * 1000)::bigint
		WHERE deviceId = device AND requestId = forRequest;
	RETURN device;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION public.add_supportcall(sessionId integer, phoneNumber text, calledTime bigint, callDirection text, callDuration integer, handledBy integer, callChannel text) RETURNS integer AS $$
BEGIN
	INSERT INTO public.support_calls (number, calledAt, direction, duration, handledByUserId, channel)
		VALUES (phoneNumber, calledTime, callDirection, callDuration, NULLIF(handledBy, 0), callChannel) ON CONFLICT DO NOTHING;
	RETURN callDuration;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION public.log_consent(sessionId integer, adminUser integer, forUser integer, post integer, revision integer, rootPost integer, edition integer, cup integer,
		consentType text, consentAction text, consentTerms text, consentTime bigint, consentFields text) RETURNS integer AS $$
BEGIN
	INSERT INTO public.consents (adminUserId, userId, postId, revisionId, rootPostId, editionId, cupId, type, action, terms, consentAt, fields, created)
		VALUES (adminUser, forUser, post, COALESCE(revision, 0), COALESCE(rootPost, 0), edition, COALESCE(cup, 0), consentType, consentAction, consentTerms,
			consentTime, consentFields, (EXTRACT(EPOCH FROM NOW()) * 1000)::bigint);
	RETURN cup;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION public.organisationRegister_add(sessionId integer, nation integer, orgName text, orgNumber text, orgStreet text, orgPostal text, orgCity text, orgMetadata text) RETURNS integer AS $$
BEGIN
	INSERT INTO public.organisationRegister (nationId, name, orgnr, street, postal, city, metadata) VALUES (nation, orgName, orgNumber, orgStreet, orgPostal, orgCity, orgMetadata)
		ON CONFLICT (nationId, orgnr) DO UPDATE SET name = EXCLUDED.name, street = EXCLUDED.street, postal = EXCLUDED.postal, city = EXCLUDED.city, metadata = EXCLUDED.metadata;
	RETURN nation;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION public.set_userEditionSetting(sessionId integer, forUser integer, edition integer, settingName text, settingValue text) RETURNS integer AS $$
BEGIN
	IF settingValue IS NULL THEN
		DELETE FROM public.rel_userEditionSettings WHERE userId = forUser AND editionId = edition AND name = settingName;
	ELSE
		INSERT INTO public.rel_userEditionSettings (userId, editionId, name, value) VALUES (forUser, edition, settingName, settingValue)
			ON CONFLICT (editionId, userId, name) DO UPDATE SET value = EXCLUDED.value;
	END IF;
	RETURN edition;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION public.set_notifyLanguage(sessionId integer, notifyAddress text, language integer) RETURNS integer AS $$
BEGIN
	INSERT INTO public.rel_notifyLanguages (address, languageId) VALUES (notifyAddress, language)
		ON CONFLICT (address) DO UPDATE SET languageId = EXCLUDED.languageId;
	RETURN language;
END;
$$ LANGUAGE plpgsql;

-- The Copper activity an Intercom conversation part was copied to.
CREATE OR REPLACE FUNCTION public.relate_intercomConversationPart_copperActivityId(conversation text, conversationPart text, partEmail text, activity bigint) RETURNS bigint AS $$
	INSERT INTO public.rel_intercomConversationPart_copperActivityId (intercomConversationId, intercomConversationPartId, email, copperActivityId)
		VALUES ($1, $2, $3, $4)
		ON CONFLICT (intercomConversationPartId, email) DO UPDATE SET copperActivityId = EXCLUDED.copperActivityId
		RETURNING copperActivityId;
$$ LANGUAGE sql;
