/*
 * Reads a bank-giro payment file and records each transaction as an imported payment against the
 * invoice its reference points to, reporting every outcome to a ProgressListener. run reads the
 * file with BgUtil, then for each transaction looks up the invoice within the cup. It skips
 * transactions whose id is already stored as a payment on the invoice's root post. Otherwise it
 * builds a payment spread over all of the root post's invoices. Each per-transaction message
 * carries the transaction as its object, the form
 * ImportBgPaymentsProgressDialogListener.handleMessage reads back. Read and parse failures are
 * logged and reported as a single error message.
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

import modules.cup.iface.Cup;
import modules.regman.iface.Invoice;
import modules.regman.iface.economy.Payment;
import modules.regman.iface.economy.Payment.PaymentContext;
import modules.regman.iface.economy.Payment.PaymentMethod;
import modules.regman.impl.InvoiceImpl;
import modules.regman.impl.economy.PaymentImpl;
import modules.regman.wrap.club.RegClubPostWrapper;

public class ImportBgInvoicePaymentsTask extends LocalTask {

	private String filename;
	/**
	 * Scope for the reference lookup: the same reference is resolved only among this cup's
	 * invoices.
	 */
	private Cup cup;

	public ImportBgInvoicePaymentsTask(String filename, Cup cup) {
		this.filename = filename;
		this.cup = cup;
	}

	@Override
	public void run(ProgressListener pl) {
		try {
			CMBgFile file = BgUtil.readFile(filename);
			// When the file cannot be turned into a CMBgFile, only an error message is sent and
			// begin/end are never called on the listener.
			if (file == null) {
				pl.message(T.T("Fel på fil"), ProgressPriority.Error,
						T.T("Det var fel på filen som lästes in, den gick inte att importera!"), null);
			} else {
				List<CMBgTransaction> transactions = file.getTransactions();
				// The total work units equal the transaction count, and every loop pass ends with
				// pl.work(1), so progress reaches exactly this total.
				pl.begin(T.T("Läser in inbetalningsfil"), T.T("Läser in X poster från inbetalninsgfil", transactions.size()), transactions.size());
				pl.set(T.T("Typ av fil"), "" + file.type);
				pl.set(T.T("Antal poster"), transactions.size());
				pl.set(T.T("Filnamn"), filename);

				// Running sum of newly registered amounts only; transactions that were not found
				// or were already imported add nothing.
				double amount = 0;
				for (CMBgTransaction t : transactions) {
					Invoice invoice = InvoiceImpl.byReference(t.getReference(), cup);
					// No invoice carries this reference, so the transaction is counted as not
					// found and nothing is stored.
					if (invoice == null) {
						pl.message(T.T("Inläsningar som misslyckats"), ProgressPriority.Warning,
								T.T("Fakturan med referens X och belopp Y hittades inte i systemet", t.getReference(), T.money(t.getAmount(), Context.getContext().getCup().getDefaultCurrency().getJavaCurrency())), t);
						pl.increase(T.T("Antal poster som inte hittades"), 1);
					} else {
						// Check if this transaction has already been registered as a payment
						RegClubPostWrapper rootPost = (RegClubPostWrapper) invoice.getRootPostWrapper();
						// The lookup key is the transaction id, the same value later stored with
						// setBgReference, so importing the same file again lands in the
						// already-imported branch instead of paying twice.
						Payment p = rootPost.getPayment(t.getId());
						if (p != null) {
							pl.message(T.T("Redan inläst"), ProgressPriority.Information,
									T.T("Fakturan med referens X har redan betalningen på Y (Z)", t.getReference(), T.money(t.getAmount(), Context.getContext().getCup().getDefaultCurrency().getJavaCurrency()), invoice.getRootPost().getName().format("<'name'> <'registrationNumber'>")), t);
							pl.increase(T.T("Antal poster som redan var inlästa"), 1);
						} else {
							// Load all invoices of the root post, with the referenced invoice first
							List<Invoice> invoices = InvoiceImpl.byRootPost(rootPost);
							// Removing before re-inserting at index 0 keeps the referenced invoice
							// from appearing twice in the list given to pay.
							invoices.remove(invoice);
							invoices.add(0, invoice);
							// Outstanding amount taken before this payment is applied. Example: an
							// invoice of 500 with 200 already paid gives 300; a transaction of 300
							// is reported as fully paid, 250 as a shortfall, and 400 as an
							// overpayment.
							double toPay = invoice.getToPay() - invoice.getPayed();

							Payment payment = PaymentImpl.construct(t.getName(), t.getEmail(), invoice.getRootPostWrapper(), t.getAmount());
							payment.setPaymentContext(PaymentContext.Import);
							payment.setRegistratorUser(Context.getContext().getUser());
							payment.setCurrency(Context.getContext().getCup().getDefaultCurrency());
							payment.setDate(t.getDate());
							payment.setBgReference(t.getId());
							payment.pay(invoices);
							payment.setPaymentMethod(PaymentMethod.BgMax);

							amount += t.getAmount();
							pl.set(T.T("Inbetald summa"), T.money(amount, Context.getContext().getCup().getDefaultCurrency().getJavaCurrency()));
							pl.increase(T.T("Inlästa poster"), 1);

							// The amounts are compared exactly as doubles, so only an exact match
							// reaches the plain success branch.
							if (toPay > t.getAmount()) {
								// Lists the invoices this payment was applied to. A size of 1
								// means only the referenced invoice was touched; more means part
								// of the money went to other invoices of the same registration,
								// which the second message states.
								List<Invoice> usedInvoices = InvoiceImpl.byPayment(payment);
								if (usedInvoices.size() == 1) {
									pl.message(T.T("Inläsningar som lyckats men som har underskott"), ProgressPriority.Warning,
											T.T("Referens X: Y inbetalt, men fakturan är på Z (W)",
													t.getReference(),
													T.money(t.getAmount(), Context.getContext().getCup().getDefaultCurrency().getJavaCurrency()),
													T.money(toPay, Context.getContext().getCup().getDefaultCurrency().getJavaCurrency()),
													invoice.getRootPost().getName().format("<'name'> <'registrationNumber'>")), t);
								} else {
									pl.message(T.T("Inläsningar som lyckats men som har underskott"), ProgressPriority.Warning,
											T.T("Referens X: Y inbetalt, men fakturan är på Z (W). Betalningen har använts till andra fakturor i anmälan också",
													t.getReference(),
													T.money(t.getAmount(), Context.getContext().getCup().getDefaultCurrency().getJavaCurrency()),
													T.money(toPay, Context.getContext().getCup().getDefaultCurrency().getJavaCurrency()),
													invoice.getRootPost().getName().format("<'name'> <'registrationNumber'>")), t);
								}
							} else if (toPay < t.getAmount()) {
								List<Invoice> usedInvoices = InvoiceImpl.byPayment(payment);
								if (usedInvoices.size() == 1) {
									pl.message(T.T("Inläsningar som lyckats men som har överskott"), ProgressPriority.Warning,
											T.T("Referens X: Y inbetalt, men fakturan är bara på Z (W)",
													t.getReference(),
													T.money(t.getAmount(), Context.getContext().getCup().getDefaultCurrency().getJavaCurrency()),
													T.money(toPay, Context.getContext().getCup().getDefaultCurrency().getJavaCurrency()),
													invoice.getRootPost().getName().format("<'name'> <'registrationNumber'>")), t);
								} else {
									pl.message(T.T("Inläsningar som lyckats men som har överskott"), ProgressPriority.Warning,
											T.T("Referens X: Y inbetalt, men fakturan är bara på Z (W). Betalningen har använts till andra fakturor i anmälan också",
													t.getReference(),
													T.money(t.getAmount(), Context.getContext().getCup().getDefaultCurrency().getJavaCurrency()),
													T.money(toPay, Context.getContext().getCup().getDefaultCurrency().getJavaCurrency()),
													invoice.getRootPost().getName().format("<'name'> <'registrationNumber'>")), t);
								}
							} else {
								pl.message(T.T("Inläsningar som lyckats"), ProgressPriority.Information,
										T.T("Referens X: Y inbetalt av Z",
												t.getReference(),
												T.money(t.getAmount(), Context.getContext().getCup().getDefaultCurrency().getJavaCurrency()),
												invoice.getRootPost().getName().format("<'name'> (<'registrationNumber'>)")), t);
							}
						}
					}
					// Runs for every transaction whatever its outcome, keeping progress in step
					// with the count given to begin.
					pl.work(1);
				}
				// Reached only after a successful read; the exception paths below report an error
				// without ending the progress.
				pl.end(null);
			}
		} catch (IOException e) {
			// Each read or parse failure is handled the same way: the exception is logged and one
			// error message without a transaction object is sent.
			Logga.Crash(e);
			pl.message("Fel på fil", ProgressPriority.Error, T.T("Det var fel på filen som lästes in, den gick inte att importera!"), null);
		} catch (BgParseException e) {
			Logga.Crash(e);
			pl.message("Fel på fil", ProgressPriority.Error, T.T("Det var fel på filen som lästes in, den gick inte att importera!"), null);
		} catch (KidParseException e) {
			Logga.Crash(e);
			pl.message("Fel på fil", ProgressPriority.Error, T.T("Det var fel på filen som lästes in, den gick inte att importera!"), null);
		}
	}
}
