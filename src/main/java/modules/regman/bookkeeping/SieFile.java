/*
 * Writes bookkeeping verifications for one organizer as an SIE type 4 export file. Callers first
 * pass each verification to `print`, which appends `#VER`/`#TRANS` text. As rows are printed, it
 * records the accounts they use and adds invoice objects for receivable rows. `flush` then writes
 * the header, the collected account declarations, the dimensions and cup objects, the invoice
 * objects and finally the verifications, in IBM code page 437. Verifications printed after `flush`
 * are not in the written file.
 */
package modules.regman.bookkeeping;

import common.Util;
import common.update.Update;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import modules.cup.iface.Cup;
import modules.cup.iface.Organizer;
import modules.regman.iface.Invoice;
import modules.regman.iface.economy.CupBookkeepingSettings;
import modules.regman.iface.economy.OrganizerBookkeepingSettings;
import modules.regman.impl.economy.BookkeepingAccount;
import modules.regman.impl.economy.CupBookkeepingSettingsImpl;
import modules.regman.impl.economy.OrganizerBookkeepingSettingsImpl;
import modules.regman.wrap.club.RegClubPostWrapper;

public class SieFile
{
    /**
     * These buffers and the account set grow with every print call and are read only by flush.
     */
    private StringBuilder verifications = new StringBuilder();
    private StringBuilder invoices = new StringBuilder();
    /**
     * A set, so an account used by many rows is declared only once; the declaration order follows
     * the set's iteration.
     */
    private Set<BookkeepingAccount> accounts = new HashSet<>();
    private Organizer organizer;
    private String description = "";

    public SieFile(Organizer organizer)
    {
        this.organizer = organizer;
    }

    public void flush(FileOutputStream fileOutputStream)
    {
        StringBuilder content = new StringBuilder();
        content.append("#FLAGGA 0\n");
        content.append("#PROGRAM \"CUP Manager\" \"" + Update.getCurrentVersion().getName().get("name") + "\"\n");
        // The PC8 format tag matches the ibm-437 encoding used when the content is written.
        content.append("#FORMAT PC8\n");
        content.append("#GEN " + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "\n");
        content.append("#SIETYP 4\n");
        content.append("#FNAMN \"" + organizer.getNameString() + "\"\n"); //TODO do we need own name or "CUP Manager"
        content.append("#ORGNR \"" + organizer.getOrgNumber() + "\"\n");
        content.append("#PROSA \"" + description + "\"\n");

        for(BookkeepingAccount account : accounts)
        {
            content.append("#KONTO " + account.account + " \"" + account.name + "\"\n");
        }

        OrganizerBookkeepingSettings obs = OrganizerBookkeepingSettingsImpl.byOrganizer(organizer);
        content.append("#DIM " + obs.getCupDimensionNumber() + " \"" + obs.getCupDimensionName() + "\"\n");
        // Dimension 10 holds invoice objects and is declared only if at least one invoice object
        // was printed.
        if(invoices.length() > 0)
            content.append("#DIM 10 Faktura \n");

        // Declares an object for every cup of the organizer, whether or not any verification
        // refers to it.
        for(Cup cup : organizer.getCups())
        {
            CupBookkeepingSettings cbs = CupBookkeepingSettingsImpl.byCup(cup);
            content.append("#OBJEKT " + obs.getCupDimensionNumber() + " \"" + cbs.getBookkeepingNumber() + "\" \"" + cbs.getBookkeepingName() + "\"\n");
        }
        content.append(invoices.toString());

        content.append(verifications.toString());

        try
        {
            // Closing the writer also closes the given stream. Encoding and I/O errors are only
            // printed, so a failed write returns normally.
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter
            (fileOutputStream, "ibm-437"));
            bw.write(content.toString());
            bw.flush();
            bw.close();
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Declares the invoice as an object in dimension 10, labelled with its reference, the club's
     * name and its registration number.
     */
    private void print(Invoice invoice)
    {
        RegClubPostWrapper rcpw = (RegClubPostWrapper) invoice.getRootPostWrapper();

        invoices.append("#OBJEKT 10 \"" +  invoice.getInvoiceNr() + "\" \"Faktura " + invoice.getReference() + " anmälan " + rcpw.getNameString() + " (" + rcpw.getRegistrationNumber() + ")\"\n");
    }

    public void print(Verification verification)
    {
        // The verification date is written as yyyyMMdd; the series and number fields are left as
        // empty strings.
        String verdatum = new SimpleDateFormat("yyyyMMdd").format(verification.getDate());
        String vertext = verification.getDescription();

        verifications.append("#VER \"\" \"\" ");
        verifications.append(verdatum);
        verifications.append(" \"");
        verifications.append(vertext);
        verifications.append("\"");
        verifications.append("\n{\n");

        for(VerificationRow row : verification.getRows())
        {
            print(row, verification);
        }

        verifications.append("}\n");
    }

    /**
     * Writes one transaction line: the account, an object list, then the amount.
     */
    private void print(VerificationRow row, Verification verification)
    {
        verifications.append("#TRANS ");

        verifications.append(row.account.account);
        accounts.add(row.account);
        verifications.append(" {");
        // The object list gets the cup dimension and the cup's bookkeeping number only when the
        // verification belongs to a cup.
        if(verification.getCup() != null)
        {
            Cup cup = verification.getCup();
            CupBookkeepingSettings cbs = CupBookkeepingSettingsImpl.byCup(cup);
            OrganizerBookkeepingSettings obs = OrganizerBookkeepingSettingsImpl.byOrganizer(cup.getOrganizer());

            verifications.append("\"" + obs.getCupDimensionNumber() + "\" \"" + cbs.getBookkeepingNumber() + "\"");
        }
        // Only rows on account 1511 of an invoice verification are linked to the invoice object,
        // and each such row also declares that object.
        if(verification.getInvoice() != null && Util.equals(row.account, BookkeepingAccount._1511))
        {
            print(verification.getInvoice());
            verifications.append(" \"10\" \"" + verification.getInvoice().getInvoiceNr() + "\"");
        }
        verifications.append("} ");
        // A positive credit is written as a negative amount; otherwise the debit is written,
        // rounded to two decimals. Example: credit 250 gives -250, and debit 250 with zero credit
        // gives 250.
        if(row.credit > 0)
        {
            verifications.append("-");
            verifications.append(Util.round(row.credit, 2));
        }
        else
            verifications.append(Util.round(row.debit, 2));
        verifications.append(" \n");
    }
}
