/*
 * Shows invoices as table rows, with data columns plus clickable, underlined link columns that
 * open, mail, pay, remind or cancel an invoice. The constructor only builds the columns and
 * content provider, and setSelectionHandler then installs the row label provider, the hand-cursor
 * listener and each link column's label provider and editing support. Each link column pairs a
 * CellLinkLabelProvider, which decides whether the link text is drawn, with an
 * InvoiceEditingSupport whose canEdit repeats the same test, so hidden links cannot be clicked.
 * Pay and cancel actions call refreshExternal, so setOverview must have been called first.
 */
package renterio.regman.manager.invoices;

import common.ProgressAdapter;
import common.T;
import common.Tuple;

import java.util.ArrayList;
import java.util.List;

import modules.regman.iface.CupForm;
import modules.regman.iface.Invoice;
import modules.regman.iface.Invoice.InvoiceStatus;
import modules.regman.impl.economy.Receipt;
import modules.regman.invoice.InvoiceFactory;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.economy.ClubMoneyWrapper;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import renterio.SelectionHandler;
import renterio.dialog.QuestionDialog;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.NameableTableLabelProvider;
import renterio.regman.manager.dialog.PayInvoicesDialog;
import renterio.regman.manager.tabs.club.ClubFormEconomyTab;
import renterio.regman.manager.viewers.TabbedPostViewer;
import renterio.util.GUI;

public class InvoicesTableViewer extends TableViewer {

	/**
	 * Handler passed to the row label provider and to TabbedPostViewer.show; it is null until
	 * setSelectionHandler runs.
	 */
	private SelectionHandler sh;
	private TableViewerColumn showcolumn;
	private TableViewerColumn sendColumn;
	private TableViewerColumn payColumn;
	private TableViewerColumn remindColumn;
	private TableViewerColumn cancelColumn;
	private TableViewerColumn registration_column;
	private InvoicesOverviewComposite overview;

	/**
	 * Invoices mailed from this viewer. Send is skipped for any invoice already listed here, and
	 * its link text changes to the "sent" wording. Membership uses contains, so it relies on
	 * Invoice equality and lasts only as long as this viewer.
	 */
	private List<Invoice> sent = new ArrayList<Invoice>();
	/**
	 * Same role as sent, for reminder mails sent from the remind column.
	 */
	private List<Invoice> reminded = new ArrayList<Invoice>();

	/**
	 * Draws a column cell as a link: the text from getText when show accepts the invoice,
	 * otherwise empty, underlined in a fixed color.
	 */
	private abstract class CellLinkLabelProvider extends StyledCellLabelProvider {

		private String text;
		private RGB color;

		public CellLinkLabelProvider(String text) {
			this.text = text;
			// Default link color when no RGB is given; the registration column passes black
			// instead.
			this.color = new RGB(100, 100, 150);
		}

		public String getText(Invoice i) {
			return text;
		}

		public CellLinkLabelProvider(String text, RGB color) {
			this.text = text;
			this.color = color;
		}

		protected abstract boolean show(Invoice invoice);

		public void update(ViewerCell cell) {
			if (show((Invoice) cell.getElement()))
				cell.setText(getText((Invoice) cell.getElement()));
			else
				cell.setText("");
			StyleRange range = new StyleRange();
			range.start = 0;
			// The underline covers only the first 100 characters of the cell text.
			range.length = 100;
			range.underline = true;
			range.foreground = GUI.SWTColor(color);
			cell.setStyleRanges(new StyleRange[] { range });
			super.update(cell);
		}

	}

	/**
	 * Turns a column into a clickable link. Clicking activates a checkbox editor, and setValue
	 * calls run whatever value is passed back, so the checkbox only serves as a click trigger.
	 */
	private abstract class InvoiceEditingSupport extends EditingSupport {

		public InvoiceEditingSupport(ColumnViewer viewer) {
			super(viewer);
		}

		@Override
		protected CellEditor getCellEditor(Object element) {
			return new CheckboxCellEditor();
		}

		@Override
		protected Object getValue(Object element) {
			// A constant value. The editor's toggled result is never stored, so every click fires
			// run again.
			return true;
		}

		@Override
		protected void setValue(Object element, Object value) {
			run((Invoice) element);
		}

		protected abstract void run(Invoice invoice);
	}

	/**
	 * FULL_SELECTION is always added to the caller's style bits.
	 */
	public InvoicesTableViewer(Composite parent, int style) {
		super(parent, style | SWT.FULL_SELECTION);

		// Column index order matters: getObject and doGetColumnColor use indexes 0–8 and the mouse
		// listener uses 1 and 9–13. So the order is Nr 0, registration 1, sum 2, due date 3,
		// status 4, info 5, contact 6–8, then show 9, send 10, pay 11, remind 12 and cancel 13.
		TableColumn column;
		column = new TableColumn(getTable(), SWT.NONE);
		column.setText(T.T("Nr"));
		column.setWidth(60);

		// A viewer column, so it can hold its own link label provider and editing support, unlike
		// the plain TableColumn data columns.
		registration_column = new TableViewerColumn(this, SWT.NONE);
		registration_column.getColumn().setText(T.T("Anmälan"));
		registration_column.getColumn().setWidth(160);

		column = new TableColumn(getTable(), SWT.RIGHT);
		column.setText(T.T("Summa"));
		column.setWidth(80);

		column = new TableColumn(getTable(), SWT.RIGHT);
		column.setText(T.T("Förfallodatum"));
		column.setWidth(100);

		column = new TableColumn(getTable(), SWT.NONE);
		column.setText(T.T("Status"));
		column.setWidth(85);

		column = new TableColumn(getTable(), SWT.NONE);
		column.setText("");
		column.setWidth(120);

		column = new TableColumn(getTable(), SWT.NONE);
		column.setText(T.T("Kontaktperson"));
		column.setWidth(120);

		column = new TableColumn(getTable(), SWT.NONE);
		column.setText(T.T("Telefonnr"));
		column.setWidth(100);

		column = new TableColumn(getTable(), SWT.NONE);
		column.setText(T.T("Epost"));
		column.setWidth(100);

		showcolumn = new TableViewerColumn(this, SWT.NONE);
		showcolumn.getColumn().setWidth(100);

		sendColumn = new TableViewerColumn(this, SWT.NONE);
		sendColumn.getColumn().setWidth(100);

		payColumn = new TableViewerColumn(this, SWT.NONE);
		payColumn.getColumn().setWidth(100);

		remindColumn = new TableViewerColumn(this, SWT.NONE);
		remindColumn.getColumn().setWidth(120);

		cancelColumn = new TableViewerColumn(this, SWT.NONE);
		cancelColumn.getColumn().setWidth(120);

		getTable().setHeaderVisible(true);

		setContentProvider(new ListContentProvider());
	}

	/**
	 * Refreshes the overview composite without the flag. It runs after paying or cancelling,
	 * because those change status and totals shown outside this table.
	 */
	public void refreshExternal() {
		overview.refresh(false);
	}

	public void setSelectionHandler(SelectionHandler sh) {
		this.sh = sh;
		// Row label provider for the plain columns. The columns with their own label providers
		// replace its text.
		setLabelProvider(new NameableTableLabelProvider(this, sh, "", "", "", "", "", "", "", "", "", "", "", "") {

			@Override
			protected Object getObject(Object object, int column) {
				// Every row element is cast to Invoice, so the input must contain only invoices.
				Invoice i = (Invoice) object;
				if (column == 0)
					return i.getInvoiceNr();
				if (column == 1) {
					PostWrapper pw = i.getRootPostWrapper();
					return pw.getName().format("<'name'> (<'registrationNumber'>)");
				}
				if (column == 2)
					return T.moneyNoSymbol(i.getToPay(), i.getCurrency().getJavaCurrency());
				if (column == 3)
					return T.date_12jul2015(i.getDueDate());
				// Status and info columns take text and color from the same InvoiceUtil tuple;
				// doGetColumnColor below uses its second element.
				if (column == 4) {
					Tuple<String, RGB> tuple = InvoiceUtil.getInvoiceStatus(i);
					return tuple.getFirst();
				}
				if (column == 5) {
					Tuple<String, RGB> tuple = InvoiceUtil.getInvoiceInfoText(i);
					return tuple.getFirst();
				}
				// Contact columns 6–8 are filled only for club registrations. For any other
				// wrapper they fall through to returning the invoice object itself.
				if (column == 6) {
					PostWrapper pw = i.getRootPostWrapper();
					if (pw instanceof RegClubPostWrapper) {
						RegClubPostWrapper rcpw = (RegClubPostWrapper) pw;
						return rcpw.getContactName();
					}
				}
				if (column == 7) {
					PostWrapper pw = i.getRootPostWrapper();
					if (pw instanceof RegClubPostWrapper) {
						RegClubPostWrapper rcpw = (RegClubPostWrapper) pw;
						return rcpw.getContactPhone();
					}
				}
				if (column == 8) {
					PostWrapper pw = i.getRootPostWrapper();
					if (pw instanceof RegClubPostWrapper) {
						RegClubPostWrapper rcpw = (RegClubPostWrapper) pw;
						return rcpw.getContactEmail();						
					}
				}
				return object;
			}

			@Override
			public Color doGetColumnColor(Object object, int column) {
				Invoice i = (Invoice) object;
				if (column == 4) {
					Tuple<String, RGB> tuple = InvoiceUtil.getInvoiceStatus(i);
					return GUI.SWTColor(tuple.getSecond());
				}
				if (column == 5) {
					Tuple<String, RGB> tuple = InvoiceUtil.getInvoiceInfoText(i);
					return GUI.SWTColor(tuple.getSecond());
				}
				return null;
			}

		});

		// Show a hand cursor over the link-styled columns
		getTable().addMouseMoveListener(new MouseMoveListener() {

			@Override
			public void mouseMove(MouseEvent e) {
				TableItem item = getTable().getItem(new Point(e.x, e.y));
				if (item != null) {
					// Indexes of the link columns: registration 1 and the five action columns
					// 9–13.
					for (int i : new int[] { 1, 9, 10, 11, 12, 13 }) {
						if (item.getBounds(i).contains(e.x, e.y)) {
							getTable().setCursor(GUI.getCursor(SWT.CURSOR_HAND));
							return;
						}
					}
				}
				// Outside a link cell, or outside any row, the cursor goes back to the default.
				getTable().setCursor(null);
			}

		});

		registration_column.setEditingSupport(new InvoiceEditingSupport(this) {

			protected boolean canEdit(Object element) {
				return true;
			}

			// Opens the registration's tabbed viewer with the handler given to setSelectionHandler
			// and switches it to the club economy tab.
			protected void run(Invoice i) {
				PostWrapper pw = i.getRootPostWrapper();
				TabbedPostViewer<CupForm<PostWrapper>> pv = TabbedPostViewer.show(pw, sh);
				pv.setTab(ClubFormEconomyTab.class);
			}

		});
		registration_column.setLabelProvider(new CellLinkLabelProvider("", new RGB(0, 0, 0)) {

			public String getText(Invoice i) {
				PostWrapper pw = i.getRootPostWrapper();
				return pw.getName().format("<'name'> (<'registrationNumber'>)");
			}

			@Override
			protected boolean show(Invoice invoice) {
				return true;
			}

		});

		showcolumn.setEditingSupport(new InvoiceEditingSupport(this) {

			protected boolean canEdit(Object element) {
				return true;
			}

			@Override
			protected void run(Invoice invoice) {
				InvoiceUtil.show(invoice);
			}

		});
		showcolumn.setLabelProvider(new CellLinkLabelProvider(T.T("Visa faktura")) {

			@Override
			protected boolean show(Invoice invoice) {
				return true;
			}

		});

		sendColumn.setEditingSupport(new InvoiceEditingSupport(this) {

			protected boolean canEdit(Object element) {
				// Same condition as this column's show(), so a cancelled invoice has neither a
				// send link nor a send action.
				return ((Invoice) element).getStatus() != InvoiceStatus.CANCELLED;
			}

			@Override
			protected void run(Invoice invoice) {
				// An invoice mailed once from this viewer is not mailed again. Only its own row is
				// refreshed, which redraws the label as sent.
				if (!sent.contains(invoice)) {
					InvoiceFactory.mailInvoice(invoice);
					sent.add(invoice);
					refresh(invoice);
				}
			}

		});
		sendColumn.setLabelProvider(new CellLinkLabelProvider(T.T("Skicka faktura")) {

			public String getText(Invoice i) {
				if (sent.contains(i))
					return T.T("Faktura skickades");
				else
					return T.T("Skicka faktura");
			}

			@Override
			protected boolean show(Invoice invoice) {
				return invoice.getStatus() != InvoiceStatus.CANCELLED;
			}

		});

		payColumn.setEditingSupport(new InvoiceEditingSupport(this) {

			// Pay is offered only while the invoice is neither cancelled nor paid.
			protected boolean canEdit(Object element) {
				Invoice invoice = (Invoice) element;
				return invoice.getStatus() != InvoiceStatus.CANCELLED && !invoice.isPayed();
			}

			@Override
			protected void run(Invoice invoice) {
				// The root wrapper is cast to RegClubPostWrapper, so only club registrations can
				// be paid here.
				PayInvoicesDialog dialog = new PayInvoicesDialog(invoice, (RegClubPostWrapper) invoice.getRootPostWrapper());
				// Only a dialog result of 0 runs the payment task. Any other result leaves the
				// invoice untouched.
				if (dialog.open() == 0) {
					dialog.getTask().run(new ProgressAdapter());
					refreshExternal();
				}
			}

		});
		payColumn.setLabelProvider(new CellLinkLabelProvider(T.T("Betala faktura")) {

			@Override
			protected boolean show(Invoice invoice) {
				return invoice.getStatus() != InvoiceStatus.CANCELLED && !invoice.isPayed();
			}

		});

		remindColumn.setEditingSupport(new InvoiceEditingSupport(this) {

			protected boolean canEdit(Object element) {
				Invoice invoice = (Invoice) element;
				// A reminder requires the invoice to be overdue, not cancelled and not paid,
				// matching the label's show().
				return invoice.isOverdue() && invoice.getStatus() != InvoiceStatus.CANCELLED && !invoice.isPayed();
			}

			@Override
			protected void run(Invoice invoice) {
				if (!reminded.contains(invoice)) {
					RegClubPostWrapper rcpw = (RegClubPostWrapper) invoice.getRootPostWrapper();
					ClubMoneyWrapper cmw = rcpw.getMoneyWrapper();
					Receipt costs = cmw.getTeamCosts();

					// Example: with 500 already paid and team costs of 500, 500 >= 500 holds, so
					// the confirmation dialog is shown before any reminder is mailed.
					if (cmw.payed() >= costs.amount()) {
						int result = QuestionDialog.openQuestion(T.T("Bekräfta påminnelse"),
								T.T(	"X har redan inbetalningar som täcker alla kostnader! Det kan bero på att kostnader tagits bort\n"
										+ "eller att de redan innan den här fakturan hade en överskottsbetalning. Vill du skicka en påminnelse ändå?",
										rcpw.getNameString()),
								T.T("Ja, skicka påminnelse"), T.T("Nej, avbryt"));
						// Any answer but 0, "Ja, skicka påminnelse", returns here. That leaves the
						// invoice out of reminded, so it can be tried again.
						if (result != 0)
							return;
					}

					// Mailing, adding to reminded and refreshing the row run only when the dialog
					// was skipped or answered 0.
					InvoiceFactory.mailInvoiceReminder(invoice);
					reminded.add(invoice);
					refresh(invoice);
				}
			}

		});
		remindColumn.setLabelProvider(new CellLinkLabelProvider(T.T("Skicka påminnelse"), new RGB(150, 100, 100)) {

			public String getText(Invoice i) {
				if (reminded.contains(i))
					return T.T("Påminnelse skickades");
				else
					return T.T("Skicka påminnelse");
			}

			@Override
			protected boolean show(Invoice invoice) {
				return invoice.isOverdue() && invoice.getStatus() != InvoiceStatus.CANCELLED && !invoice.isPayed();
			}

		});

		cancelColumn.setEditingSupport(new InvoiceEditingSupport(this) {

			protected boolean canEdit(Object element) {
				Invoice invoice = (Invoice) element;
				// Cancel is offered only when nothing has been paid on the invoice and it is not
				// already cancelled.
				return invoice.getPayed() == 0 && invoice.getStatus() != InvoiceStatus.CANCELLED;
			}

			@Override
			protected void run(Invoice invoice) {
				int answer = QuestionDialog.openQuestion(T.T("Makulera faktura?"),
						T.T("Bekräfta att du vill makulera fakturan."), T.T("Makulera fakturan och skicka mail"),
						T.T("Makulera fakturan men skicka inte mail"), T.T("Avbryt"));

				// Answer 0 cancels and mails a notice, 1 cancels without mail, and 2 or any other
				// result changes nothing. Both cancelling branches refresh the overview rather
				// than only this row.
				if (answer == 0) {
					invoice.setStatus(InvoiceStatus.CANCELLED);
					InvoiceFactory.mailInvoiceCancelNotice(invoice);
					refreshExternal();
				} else if (answer == 1) {
					invoice.setStatus(InvoiceStatus.CANCELLED);
					refreshExternal();
				}
			}

		});
		cancelColumn.setLabelProvider(new CellLinkLabelProvider(T.T("Makulera"), new RGB(150, 100, 100)) {

			@Override
			protected boolean show(Invoice invoice) {
				return invoice.getStatus() != InvoiceStatus.CANCELLED && invoice.getPayed() == 0;
			}

		});

	}

	/**
	 * Must be set before any pay or cancel action, since refreshExternal uses this field directly.
	 */
	public void setOverview(InvoicesOverviewComposite overview) {
		this.overview = overview;
	}

}
