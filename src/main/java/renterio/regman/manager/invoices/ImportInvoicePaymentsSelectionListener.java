/*
 * Imports a bank giro payment file (BGMAX or KID) chosen by the user. Each transaction in it is
 * booked as a payment against the invoice whose reference it carries, and every outcome is
 * reported to a progress dialog. The file is read and booked inside a LocalTask given to
 * ProgressDialog_New. The dialog's listener turns each message that carries a transaction into a
 * row of an in-memory Excel workbook, with one sheet per message group. When the task finishes and
 * the workbook has sheets, a button lets the user save it as .xls and opens the result.
 */
package renterio.regman.manager.invoices;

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

import java.awt.Desktop;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.List;

import modules.regman.iface.Invoice;
import modules.regman.iface.economy.Payment;
import modules.regman.iface.economy.Payment.PaymentContext;
import modules.regman.impl.InvoiceImpl;
import modules.regman.impl.economy.PaymentImpl;
import modules.regman.wrap.club.RegClubPostWrapper;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.util.WorkbookUtil;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;

import renterio.SelectionHandler;
import renterio.dialog.ProgressDialog_New;
import renterio.dialog.ProgressDialog_New.ProgressDialogListener;
import renterio.regman.manager.RegistrationsPart;

/**
 * Button handler that runs one complete import per click; it keeps only the two collaborators
 * between clicks.
 */
public class ImportInvoicePaymentsSelectionListener extends SelectionAdapter {

	/**
	 * Supplies the cup used to look up invoices by reference and the default currency given to new
	 * payments.
	 */
	private SelectionHandler sh;
	/**
	 * Refreshed once the progress dialog's run call has returned, so the registrations view shows
	 * the booked payments.
	 */
	private RegistrationsPart pp;

	public ImportInvoicePaymentsSelectionListener(SelectionHandler sh, RegistrationsPart pp) {
		this.sh = sh;
		this.pp = pp;
	}
	
	@Override
	public void widgetSelected(SelectionEvent event) {
		
		FileDialog dialog = new FileDialog(Display.getDefault().getActiveShell(), SWT.OPEN);
		dialog.setText(T.T("Importera betalningar av fakturor från Giro-fil (BGMAX/KID)"));
		// The "*" filter comes first so files without a .txt extension are listed by default.
		dialog.setFilterExtensions(new String[]{"*", "*.txt"});
		
		final String filename = dialog.open();
		// Cancelling the file dialog returns before any task, workbook or dialog is created.
		if (filename == null) return;

		ProgressDialog_New pd = new ProgressDialog_New(new LocalTask() {			
			@Override
			public void run(ProgressListener pl) {
				
				try {
					
					// A null result is reported as a file error and ends the task without calling
					// begin or end; its message carries no transaction, so it never reaches the
					// workbook.
					CMBgFile file = BgUtil.readFile(filename);
					if (file == null) {
						pl.message(T.T("Fel på fil"), ProgressPriority.Error, T.T("Det var fel på filen som lästes in, den gick inte att importera!"), null);
						return;
					}
					
					List<CMBgTransaction> transactions = file.getTransactions();
					// The total work equals the number of transactions, matched by the single
					// pl.work(1) per transaction at the end of the loop.
					pl.begin(T.T("Läser in inbetalningsfil"), T.T("Läser in X poster från inbetalninsgfil", transactions.size()), transactions.size());
					pl.set(T.T("Typ av fil"), ""+file.type);
					pl.set(T.T("Antal poster"), transactions.size());
					pl.set(T.T("Filnamn"), filename);
					// Running total of newly booked amounts only; unmatched and already imported
					// transactions are left out.
					double amount = 0;
					for (CMBgTransaction t : transactions) {
						
						// The warning passes the transaction as the message object, so it becomes
						// a row on the sheet for this group.
						Invoice invoice = InvoiceImpl.byReference(t.getReference(), sh.getCup());
						if (invoice == null) {
							pl.message(T.T("Inläsningar som misslyckats"), ProgressPriority.Warning,
									T.T("Fakturan med referens X och belopp Y hittades inte i systemet",
											t.getReference(),
											T.money(t.getAmount(), Context.getContext().getCup().getDefaultCurrency().getJavaCurrency())
											), t);
							pl.increase(T.T("Antal poster som inte hittades"), 1);
						} else {
							
							// A payment already registered under this transaction id means the
							// file, or this record, was imported before, so no second payment is
							// created.
							Payment p = ((RegClubPostWrapper) invoice.getRootPostWrapper()).getPayment(t.getId());
							
							if (p != null) {
								// Payment already imported, nothing to do
								pl.message(T.T("Redan inläst"), ProgressPriority.Information,
										T.T("Fakturan med referens X har redan betalningen på Y (Z)",
												t.getReference(),
												T.money(t.getAmount(), Context.getContext().getCup().getDefaultCurrency().getJavaCurrency()),
												invoice.getRootPost().getName().format("<'name'> <'registrationNumber'>")),
										t);
								pl.increase(T.T("Antal poster som redan var inlästa"), 1);
							} else {
								
								// All invoices of the same root post are collected so one payment
								// can spread over them, with the matched invoice moved to the
								// front; for example, with [A, B, C] and a match on B the order
								// becomes [B, A, C].
								List<Invoice> invoices = InvoiceImpl.byRootPost((RegClubPostWrapper) invoice.getRootPostWrapper());
								invoices.remove(invoice); // Remove the one that we initially addressed
								invoices.add(0, invoice); // And add it to the start of the list, so we shall pay for it first

								// Amount still unpaid on the invoice, compared below with the paid amount
								double toPay = invoice.getToPay() - invoice.getPayed();
								
								// The payment takes the payer's name, email and amount from the
								// transaction and is tied to the root post; toPay was read before
								// this, so the later comparisons use the balance as it stood
								// before this payment.
								Payment payment = PaymentImpl.construct(
			        					t.getName(),
			        					t.getEmail(),
			        					invoice.getRootPostWrapper(), t.getAmount());
		        				payment.setPaymentContext(PaymentContext.Import);
		        				payment.setRegistratorUser(Context.getContext().getUser());

		        				payment.setCurrency(sh.getCup().getDefaultCurrency());
		        				payment.setDate(t.getDate());

		        				// Stores the transaction id on the payment, the same id used by
		        				// the already-imported check above.
		        				payment.setBgReference(t.getId());

		        				// Applies the payment across the ordered list, so the referenced
		        				// invoice is paid first.
		        				payment.pay(invoices);
		        				
		        				amount += t.getAmount();
		        				pl.set(T.T("Inbetald summa"), T.money(amount, Context.getContext().getCup().getDefaultCurrency().getJavaCurrency()));
		        				
		        				pl.increase(T.T("Inlästa poster"), 1);
		        				
								// Underpayment, for example 300 still to pay against 200 received.
								// The invoices linked to the payment decide which text is used:
								// only one invoice, or also the other invoices of the
								// registration. Both texts share one group, so they end up on the
								// same sheet.
								if (toPay > t.getAmount()) {
									List<Invoice> usedInvoices = InvoiceImpl.byPayment(payment);
									if (usedInvoices.size() == 1) {
										pl.message(T.T("Inläsningar som lyckats men som har underskott"), ProgressPriority.Warning,
												T.T("Referens X: Y inbetalt, men fakturan är på Z (W)",
														t.getReference(),
														T.money(t.getAmount(), Context.getContext().getCup().getDefaultCurrency().getJavaCurrency()),
														T.money(toPay, Context.getContext().getCup().getDefaultCurrency().getJavaCurrency()),
														invoice.getRootPost().getName().format("<'name'> <'registrationNumber'>")
														),
												t);
									} else {
										pl.message(T.T("Inläsningar som lyckats men som har underskott"), ProgressPriority.Warning,
												T.T("Referens X: Y inbetalt, men fakturan är på Z (W). Betalningen har använts till andra fakturor i anmälan också",
														t.getReference(),
														T.money(t.getAmount(), Context.getContext().getCup().getDefaultCurrency().getJavaCurrency()),
														T.money(toPay, Context.getContext().getCup().getDefaultCurrency().getJavaCurrency()),
														invoice.getRootPost().getName().format("<'name'> <'registrationNumber'>")
														),
												t);
									}
								} else if (toPay < t.getAmount()) {
									// Overpayment, for example 300 still to pay against 500
									// received; the text is again chosen by how many invoices the
									// payment was used on.
									List<Invoice> usedInvoices = InvoiceImpl.byPayment(payment);
									if (usedInvoices.size() == 1) {
										pl.message(T.T("Inläsningar som lyckats men som har överskott"), ProgressPriority.Warning,
												T.T("Referens X: Y inbetalt, men fakturan är bara på Z (W)",
														t.getReference(),
														T.money(t.getAmount(), Context.getContext().getCup().getDefaultCurrency().getJavaCurrency()),
														T.money(toPay, Context.getContext().getCup().getDefaultCurrency().getJavaCurrency()),
														invoice.getRootPost().getName().format("<'name'> <'registrationNumber'>")
														),
												t);
									} else {
										pl.message(T.T("Inläsningar som lyckats men som har överskott"), ProgressPriority.Warning,
												T.T("Referens X: Y inbetalt, men fakturan är bara på Z (W). Betalningen har använts till andra fakturor i anmälan också",
														t.getReference(),
														T.money(t.getAmount(), Context.getContext().getCup().getDefaultCurrency().getJavaCurrency()),
														T.money(toPay, Context.getContext().getCup().getDefaultCurrency().getJavaCurrency()),
														invoice.getRootPost().getName().format("<'name'> <'registrationNumber'>")
														),
												t);
									}
								} else {
									// Nothing to be alerted about here
									pl.message(T.T("Inläsningar som lyckats"), ProgressPriority.Information,
											T.T("Referens X: Y inbetalt av Z",
													t.getReference(),
													T.money(t.getAmount(), Context.getContext().getCup().getDefaultCurrency().getJavaCurrency()),
													invoice.getRootPost().getName().format("<'name'> (<'registrationNumber'>)")
													),
											t);
								}
							}
						}
						
						// Runs once per transaction whatever the outcome, so progress always
						// reaches the total given to begin.
						pl.work(1);
					}

					// Reached only when the loop completes; the catch blocks below report an error
					// without ending the task.
					pl.end(null);
					
				} catch (IOException e) {
					// Parse and I/O failures are logged and reported with a null object, so they
					// are shown in the dialog but not written to the workbook.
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
		});

		// Collects the reported messages, one sheet per message group
		final HSSFWorkbook workbook = new HSSFWorkbook();
		
		// The listener shares the workbook with the task's messages; handleMessage fills it while
		// the task reports, and taskFinished only offers it for saving.
		pd.setListener(new ProgressDialogListener() {
			
			@Override
			public void taskFinished(final ProgressDialog_New dialog, LocalTask task) {
				
				// The save button is added only if at least one message carried a transaction and
				// so created a sheet.
				int sheets = workbook.getNumberOfSheets();
				if (sheets > 0) {
					// Create the excel button
					Button b = dialog.createButton(100, T.T("Spara som excelfil"));
					b.addSelectionListener(new SelectionAdapter() {
						
						@Override
						public void widgetSelected(SelectionEvent e) {
							
							FileDialog dialog = new FileDialog(Display.getDefault().getActiveShell(), SWT.SAVE);
							dialog.setText(T.T("Spara som excelfil"));
							dialog.setFilterExtensions(new String[]{"*.xls"});
							
							String filename = dialog.open();
							// If the save dialog is cancelled, a temporary "registrations…xls"
							// file is used instead, so the report is still written and opened.
							if (filename == null) {
								try {
									Logga.Debug("Print", "Got a null filename, attempting to create a temporary instead");
									File tempFile = File.createTempFile("registrations", ".xls");
									filename = tempFile.getAbsolutePath();
								} catch (IOException e1) {
									Logga.Crash(e1);
								}
							}
							// Adds the extension when the user left it out, so "report" becomes
							// "report.xls".
							if (! filename.endsWith(".xls")) {
								filename += ".xls";
							}
							
							FileOutputStream fo;
							try {
								// Writes the whole workbook as it stands and then opens it with
								// the desktop's default application for the file; each click
								// writes it again.
								fo = new FileOutputStream(filename);
								workbook.write(fo);
								fo.flush();
								fo.close();
								
								Desktop.getDesktop().open(new File(filename));
							} catch (FileNotFoundException e1) {
								e1.printStackTrace();
							} catch (IOException e1) {
								e1.printStackTrace();
							}
							
						}
					});
				}
			}
			
			@Override
			public void handleVariable(ProgressDialog_New dialog, String name, String value) {
			}
			
			@Override
			public void handleMessage(ProgressDialog_New dialog, String group, ProgressPriority priority, String message, Serializable object) {

				// Messages without a transaction, such as file errors, get no spreadsheet row.
				if (object == null) return;
				
				CMBgTransaction t = (CMBgTransaction) object;
				
				// Group names are made valid as sheet names, and a sheet is created the first time
				// its group is seen.
				String sheetName = WorkbookUtil.createSafeSheetName(group);
				HSSFSheet sheet = workbook.getSheet(sheetName);
				if (sheet == null) {
					sheet = workbook.createSheet(sheetName);
				}
				
				// A new sheet has no row yet, so a header is written at row 0 and data starts at
				// row 1. On later messages the last row exists, the header is skipped, and each
				// row is appended below the current last row.
				HSSFRow row = sheet.getRow(sheet.getLastRowNum());
				if (row == null) {
					row = sheet.createRow(0);
					row.createCell(0).setCellValue(T.T("Referens"));
					row.createCell(1).setCellValue(T.T("Datum"));
					row.createCell(2).setCellValue(T.T("Namn"));
					row.createCell(3).setCellValue(T.T("Inbetald summa"));
					row.createCell(4).setCellValue(T.T("Kommentar"));
				}

				row = sheet.createRow(sheet.getLastRowNum()+1);
				row.createCell(0).setCellValue(t.getReference());
				// The date is written as text with the day, the full month name and the year, in
				// the default locale.
				row.createCell(1).setCellValue(new SimpleDateFormat("dd MMMM yyyy").format(t.getDate()));
				row.createCell(2).setCellValue(t.getName());
				row.createCell(3).setCellValue(T.money(t.getAmount(), Context.getContext().getCup().getDefaultCurrency().getJavaCurrency()));
				row.createCell(4).setCellValue(message);
			}
		});
		
		// The progress dialog is opened before running the task, and the registrations part is
		// refreshed only after run returns.
		pd.open();
		pd.run();
		
		pp.refresh();
	}
	
}
