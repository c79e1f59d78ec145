-- An edition's days are numbered 1, 2, ... in date order (index), and each knows its day of the week (dow).
CREATE OR REPLACE FUNCTION cm.on_editionDay_change() RETURNS trigger AS $$
DECLARE
	edition integer;
BEGIN
	edition := CASE WHEN TG_OP = 'DELETE' THEN OLD.editionId ELSE NEW.editionId END;
	UPDATE cm.editionDays AS ed SET index = numbered.n, dow = EXTRACT(DOW FROM make_date(ed.year, ed.month, ed.day))
		FROM (SELECT id, row_number() OVER (ORDER BY year, month, day) AS n FROM cm.editionDays WHERE editionId = edition) AS numbered
		WHERE ed.id = numbered.id AND ed.year > 0 AND ed.month > 0 AND ed.day > 0;
	RETURN NULL;
END;
$$ LANGUAGE plpgsql;

DROP TRIGGER IF EXISTS editionDayIndex ON cm.editionDays;
CREATE TRIGGER editionDayIndex AFTER INSERT OR DELETE OR UPDATE OF day, month, year ON cm.editionDays FOR EACH ROW EXECUTE PROCEDURE cm.on_editionDay_change();
