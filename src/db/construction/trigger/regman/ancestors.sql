-- A post's ancestor is the root post of its registration: a post of no parent is its own ancestor (createPost), a
-- post given a parent (PostImpl.setParent) takes its parent's ancestor, and its own sub-posts follow it.
CREATE OR REPLACE FUNCTION regman.on_post_parent() RETURNS trigger AS $$
BEGIN
	NEW.ancestorId := COALESCE((SELECT ancestorId FROM regman.posts WHERE id = NEW.parentId), NEW.id);
	RETURN NEW;
END;
$$ LANGUAGE plpgsql;

DROP TRIGGER IF EXISTS postAncestor ON regman.posts;
CREATE TRIGGER postAncestor BEFORE UPDATE OF parentId ON regman.posts FOR EACH ROW WHEN (NEW.parentId IS DISTINCT FROM OLD.parentId)
	EXECUTE PROCEDURE regman.on_post_parent();

CREATE OR REPLACE FUNCTION regman.on_post_ancestor() RETURNS trigger AS $$
BEGIN
	UPDATE regman.posts SET ancestorId = NEW.ancestorId WHERE parentId = NEW.id AND ancestorId IS DISTINCT FROM NEW.ancestorId;
	RETURN NULL;
END;
$$ LANGUAGE plpgsql;

DROP TRIGGER IF EXISTS postDescendants ON regman.posts;
CREATE TRIGGER postDescendants AFTER UPDATE OF ancestorId ON regman.posts FOR EACH ROW WHEN (NEW.ancestorId IS DISTINCT FROM OLD.ancestorId)
	EXECUTE PROCEDURE regman.on_post_ancestor();
