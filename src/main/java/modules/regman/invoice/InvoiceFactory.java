/*
 * Turns a club registration's current costs into stored invoices and sends the mails tied to them.
 * makeRowMapping compares each money line with what was already invoiced under the same key and
 * keeps only the differences. The create methods pass those rows to createInvoice, which stores
 * the invoice and its rendered form and removes the invoice again if a step fails. Each mail
 * method builds a template name, template data and a receiver from the invoice. All except the
 * cancel notice attach a PDF printed by InvoicePrinter.
 */
package modules.regman.invoice;

import common.T;
import common.Util;
import common.events.managers.PaymentRegisteredHappeningManager;
import common.log.Logga;
import common.mail.Mailer;
import common.mail.SystemMailManager;
import common.mail.util.Receiver;
import common.name.composite.CompositeName;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.common.iface.Currency;
import modules.common.iface.Language;
import modules.common.iface.messages.Mail;
import modules.common.iface.messages.Message;
import modules.common.impl.MessageAttachmentImpl;
import modules.common.impl.messages.util.MessageActor;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.regman.iface.Form;
import modules.regman.iface.Invoice;
import modules.regman.iface.RegClubForm;
import modules.regman.iface.RenderedInvoice;
import modules.regman.iface.economy.Money;
import modules.regman.impl.InvoiceImpl;
import modules.regman.impl.RenderedInvoiceImpl;
import modules.regman.impl.economy.FormattedReceipt;
import modules.regman.impl.economy.MoneyImpl;
import modules.regman.impl.economy.Receipt;
import modules.regman.impl.forms.team.TeamSubFormImpl;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.web.core.util.generator.EditPostEconomyPath;
import modules.web.core.util.generator.UrlGenerator;

import org.apache.commons.lang.StringUtils;

import renterio.regman.manager.invoices.InvoiceUtil;

public class InvoiceFactory
{
    /**
     * Moneys the receipt does not contain are skipped. For each remaining money, the amount due
     * now (its unit price, its count, and the receipt's discount and VAT for it) is diffed against
     * what is already invoiced under the same post, money and type. The map therefore holds only
     * what still has to be invoiced or credited.
     */
    public static Map<InvoiceRowKey, PostInvoiceRow> makeRowMapping(Receipt receipt, Collection<MoneyImpl> moneys)
    {
        Map<InvoiceRowKey, PostInvoiceRow> rows = new HashMap<InvoiceRowKey, PostInvoiceRow>();
        for (MoneyImpl m : moneys)
        {
            if (receipt.hasMoney(m))
            {
                int postId = m.getPost().getId();
                Money.MoneyType type = receipt.getMoneyType(m);
                InvoiceRowKey key = new InvoiceRowKey(postId, m.getId(), type);
                AggregatedInvoiceRow toPay = new AggregatedInvoiceRow(
                        m.singleAmount(),
                        m.count(),
                        receipt.discountAmount(m),
                        receipt.getVatAmount(m));
                AggregatedInvoiceRow invoiced = InvoiceImpl.getInvoiced(key);
                PostInvoiceRow diff = PostInvoiceRow.diff(toPay, invoiced);
                // An unchanged line has no new priced units, no price change and no discount
                // change, so it adds no entry; an empty result means nothing to invoice. If a
                // later money produces an equal key, HashMap.put replaces the earlier row.
                if (diff.isInteresting())
                    rows.put(key, diff);
            }
        }
        return rows;
    }

    /**
     * On any failure, the invoice is removed if it was constructed, and then InvoiceException is
     * thrown with the original exception as cause.
     */
    public static InvoiceImpl createInvoice(RegClubPostWrapper rcpw, Map<InvoiceRowKey, PostInvoiceRow> rows,
                                            int dueDays, Date dueDate, String overrideName, String overrideEmail)
            throws InvoiceException
    {
        InvoiceImpl invoice = null;
        try
        {
            RegClubForm<?> form = rcpw.getForm();
            // Currency, language and post come from the wrapper itself, while cup, edition and
            // sub-cup are read through its form.
            invoice = InvoiceImpl.construct(
                    rcpw.getCurrency().getId(),
                    rcpw.getLanguage().getId(),
                    rcpw.getPost().getId(),
                    form.getEdition().getCup().getId(),
                    form.getEdition().getId(),
                    form.getSubCup().getId(),
                    dueDays, dueDate, rows);
            // Overrides are applied only when not blank, so null, empty or whitespace values leave
            // the recipient fields as construct set them.
            if ( ! StringUtils.isBlank(overrideName))
                invoice.setRecipientName(overrideName);
            if ( ! StringUtils.isBlank(overrideEmail))
                invoice.setRecipientEmail(overrideEmail);

            // The rendered form is created together with the invoice; an exception here counts as
            // a failed creation and removes the invoice.
            RenderedInvoiceImpl.construct(invoice);

            return invoice;
        } catch (Exception e)
        {
            Logga.Crash(e);
            // If removal also fails, the InvoiceException carries the removal error as cause, and
            // the original error is only logged.
            try
            {
                if (invoice != null)
                    invoice.remove();
            } catch (Exception e1)
            {
                Logga.Crash(e1);
                throw new InvoiceException("Failed when removing failed invoice with id = " + invoice, e1);
            }
            throw new InvoiceException("Could not create invoice. Invoice removed.", e);
        }
    }

    public static List<RenderedInvoiceRow> previewRows(Cup cup, Language lang, Currency currency,
                                                       Map<InvoiceRowKey, PostInvoiceRow> rowMapping)
    {
        // Builds display rows for the mapping in the given cup, language and currency; unlike
        // createInvoice, this constructs no invoice.
        List<RenderedInvoiceRow> rowsss = RenderedInvoiceRow.make(rowMapping, cup, lang, currency);
        return rowsss;
    }

    /**
     * Invoices only the registration-fee share of the team costs. Returns null when the costs are
     * zero, when no team sub-form group exists, or when every fee line is already invoiced.
     */
    public static InvoiceImpl createRegistrationFeeInvoice(RegClubPostWrapper rcpw, int dueDays, Date dueDate)
            throws InvoiceException
    {
        // Team costs are taken for the wrapper's teams minus those selected by without("standby").
        Receipt r = rcpw.getMoneyWrapper().getTeamCosts(true, rcpw.getTeams().without("standby"));
        if (r.amount() == 0)
            return null;

        FormattedReceipt fr = r.getFormatted();
        // Grouping by form has to happen first, so that the formatted receipt has per-form
        // children from which the TeamSubFormImpl share can be taken.
        fr.groupBy(Form.class);
        FormattedReceipt registrationFees = fr.getChildByClass(TeamSubFormImpl.class);

        if (registrationFees == null)
            return null;

        Receipt receipt = registrationFees.getReceipt();

        // The sub-receipt supplies both the receipt and its money leaves, so only fee lines are
        // compared with earlier invoices.
        Map<InvoiceRowKey, PostInvoiceRow> rows = makeRowMapping(receipt, receipt.getMoneyImplLeaves());

        if ( ! rows.isEmpty())
            return createInvoice(rcpw, rows, dueDays, dueDate, null, null);
        return null;
    }

    /**
     * Works like the fee variant but over all team costs, with no grouping and no team filter.
     * Returns null on zero costs or when no row changed.
     */
    public static InvoiceImpl createCompleteRegistrationInvoice(RegClubPostWrapper rcpw, int dueDays, Date dueDate)
            throws InvoiceException
    {
        Receipt receipt = rcpw.getMoneyWrapper().getTeamCosts();
        if (receipt.amount() == 0)
            return null;
        Map<InvoiceRowKey, PostInvoiceRow> rows = makeRowMapping(receipt, receipt.getMoneyImplLeaves());
        if ( ! rows.isEmpty())
            return createInvoice(rcpw, rows, dueDays, dueDate, null, null);
        return null;
    }

    public static void mailInvoice(Invoice invoice)
    {
        RegClubPostWrapper rcpw = (RegClubPostWrapper) invoice.getRootPostWrapper();
        // The pattern uses the invoice's own locale, so the full month name appears in the invoice
        // language.
        String dueDate = new SimpleDateFormat("dd MMMM yyyy", invoice.getLanguage().getLocale()).format(invoice.getDueDate());

        // The nested name carries the due date, the formatted amount, the currency code and the
        // invoice number under "invoice", next to the cup name.
        CompositeName invoiceName = new CompositeName();
        invoiceName.add("dueDate", dueDate);
        invoiceName.add("amount", T.money(invoice.getToPay(), invoice.getCurrency().getJavaCurrency()));
        invoiceName.add("currency", invoice.getCurrency().getCode());
        invoiceName.add("nr", invoice.getInvoiceNr());

        CompositeName name = new CompositeName();
        name.add("invoice", invoiceName);
        name.add("cup", invoice.getCup().getName());

        Map<String, Object> data = new HashMap<String, Object>();
        data.put("invoiceTable", InvoiceUtil.getInvoiceTable(invoice.getCup(),
                invoice.getEdition(),
                invoice.getSubCup(),
                invoice.getLanguage(),
                rcpw));
        // The payment link is added only when card payment is allowed for this invoice.
        if (invoice.mayPayByCard())
            data.put("payUrl", invoice.getPayUrl());

        Receiver receiver = getReceiver(invoice);
        MessageActor sender = MessageActor.make(invoice.getCup(), false);
        SystemMailManager manager = new SystemMailManager(invoice.getCup(), invoice.getEdition(), invoice.getSubCup(), invoice.getLanguage());

        Mail mail = manager.getMailBuilder(SystemMailManager.SystemMailPath.Invoice)
                           .name(name)
                           .data(data)
                           .tag(rcpw.getPost())
                           .buildMail(sender, receiver);

        // Reuses the stored rendered invoice and creates one only when none is found.
        RenderedInvoice ri = RenderedInvoiceImpl.byInvoice(invoice);
        if (ri == null)
            ri = RenderedInvoiceImpl.construct(invoice);
        // The PDF is printed fully into memory first, because the attachment is built from a byte
        // stream over those bytes.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        InvoicePrinter.print(Collections.singleton(ri), baos);

        try
        {
            MessageAttachmentImpl.construct(
                    mail,
                    ri.generateFilename(),
                    new ByteArrayInputStream(baos.toByteArray()),
                    "application/pdf", ri);
        } catch (IOException e)
        {
            // A failure while attaching is only logged; the mail is still sent below.
            Logga.Crash(e);
        }

        Mailer.mail(mail);
    }

    /**
     * Uses the same invoice fields and table as the invoice mail but the CancelledInvoice
     * template, with no payment link and no PDF attachment.
     */
    public static void mailInvoiceCancelNotice(Invoice invoice)
    {
        RegClubPostWrapper rcpw = (RegClubPostWrapper) invoice.getRootPostWrapper();

        CompositeName invoiceName = new CompositeName();
        // The due date here comes from T.date_12july2015 rather than the locale pattern used in
        // mailInvoice.
        invoiceName.add("dueDate", T.date_12july2015(invoice.getDueDate()));
        invoiceName.add("amount", T.money(invoice.getToPay(), invoice.getCurrency().getJavaCurrency()));
        invoiceName.add("currency", invoice.getCurrency().getCode());
        invoiceName.add("nr", invoice.getInvoiceNr());

        CompositeName name = new CompositeName();
        name.add("invoice", invoiceName);
        name.add("cup", invoice.getCup().getName());

        Map<String, Object> data = new HashMap<String, Object>();
        data.put("invoiceTable", InvoiceUtil.getInvoiceTable(invoice.getCup(),
                invoice.getEdition(),
                invoice.getSubCup(),
                invoice.getLanguage(),
                rcpw));

        Receiver receiver = getReceiver(invoice);
        MessageActor sender = MessageActor.make(invoice.getCup(), false);
        SystemMailManager manager = new SystemMailManager(invoice.getCup(), invoice.getEdition(), invoice.getSubCup(), invoice.getLanguage());
        Mail mail = manager.getMailBuilder(SystemMailManager.SystemMailPath.CancelledInvoice)
                           .name(name)
                           .data(data)
                           .tag(rcpw.getPost())
                           .buildMail(sender, receiver);

        Mailer.mail(mail);
    }

    /**
     * Matches mailInvoice except for the InvoiceReminder template, T.date_12july2015 date
     * formatting and the extra overDueDays field.
     */
    public static void mailInvoiceReminder(Invoice invoice)
    {
        RegClubPostWrapper rcpw = (RegClubPostWrapper) invoice.getRootPostWrapper();

        CompositeName invoiceName = new CompositeName();
        invoiceName.add("dueDate", T.date_12july2015(invoice.getDueDate()));
        // Adds the invoice's overdue day count next to the usual invoice fields.
        invoiceName.add("overDueDays", invoice.getOverDueDays());
        invoiceName.add("amount", T.money(invoice.getToPay(), invoice.getCurrency().getJavaCurrency()));
        invoiceName.add("currency", invoice.getCurrency().getCode());
        invoiceName.add("nr", invoice.getInvoiceNr());

        CompositeName name = new CompositeName();
        name.add("invoice", invoiceName);
        name.add("cup", invoice.getCup().getName());

        Map<String, Object> data = new HashMap<String, Object>();
        data.put("invoiceTable", InvoiceUtil.getInvoiceTable(invoice.getCup(),
                invoice.getEdition(),
                invoice.getSubCup(),
                invoice.getLanguage(),
                rcpw));
        if (invoice.mayPayByCard())
            data.put("payUrl", invoice.getPayUrl());

        Receiver receiver = getReceiver(invoice);
        MessageActor sender = MessageActor.make(invoice.getCup(), false);
        SystemMailManager manager = new SystemMailManager(invoice.getCup(), invoice.getEdition(), invoice.getSubCup(), invoice.getLanguage());
        Mail mail = manager.getMailBuilder(SystemMailManager.SystemMailPath.InvoiceReminder)
                           .name(name)
                           .data(data)
                           .tag(rcpw.getPost())
                           .buildMail(sender, receiver);

        RenderedInvoice ri = RenderedInvoiceImpl.byInvoice(invoice);
        if (ri == null)
            ri = RenderedInvoiceImpl.construct(invoice);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        InvoicePrinter.print(Collections.singleton(ri), baos);
        try
        {
            MessageAttachmentImpl.construct(mail, ri.generateFilename(), new ByteArrayInputStream(baos.toByteArray()),
                    "application/pdf", ri);
        } catch (IOException e)
        {
            Logga.Crash(e);
        }

        Mailer.mail(mail);
    }

    /**
     * Sends the InvoiceAdjusted mail for an invoice together with a list of cancelled ones. It
     * lists every non-cancelled invoice of the root post and every cancelled invoice passed in,
     * and attaches the PDF. Any exception is logged and swallowed, so the caller gets no sign that
     * sending failed.
     */
    public static void mailInvoiceWithCancelled(Invoice invoice, List<Invoice> cancelled)
    {
        RegClubPostWrapper rcpw = (RegClubPostWrapper) invoice.getRootPostWrapper();
        Language lang = rcpw.getLanguage();
        // Cup, edition, sub-cup and language for the economy link come from the wrapper's form,
        // while the mail manager below uses the invoice's own cup, edition and sub-cup.
        Edition edition = rcpw.getForm().getEdition();
        SubCup subCup = rcpw.getForm().getSubCup();
        Cup cup = edition.getCup();

        try
        {
            // The link targets the post's economy page for this cup, edition, sub-cup and
            // language, and goes into the name as economyUrl.
            UrlGenerator urlGenerator = new UrlGenerator();
            urlGenerator.getIdsGenerator()
                        .cup(cup.getId())
                        .editionName(edition.getId())
                        .subCup(subCup.getId())
                        .lang(lang);
            urlGenerator.setPath(new EditPostEconomyPath(rcpw));
            String economyUrl = urlGenerator.getUrl();

            CompositeName invoiceName = new CompositeName();
            invoiceName.add("dueDate", T.date_12july2015(invoice.getDueDate()));
            invoiceName.add("overDueDays", invoice.getOverDueDays());
            invoiceName.add("amount", T.money(invoice.getToPay(), invoice.getCurrency().getJavaCurrency()));
            invoiceName.add("currency", invoice.getCurrency().getCode());
            invoiceName.add("nr", invoice.getInvoiceNr());

            CompositeName name = new CompositeName();
            name.add("invoice", invoiceName);
            name.add("cup", invoice.getCup().getName());
            name.add("economyUrl", economyUrl);

            Map<String, Object> velocityData = new HashMap<String, Object>();

            {
                // All invoices of the root post except cancelled ones are wrapped as SimpleInvoice
                // and placed in the template data under "invoices".
                List<PaymentRegisteredHappeningManager.SimpleInvoice> invoices = new ArrayList<PaymentRegisteredHappeningManager.SimpleInvoice>();
                for (Invoice i : InvoiceImpl.byRootPostWithoutCancelled(rcpw))
                    invoices.add(new PaymentRegisteredHappeningManager.SimpleInvoice(i));
                velocityData.put("invoices", invoices);
            }
            // True only when getToPay is exactly zero.
            velocityData.put("amountIsZero", invoice.getToPay() == 0);
            {
                List<PaymentRegisteredHappeningManager.SimpleInvoice> _cancelled = new ArrayList<PaymentRegisteredHappeningManager.SimpleInvoice>();
                // An empty cancelled list still yields a "cancelled" entry, holding an empty list.
                for (Invoice i : cancelled)
                    _cancelled.add(new PaymentRegisteredHappeningManager.SimpleInvoice(i));
                velocityData.put("cancelled", _cancelled);
            }

            velocityData.put("invoiceTable", InvoiceUtil.getInvoiceTable(invoice.getCup(),
                    invoice.getEdition(),
                    invoice.getSubCup(),
                    invoice.getLanguage(),
                    rcpw));

            Receiver receiver = getReceiver(invoice);
            MessageActor sender = MessageActor.make(invoice.getCup(), false);
            SystemMailManager manager = new SystemMailManager(invoice.getCup(), invoice.getEdition(), invoice.getSubCup(), invoice.getLanguage());
            Mail mail = manager.getMailBuilder(SystemMailManager.SystemMailPath.InvoiceAdjusted)
                               .name(name)
                               .data(velocityData)
                               .tag(rcpw.getPost())
                               .buildMail(sender, receiver);
            RenderedInvoice ri = RenderedInvoiceImpl.byInvoice(invoice);
            if (ri == null)
                ri = RenderedInvoiceImpl.construct(invoice);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            InvoicePrinter.print(Collections.singleton(ri), baos);
            try
            {
                MessageAttachmentImpl.construct(mail, ri.generateFilename(), new ByteArrayInputStream(baos.toByteArray()),
                        "application/pdf", ri);
            } catch (IOException e)
            {
                Logga.Crash(e);
            }

            Mailer.mail(mail);


        } catch (Exception e) {
            // Failures from any step, including Mailer.mail, end here and are logged through
            // Logga.get().crash instead of being rethrown.
            Logga.get().crash(e);
        } finally
        {
        }
    }

    /**
     * Name and email each come from Util.coalesceString over the invoice's recipient field and
     * then the post's contact value. The language is always the post wrapper's.
     */
    public static Receiver getReceiver(Invoice invoice)
    {
        RegClubPostWrapper rcpw = (RegClubPostWrapper) invoice.getRootPostWrapper();
        String name = Util.coalesceString(invoice.getRecipientName(), rcpw.getContactName());
        String email = Util.coalesceString(invoice.getRecipientEmail(), rcpw.getContactEmail());

        return Receiver.fromEmail(new Message.PostOrCup(rcpw), name, email, rcpw.getLanguage());
    }
}
