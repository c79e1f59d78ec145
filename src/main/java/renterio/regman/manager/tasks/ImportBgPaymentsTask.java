/*
 * Imports a bank-giro payment file and records each transaction as a payment against one
 * registration in a single form, reporting every outcome to a ProgressListener. The flow matches
 * the invoice import, but the reference is resolved through the form. The payment is applied to
 * the registration's team-cost receipt instead of to invoices. For each transaction, run looks up
 * the registration, skips the transaction if its id is already a payment there, and otherwise
 * builds and applies the payment. It then reports a shortfall, an overpayment or an exact payment.
 * Any exception ends the import with a logged error message.
 */
package renterio.regman.manager.tasks;

import common.LocalTask;
import common.ProgressListener;
import common.ProgressListener.ProgressPriority;
import common.T;
import common.bg.BgUtil;
import common.bg.CMBgFile;
import common.bg.CMBgTransaction;
import common.bg.bgmax.BgParseException;
import common.bg.kid.KidParseException;
import common.context.Context;
import common.log.Logga;

import java.io.IOException;
import java.util.List;

import modules.regman.iface.Form;
import modules.regman.iface.economy.Payment;
import modules.regman.iface.economy.Payment.PaymentContext;
import modules.regman.iface.economy.Payment.PaymentMethod;
import modules.regman.impl.InvoiceImpl;
import modules.regman.impl.economy.FormattedReceipt;
import modules.regman.impl.economy.PaymentImpl;
import modules.regman.impl.economy.Receipt;
import modules.regman.impl.forms.club.StandardFormImpl;
import modules.regman.impl.forms.team.TeamSubFormImpl;
import modules.regman.wrap.club.RegClubPostWrapper;

public class ImportBgPaymentsTask extends LocalTask {

	private String filename;
	/**
	 * Only registrations of this form are searched when matching a transaction reference.
	 */
	private StandardFormImpl form;

	public ImportBgPaymentsTask(String filename, StandardFormImpl form) {
		this.filename = filename;
		this.form = form;
	}

	@Override
	public void run(ProgressListener pl) {
		try {
			CMBgFile file = BgUtil.readFile(filename);
			if (file == null) {
				pl.message(T.T("Fel på fil"), ProgressPriority.Error,
						T.T("Det var fel på filen som lästes in, den gick inte att importera!"), null);
			} else {
				List<CMBgTransaction> transactions = file.getTransactions();
				pl.begin(T.T("Läser in inbetalningsfil"), T.T("Läser in X poster från inbetalninsgfil", transactions.size()), transactions.size());
				pl.set(T.T("Typ av fil"), "" + file.type);
				pl.set(T.T("Antal poster"), transactions.size());
				pl.set(T.T("Filnamn"), filename);

				double amount = 0;
				for (CMBgTransaction t : transactions) {
					RegClubPostWrapper rcpw = form.getPostByReference(t.getReference());
					if (rcpw == null) {
						pl.message(T.T("Inläsningar som misslyckats"), ProgressPriority.Warning,
								T.T("Anmälan med referens X och belopp Y hittades inte i systemet",
										t.getReference(),
										T.money(t.getAmount(), Context.getContext().getCup().getDefaultCurrency().getJavaCurrency())), t);
						pl.increase(T.T("Antal poster som inte hittades"), 1);
					} else {
						// Duplicate check keyed on the transaction id, the same value stored with
						// setBgReference below, so a re-imported file does not pay twice.
						Payment p = rcpw.getPayment(t.getId());
						if (p != null) {
							pl.message(T.T("Redan inläst"), ProgressPriority.Information,
									T.T("Anmälan med referens X har redan betalningen på Y (Z)",
											t.getReference(),
											T.money(t.getAmount(), Context.getContext().getCup().getDefaultCurrency().getJavaCurrency()),
											rcpw.getName().format("<'name'> <'registrationNumber'>")), t);
							pl.increase(T.T("Antal poster som redan var inlästa"), 1);
						} else {
							// The registration's total team costs; the outstanding amount below is
							// computed from this receipt before the new payment is applied.
							Receipt total = rcpw.getMoneyWrapper().getTeamCosts();
							FormattedReceipt formattedTotal = total.getFormatted();

							// Grouping by form lets the child for TeamSubFormImpl be picked out as
							// its own receipt, which is paid before the total.
							formattedTotal.groupBy(Form.class);
							FormattedReceipt formattedRegFees = formattedTotal.getChildByClass(TeamSubFormImpl.class);

							// Outstanding amount before this payment. Example: costs of 800 with
							// 300 paid gives 500; a transaction of 500 is reported as exact, 450
							// as a shortfall, and 600 as an overpayment.
							double toPay = total.amount() - total.payed();

							Payment payment = PaymentImpl.construct(t.getName(), t.getEmail(), rcpw, t.getAmount());
							payment.setPaymentContext(PaymentContext.Import);
							payment.setRegistratorUser(Context.getContext().getUser());
							payment.setCurrency(Context.getContext().getCup().getDefaultCurrency());
							payment.setDate(t.getDate());
							payment.setBgReference(t.getId());
							// Unlike the invoice import, every attribute including the method is
							// set before the payment is applied.
							payment.setPaymentMethod(PaymentMethod.BgMax);

							// The total receipt is paid only when paying the fee part reports
							// success; either way, the transaction is still added to the imported
							// sum and the count below.
							if (formattedRegFees.getReceipt().pay(payment))
								total.pay(payment);

							amount += t.getAmount();
							pl.set(T.T("Inbetald summa"), T.money(amount, Context.getContext().getCup().getDefaultCurrency().getJavaCurrency()));
							pl.increase(T.T("Inlästa poster"), 1);

							if (toPay > t.getAmount()) {
								pl.message(T.T("Inläsningar som lyckats men som har underskott"), ProgressPriority.Warning,
										T.T("Referens X: Y inbetalt, men anmälan har kostnader på Z (W)",
												t.getReference(),
												T.money(t.getAmount(), Context.getContext().getCup().getDefaultCurrency().getJavaCurrency()),
												T.money(toPay, Context.getContext().getCup().getDefaultCurrency().getJavaCurrency()),
												rcpw.getName().format("<'name'> <'registrationNumber'>")), t);
							} else if (toPay < t.getAmount()) {
								InvoiceImpl.byPayment(payment);
								pl.message(T.T("Inläsningar som lyckats men som har överskott"), ProgressPriority.Warning,
										T.T("Referens X: Y inbetalt, men anmälan har bara kostnader på Z (W)",
												t.getReference(),
												T.money(t.getAmount(), Context.getContext().getCup().getDefaultCurrency().getJavaCurrency()),
												T.money(toPay, Context.getContext().getCup().getDefaultCurrency().getJavaCurrency()),
												rcpw.getName().format("<'name'> <'registrationNumber'>")), t);
							} else {
								pl.message(T.T("Inläsningar som lyckats"), ProgressPriority.Information,
										T.T("Referens X: Y inbetalt av Z",
												t.getReference(),
												T.money(t.getAmount(), Context.getContext().getCup().getDefaultCurrency().getJavaCurrency()),
												rcpw.getName().format("<'name'> (<'registrationNumber'>)")), t);
							}
						}
					}

					// Advances progress once per transaction whatever the outcome, matching the
					// count given to begin.
					pl.work(1);
				}
				pl.end(null);
			}
		} catch (IOException e) {
			Logga.Crash(e);
			pl.message("Fel på fil", ProgressPriority.Error, T.T("Det var fel på filen som lästes in, den gick inte att importera!"), null);
		} catch (BgParseException e) {
			Logga.Crash(e);
			pl.message("Fel på fil", ProgressPriority.Error, T.T("Det var fel på filen som lästes in, den gick inte att importera!"), null);
		} catch (KidParseException e) {
			Logga.Crash(e);
			pl.message("Fel på fil", ProgressPriority.Error, T.T("Det var fel på filen som lästes in, den gick inte att importera!"), null);
		} catch (Exception e) {
			Logga.Crash(e);
			pl.message("Fel på fil", ProgressPriority.Error, T.T("Ett fel uppstod, filen gick inte att importera!"), null);
		}
	}
}
