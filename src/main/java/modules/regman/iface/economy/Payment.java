/*
 * Describes a recorded payment: payer, date, amount, method, context, the registering user, post,
 * currency, a Bg reference and notes. A payment is applied to a list of invoices, one invoice or
 * one money through the pay overloads, reports what is used and what is left, and can be reset. It
 * also exposes a name, its receipt, cup, test mode and cost per bookkeeping account.
 */
package modules.regman.iface.economy;

import common.T;
import common.name.Name;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import modules.common.iface.Currency;
import modules.common.iface.Entity;
import modules.common.iface.User;
import modules.cup.iface.Cup;
import modules.regman.iface.Invoice;
import modules.regman.iface.Post;
import modules.regman.impl.economy.BookkeepingAccount;
import modules.regman.impl.economy.MoneyImpl;
import modules.regman.impl.economy.Receipt;
import modules.regman.wrap.team.TeamSubPostWrapper;

public interface Payment extends Entity {
	/**
	 * Each method carries a display label; most labels go through T.T, while Adjustment and BgMax
	 * use a plain string.
	 */
	public enum PaymentMethod {
		PG(T.T("Plusgiro")),
		Cash(T.T("Kontant")),
		BG(T.T("Bankgiro")),
		Bank(T.T("Kontoöverföring")),
		Invoice(T.T("Faktura")),
		CupManager(T.T("Betallösning")),
		WriteOffCustomerLoss(T.T("Avskrivning - Kundförlust")),
		WriteOffCurrencyDiff(T.T("Avskrivning - Valutadifferans")),
		WriteOffRoundOff(T.T("Avskrivning - Avrundning")),
		WriteOffCreditCard(T.T("Avskrivning - Bankavgift")),
		WriteOffManual(T.T("Avskrivning - Annan avskrivning")),
		Stripe(T.T("Kortbetalning")),
		Adjustment("Verifikat"),
		BgMax("Importerad från fil"),
		;

		private String human;

		PaymentMethod(String human) {
			this.human = human;
		}
		public String human() { return human; }

		/**
		 * Each call builds a new array, so a caller can change it without touching the enum;
		 * ordinary holds four methods and writeOffs five.
		 */
		static public PaymentMethod[] ordinary() {
			return new PaymentMethod[]{PG, Cash, BG, Bank};
		}
		static public PaymentMethod[] writeOffs() {
			return new PaymentMethod[]{WriteOffCustomerLoss, WriteOffCurrencyDiff, WriteOffRoundOff, WriteOffCreditCard, WriteOffManual};
		}

		/**
		 * Builds the write-off array and a list over it on every call; e.g. WriteOffRoundOff gives
		 * true and Stripe gives false.
		 */
		public boolean isWriteOff() { return Arrays.asList(writeOffs()).contains(this); }
	}

	public enum PaymentContext {
		CheckinTab,
		Import,
		Registration,
	}

	public String getPayerName();

	public String getPayerEmail();

	public void setPayer(String payerName, String payerEmail);

	public List<MoneyImpl> getMoneys();

	public Date getDate();

	public void setDate(Date date);

	public double amount();

	public void setAmount(double amount);

	/**
	 * As with Order, the declared type of the argument picks between the MoneyImpl and Money
	 * overloads.
	 */
	public double amount(MoneyImpl moneyToFilterFor);

	public double amount(Money moneyToFilterFor);

	public double used();

	public double rest();

	public User getRegistratorUser();

	public void setRegistratorUser(User registratorUser);

	public PaymentMethod getPaymentMethod();

	public void setPaymentMethod(PaymentMethod paymentMethod);

	public PaymentContext getPaymentContext();

	public void setPaymentContext(PaymentContext paymentContext);

	public Post getPost();

	public void setPost(Post post);

	public void setCurrency(Currency currency);

	public Currency getCurrency();

	public void pay(List<Invoice> invoices);

	/**
	 * Same as pay on a list, with one team sub-post wrapper passed in to be excepted.
	 */
	public void pay(List<Invoice> invoices, TeamSubPostWrapper exceptingTeamSubPost);

	public void pay(Invoice invoice);

	public String getBgReference();

	public void setBgReference(String bgReference);

	public String getNotes();

	public void setNotes(String notes);

	/**
	 * Declared without public, yet interface methods are public anyway, so callers see it the same
	 * as the others.
	 */
	void pay(Money money, double amount);

	void resetPayment();

	public Name getName();

    	public Receipt getReceipt();

	public Cup getCup();

	public boolean isTestMode();

	/**
	 * Costs come as a map from account to a Double amount.
	 */
	public Map<BookkeepingAccount, Double> getCostPerBookkeepingAccount();
}
