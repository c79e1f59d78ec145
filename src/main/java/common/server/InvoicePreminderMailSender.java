/*
 * Sends reminder mails, each with the invoice attached as a PDF, for rendered invoices whose due
 * date falls today or two days from today. Each run looks up both days, filters out invoices that
 * should not be reminded, then builds the mail from the cup's system mail template with invoice
 * details, an invoice table, and an optional due notice and pay link. Failures are logged per
 * invoice so that one bad invoice does not stop the rest.
 */
package common.server;

import common.T;
import common.Util;
import common.cache.NoCache;
import common.cache.NoCup;
import common.log.Logga;
import common.mail.Mailer;
import common.mail.SystemMailManager;
import common.mail.util.Receiver;
import common.name.composite.CompositeName;

import db.Query;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.common.iface.messages.Mail;
import modules.common.impl.MessageAttachmentImpl;
import modules.common.impl.messages.util.MessageActor;
import modules.regman.iface.CupInvoiceSettings;
import modules.regman.iface.Invoice;
import modules.regman.iface.RenderedInvoice;
import modules.regman.impl.CupInvoiceSettingsImpl;
import modules.regman.impl.RenderedInvoiceImpl;
import modules.regman.invoice.InvoiceFactory;
import modules.regman.invoice.InvoicePrinter;
import modules.regman.wrap.club.RegClubPostWrapper;

import renterio.regman.manager.invoices.InvoiceUtil;

public class InvoicePreminderMailSender implements Runnable
{

	/**
	 * dueDate is stored in milliseconds, so it is divided by 1000, truncated to the day and
	 * compared with a yyyy-MM-dd string.
	 */
	@NoCup
	@NoCache
	private static final Query getWithDueDate = new Query(InvoicePreminderMailSender.class, 0, "SELECT * FROM regman.renderedInvoices WHERE date_trunc('day',to_timestamp(dueDate/1000)) = '%s'");

	@Override
	public void run()
	{
		try
		{
			Calendar c = Calendar.getInstance();
			String today = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
			// Adding days of year rolls across month and year ends, so late in December the second
			// lookup falls in January.
			c.add(Calendar.DAY_OF_YEAR, 2);
			String inTwoDays = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());

			List<RenderedInvoice> invoices = getWithDueDate.getEntities(RenderedInvoice.class, today);
			sendInvoices(invoices);

			invoices = getWithDueDate.getEntities(RenderedInvoice.class, inTwoDays);
			sendInvoices(invoices);
		}
		catch(Exception e)
		{
			Logga.Crash(e);
		}
	}

	private void sendInvoices(List<RenderedInvoice> invoices)
	{
		for(RenderedInvoice renderedInvoice : invoices)
		{
			Invoice invoice = renderedInvoice.getInvoice();
			CupInvoiceSettings cis = CupInvoiceSettingsImpl.byCup(invoice.getCup());
			// Skips invoices issued today or already sent today, cups with reminders turned off,
			// and cancelled, test-mode and paid invoices.
			if(Util.isSameDay(Util.createFromDate(invoice.getDate()), Calendar.getInstance()))
			{
				continue;
			}
			if(Util.isSameDay(Util.createFromDate(invoice.getLastSent()), Calendar.getInstance()))
			{
				continue;
			}
			if(!cis.shouldSendPreminders())
			{
				continue;
			}
			if(invoice.getStatus() == Invoice.InvoiceStatus.CANCELLED)
			{
				continue;
			}
			if(invoice.isTestMode())
			{
				continue;
			}
			if(invoice.isPayed())
			{
				continue;
			}
			try
			{
				sendInvoice(invoice);
			}
			catch(Exception e)
			{
				Logga.Crash(e);
			}
		}
	}

	private void sendInvoice(Invoice invoice)
	{
		// The cast expects a club post wrapper, and any other type throws ClassCastException,
		// which sendInvoices catches and logs.
		RegClubPostWrapper rcpw = (RegClubPostWrapper) invoice.getRootPostWrapper();
		CupInvoiceSettings cis = CupInvoiceSettingsImpl.byCup(invoice.getCup());

		// The invoice fields are nested under "invoice" in the mail's name values, beside the cup
		// name under "cup".
		CompositeName invoiceName = new CompositeName();
		invoiceName.add("dueDate", T.date_12july2015(invoice.getDueDate()));
		invoiceName.add("overDueDays", invoice.getOverDueDays());
		invoiceName.add("amount", T.money(invoice.getToPay(), invoice.getCurrency().getJavaCurrency()));
		invoiceName.add("currency", invoice.getCurrency().getCode());
		invoiceName.add("nr", invoice.getInvoiceNr());

		CompositeName name = new CompositeName();
		name.add("invoice", invoiceName);
		name.add("cup", invoice.getCup().getName());

		Map<String, Object> data = new HashMap<String, Object>();
		data.put("invoiceTable", InvoiceUtil.getInvoiceTable(invoice.getCup(), invoice.getEdition(), invoice.getSubCup(), invoice.getLanguage(), rcpw));

		// dueNotice and payUrl are added only when the cup settings or the invoice allow them, so
		// otherwise the template does not see those keys.
		if(cis.includeDueNoticeInPreminder())
		{
			data.put("dueNotice", cis.getDueNotice(invoice));
		}

		if(invoice.mayPayByCard())
		{
			data.put("payUrl", invoice.getPayUrl());
		}

		Receiver receiver = InvoiceFactory.getReceiver(invoice);
		MessageActor sender = MessageActor.make(invoice.getCup(), false);

		SystemMailManager manager = new SystemMailManager(invoice.getCup(), invoice.getEdition(), invoice.getSubCup(), invoice.getLanguage());
		Mail mail = manager.getMailBuilder(SystemMailManager.SystemMailPath.InvoicePreminder).name(name).data(data).tag(rcpw.getPost()).buildMail(sender, receiver);

		RenderedInvoice ri = RenderedInvoiceImpl.byInvoice(invoice);
		// An invoice without a stored rendering gets one built here so that a PDF can still be
		// attached.
		if(ri == null)
		{
			ri = RenderedInvoiceImpl.construct(invoice);
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The PDF is printed into memory and then attached from a byte stream.
		InvoicePrinter.print(Collections.singleton(ri), baos);
		try
		{
			MessageAttachmentImpl.construct(mail, ri.generateFilename(), new ByteArrayInputStream(baos.toByteArray()), "application/pdf", ri);
		}
		catch(IOException e)
		{
			// If attaching fails, the error is logged and the mail is still sent.
			Logga.Crash(e);
		}
		Mailer.mail(mail);
	}

}
