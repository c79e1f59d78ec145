-- Registration posts. A post's values live in the values of its revisions; posts.lastValues holds those
-- of its last revision and lastApprovedValues those of its last approved one. A post is removed when
-- its last revision has the action REMOVE.

-- A new post of the form, first of its own ancestry, with a first (ADD) revision.
CREATE OR REPLACE FUNCTION regman.createPost(forUser integer, form integer) RETURNS integer AS $$
DECLARE
	newPost integer;
BEGIN
	newPost := regman.postsCreate(0, 36, form);
	UPDATE regman.posts SET ancestorId = newPost, lastvalues = ''::hstore,
			rank = (SELECT COALESCE(max(rank), 0) + 1 FROM regman.posts WHERE formId = form)
		WHERE id = newPost;
	PERFORM regman.postRevisionsCreate(0, 39, newPost, forUser, 'ADD');
	RETURN newPost;
END;
$$ LANGUAGE plpgsql;

-- Sets values (names[i] = vals[i]) in the post's last revision.
CREATE OR REPLACE FUNCTION regman.setPostValue(forUser integer, post integer, names text[], vals text[]) RETURNS integer AS $$
DECLARE
	revision integer;
BEGIN
	SELECT lastRevisionId INTO revision FROM regman.posts WHERE id = post;
	IF revision IS NULL THEN
		revision := regman.postRevisionsCreate(0, 39, post, forUser, 'EDIT');
	END IF;
	FOR i IN 1 .. array_length(names, 1) LOOP
		INSERT INTO regman.values (revisionId, name, value) VALUES (revision, names[i], COALESCE(vals[i], ''))
			ON CONFLICT (revisionId, name) DO UPDATE SET value = EXCLUDED.value;
	END LOOP;
	UPDATE regman.posts SET lastvalues = COALESCE(lastvalues, ''::hstore) || hstore(names, vals) WHERE id = post;
	RETURN post;
END;
$$ LANGUAGE plpgsql;

-- Blanks the named values in every revision of the post (GDPR erasure).
CREATE OR REPLACE FUNCTION regman.erasePostValues(forUser integer, post integer, revision integer, erasedData text, names text[]) RETURNS integer AS $$
BEGIN
	IF array_length(names, 1) IS NULL THEN
		RETURN post;
	END IF;
	UPDATE regman.values SET value = '' WHERE name = ANY (names)
		AND revisionId IN (SELECT id FROM regman.postRevisions WHERE postId = post);
	UPDATE regman.posts SET lastvalues = COALESCE(lastvalues, ''::hstore) || hstore(names, array_fill(''::text, ARRAY[array_length(names, 1)])),
			lastapprovedvalues = CASE WHEN lastapprovedvalues IS NULL THEN NULL
				ELSE lastapprovedvalues || hstore(names, array_fill(''::text, ARRAY[array_length(names, 1)])) END
		WHERE id = post;
	RETURN post;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION regman.isPostRemoved(post integer) RETURNS integer AS $$
	SELECT CASE WHEN r.action = 'REMOVE' THEN 1 ELSE 0 END
		FROM (SELECT 1) AS one
		LEFT JOIN regman.posts AS p ON p.id = $1
		LEFT JOIN regman.revisions AS r ON r.id = p.lastRevisionId;
$$ LANGUAGE sql STABLE;

-- 1 when the post or one of the posts above it is removed.
CREATE OR REPLACE FUNCTION regman.isAncestorRemoved(post integer) RETURNS integer AS $$
	WITH RECURSIVE chain AS (
		SELECT id, parentId FROM regman.posts WHERE id = $1
		UNION SELECT p.id, p.parentId FROM regman.posts AS p, chain WHERE p.id = chain.parentId)
	SELECT COALESCE(max(regman.isPostRemoved(id)), 0) FROM chain;
$$ LANGUAGE sql STABLE;

CREATE OR REPLACE FUNCTION regman.getPostRemoveDate(post integer) RETURNS bigint AS $$
	SELECT CASE WHEN r.action = 'REMOVE' THEN r.creationDate END
		FROM regman.posts AS p, regman.revisions AS r WHERE p.id = $1 AND r.id = p.lastRevisionId;
$$ LANGUAGE sql STABLE;

-- A team post is manifest once a team is made from it, and on standby while it waits with a standby index.
CREATE OR REPLACE FUNCTION regman.isTeamManifest(post integer) RETURNS integer AS $$
	SELECT CASE WHEN EXISTS (SELECT 1 FROM regman.rel_entityPosts WHERE postId = $1 AND name = 'Team') THEN 1 ELSE 0 END;
$$ LANGUAGE sql STABLE;

CREATE OR REPLACE FUNCTION regman.isTeamStandby(post integer) RETURNS integer AS $$
	SELECT CASE WHEN regman.isTeamManifest($1) = 0 AND COALESCE((SELECT lastvalues -> 'StandbyIndex' FROM regman.posts WHERE id = $1), '') != '' THEN 1 ELSE 0 END;
$$ LANGUAGE sql STABLE;

-- An integer read from a post value, NULL when the value is not a number.
CREATE OR REPLACE FUNCTION regman.intValue(value text) RETURNS integer AS $$
	SELECT CASE WHEN $1 ~ '^-?[0-9]+$' THEN $1::integer END;
$$ LANGUAGE sql IMMUTABLE;

-- Entities related to a post under a name (RelationTypes: Team, TeamCategory, LodgingAlternative, ...).
CREATE OR REPLACE FUNCTION regman.relate_entityPost(sessionId integer, entity integer, post integer, relationName text) RETURNS integer AS $$
BEGIN
	INSERT INTO regman.rel_entityPosts (entityId, postId, name) VALUES (entity, post, relationName)
		ON CONFLICT (entityId, postId) DO UPDATE SET name = EXCLUDED.name;
	RETURN post;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION regman.unrelate_entityPost(sessionId integer, entity integer, post integer) RETURNS integer AS $$
BEGIN
	DELETE FROM regman.rel_entityPosts WHERE entityId = entity AND postId = post;
	RETURN post;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION regman.unrelate_entityRel(sessionId integer, relationName text, post integer) RETURNS integer AS $$
BEGIN
	DELETE FROM regman.rel_entityPosts WHERE name = relationName AND postId = post;
	RETURN post;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION regman.setEntityPostData(sessionId integer, entity integer, post integer, relationData text) RETURNS integer AS $$
BEGIN
	UPDATE regman.rel_entityPosts SET data = relationData WHERE entityId = entity AND postId = post;
	RETURN post;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION regman.referee_register_add(sessionId integer, edition integer, nation integer, nr text, givenName text, familyName text, district integer,
		refereeClub text, birth text, refereeStreet text, refereePostal text, refereeCity text, refereePhone text, refereeEmail text) RETURNS integer AS $$
BEGIN
	INSERT INTO regman.referee_register (editionId, nationId, refereeNr, firstName, lastName, districtId, club, birthDate, street, postal, city, phone, email)
		VALUES (edition, nation, nr, givenName, familyName, NULLIF(district, 0), refereeClub, birth, refereeStreet, refereePostal, refereeCity, refereePhone, refereeEmail)
		ON CONFLICT (editionId, nationId, refereeNr) DO UPDATE SET firstName = EXCLUDED.firstName, lastName = EXCLUDED.lastName, districtId = EXCLUDED.districtId,
			club = EXCLUDED.club, birthDate = EXCLUDED.birthDate, street = EXCLUDED.street, postal = EXCLUDED.postal, city = EXCLUDED.city,
			phone = EXCLUDED.phone, email = EXCLUDED.email;
	RETURN edition;
END;
$$ LANGUAGE plpgsql;
