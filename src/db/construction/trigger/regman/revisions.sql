-- A new revision of a post becomes its last one, numbered after the others and starting with their values;
-- an approved one becomes its last approved one.
CREATE OR REPLACE FUNCTION regman.on_postRevision_insert() RETURNS trigger AS $$
DECLARE
	previous integer;
BEGIN
	SELECT lastRevisionId INTO previous FROM regman.posts WHERE id = NEW.postId;
	INSERT INTO regman.values (revisionId, name, value) SELECT NEW.id, name, value FROM regman.values WHERE revisionId = previous;
	UPDATE regman.revisions SET revisionNr = (SELECT count(*) FROM regman.postRevisions WHERE postId = NEW.postId) WHERE id = NEW.id;
	UPDATE regman.posts SET lastRevisionId = NEW.id WHERE id = NEW.postId;
	RETURN NULL;
END;
$$ LANGUAGE plpgsql;

DROP TRIGGER IF EXISTS postRevisionLast ON regman.postRevisions;
CREATE TRIGGER postRevisionLast AFTER INSERT ON regman.postRevisions FOR EACH ROW EXECUTE PROCEDURE regman.on_postRevision_insert();

CREATE OR REPLACE FUNCTION regman.on_revision_status() RETURNS trigger AS $$
BEGIN
	IF NEW.status = 'APPROVED' THEN
		UPDATE regman.posts AS p SET lastApprovedRevisionId = NEW.id,
				lastapprovedvalues = COALESCE((SELECT hstore(array_agg(name), array_agg(value)) FROM regman.values WHERE revisionId = NEW.id), ''::hstore)
			FROM regman.postRevisions AS pr WHERE pr.id = NEW.id AND p.id = pr.postId;
	END IF;
	RETURN NULL;
END;
$$ LANGUAGE plpgsql;

DROP TRIGGER IF EXISTS revisionApproved ON regman.revisions;
CREATE TRIGGER revisionApproved AFTER UPDATE OF status ON regman.revisions FOR EACH ROW EXECUTE PROCEDURE regman.on_revision_status();
