/*
 * Lets an operator register payments against invoices by OCR reference, one payment at a time,
 * while the dialog stays open for more. Typing a reference looks up the invoice, loads the
 * non-cancelled invoices of its root post into a checkbox tree and the post's receivers into the
 * payer combo; the checked invoices form the selected list. updateMoney sums what remains on the
 * selected invoices, keeps the amount field and error message in step, and enables or disables the
 * add button. Pressing the add button (id 10) builds a Payment, pays the selected invoices,
 * records both in session sets listed in a side shell, and resets the OCR field for the next
 * search.
 */
package renterio.regman.manager.dialog;

import common.ProgressListener;
import common.T;
import common.Util;
import common.cache.Cached;
import common.cache.CachedId;
import common.cache.Taints;
import common.context.Context;
import common.mail.util.Receiver;

import db.Query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import modules.regman.iface.CupInvoiceSettings;
import modules.regman.iface.Invoice;
import modules.regman.iface.Post;
import modules.regman.iface.RegClubForm;
import modules.regman.iface.economy.Payment;
import modules.regman.impl.CupInvoiceSettingsImpl;
import modules.regman.impl.InvoiceImpl;
import modules.regman.impl.economy.PaymentImpl;
import modules.regman.wrap.club.RegClubPostWrapper;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeColumn;

import renterio.ColumnGrid;
import renterio.DateSelector;
import renterio.InputGrid;
import renterio.RowGrid;
import renterio.datepicker.SWTCalendarEvent;
import renterio.datepicker.SWTCalendarListener;
import renterio.dialog.ActionTitleAreaDialog;
import renterio.providers.ViewerHandler;
import renterio.providers.content.ArrayContentProvider;
import renterio.providers.content.CollectionContentProvider;
import renterio.providers.content.ExtraItemProvider;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.StandardLabelProvider;
import renterio.util.GUI;
import renterio.verifiers.VerifyNumberListener;
import renterio.verifiers.VerifyRegexListener;

/**
 * Dialog to register payments to invoices.
 * 
 * The purpose of this dialog is to make it easy to pay for many different invoices at once using
 * a single payment. The dialog works as follows:
 * 
 * The user inputs an OCR number and the dialog searches for the invoice with that number. The user
 * can then choose to pay for the invoice only or for all invoices belonging to the same RegClubPost.
 * 
 */
@SuppressWarnings( { "restriction" })
public class SearchPayInvoicesDialog extends ActionTitleAreaDialog {

	private static final String NO_CITY = T.T("Spelar ingen roll");

	private static final String NO_NATION = T.T("Spelar ingen roll");

	// Checkbox tree of the current post's invoices; its checked elements are mirrored into
	// selected.
	private CheckboxTreeViewer tree;

	// Root post wrapper of the last invoice found by OCR; null when the reference matches nothing,
	// in which case prepare(10) refuses to create a payment. Its currency formats every amount in
	// the tree and the total field.
	private RegClubPostWrapper cpw = null;

	private ComboViewer payer;

	// Name and e-mail of the receiver last chosen in the payer combo; only a new payer selection
	// overwrites them, a new search does not clear them.
	private String payerName;

	private String payerEmail;

	private Text totalCost;

	private Text payin;

	private Text id;

	// Invoices whose remaining amounts updateMoney adds up and that prepare(10) pays; rebuilt from
	// the tree's checked elements or replaced wholesale by the OCR and payer listeners.
	private List<Invoice> selected = new ArrayList<Invoice>();

	// Amount parsed from the payment field, compared against the selected total to decide whether
	// the add button is enabled.
	private double payed;

	private RegClubForm<? extends RegClubPostWrapper> form;

	public Post selectedPost;

	private Button allowLess;

	private ComboViewer methodCombo;

	// Chosen payment method, or null while the "Inte valt" placeholder is selected; a null method
	// is simply not set on the payment.
	private Payment.PaymentMethod method;

	private DateSelector dateSelector;

	// Payment date, starting as the time the dialog object is created and replaced whenever the
	// date selector reports a change.
	private Date date = new Date();

	private CLabel clubLabel;

	private Composite toolTipParent;

	private StyledText bodyTipText;

	// Invoices and payments registered during this dialog session, kept in insertion order so the
	// side list shows them in the order they were paid.
	private Set<Invoice> invoices = new LinkedHashSet<Invoice>();

	private Set<Payment> payments = new LinkedHashSet<Payment>();

	// Borderless tool shell placed to the right of the dialog that lists the invoices paid so far;
	// it stays hidden until updateToolTip first shows it.
	private Shell toolTipShell;

	private ColumnGrid toolTipBody;

	// Selects the posts of the given form that are linked to a registration club.
	@SuppressWarnings("rawtypes")
	@Cached({ Taints.registrationClub, Taints.post_formId })
	@CachedId({ -1, 0 })
	private static final Query getPosts = new Query(SearchPayInvoicesDialog.class, 1,
			"SELECT DISTINCT p.* FROM regman.entityView_posts AS p\n"
					+ "\tWHERE p.formId = %d AND p.id IN (SELECT postId FROM club.registrationClubs)\n");
			
	@SuppressWarnings("rawtypes")
	@Cached({ Taints.registrationClub, Taints.post_formId })
	@CachedId({ -1, 0 })
	private static final Query getPostByRank = new Query(SearchPayInvoicesDialog.class, 5,
			"SELECT DISTINCT p.* FROM regman.entityView_posts AS p\n"
					+ "\tWHERE p.formId = %d AND p.id IN (SELECT postId FROM club.registrationClubs)"
					+ "\t\tAND p.rank = %d - %d ");
			
	// Selects the distinct nations of registration clubs whose posts belong to the given form.
	@SuppressWarnings("rawtypes")
	@Cached({ Taints.general, Taints.post_formId, Taints.registrationClub })
	@CachedId({ -1, 0, -1 })
	private static final Query getNations = new Query(SearchPayInvoicesDialog.class, 2,
			"SELECT DISTINCT n.* FROM regman.entityView_posts AS p, \n"
					+ "\t\t\t\tentityView_nations AS n,\n"
					+ "\t\t\t\tclub.registrationclubs AS rc \n"
					+ "\tWHERE p.id = rc.postId AND\n"
					+ "\t\trc.nationId = n.id AND\n" + "\t\tp.formId = %d\n");
					
	// Selects distinct cities from addresses of the given form's registration clubs, limited to
	// one nation that must also match the club's nation.
	@SuppressWarnings("rawtypes")
	@Cached({ Taints.general, Taints.post_formId, Taints.address })
	@CachedId({ -1, 0, -1 })
	private static final Query getCities = new Query(SearchPayInvoicesDialog.class, 3,
			"SELECT DISTINCT a.city FROM regman.posts AS p, \n"
					+ "\t\t\t\taddresses AS a,\n"
					+ "\t\t\t\tclub.registrationClubs AS rc\n"
					+ "\tWHERE p.formId = %d AND \n"
					+ "\t\trc.postId = p.id AND\n"
					+ "\t\trc.id = a.entityId AND\n"
					+ "\t\ta.nationId = %d AND rc.nationId = a.nationId \n");
					
	@SuppressWarnings("rawtypes")
	@Cached({ Taints.general, Taints.post_formId, Taints.address })
	@CachedId({ -1, 0, -1 })
	private static final Query getAllCities = new Query(SearchPayInvoicesDialog.class, 4,
			"SELECT DISTINCT a.city FROM regman.posts AS p,\n"
					+ "\t\t\t\t\t\tclub.registrationClubs AS rc,\n"
					+ "\t\t\t\t\t\taddresses AS a\n" + "\tWHERE p.formId = %d AND\n"
					+ "\t\trc.postId = p.id AND\n"
					+ "\t\trc.id = a.entityId\n");
					
	// Returns one value computed by the database function over the references of active invoices
	// in an edition; init and prepare(10) pre-fill the OCR field with it.
	@Cached(Taints.invoice)
	private static final Query getOCRPrefix = new Query(SearchPayInvoicesDialog.class, 534124,
			"SELECT shortest_prefix(reference) FROM regman.invoices WHERE editionId = %d AND status = 'ACTIVE'");
	
	/** Label provider for the invoice tree. */
	private class LabelProviderImpl extends LabelProvider implements ITableLabelProvider {

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		@Override
		public String getText(Object object) {
			return getColumnText(object, 0);
		}

		/**
		 * Maps the four tree columns: 0 invoice number, 1 due date, 2 total to pay, and column 3,
		 * through the final branch, the remaining amount (to pay minus paid), all in cpw's
		 * currency. Any exception while formatting is printed and a fixed placeholder string is
		 * shown instead.
		 */
		@Override
		public String getColumnText(Object object, int column) {
			try {
				System.out.println("LABELPROVIDER COLUMN " + column);

				Invoice i = (Invoice) object;
				if (column == 0) {
					return "" + ((Invoice) object).getInvoiceNr();
				} else if (column == -1) {
					return T.date_12jul2015(i.getDate());
				} else if (column == 1) {
					return T.date_12jul2015(i.getDueDate());
				} else if (column == -1) {
					return "" + T.money(i.getPayed(), cpw.getJavaCurrency());
				} else if (column == 2) {
					return "" + T.money(i.getToPay(), cpw.getJavaCurrency());
				} else { 
					return "" + T.money(i.getToPay() - i.getPayed(), cpw.getJavaCurrency());
				}
			} catch (Exception e) {
				e.printStackTrace();
				return "krash";
			}
		}

		@Override
		public void addListener(ILabelProviderListener listener) {
		}

		@Override
		public void dispose() {
		}

		@Override
		public boolean isLabelProperty(Object element, String property) {
			return false;
		}

		@Override
		public void removeListener(ILabelProviderListener listener) {
		}
	}

	// The form supplies the edition used by the OCR prefix query, so it must be set before init
	// runs.
	public SearchPayInvoicesDialog(
			RegClubForm<? extends RegClubPostWrapper> form) {
		this.form = form;
	}

	/**
	 * Create the dialogs contents. This assumes the form is set.
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		// The side shell is built first but stays hidden until the first payment is added; the
		// Move listener keeps it 6 pixels to the right of the dialog, level with the top of the
		// content area.
		createTopSeparator(parent);
		
		toolTipParent = parent;
		toolTipShell = new Shell(getShell(), SWT.NO_TRIM | SWT.TOOL);

		getShell().addListener(SWT.Move, new Listener() {
			@Override
			public void handleEvent(Event event) {
				Rectangle bounds = getShell().getBounds();
				Point top = toolTipParent.toDisplay(new Point(0, 0));
				toolTipShell.setLocation(bounds.x + bounds.width + 6, top.y);
			}
		});
		
		toolTipBody = new ColumnGrid(toolTipShell, SWT.NONE);
		GUI.highlight(toolTipBody);
		GUI.highlight(toolTipShell);
		
		Text t = toolTipBody.createControl(Text.class, SWT.NONE, false);
		GUI.setBold(t);
		GUI.highlight(t);
		GUI.setMedium(t);
		t.setText(T.T("Betalda fakturor:"));
		
		t = toolTipBody.createControl(Text.class, SWT.WRAP, false);
		GUI.highlight(t);
		t.setText(T.T("Här är en lista på de inbetalningar du gjort hittills.\nNär du är klar, klicka på \"Färdig\" nere till vänster.\n "));
		
		bodyTipText = toolTipBody.createControl(StyledText.class, SWT.WRAP, true);
		// The tab stops at 30, 150 and 225 pixels line up the bullet, OCR, paid-now and remaining
		// columns that updateToolTip writes with tab separators.
		bodyTipText.setTabStops(new int[] { 30, 150, 225 });
		
		GUI.highlight(bodyTipText);
		
		ColumnGrid grid = new ColumnGrid(parent, SWT.NONE);
		grid.setLayoutData(getBodyGridData());

		InputGrid ig = grid.createControl(InputGrid.class, SWT.NONE, false);

		id = ig.createInputControl(T.T("OCR:"), Text.class, SWT.BORDER);
		id.addVerifyListener(new VerifyNumberListener());
		// Runs on every edit of the OCR field; an empty field is ignored, so clearing it leaves
		// the previous invoice list in place. The reference is looked up within the current cup of
		// the context.
		id.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent event) {
				String idString = id.getText();
				if (!idString.equals("")) {
					Invoice i = InvoiceImpl.byReference(idString, Context.getContext().getCup());
					if (i != null) {
						// A match switches the whole dialog to that invoice's root post: payer
						// list, invoice tree and club heading all come from cpw.
						cpw = (RegClubPostWrapper) i.getRootPostWrapper();
						payer.refresh();
						selectedPost = cpw.getPost();

						List<ReceiverTeamsLabelProvider.ReceiverEntry> recvs = ReceiverTeamsLabelProvider
								.getReceivers(cpw);
						payer.setInput(recvs);

						List<Invoice> invoices = InvoiceImpl
								.byRootPostWithoutCancelled(cpw);
						tree.setInput(invoices);
						// Because the tree is unchecked and selected cleared after the payer is
						// selected, the selection afterwards holds only what the branch below puts
						// in it.
						ViewerHandler.select(payer);
						tree.setAllChecked(false);
						selected.clear();
						
						clubLabel.setText(cpw.getName().format("<'name'><'registrationNumber' post=')' pre=' ('>"));

						// For a cancelled reference nothing is checked and the message points to
						// the other invoices of the registration; otherwise the found invoice
						// alone is checked and its remaining amount fills the payment field.
						if (i.getStatus() == Invoice.InvoiceStatus.CANCELLED) {
							setMessage(T.T("Fakturan med OCR X är makulerad. Alla fakturor i samma anmälan visas här nedanför istället", i.getReference()));
							updateMoney(true);
						} else {
							tree.setChecked(i, true);
							selected = new ArrayList<Invoice>();
							selected.add(i);
							updateMoney(true);
						}
					} else {
						// No match clears the post, selection, tree and payer list, so prepare(10)
						// refuses until a valid reference is typed.
						cpw = null;
						selected.clear();
						selectedPost = null;
						tree.setInput(new ArrayList<Invoice>());
						payer.setInput(ReceiverTeamsLabelProvider.emptyList());

						updateMoney(true);

						clubLabel.setText(T.T("Sök faktura med OCR-nummer"));
					}
				}
			}
		});
		
		ColumnGrid cg = grid.createControl(ColumnGrid.class, SWT.NONE, false);
		cg.removeMargins();
		cg.removeSpacing();
		
		clubLabel = cg.createControl(CLabel.class, SWT.CENTER, false);
		GUI.setMedium(clubLabel);
		
		cg.createControl(CLabel.class, SWT.CENTER | SWT.BORDER, false).setText(T.T("Alla fakturor för anmälan"));
		
		tree = cg.createViewer(CheckboxTreeViewer.class, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL, false, 200);

		tree.setContentProvider(new ListContentProvider());
		tree.setLabelProvider(new LabelProviderImpl());

		// After toggling, selected is rebuilt from all checked elements of the tree so it matches
		// the checkboxes exactly; the payment field is then overwritten with the new remaining
		// total.
		tree.addCheckStateListener(new ICheckStateListener() {
			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				Invoice i = (Invoice) event.getElement();
				if (event.getChecked())
					selected.add(i);
				else
					selected.remove(i);

				selected = Util.convertList(Arrays.asList(tree.getCheckedElements()));

				updateMoney(true);
			}
		});
		
		// The four headers line up with column indexes 0 to 3 handled by LabelProviderImpl.
		TreeColumn tc = new TreeColumn(tree.getTree(), SWT.NONE);
		tc.setWidth(100);
		tc.setText(T.T("Fakturanummer"));
		
		tc = new TreeColumn(tree.getTree(), SWT.NONE);
		tc.setWidth(100);
		tc.setText(T.T("Förfallodatum"));
		
		tc = new TreeColumn(tree.getTree(), SWT.NONE);
		tc.setWidth(100);
		tc.setText(T.T("Totalt Pris"));
		
		tc = new TreeColumn(tree.getTree(), SWT.NONE);
		tc.setWidth(100);
		tc.setText(T.T("Kvar att betala"));
		
		tree.getTree().setHeaderVisible(true);

		ig = grid.createControl(InputGrid.class, SWT.NONE, false);
		totalCost = ig.createInputControl(T.T("Total kostnad:"), Text.class, SWT.BORDER | SWT.READ_ONLY);

		RowGrid rg = ig.createInputControl(T.T("Betalningssätt:"), RowGrid.class, SWT.NONE);
		rg.removeMargins();
		methodCombo = rg.createViewer(ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY, true);
		// The wrapper adds a "not chosen" string item before the ordinary payment methods; the
		// label provider shows it through toString and the selection listener maps it to a null
		// method.
		methodCombo.setContentProvider(new ExtraItemProvider(new ArrayContentProvider()) {
			@Override
			public Object[] getFirst() {
				return new Object[] { T.T("Inte valt") };
			}
		});
		
		methodCombo.setLabelProvider(new StandardLabelProvider() {
			@Override
			public String getText(Object object) {
				if (object instanceof Payment.PaymentMethod)
					return getMethodName((Payment.PaymentMethod) object);
				return object.toString();
			}
		});
		
		methodCombo.setInput(Payment.PaymentMethod.ordinary());
		methodCombo.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				Object selection = GUI.getSelection(methodCombo);
				if (selection instanceof Payment.PaymentMethod) {
					method = (Payment.PaymentMethod) selection;
				} else {
					method = null;
				}
			}
		});
		
		rg.createControl(CLabel.class, SWT.NONE, false).setText(T.T("Betalningsdatum:"));
		dateSelector = rg.createControl(DateSelector.class, SWT.NONE, false);
		((GridData) dateSelector.getLayoutData()).verticalIndent = -2;
		dateSelector.addSWTCalendarListener(new SWTCalendarListener() {
			@Override
			public void dateChanged(SWTCalendarEvent event) {
				date = event.getCalendar().getTime();
			}
		});
		
		// If only a postgiro number is configured for the organisation, PG is preselected; if only
		// a bankgiro number, BG; when both or neither are set, ViewerHandler.select picks the
		// combo entry.
		CupInvoiceSettings settings = CupInvoiceSettingsImpl.byContext();
		if (Util.isNullOrEmpty(settings.getOrgBankgiro()) && !Util.isNullOrEmpty(settings.getOrgPostgiro())) {
			methodCombo.setSelection(new StructuredSelection(Payment.PaymentMethod.PG));
			method = Payment.PaymentMethod.PG;
		} else if (!Util.isNullOrEmpty(settings.getOrgBankgiro()) && Util.isNullOrEmpty(settings.getOrgPostgiro())) {
			methodCombo.setSelection(new StructuredSelection(Payment.PaymentMethod.BG));
			method = Payment.PaymentMethod.BG;
		} else {
			ViewerHandler.select(methodCombo);
		}

		createPayer(ig);

		payin = ig.createInputControl(T.T("Storlek på inbetalning:"), Text.class, SWT.BORDER);
		// The verifier accepts digits with at most one decimal comma followed by up to two digits,
		// e.g. "1250,5"; the modify listener turns the comma into a dot before parsing, giving
		// 1250.5, and an empty field or a lone comma counts as 0.
		payin.addVerifyListener(new VerifyRegexListener("\\d*,?\\d?\\d?"));

		payin.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent event) {
				if (!payin.getText().equals("") && !payin.getText().equals(",")) {
					payed = Double.parseDouble(payin.getText()
							.replace(',', '.'));
				} else {
					payed = 0;
				}
				// Passing false keeps updateMoney from writing back into this field while the user
				// is typing in it.
				updateMoney(false);
			}
		});

		// Starts disabled and is enabled by updateMoney only while the selected total exceeds the
		// entered amount; its state is loaded from and written back to the user's
		// Payments.AllowUnfinished setting.
		allowLess = ig.createInputControl("", Button.class, SWT.CHECK);
		allowLess.setText(T.T("Tillåt ofärdiga betalningar"));
		allowLess.setEnabled(false);
		allowLess.setSelection(Context.getContext().getUser().getSetting("Payments.AllowUnfinished").isTrue());
		allowLess.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updateMoney(true);
				Context.getContext().getUser().getSetting("Payments.AllowUnfinished").set(allowLess.getSelection());
			}
		});

		getShell().setText(T.T("Ny inbetalning"));
		setTitle(T.T("Ny inbetalning"));
		setMessage(T.T("Skriv in OCR för att hitta en faktura.\n Alla fakturor för anmälan som inte är makulerade kommer att visas i listan. "));

		return null;
	}

	@Override
	protected boolean doPrepare(int i) {
		if (i == 0)
			return true;
		return false;
	}

	@Override
	protected void init() {
		// Pre-fills the OCR field with the edition's prefix and puts the caret after it so the
		// user types only the rest of the reference; setText fires the OCR modify listener, which
		// runs a lookup on the prefix alone.
		String prefix = getOCRPrefix.getValue(form.getEdition());
		id.setText(prefix);
		id.setSelection(prefix.length());
		id.setFocus();
	}

	@Override
	protected void runTask(ProgressListener pl, int i) {
	}

	@Override
	public boolean prepare(int i) {
		// Button 10 adds a payment and keeps the dialog open, since shouldClose returns false for
		// it. It needs a found post; the payment takes the payer, post, entered amount, date, post
		// currency and, when chosen, the method, and is then applied to the selected invoices.
		if (i == 10) {
			if (cpw == null)
				return false;
			Payment payment = PaymentImpl.construct(payerName, payerEmail, selectedPost, payed, payed != 0);
			payment.setRegistratorUser(Context.getContext().getUser());
			payment.setDate(date);
			payment.setCurrency(cpw.getCurrency());
			if (method != null)
				payment.setPaymentMethod(method);
			payment.pay(selected);

			// The paid invoices and the payment are kept for the side list, then the OCR field is
			// reset to the prefix for the next search and the close button becomes "Färdig"
			// (done).
			invoices.addAll(selected);
			payments.add(payment);
			
			String prefix = getOCRPrefix.getValue(form.getEdition());
			id.setText(prefix);
			id.setSelection(prefix.length());
			id.setFocus();
			
			getButton(0).setText(T.T("Färdig"));
			updateToolTip();
			return true;
		}
		return super.prepare(i);
	}

	private void updateToolTip() {
		// Size and position are set only when the shell is first shown: width 350 plus 24, height
		// the preferred height plus 64 capped to end 20 pixels above the dialog bottom, the inner
		// grid 10 pixels shorter. Example: preferred 300, dialog height 600, content top at 100
		// gives min(364, 480) = 364.
		if (!toolTipShell.isVisible()) {
			Point preferredSize = toolTipParent.computeSize(350, SWT.DEFAULT);
		
			Rectangle bounds = getShell().getBounds();
			Point top = toolTipParent.toDisplay(new Point(0, 0));
			Point topLocation = getShell().toControl(top);
			
			toolTipShell.setBounds(bounds.x + bounds.width + 6, top.y, 350 + 24, Math.min(preferredSize.y + 24 + 16 + 24, bounds.height - topLocation.y - 20));
			toolTipShell.setVisible(true);
			toolTipBody.setSize(350 + 24, Math.min(preferredSize.y + 24 + 16 + 24, bounds.height - topLocation.y - 30));
			toolTipShell.layout();
		}
		
		// Rebuilt on every call from all session invoices: reference, amount paid by this
		// session's payments, and what is still left, each in the invoice's own post currency.
		String text = "\t" + T.T("OCR") + "\t" + T.T("Inbetalt nu") + "\t" + T.T("Kvar att betala") + "\n";
		for (Invoice i : invoices) {
			String line = " • \t" + i.getReference() + "\t";
			line += T.money(getPayedNow(i), ((RegClubPostWrapper)i.getRootPostWrapper()).getJavaCurrency()) + "\t";
			line += T.money(i.getToPay() - i.getPayed(), ((RegClubPostWrapper) i.getRootPostWrapper()).getJavaCurrency());
		
			text += line + "\n";
		}
		
		bodyTipText.setText(text);
		toolTipBody.layout();
	}

	private double getPayedNow(Invoice i) {
		// Adds up, over the payments registered in this session only, what each one paid on the
		// given invoice.
		double payed = 0;
		for (Payment p : payments) {
			payed += i.getPayed(p);
		}
		return payed;
	}

	/**
	 * Update the total cost of the selected invoices, the payment field and the error message.
	 */
	private void updateMoney(boolean updatepayin) {
		// Example: selected invoices with 300 of 500 and 0 of 200 paid give 200 + 200 = 400.
		// Rounding to two decimals keeps floating-point residue from making the total look nonzero
		// or larger than the entered amount.
		double amount = 0;
		for (Invoice m : selected) {
			amount += m.getToPay() - m.getPayed();
		}
		amount = Util.round(amount, 2);

		if (amount != 0 && cpw != null) {
			totalCost.setText(T.moneyNoSymbol(amount, cpw.getJavaCurrency()));
			// Writing the total into the payment field fires its modify listener, which reparses
			// payed from it and calls updateMoney(false) before the comparison below runs.
			if (updatepayin) {
				String value = T.nr(amount);
				payin.setText(value);
			}
		} else {
			totalCost.setText("0");
			if (updatepayin)
				payin.setText("0");
		}

		// Short and partial payments not allowed shows an error and disables the add button; short
		// but allowed shows a notice and keeps it enabled; paid in full or more clears the
		// message. Example: total 400 and entered 350 blocks adding unless the checkbox is ticked.
		if (amount > payed && !allowLess.getSelection()) {
			setErrorMessage(T.T("Du måste betala in mer pengar för att ha råd med alla poster du valt"));
			allowLess.setEnabled(true);
			getButton(10).setEnabled(false);
		} else if (amount > payed && allowLess.getSelection()) {
			setErrorMessage(T.T("Du kan betala in resten på betalningarna senare"));
			allowLess.setEnabled(true);
			getButton(10).setEnabled(true);
		} else {
			setErrorMessage(null);
			allowLess.setEnabled(false);
			getButton(10).setEnabled(true);
		}
	}

	private void createPayer(InputGrid ig) {
		// Receivers come from ReceiverTeamsLabelProvider for the found post. Choosing one stores
		// its name and e-mail for the next payment, checks every invoice in the tree and replaces
		// selected with the post's invoice list, so the full remaining total is proposed.
		payer = ig.createInputViewer(T.T("Inbetalare:"), ComboViewer.class, SWT.READ_ONLY);
		payer.setContentProvider(new CollectionContentProvider());
		ReceiverTeamsLabelProvider lp = new ReceiverTeamsLabelProvider();
		payer.setLabelProvider(lp);
		payer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				ReceiverTeamsLabelProvider.ReceiverEntry t = (ReceiverTeamsLabelProvider.ReceiverEntry) ((StructuredSelection) payer.getSelection()).getFirstElement();
				if (t != null) {
					Receiver r = t.receiver;
					payerName = r.name;
					payerEmail = r.email;
					List<Invoice> invoices = InvoiceImpl.byRootPostWithoutCancelled(cpw);

					tree.setAllChecked(true);
					selected = new ArrayList<Invoice>(invoices);
					updateMoney(true);
				}
			}
		});

		payer.getCombo().setVisibleItemCount(15);
	}

	@Override
	protected boolean shouldClose(int i) {
		// Keeps the dialog open after the add button so several payments can be registered in a
		// row; every other button closes it.
		return i != 10;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Close (id 0) goes left; each spacer adds a grid column and takes the spare width,
		// pushing the default add button (id 10) to the right edge.
		createButton(parent, 0, T.T("Stäng"), false);

		// create a spacer
		((GridLayout) parent.getLayout()).numColumns++;
		new CLabel(parent, SWT.NONE).setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		((GridLayout) parent.getLayout()).numColumns++;
		new CLabel(parent, SWT.NONE).setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		createButton(parent, 10, T.T("Lägg till och fortsätt"), true);
	}

	private String getMethodName(Payment.PaymentMethod p) {
		return p.human();
	}
}
