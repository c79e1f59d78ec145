-- The name clubs of an edition's sub-cup: the registration clubs of one name (ClubUtils.normalizeClubName: blanks
-- joined, trimmed, lower case) and nation (Sweden where none is given, as RegistrationClubImpl.getNameClub looks it
-- up), each in club.rel_nameClubs. A registration club is put under its name club whenever it is saved or renamed.
CREATE OR REPLACE FUNCTION club.normalizeClubName(clubName text) RETURNS text AS $$
	SELECT lower(trim(regexp_replace(COALESCE(clubName, ''), '\s+', ' ', 'g')));
$$ LANGUAGE sql IMMUTABLE;

CREATE OR REPLACE FUNCTION club.on_nameClub_change() RETURNS trigger AS $$
BEGIN
	NEW.normalizedName := club.normalizeClubName(NEW.name);
	RETURN NEW;
END;
$$ LANGUAGE plpgsql;

DROP TRIGGER IF EXISTS nameClubNormalizedName ON club.nameClubs;
CREATE TRIGGER nameClubNormalizedName BEFORE INSERT OR UPDATE OF name ON club.nameClubs FOR EACH ROW EXECUTE PROCEDURE club.on_nameClub_change();

CREATE OR REPLACE FUNCTION club.on_registrationClub_change() RETURNS trigger AS $$
DECLARE
	nation integer;
	nameClub integer;
BEGIN
	IF club.normalizeClubName(NEW.name) = '' THEN
		DELETE FROM club.rel_nameClubs WHERE registrationClubId = NEW.id;
		RETURN NULL;
	END IF;
	nation := COALESCE(NULLIF(NEW.nationId, 0), (SELECT id FROM public.nations WHERE code = 'se'));
	SELECT id INTO nameClub FROM club.nameClubs
		WHERE normalizedName = club.normalizeClubName(NEW.name) AND nationId = nation AND editionId = NEW.editionId AND subCupId = NEW.subCupId
		ORDER BY id LIMIT 1;
	IF nameClub IS NULL THEN
		nameClub := club.nameClubsCreate(0, 182, NEW.name, nation, NEW.editionId, NEW.subCupId);
	END IF;
	INSERT INTO club.rel_nameClubs (registrationClubId, nameClubId) VALUES (NEW.id, nameClub)
		ON CONFLICT (registrationClubId) DO UPDATE SET nameClubId = EXCLUDED.nameClubId;
	RETURN NULL;
END;
$$ LANGUAGE plpgsql;

DROP TRIGGER IF EXISTS registrationClubNameClub ON club.registrationClubs;
CREATE TRIGGER registrationClubNameClub AFTER INSERT OR UPDATE OF name, nationId, editionId, subCupId ON club.registrationClubs
	FOR EACH ROW EXECUTE PROCEDURE club.on_registrationClub_change();
