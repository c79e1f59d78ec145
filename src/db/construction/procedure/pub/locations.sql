-- Locations form a nested set per cup (lft, rgt); the root (Earth, lft = 0) has no cup and holds every cup's tree.

-- The closest location that encloses the given one: in the same cup, else a location without a cup.
CREATE OR REPLACE FUNCTION public.getLocationParent(locationId integer) RETURNS integer AS $$
	SELECT parent.id FROM public.locations AS child, public.locations AS parent
		WHERE child.id = $1 AND parent.id != child.id
			AND parent.lft < child.lft AND parent.rgt > child.rgt
			AND (parent.cupId = child.cupId OR parent.cupId IS NULL)
		ORDER BY (parent.cupId IS NULL), parent.lft DESC LIMIT 1;
$$ LANGUAGE sql STABLE;

-- Places child as the last child of parent. Rows are shifted through negative values, since
-- (lft, cupId) and (rgt, cupId) are unique and checked row by row.
CREATE OR REPLACE FUNCTION public.appendChild(sessionId integer, parent integer, child integer) RETURNS integer AS $$
DECLARE
	p public.locations%ROWTYPE;
	c public.locations%ROWTYPE;
	pos integer;
BEGIN
	SELECT * INTO p FROM public.locations WHERE id = parent;
	SELECT * INTO c FROM public.locations WHERE id = child;
	IF p.cupId IS NULL AND c.cupId IS NOT NULL THEN
		-- under the root, after the cup's other top locations
		SELECT COALESCE(max(rgt), p.lft) + 1 INTO pos FROM public.locations WHERE cupId = c.cupId AND id != child;
	ELSE
		pos := p.rgt;
		UPDATE public.locations SET rgt = -(rgt + 2) WHERE rgt >= pos AND cupId IS NOT DISTINCT FROM c.cupId AND id != child;
		UPDATE public.locations SET rgt = -rgt WHERE rgt < 0;
		UPDATE public.locations SET lft = -(lft + 2) WHERE lft > pos AND cupId IS NOT DISTINCT FROM c.cupId AND id != child;
		UPDATE public.locations SET lft = -lft WHERE lft < 0;
	END IF;
	UPDATE public.locations SET lft = pos, rgt = pos + 1, parentId = parent WHERE id = child;
	RETURN child;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION public.addLocationCapability(sessionId integer, location integer, capability integer) RETURNS integer AS $$
BEGIN
	INSERT INTO public.rel_locationCapabilities (locationId, capabilityId) VALUES (location, capability) ON CONFLICT DO NOTHING;
	RETURN location;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION public.removeLocationCapability(sessionId integer, location integer, capability integer) RETURNS integer AS $$
BEGIN
	DELETE FROM public.rel_locationCapabilities WHERE locationId = location AND capabilityId = capability;
	RETURN location;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION public.addLimitedArena(sessionId integer, forUser integer, location integer) RETURNS integer AS $$
BEGIN
	INSERT INTO public.rel_userArenaLimitation (userId, locationId) VALUES (forUser, location) ON CONFLICT DO NOTHING;
	RETURN location;
END;
$$ LANGUAGE plpgsql;

-- A travel path is an entity (TravelPathImpl, class 140), one per ordered pair of areas.
CREATE OR REPLACE FUNCTION public.set_travelPath(sessionId integer, fromArea integer, toArea integer, dist integer) RETURNS integer AS $$
DECLARE
	pathId integer;
BEGIN
	UPDATE public.travelPaths SET distance = dist WHERE fromAreaId = fromArea AND toAreaId = toArea RETURNING id INTO pathId;
	IF pathId IS NULL THEN
		pathId := public.travelPathsCreate(sessionId, 140, fromArea, toArea, dist);
	END IF;
	RETURN pathId;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION public.remove_travelPath(sessionId integer, fromArea integer, toArea integer) RETURNS integer AS $$
BEGIN
	DELETE FROM public.entities WHERE id IN (SELECT id FROM public.travelPaths WHERE fromAreaId = fromArea AND toAreaId = toArea);
	RETURN fromArea;
END;
$$ LANGUAGE plpgsql;

-- The whole part of the logarithm of x in the base, for ladder depths.
CREATE OR REPLACE FUNCTION public.flog(base integer, x integer) RETURNS integer AS $$
	SELECT floor(log($1, $2))::integer;
$$ LANGUAGE sql IMMUTABLE;

-- The root of every cup's locations (LocationImpl.getEarth reads the location with lft 0), made once;
-- its rgt leaves room for the cups' own numbering.
DO $$
DECLARE
	earth integer;
BEGIN
	IF NOT EXISTS (SELECT 1 FROM public.locations WHERE lft = 0) THEN
		earth := public.locationsCreate(0, 5, NULL);
		UPDATE public.locations SET name = 'Earth', lft = 0, rgt = 1000000000 WHERE id = earth;
	END IF;
END;
$$;
