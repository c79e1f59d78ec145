/*
 * Builds an invoice overview panel: a collapsible summary of costs not yet invoiced, with links
 * that invoice them or open filtered registration lists, then a search row, then four collapsible
 * invoice tables for overdue, outstanding, paid and cancelled invoices. setSeletionHandler must
 * run before refresh, because refresh and the reminder dialog read the handler it stores, and
 * setParent must run before any "show registrations" link is clicked. refresh starts two async
 * tasks. One reloads the form and its economy summary for the summary labels, and the other
 * reloads the four invoice lists that internalRefresh pushes into the tables. The four tables keep
 * their column widths in step through linkColumns.
 */
package renterio.regman.manager.invoices;

import common.LocalTask;
import common.ProgressListener;
import common.T;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import modules.common.iface.Currency;
import modules.regman.iface.Invoice;
import modules.regman.impl.forms.club.CupFormImpl;
import modules.regman.impl.forms.club.StandardFormImpl;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.web.core.rest.RegmanStatisticsResource;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;

import renterio.ColumnGrid;
import renterio.ImageLinkButton;
import renterio.RowGrid;
import renterio.SearchFilterControl;
import renterio.SelectionHandler;
import renterio.async.AsyncTask;
import renterio.dialog.ProgressDialog;
import renterio.dialog.ProgressDialog_New;
import renterio.dialog.QuestionDialog;
import renterio.main.HeaderComposite;
import renterio.regman.manager.RegistrationsPart;
import renterio.regman.manager.dialog.InvoiceReminderDialog;
import renterio.regman.manager.filters.SearchFilter;
import renterio.regman.manager.filters.invoices.ExcessInvoicedFilter;
import renterio.regman.manager.filters.invoices.NotInvoicedByFormFilter;
import renterio.regman.manager.filters.invoices.NotInvoicedFilter;
import renterio.regman.manager.filters.invoices.OverdueInvoicesFilter;
import renterio.util.GUI;

public class InvoicesOverviewComposite extends Composite {
	private InvoicesTableViewer overDueInvoiceViewer;
	private SelectionHandler sh;
	private InvoicesTableViewer notPayedInvoiceViewer;
	private InvoicesTableViewer payedInvoiceViewer;
	private InvoicesTableViewer cancelledInvoiceViewer;
	private HeaderComposite overdueInvoices;
	private HeaderComposite notPayedInvoices;
	private HeaderComposite payedInvoices;
	private HeaderComposite cancelledInvoices;
	private SearchFilterControl searchText;
	/**
	 * Filled only by the second task started in refresh and null until then, so internalRefresh
	 * does nothing before the first load completes.
	 */
	private List<Invoice> overdue;
	private List<Invoice> notPayed;
	private List<Invoice> payed;
	private List<Invoice> cancelled;
	/**
	 * Set together with form by the first task in refresh. The summary labels and the invoicing
	 * links read both of them.
	 */
	private RegmanStatisticsResource.EconomySummary economySummary;
	private CLabel teamCostsLabelSummary;
	private CLabel otherCostsLabelSumary;
	private CLabel allCostsLabelSumary;
	private StandardFormImpl form;
	private CLabel excessWarning;
	private ImageLinkButton remindAll;
	private HeaderComposite notInvoiced;
	private Button showOverdueButton;
	private ImageLinkButton sendMessages;
	private Hyperlink showNotInvoicedOtherCosts;
	private Hyperlink otherCostsInvoiceLink;
	private Hyperlink teamCostsInvoiceLink;
	private Hyperlink invoiceLink;
	private Hyperlink showNotInvoicedTeamCosts;
	private Hyperlink showNotInvoicedCosts;
	private Hyperlink showOverdueInvoices;
	private Hyperlink excessWarningLink;
	/**
	 * Re-entrancy guard for linkColumns: while one column width is copied to the other tables, the
	 * resize events those copies fire are ignored.
	 */
	boolean updatingColumns;
	boolean updatingScrollbars;
	private RegistrationsPart registrationsPart;
	
	/**
	 * The four invoice viewers are created before linkColumns runs at the end, because it attaches
	 * listeners to the columns that already exist at that point.
	 */
	public InvoicesOverviewComposite(Composite parent, int style) {
		super(parent, style);
		// Attachments at 0% and 100% on all four sides make the single column grid fill the whole
		// composite.
		setLayout(new FormLayout());
		ColumnGrid column = new ColumnGrid(this,0);
		FormData data = new FormData();
		data.top = new FormAttachment(0, 0);
		data.bottom = new FormAttachment(100, 0);
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, 0);
		column.setLayoutData(data);
		
		notInvoiced = column.createControl(HeaderComposite.class,SWT.RESIZE,false);
		notInvoiced.setHeaderText(T.T("Kostnader som inte är fakturerade"));
		ColumnGrid cg = notInvoiced.createBody(ColumnGrid.class, 0);
		
		// Starts collapsed; the first refresh(true) expands it only when the summary is not empty.
		notInvoiced.setExpanded(false);
		ColumnGrid notInvoicedSummary = notInvoiced.createBody(ColumnGrid.class, 0);
		notInvoicedSummary.setPack(false);
		notInvoicedSummary.removeSpacing();
		// The warning label and its link are hidden and given a height hint of 0 so they take no
		// space; refresh restores SWT.DEFAULT height only when excess-invoiced costs exist.
		excessWarning = notInvoicedSummary.createControl(CLabel.class, 64,false,48);
		GUI.setBold(excessWarning);
		((GridData)excessWarning.getLayoutData()).heightHint = 0;
		((GridData)excessWarning.getLayoutData()).verticalAlignment = SWT.CENTER;
		excessWarning.setVisible(false);
		
		excessWarningLink = notInvoicedSummary.createControl(Hyperlink.class,0,false);
		excessWarningLink.setText(T.T("Visa anmälningar med fakturor som behöver krediteras"));
		GUI.makeLinky(excessWarningLink );
		((GridData)excessWarningLink.getLayoutData()).heightHint = 0;
		((GridData)excessWarningLink.getLayoutData()).horizontalIndent = 2;
		excessWarningLink.setVisible(false);
		excessWarningLink.addHyperlinkListener(new HyperlinkAdapter(){
			public void linkActivated(HyperlinkEvent e) {
				// Needs registrationsPart set through setParent, otherwise this handler
				// dereferences null.
				registrationsPart.showRegistrationsWithFilter(new ExcessInvoicedFilter());
			};
		});
		
		// The variable is reassigned to a nested grid, so the three summary rows below sit under
		// the warning, with a 24-pixel top margin.
		notInvoicedSummary = notInvoicedSummary.createControl(ColumnGrid.class, 0, false);
		notInvoicedSummary.removeMargins();
		notInvoicedSummary.setMarginTop(24);
		RowGrid rg = notInvoicedSummary.createControl(RowGrid.class, 0, false);
		rg.removeMargins();
		rg.createControl(CLabel.class, 0, false,150).setText(T.T("Anmälningsavgifter:"));
		// Amount is filled by refresh, as either the plain sum or "+not invoiced/-excess" when
		// some invoiced items were removed.
		teamCostsLabelSummary = rg.createControl(CLabel.class,0x20000,false,150);
		
		teamCostsInvoiceLink = rg.createControl(Hyperlink.class, 0,false);
		teamCostsInvoiceLink .setText(T.T("Fakturera alla anmälningsavgifter"));
		teamCostsInvoiceLink .addHyperlinkListener(new HyperlinkAdapter(){
			public void linkActivated(HyperlinkEvent e) {
				int result = QuestionDialog.openQuestion(T.T("Fakturera anmälningsavgifter?"), T.T("Vill du fakturera alla anmälningsavgifter nu?"), T.T("Ja"), T.T("Nej"));
				// Only the first button ("Ja") returns 0; any other answer leaves everything
				// unchanged.
				if(result == 0) {
					ProgressDialog_New dialog = new ProgressDialog_New(new LocalTask(){
						@Override
						public void run(ProgressListener pl) {
							// Two progress steps: one after finding the invoices to adjust and one
							// after creating them.
							pl.begin("Justerar fakturor", "Justerar fakturor för alla anmälningar...", 2);
							InvoiceUtil.FindInvoicesResult result = InvoiceUtil.findRegistrationFeeInvoices(form, pl);
							pl.work(1);
							boolean handleExcess = false;
							// The question is asked only when some existing invoices contain items
							// that were later removed. An answer of -1 ends the task with nothing
							// created, 0 turns on excess handling, and any other answer creates
							// new invoices only.
							if(result.hasExcess) {
								int answer = pl.confirm(
										T.T("Det finns anmälningar med fakturor som har poster som tagits bort.\n" +
												"Cup Manager kan automatiskt försöka lösa detta genom att antingen makulera de gamla fakturorna och skapa nya " +
												"eller skapa kreditfakturor för de fakturor som redan är betalda. Vill du att Cup Manager automatiskt ska hantera makulering/kreditering?"),
												T.T("Ja, fortsätt"), T.T("Nej, skapa bara nya fakturor"));
								if(answer == -1)return;
								if(answer == 0)
									handleExcess = true;
							}
							// Registration-fee invoices take the form's registration-fee due days
							// and due date.
							int dueDays = form.getDueDays_registrationFee(null).getInt();
							Date dueDate = form.getDueDate_registrationFee(null).getDate();
							InvoiceUtil.createInvoices(result, handleExcess, true, pl, dueDays, dueDate);
							pl.work(1);
							// Reloads summary and tables so the totals drop to what is still not
							// invoiced.
							refresh();
						}
					});
					// The dialog is opened before run starts the task inside it.
					dialog.open();
					dialog.run();
				}
			}});
		GUI.makeLinky(teamCostsInvoiceLink);
		// Stays disabled until refresh finds registration fees that are not invoiced.
		teamCostsInvoiceLink.setEnabled(false);
		
		showNotInvoicedTeamCosts = rg.createControl(Hyperlink.class, 0, false);
		showNotInvoicedTeamCosts.setText(T.T("Visa anmälningar"));
		GUI.makeLinky(showNotInvoicedTeamCosts);
		showNotInvoicedTeamCosts.setVisible(false);
		showNotInvoicedTeamCosts.addHyperlinkListener(new HyperlinkAdapter() {
			public void linkActivated(HyperlinkEvent e) {
				// Uses the form loaded by the last refresh, so the filter targets that form's team
				// sub-form.
				registrationsPart.showRegistrationsWithFilter(new NotInvoicedByFormFilter(form.getTeamSubForm()));
			}
		});
		
		rg = notInvoicedSummary.createControl(RowGrid.class, 0, false);
		rg.removeMargins();
		rg.createControl(CLabel.class, 0, false,150).setText(T.T("Övriga kostnader:"));
		otherCostsLabelSumary = rg.createControl(CLabel.class, 0x20000,false,150);
		 
		otherCostsInvoiceLink = rg.createControl(Hyperlink.class, 0, false);
		otherCostsInvoiceLink.setText(T.T("Fakturera alla övriga kostnader"));
		GUI.makeLinky(otherCostsInvoiceLink);
		
		otherCostsInvoiceLink.addHyperlinkListener(new HyperlinkAdapter(){
			public void linkActivated(HyperlinkEvent e) {
				int result = QuestionDialog.openQuestion(T.T("Fakturera övrigt?"), T.T("Vill du fakturera alla övriga kostnader nu?"), T.T("Ja"), T.T("Nej"));
				if(result == 0) {
					ProgressDialog_New dialog = new ProgressDialog_New(new LocalTask(){
						@Override
						public void run(ProgressListener pl) {
							pl.begin("Justerar fakturor", "Justerar fakturor för alla anmälningar...", 2);
							// Same flow as the registration-fee link, but it searches the other
							// costs and uses the form's "other" due settings.
							InvoiceUtil.FindInvoicesResult result = InvoiceUtil.findOtherInvoices(form, pl);
							pl.work(1);
							boolean handleExcess = false;
							if(result.hasExcess) {
								int answer = pl.confirm(
										T.T("Det finns anmälningar med fakturor som har poster som tagits bort.\n" +
												"Cup Manager kan automatiskt försöka lösa detta genom att antingen makulera de gamla fakturorna och skapa nya " +
												"eller skapa kreditfakturor för de fakturor som redan är betalda. Vill du att Cup Manager automatiskt ska hantera makulering/kreditering?"),
												T.T("Ja, fortsätt"), T.T("Nej, skapa bara nya fakturor"));
								if(answer == -1)return;
								if(answer == 0)
									handleExcess = true;
							}
							int dueDays = form.getDueDays_other(null).getInt();
							Date dueDate = form.getDueDate_other(null).getDate();
							InvoiceUtil.createInvoices(result, handleExcess, true, pl, dueDays, dueDate);
							pl.work(1);
							refresh();
						}
					});
					dialog.open();
					dialog.run();
				}
			}});
		// Enabled by refresh only when other costs remain uninvoiced.
		otherCostsInvoiceLink.setEnabled(false);
		
		showNotInvoicedOtherCosts = rg.createControl(Hyperlink.class, 0, false);
		showNotInvoicedOtherCosts.setText(T.T("Visa anmälningar"));
		GUI.makeLinky(showNotInvoicedOtherCosts);
		// refresh also sets this link invisible every time, so it never appears.
		showNotInvoicedOtherCosts.setVisible(false);
		
		rg = notInvoicedSummary.createControl(RowGrid.class, 0, false);
		rg.removeMargins();
		rg.createControl(CLabel.class, 0, false,150).setText(T.T("Totalt:"));
		allCostsLabelSumary = rg.createControl(CLabel.class, 0x20000,false,150);
		invoiceLink = rg.createControl(Hyperlink.class,0,false);
		invoiceLink.setText(T.T("Fakturera allt"));
		GUI.makeLinky(invoiceLink);
		invoiceLink.addHyperlinkListener(new HyperlinkAdapter() {
			@Override
			public void linkActivated(HyperlinkEvent e) {
				int result = QuestionDialog.openQuestion(T.T("Fakturera allt?"), T.T("Vill du fakturera alla kostnader nu?"), T.T("Ja"), T.T("Nej"));
				if(result == 0) {
					ProgressDialog_New dialog = new ProgressDialog_New(new LocalTask(){
						@Override
						public void run(ProgressListener pl) {
							pl.begin("Justerar fakturor", "Justerar fakturor för alla anmälningar...", 4);
							
							// When registration fees and other costs share due settings, one
							// combined search and one invoicing pass are enough.
							if(form.isDueSettingsEqual(null)) {
								InvoiceUtil.FindInvoicesResult result = InvoiceUtil.findCompleteInvoices(form, pl);
								pl.work(1);
								boolean handleExcess = false;
								if(result.hasExcess) {
									int answer = pl.confirm(
											T.T("Det finns anmälningar med fakturor som har poster som tagits bort.\n" +
													"Cup Manager kan automatiskt försöka lösa detta genom att antingen makulera de gamla fakturorna och skapa nya " +
													"eller skapa kreditfakturor för de fakturor som redan är betalda. Vill du att Cup Manager automatiskt ska hantera makulering/kreditering?"),
													T.T("Ja, fortsätt"), T.T("Nej, skapa bara nya fakturor"));
									if(answer == -1)return;
									if(answer == 0)
										handleExcess = true;
								}
								// In the shared-settings case the registration-fee values are used
								// for every invoice, since they equal the "other" ones.
								int dueDays = form.getDueDays_registrationFee(null).getInt();
								Date dueDate = form.getDueDate_registrationFee(null).getDate();
								InvoiceUtil.createInvoices(result, handleExcess, true, pl, dueDays, dueDate);
							}else{
								// Otherwise both kinds are searched separately so that each can be
								// invoiced with its own due days and date.
								InvoiceUtil.FindInvoicesResult result_reg = InvoiceUtil.findRegistrationFeeInvoices(form, pl);
								InvoiceUtil.FindInvoicesResult result_other = InvoiceUtil.findOtherInvoices(form, pl);
								pl.work(1);
								boolean handleExcess = false;
								// A single question covers both searches, and the chosen
								// handleExcess applies to both createInvoices calls.
								if(result_reg.hasExcess || result_other.hasExcess) {
									int answer = pl.confirm(
											T.T("Det finns anmälningar med fakturor som har poster som tagits bort.\n" +
													"Cup Manager kan automatiskt försöka lösa detta genom att antingen makulera de gamla fakturorna och skapa nya " +
													"eller skapa kreditfakturor för de fakturor som redan är betalda. Vill du att Cup Manager automatiskt ska hantera makulering/kreditering?"),
													T.T("Ja, fortsätt"), T.T("Nej, skapa bara nya fakturor"));
									if(answer == -1)return;
									if(answer == 0)
										handleExcess = true;
								}

								int dueDays_reg = form.getDueDays_registrationFee(null).getInt();
								Date dueDate_reg = form.getDueDate_registrationFee(null).getDate();

								int dueDays_other = form.getDueDays_other(null).getInt();
								Date dueDate_other = form.getDueDate_other(null).getDate();
								
								InvoiceUtil.createInvoices(result_reg, handleExcess, true, pl, dueDays_reg, dueDate_reg);
								InvoiceUtil.createInvoices(result_other, handleExcess, true, pl, dueDays_other ,dueDate_other);
							}
							pl.work(1);
							refresh();
						}
					});
					dialog.open();
					dialog.run();
				}
			}});
		invoiceLink.setEnabled(false);
		GUI.makeLinky(teamCostsInvoiceLink);
		
		showNotInvoicedCosts = rg.createControl(Hyperlink.class, 0, false);
		showNotInvoicedCosts.setText(T.T("Visa anmälningar"));

		GUI.makeLinky(showNotInvoicedCosts);
		showNotInvoicedCosts.setVisible(false);
		showNotInvoicedCosts.addHyperlinkListener(new HyperlinkAdapter() {
			public void linkActivated(HyperlinkEvent e) {
				// Opens registrations that still have uninvoiced costs; needs registrationsPart
				// set through setParent.
				registrationsPart.showRegistrationsWithFilter(new NotInvoicedFilter());
			}
		});
		
		rg = column.createControl(RowGrid.class,0,false);
		rg.removeMargins();
		CLabel label = rg.createControl(CLabel.class, 0,false);
		((GridData)label.getLayoutData()).horizontalIndent = 28;
		label.setText(T.T("Sök bland alla fakturor:"));
		searchText = rg.createControl(SearchFilterControl.class, 0,false,350);
		// The search control filters all four viewers added to it below.
		searchText.setSearchFilter(new SearchFilter(){

			@Override
			public String getExtraTags(Object element) {
				// Adds the invoice reference, and for club registrations also the club name and
				// registration number, so typing any of these matches the invoice.
				Invoice i = (Invoice) element;
				String tags = "";
				tags += i.getReference() + " ";
				if(i.getRootPostWrapper() instanceof RegClubPostWrapper) {
					RegClubPostWrapper rcpw = (RegClubPostWrapper) i.getRootPostWrapper();
					tags += rcpw.getNameString() + " ";
					tags += rcpw.getRegistrationNumber() + " ";
				}
				return tags;
			}});
		rg.setBackground(GUI.SWTColor(GUI.RGB_YELLOW));
		
		// Starts collapsed; the first refresh(true) expands it only when there are overdue
		// invoices.
		overdueInvoices = column.createControl(HeaderComposite.class,SWT.LEFT_TO_RIGHT | SWT.RESIZE,true);
		overdueInvoices.setHeaderLabelWidth(250);
		remindAll = overdueInvoices.createHeaderControl(ImageLinkButton.class, 0,false);
		remindAll.setText(T.T("Skicka påminnelse till utvalda försenade fakturor..."));
		remindAll.setImage("images/silk/email_red.png");
		// Enabled by refresh only while the overdue list is non-empty.
		remindAll.setEnabled(false);
		remindAll.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				// The dialog receives the stored handler and the overdue list loaded last. A
				// return of 0 runs the dialog's task in a progress dialog and then reloads.
				InvoiceReminderDialog dialog = new InvoiceReminderDialog(sh, overdue);
				if(dialog.open() == 0) {
					ProgressDialog pd = new ProgressDialog(dialog.getTask());
					pd.open();
					pd.run();
					refresh();
				}
			}});
		
		showOverdueInvoices  = overdueInvoices.createHeaderControl(Hyperlink.class, 0,false);
		GUI.makeLinky(showOverdueInvoices);
		showOverdueInvoices.setText(T.T("Visa anmälningar"));
		showOverdueInvoices.addHyperlinkListener(new HyperlinkAdapter() {
			public void linkActivated(HyperlinkEvent e) {
				registrationsPart .showRegistrationsWithFilter(new OverdueInvoicesFilter());
			};
		});
		showOverdueInvoices.setEnabled(false);
		overdueInvoices.setHeaderColor(GUI.SWTColor(GUI.RGB_RED));
		overdueInvoices.setHeaderText(T.T("Försenade fakturor"));
		cg = overdueInvoices.createBody(ColumnGrid.class, 0);
		overdueInvoices.setExpanded(false);
		overDueInvoiceViewer = cg.createViewer(InvoicesTableViewer.class, 0xa00,true,200);
		overDueInvoiceViewer.setOverview(this);
		searchText.addViewer(overDueInvoiceViewer);
		
		notPayedInvoices = column.createControl(HeaderComposite.class, SWT.LEFT_TO_RIGHT | SWT.RESIZE,true);
		notPayedInvoices.setHeaderLabelWidth(250);
		// Toggling only re-filters the lists already loaded; nothing is fetched again.
		showOverdueButton = notPayedInvoices.createHeaderControl(Button.class, SWT.CHECK, false);
		notPayedInvoices.setHeaderColor(GUI.SWTColor(GUI.RGB_BLUE));
		showOverdueButton.setText(T.T("Ta med försenade fakturor bland de utestående"));
		showOverdueButton.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				internalRefresh();
			};
		});
		sendMessages = notPayedInvoices.createHeaderControl(ImageLinkButton.class, 0, false);
		sendMessages.setText(T.T("Skicka alla fakturor som inte blivit skickade"));
		sendMessages.setImage("images/silk/email.png");
		sendMessages.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				ProgressDialog dialog = new ProgressDialog(new LocalTask() {
					@Override
					public void run(ProgressListener pl) {
						// Sends from the notPayed list as last loaded, which includes overdue
						// invoices whatever the checkbox state, then reloads.
						InvoiceUtil.sendInvoices(notPayed, pl);
						refresh();
					}});
				dialog.open();
				dialog.run();
			}
		});
		
		notPayedInvoices.setHeaderText(T.T("Utestående fakturor"));
		cg = notPayedInvoices.createBody(ColumnGrid.class, 0);
		notPayedInvoiceViewer = cg.createViewer(InvoicesTableViewer.class, 0xa00,true,200);
		notPayedInvoiceViewer.setOverview(this);
		searchText.addViewer(notPayedInvoiceViewer);

		payedInvoices = column.createControl(HeaderComposite.class, SWT.RESIZE,true);
		cg = payedInvoices.createBody(ColumnGrid.class, 0);
		payedInvoiceViewer = cg.createViewer(InvoicesTableViewer.class,0xa00,true,200);
		payedInvoiceViewer.setOverview(this);
		searchText.addViewer(payedInvoiceViewer);
		payedInvoices.setHeaderColor(GUI.SWTColor(GUI.RGB_GREEN));
		payedInvoices.setHeaderText(T.T("Betalda fakturor"));
		payedInvoices.setExpanded(false);
		
		cancelledInvoices = column.createControl(HeaderComposite.class, SWT.RESIZE,true);
		cg = cancelledInvoices.createBody(ColumnGrid.class, 0);
		cancelledInvoiceViewer = cg.createViewer(InvoicesTableViewer.class,0xa00,true,200);
		cancelledInvoiceViewer.setOverview(this);
		searchText.addViewer(cancelledInvoiceViewer);
		cancelledInvoices.setHeaderText(T.T("Makulerade fakturor"));
		cancelledInvoices.setHeaderColor(GUI.SWTColor(GUI.RGB_GRAY_LIGHT));
		cancelledInvoices.setExpanded(false);
		
		// All four viewers take part, so a width change in any table spreads to the other three.
		linkColumns(overDueInvoiceViewer,notPayedInvoiceViewer,payedInvoiceViewer,cancelledInvoiceViewer );
	}

	/**
	 * Assumes every viewer has at least as many columns as the one being resized, since index is
	 * used directly on the others. Example: dragging column 2 of the paid table to 120 pixels sets
	 * column 2 of the other three tables to 120.
	 */
	private void linkColumns(final TableViewer ... viewers) {
		for(TableViewer viewer: viewers) {
			TableColumn[] columns = viewer.getTable().getColumns();
			for(int i = 0 ; i < columns.length ;i++) {
				final int index = i;
				columns[i].addControlListener(new ControlAdapter() {
					@Override
					public void controlResized(ControlEvent e) {
						// setWidth on the other tables fires their own controlResized. The flag
						// stops that from recursing and from copying widths back and forth.
						if(updatingColumns)return;
						updatingColumns = true;
						int width = viewer.getTable().getColumns()[index].getWidth();
						for(TableViewer tv : viewers) {
							if(tv != viewer) {
								// Width is set only where it differs, which avoids firing extra
								// resize events.
								if(tv.getTable().getColumns()[index].getWidth() != width) {
									tv.getTable().getColumns()[index].setWidth(width);
								}
							}
						}
						updatingColumns = false;
					}});
			}
		}		
	}
	/**
	 * Must be called before refresh, because both async tasks read the handler stored here.
	 */
	public void setSeletionHandler(SelectionHandler sh) {
		this.sh = sh;
		this.overDueInvoiceViewer.setSelectionHandler(sh);
		this.notPayedInvoiceViewer.setSelectionHandler(sh);
		this.payedInvoiceViewer.setSelectionHandler(sh);
		this.cancelledInvoiceViewer.setSelectionHandler(sh);
	}
	/**
	 * Full reload with init set, so the sections expand or collapse again to match the new data.
	 */
	public void refresh() {
		refresh(true);
	}

	/**
	 * When init is false the data and labels update, but the expanded state of the sections the
	 * user chose is kept.
	 */
	public void refresh(final boolean init) {
		new AsyncTask(){
			@Override
			protected void runTask() {
				// runTask loads the form and its statistics, and updateGUI then reads both; the
				// same fields are used later by the invoicing links.
				form = CupFormImpl.getCupForm(sh.getEdition().getId(), sh.getSubCup().getId(), StandardFormImpl.class);
				economySummary = InvoiceUtil.getStatistics(form);
			}
			
			// Shows "+" followed by the uninvoiced amount, then "/-" and the excess amount, when
			// excess exists in currency c; otherwise it shows only the net sum from getSum.
			private String toString(Invoice.InvoiceRest rest,Currency c) {
				if(rest.hasExcess(c)) {
					return "+" + T.moneyNoSymbol(rest.notInvoicedCosts, c.getJavaCurrency()) +"/-" +
					T.moneyNice(rest. excessInvoicedCosts , c.getJavaCurrency());
				}else{
					return T.moneyNice(rest.getSum(), c.getJavaCurrency());
				}
			}
			@Override
			protected void updateGUI() {
				// All amounts are shown in the cup's default currency.
				Currency cmc = sh.getCup().getDefaultCurrency();
				java.util.Currency c = cmc.getJavaCurrency();
				
				
				teamCostsLabelSummary.setText(toString(economySummary.notInvoicedAmount_registrationFees,cmc));
				otherCostsLabelSumary.setText(toString(economySummary.notInvoicedAmount_other,cmc));
				allCostsLabelSumary.setText(toString(economySummary.notInvoicedAmount,cmc));
				
				showNotInvoicedOtherCosts.setVisible(false);
				
				// Each invoicing link is enabled only when its category has uninvoiced costs; a
				// category that holds only excess is not enough.
				otherCostsInvoiceLink.setEnabled(economySummary.notInvoicedAmount_other.hasNotInvoicedCosts(cmc));
				showNotInvoicedTeamCosts.setVisible(economySummary.notInvoicedAmount_registrationFees.hasNotInvoicedCosts(cmc));
				teamCostsInvoiceLink.setEnabled(economySummary.notInvoicedAmount_registrationFees.hasNotInvoicedCosts(cmc));
				showNotInvoicedCosts.setVisible(economySummary.notInvoicedAmount.hasNotInvoicedCosts(cmc));
				invoiceLink.setEnabled(economySummary.notInvoicedAmount.hasNotInvoicedCosts(cmc));
				// The header repeats the total, so it stays readable while the section is
				// collapsed.
				notInvoiced.setHeaderText(T.T("Kostnader som inte är fakturerade (X)", toString(economySummary.notInvoicedAmount,cmc)));
				excessWarning.setVisible(economySummary.notInvoicedAmount.hasExcess(cmc));
				excessWarningLink.setVisible(economySummary.notInvoicedAmount.hasExcess(cmc));
				// Restoring SWT.DEFAULT height undoes the zero-height hiding from the constructor,
				// so the warning rows take space only while excess exists.
				if(economySummary.notInvoicedAmount.hasExcess(cmc)) {
					((GridData)excessWarning.getLayoutData()).heightHint = SWT.DEFAULT;
					((GridData)excessWarningLink.getLayoutData()).heightHint = SWT.DEFAULT;
					
					excessWarning.setText(T.T("Det finns avgifter som är fakturerade (totalt X), men sedan blivit borttagna.\n" +
							"Summan av dessa markeras med minustecken i sammanställningen här nedanför!", 
							T.moneyNice(economySummary.notInvoicedAmount.excessInvoicedCosts, c)));
				}else{
					((GridData)excessWarning.getLayoutData()).heightHint = 0;
					((GridData)excessWarningLink.getLayoutData()).heightHint = 0;
				}
				if(init) {
					// Expands the section when the summary has anything to show, as decided by
					// isEmpty for the default currency.
					notInvoiced.setExpanded(!economySummary.notInvoicedAmount.isEmpty(cmc));
				}
				
				// pack and the parent layout are needed because the label texts and row heights
				// change size.
				notInvoiced.pack();
				notInvoiced.getParent().layout();
			}}.start();
		
		// Runs independently of the first task, so tables and summary may update in either order.
		new AsyncTask() {
			@Override
			protected void updateGUI() {
				// internalRefresh runs before the isEmpty checks below, so the lists are known to
				// be loaded by then.
				internalRefresh();
				if(init)
					overdueInvoices.setExpanded(!overdue.isEmpty());
				remindAll.setEnabled(!overdue.isEmpty());
				showOverdueInvoices.setEnabled(!overdue.isEmpty());
			}

			@Override
			protected void runTask() {
				// All four lists are replaced from one result, which keeps them consistent with
				// each other.
				InvoiceUtil.InvoicesResult invoices = InvoiceUtil.getInvoices(sh.getEdition(), sh.getSubCup());
				overdue = invoices.overdue;
				notPayed = invoices.notPayed;
				payed = invoices.payed;
				cancelled = invoices.cancelled;
			}}.start();
		
	}

	/**
	 * Also called by the checkbox to re-apply the overdue filter without a reload.
	 */
	public void internalRefresh() {
		// Returns until the first load has filled all four lists, e.g. when the checkbox is
		// clicked before data has arrived.
		if(overdue == null || notPayed == null || payed == null || cancelled == null) return;
		overDueInvoiceViewer.setInput(overdue);
		payedInvoiceViewer.setInput(payed);
		cancelledInvoiceViewer.setInput(cancelled);
		// When checked, outstanding shows every unpaid invoice, including those also listed as
		// overdue.
		if(showOverdueButton.getSelection()) {
			notPayedInvoiceViewer.setInput(notPayed);
			notPayedInvoices.setHeaderText(T.T("Utestående fakturor (X st)", notPayed.size()));
		}else {
			// A copy is filtered so the stored notPayed list stays whole. Example: 5 unpaid, 2 of
			// them overdue, gives 3 rows and "(3 st)". removeAll compares by equals.
			List<Invoice> input = new ArrayList<>(notPayed);
			input.removeAll(overdue);
			notPayedInvoiceViewer.setInput(input);
			notPayedInvoices.setHeaderText(T.T("Utestående fakturor (X st)", input.size()));
		}
		overdueInvoices.setHeaderText(T.T("Försenade fakturor (X st)",overdue.size()));
		payedInvoices.setHeaderText(T.T("Betalade fakturor (X st)",payed.size()));
		cancelledInvoices.setHeaderText(T.T("Makulerade fakturor (X st)",cancelled.size()));
	}

	/**
	 * Stores the registrations part that the "show registrations" links use to open filtered
	 * lists. It does not change the SWT parent.
	 */
	public void setParent(RegistrationsPart registrationsPart) {
		this.registrationsPart = registrationsPart;
	}
}
