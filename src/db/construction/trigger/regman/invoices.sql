-- A new invoice takes the next number of its cup's series: the number after the cup's highest, and at least the
-- series start of the cup's invoice settings (invoiceNrStart), or 4000 for a cup with no settings yet, as
-- CupInvoiceSettingsImpl.byCup makes them. Its reference (InvoiceImpl.generateReference) is built from this number.
CREATE OR REPLACE FUNCTION regman.on_invoice_insert() RETURNS trigger AS $$
BEGIN
	NEW.invoiceNr := GREATEST(COALESCE((SELECT invoiceNrStart FROM regman.cupInvoiceSettings WHERE cupId = NEW.cupId), 4000),
		(SELECT max(invoiceNr) + 1 FROM regman.invoices WHERE cupId = NEW.cupId));
	RETURN NEW;
END;
$$ LANGUAGE plpgsql;

DROP TRIGGER IF EXISTS invoiceNr ON regman.invoices;
CREATE TRIGGER invoiceNr BEFORE INSERT ON regman.invoices FOR EACH ROW EXECUTE PROCEDURE regman.on_invoice_insert();
