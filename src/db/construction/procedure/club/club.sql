-- Name clubs, their locations and the association registers.

CREATE OR REPLACE FUNCTION club.addNameClubLocation(sessionId integer, nameClub integer, location integer) RETURNS integer AS $$
BEGIN
	INSERT INTO club.rel_nameClubLocations (nameClubId, locationId) VALUES (nameClub, location) ON CONFLICT DO NOTHING;
	RETURN nameClub;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION club.removeNameClubLocation(sessionId integer, nameClub integer, location integer) RETURNS integer AS $$
BEGIN
	DELETE FROM club.rel_nameClubLocations WHERE nameClubId = nameClub AND locationId = location;
	RETURN nameClub;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION club.association_register_add(sessionId integer, edition integer, nation integer, associationName text, association text, associationRegion text)
		RETURNS integer AS $$
BEGIN
	INSERT INTO club.association_register (editionId, nationId, name, associationId, region) VALUES (edition, nation, associationName, association, associationRegion)
		ON CONFLICT (editionId, nationId, name) DO UPDATE SET associationId = EXCLUDED.associationId, region = EXCLUDED.region;
	RETURN edition;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION club.internalAssociationRegister_add(sessionId integer, sport integer, nation integer, associationName text, association text,
		associationRegion text, associationStreet text, associationPostal text, associationCity text) RETURNS integer AS $$
BEGIN
	INSERT INTO club.internalAssociationRegister (sportId, nationId, name, associationId, region, street, postal, city)
		VALUES (sport, nation, associationName, association, associationRegion, associationStreet, associationPostal, associationCity)
		ON CONFLICT (sportId, nationId, name) DO UPDATE SET associationId = EXCLUDED.associationId, region = EXCLUDED.region,
			street = EXCLUDED.street, postal = EXCLUDED.postal, city = EXCLUDED.city;
	RETURN sport;
END;
$$ LANGUAGE plpgsql;

CREATE OR REPLACE FUNCTION club.internalAssociationRegister_delete(sessionId integer, sport integer, nation integer, associationName text) RETURNS integer AS $$
BEGIN
	DELETE FROM club.internalAssociationRegister WHERE sportId = sport AND nationId = nation AND name = associationName;
	RETURN sport;
END;
$$ LANGUAGE plpgsql;

-- Where a name club is: its own address, else the middle of its registration clubs' addresses.
CREATE OR REPLACE VIEW club.nameClubs_coordinates AS
	SELECT nc.id AS nameClubId, nc.editionId, nc.subCupId,
			COALESCE(own.latitude, avg(a.latitude)) AS latitude, COALESCE(own.longitude, avg(a.longitude)) AS longitude
		FROM club.nameClubs AS nc
		LEFT JOIN public.addresses AS own ON own.entityId = nc.id
		LEFT JOIN club.rel_nameClubs AS rel ON rel.nameClubId = nc.id
		LEFT JOIN public.addresses AS a ON a.entityId = rel.registrationClubId
		GROUP BY nc.id, nc.editionId, nc.subCupId, own.latitude, own.longitude
		HAVING COALESCE(own.latitude, avg(a.latitude)) IS NOT NULL;
