-- Views of the public schema that the generated entity views do not cover.

CREATE OR REPLACE VIEW public.entityTags AS
	SELECT entityId, value FROM public.searchTags;

CREATE OR REPLACE VIEW public.locationParents AS
	SELECT id, public.getLocationParent(id) AS parentId FROM public.locations;

-- The travel paths as a relation, without their entity id.
CREATE OR REPLACE VIEW public.rel_travelPaths AS
	SELECT fromAreaId, toAreaId, distance FROM public.travelPaths;

-- Log items carry their own class; an undo is an UndoImpl (class 123).
CREATE OR REPLACE VIEW public.entityView_logItems AS
	SELECT * FROM public.logItems;

CREATE OR REPLACE VIEW public.entityView_undos AS
	SELECT id, 123 AS class, data, undone FROM public.undos;

-- A message with the columns of its mail or sms.
CREATE OR REPLACE VIEW public.view_messages AS
	SELECT m.*, mails.subject, mails.timetodeliver, mails.bulk, mails.senderEmail, mails.receiverEmail, mails.isSpam, mails.spamScore, mails.cc,
			sms.subscriptionId, sms.receiverPhone
		FROM public.entityView_messages AS m
		LEFT JOIN public.mails ON mails.id = m.id
		LEFT JOIN public.sms ON sms.id = m.id;

-- A team subscription (TeamSubscriptionImpl, class 92) asks for "teamId[?options]".
CREATE OR REPLACE VIEW public.view_subscriptions AS
	SELECT s.*, CASE WHEN s.class = 92 THEN substring(s.request FROM '^\s*(\d+)')::integer END AS teamId
		FROM public.entityView_subscriptions AS s;

-- Goals with the match and period of their event.
CREATE OR REPLACE VIEW public.result_goal AS
	SELECT g.id, g.actor, g.value, g.playerId, e.matchId, e.period, e.time FROM cm.goals AS g, cm.events AS e WHERE e.id = g.id;
