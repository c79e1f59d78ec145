/*
 * Sends a payment confirmation to a club registration's contact after payments are registered on
 * it. Happenings are grouped by registration post id, and accept keeps only those whose form asks
 * for payment confirmations. act loads the payments still present and, when the post has a
 * registration club, calls mail, which sums their amounts, logs the sum and skips sending when it
 * is zero. reallyMail sets the shared Context, fills name values (edition, economy link, batch
 * amount, paid and total) and picks the invoice template, with invoice list and table, when the
 * cup uses the invoices module. It adds the form's optional extra text, sends one tagged mail and
 * resets the Context in finally. SimpleInvoice exposes an invoice's values as formatted strings
 * for the template.
 */
package common.events.managers;

import common.context.Context;
import common.events.HappeningType;
import common.events.SimpleDelayedHappeningListener;
import common.events.payloads.PaymentRegisteredPayload;
import common.log.Logga;
import common.mail.Mailer;
import common.mail.SystemMailManager;
import common.name.composite.CompositeName;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.EntityFactory;
import modules.common.iface.Happening;
import modules.common.iface.Language;
import modules.common.iface.messages.Mail;
import modules.common.impl.EntityDescriptionWrapper;
import modules.common.impl.messages.util.MessageActor;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.regman.iface.Invoice;
import modules.regman.iface.RenderedInvoice;
import modules.regman.iface.economy.Payment;
import modules.regman.impl.InvoiceImpl;
import modules.regman.impl.economy.PaymentImpl;
import modules.regman.impl.economy.Receipt;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.economy.ClubMoneyWrapper;
import modules.web.core.util.generator.EditPostEconomyPath;
import modules.web.core.util.generator.UrlGenerator;

import org.apache.commons.lang.StringUtils;

import renterio.regman.manager.invoices.InvoiceUtil;

public class PaymentRegisteredHappeningManager extends SimpleDelayedHappeningListener<PaymentRegisteredPayload>
{

	public PaymentRegisteredHappeningManager()
	{
		// The 60000 value and the happening type are handed to the delayed listener base class,
		// which decides when act runs.
		super(60000, HappeningType.PaymentRegistered);
	}

	@Override
	protected Object groupBy(Happening h)
	{
		PaymentRegisteredPayload p = (PaymentRegisteredPayload) h.getPayload();
		// The key is the boxed post id, which act casts back to Integer; three payments on post 42
		// give one act call with three happenings and one mail.
		return p.regClubPostId;
	}

	@Override
	protected boolean accept(PaymentRegisteredPayload p)
	{
		RegClubPostWrapper rcpw = (RegClubPostWrapper) PostWrapper.byId(p.regClubPostId);
		return rcpw.getForm().shouldSendPaymentConfirmation().isTrue();
	}

	@Override
	protected boolean act(Object _key, Collection<Happening> happenings)
	{
		int regClubPostId = (Integer) _key;
		RegClubPostWrapper rcpw = (RegClubPostWrapper) PostWrapper.byId(regClubPostId);
		// A post without a registration club sends nothing, yet act still returns true.
		if (rcpw.getRegClub() != null)
		{
			List<Payment> payments = new ArrayList<Payment>();

			for (Happening h : happenings)
			{
				PaymentRegisteredPayload p = (PaymentRegisteredPayload) h.getPayload();
				Payment payment = EntityFactory.get(p.paymentId, PaymentImpl.class);
				// Payments deleted since their happening was raised are skipped rather than
				// failing the batch.
				if (payment != null) payments.add(payment);
			}

			mail(rcpw, payments);
		}
		return true;

	}

	/**
	 * synchronized makes concurrent mail calls on this listener run one at a time.
	 */
	private synchronized void mail(RegClubPostWrapper rcpw, List<Payment> payments)
	{
		double sum = 0;
		for (Payment p : payments)
		{
			sum += p.amount();
		}

		Logga.Debug(
				"Happening",
				"PaymentRegistered was activated for " + rcpw.getRegClub().getName().get("name") + " with " + payments.size()
						+ " payments. Total sum: " + sum);

		// A zero sum, from no loaded payments or from amounts that cancel out such as 100 and
		// -100, sends no mail.
		if (sum == 0) { return; }
		reallyMail(rcpw, payments, sum);
	}

	/**
	 * Template wrapper that delegates each getter to the wrapped invoice.
	 */
	public static class SimpleInvoice
	{
		private Invoice i;

		public SimpleInvoice(Invoice i)
		{
			this.i = i;
		}

		public int getInvoiceNr()
		{
			return i.getInvoiceNr();
		}

		public String getAmount()
		{
			// Amounts are formatted in the invoice's own currency.
			return common.T.money(i.getToPay(), i.getCurrency().getJavaCurrency());
		}

		public String getPayed()
		{
			return common.T.money(i.getPayed(), i.getCurrency().getJavaCurrency());
		}

		public String getDueDate()
		{
			// Formats the due date as day, full month name and four-digit year in the invoice's
			// language locale.
			String dueDate = new SimpleDateFormat("dd MMMM yyyy", i.getLanguage().getLocale()).format(i.getDueDate());
			return dueDate;
		}

		public boolean isPayed()
		{
			return i.isPayed();
		}

		public boolean isOverdue()
		{
			return i.isOverdue();
		}

		public int getOverDueDays()
		{
			return i.getOverDueDays();
		}

		public RenderedInvoice getRenderedInvoice()
		{
			return i.getRenderedInvoice();
		}

		/**
		 * @return The url to an image for the payed/unpayed status of the invoice. May be null.
		 */
		public String getStatusImageUrl()
		{
			// Being paid is checked first, so a paid invoice never gets the overdue image; an
			// unpaid invoice that is not overdue gets null.
			if (isPayed())
			{
				return "https://static.example/images/accept.png";
			}
			else if (isOverdue()) { return "https://static.example/images/important.png"; }
			return null;
		}
	}

	private void reallyMail(RegClubPostWrapper rcpw, List<Payment> payments, double sum)
	{
		// The mail uses the post's own language, not the cup's admin language used by the other
		// notice managers.
		Language lang = rcpw.getLanguage();
		Edition edition = rcpw.getForm().getEdition();
		SubCup subCup = rcpw.getForm().getSubCup();
		Cup cup = edition.getCup();
		boolean usesInvoices = cup.uses(Cup.Modules.invoices);

		Context.getContext().setCupId(cup.getId());
		Context.getContext().setLanguageId(lang.getId());

		try
		{
			CompositeName name = new CompositeName();

			UrlGenerator urlGenerator = new UrlGenerator();
			// Builds the link to this post's economy page in the post's cup, edition, sub-cup and
			// language.
			urlGenerator.getIdsGenerator().cup(cup.getId()).editionName(edition.getId()).subCup(subCup.getId()).lang(lang);
			urlGenerator.setPath(new EditPostEconomyPath(rcpw));
			String economyUrl = urlGenerator.getUrl();

			name.add("edition", edition.getName());
			name.add("economyUrl", economyUrl);
			name.add("post", rcpw.getName());
			name.add("club", rcpw.getRegClub().getName());
			name.add("paymentCount", payments.size());
			name.add("currency", cup.getDefaultCurrency().getCode());
			// "amount" is the sum of this batch only, while "paid" comes from ClubMoneyWrapper and
			// "total" from the team-cost receipt below.
			name.add("amount", sum);

			Receipt rec = rcpw.getMoneyWrapper().getTeamCosts();
			double paid = new ClubMoneyWrapper(rcpw).payed();
			double total = rec.amount();
			name.add("paid", paid);
			name.add("total", total);

			Map<String, Object> velocityData = new HashMap<String, Object>();

			SystemMailManager.SystemMailPath textMailPath = SystemMailManager.SystemMailPath.PaymentRegistered;

			// With the invoices module the template changes and the template data gains the
			// non-cancelled invoices and a rendered invoice table.
			if (usesInvoices)
			{
				textMailPath = SystemMailManager.SystemMailPath.InvoicePaymentRegistered;

				// Details and table of invoices
				List<SimpleInvoice> invoices = new ArrayList<SimpleInvoice>();
				for (Invoice i : InvoiceImpl.byRootPostWithoutCancelled(rcpw))
				{
					invoices.add(new SimpleInvoice(i));
				}
				String invoiceTable = InvoiceUtil.getInvoiceTable(cup, edition, subCup, lang, rcpw);
				velocityData.put("invoices", invoices);
				velocityData.put("invoiceTable", invoiceTable);
			}

			// Optional extra text from the form, only added when not empty
			String extra = new EntityDescriptionWrapper(rcpw.getForm(), lang, cup).getString(EntityDescriptionWrapper.EntityDescriptionContext.PaymentRegisteredMailText);
			// isEmpty lets a whitespace-only text through; null or an empty string adds nothing.
			if (!StringUtils.isEmpty(extra))
			{
				velocityData.put("extra", extra);
				name.add("extra", extra);
			}

			SystemMailManager manager = new SystemMailManager(cup, edition, subCup, lang);
			// The mail goes from the cup to the post's contact receiver, with both the name values
			// and the template data.
			Mail mail = manager.getMailBuilder(textMailPath)
					.name(name)
					.data(velocityData)
					.buildMail(MessageActor.make(cup, false), rcpw.getContactReceiver());

			// Tag
			mail.tag(cup);
			// Tags link the mail to the cup, the post and the registration club.
			mail.tag(rcpw.getPost());
			mail.tag(rcpw.getRegClub());
			Mailer.mail(mail);
		}
		catch (Exception e)
		{
			// Errors are logged and not rethrown, unlike the other notice managers, so act still
			// reports success.
			Logga.get().crash(e);
		}

		finally
		{
			Context.getContext().setCupId(0);
			Context.getContext().setUserId(0);
			Context.getContext().setLanguageId(0);
		}
	}

}
