/*
 * Lets a manager pick which paid deposit fees of one club registration to remove, and can book one
 * cash refund for them. init loads the registration's receipt, keeps only deposit entries with a
 * positive amount and checks them all; the check listener keeps selected in step with the table.
 * The tip text and the radio buttons depend on whether the cup uses online payments, and only
 * those buttons change createPayment. runTask marks each selected lodging sub-post as refunded and
 * approved and, for cups without online payments, records one negative cash payment spread over
 * the same entries.
 */
package renterio.regman.manager.dialog;

import com.google.common.base.Predicate;

import common.ProgressListener;
import common.T;
import common.Util;
import common.context.Context;
import common.task.TaskManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import modules.EntityFactory;
import modules.cup.iface.Cup;
import modules.cup.iface.CupAdmin;
import modules.regman.iface.Revision;
import modules.regman.iface.economy.Money;
import modules.regman.iface.economy.Payment;
import modules.regman.impl.economy.FormattedReceipt;
import modules.regman.impl.economy.MoneyImpl;
import modules.regman.impl.economy.PaymentImpl;
import modules.regman.util.GetReceiptTask;
import modules.regman.util.ReceiptTaskResult;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.LodgingSubPostWrapper;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TableColumn;

import renterio.ColumnGrid;
import renterio.dialog.ActionTitleAreaDialog;
import renterio.providers.content.CollectionContentProvider;
import renterio.providers.label.StandardLabelProvider;
import renterio.wizard.TipControl;

public class RepayDepositDialog extends ActionTitleAreaDialog {
	private RegClubPostWrapper cpw;
	private Payment.PaymentContext paymentContext;

	private CheckboxTableViewer tv;
	private Button createPaymentButton;
	private Button noPaymentButton;
	/**
	 * Deposit entries currently checked; init fills it with every listed entry, and each check
	 * change replaces the whole list.
	 */
	private List<MoneyImpl> selected;
	/**
	 * True by default, so the cash refund is booked unless the second radio button is picked; with
	 * online payments no buttons exist and runTask skips the refund whatever this holds.
	 */
	private boolean createPayment = true;

	public RepayDepositDialog(RegClubPostWrapper cpw) {
		this.cpw = cpw;
	}

	/**
	 * Optional; when left null, runTask does not call setPaymentContext on the refund payment.
	 */
	public void setPaymentContext(Payment.PaymentContext context) {
		this.paymentContext = context;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		createTopSeparator(parent);

		final ColumnGrid grid = new ColumnGrid(parent, 0);
		grid.setLayoutData(getBodyGridData());

		ColumnGrid cg = grid.createControl(ColumnGrid.class, 0, false);

		tv = cg.createViewer(CheckboxTableViewer.class,
				SWT.BORDER, true, 250);
		tv.setContentProvider(new CollectionContentProvider());
		tv.setLabelProvider(new StandardLabelProvider() {
			@Override
			public String getText(Object object) {
				MoneyImpl m = (MoneyImpl) object;
				// Each row is a deposit money entry whose post wraps to a lodging sub-post; the
				// label joins the parent's name, formatted with the cup's tspw_simple format, and
				// the lodging alternative's name.
				LodgingSubPostWrapper lspw = (LodgingSubPostWrapper) m
						.getPost().wrap();

				return lspw.getParent().getName()
						.format(Context.getContext().getCup().getFormats().format("<*'tspw_simple'*>"))
						+ ": " + lspw.getLodgingAlternative().getDescribedName();
			}
		});

		TableColumn column = new TableColumn(tv.getTable(), 0);
		column.setWidth(300);

		tv.addCheckStateListener(new ICheckStateListener() {
			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				// Rebuilt from the viewer's checked elements on every change, so unchecking all
				// rows leaves an empty list and runTask then changes nothing.
				selected = Util.convertList(Arrays.asList(tv
						.getCheckedElements()));
			}
		});
		tv.getTable().getColumn(0).setWidth(300);

		// Cups with online payments get only an informational tip; the radio buttons, and so the
		// refund choice, appear only for other cups.
		if (Context.getContext().getCup().uses(Cup.Modules.onlinePayments)) {
			TipControl tip = cg.createControl(TipControl.class, 0, false);
			tip.setText(T.T("Cup Manager kommer sätta kostnaden för de depositionsavgifterna till 0.\n"
					+ "Det kommer inte genomföras någon återbetalning av ev. inbetalda pengar automatiskt.\n"
					+ "Det kan du hantera själv genom att antingen refundera en kort-inbetalning eller\n"
					+ "registrera en kontakt återbetalning."));
		} else {
			TipControl tip = cg.createControl(TipControl.class, 0, false);
			tip.setText(T.T("Du kan välja att Cup Manager automatiskt lägger in en kontant återbetalning på\n"
					+ "så mycket som just nu är inbetalt på depositionsavgifterna.\n"
					+ "Vill du sköta registreringen av återbetalningen själv kan du välja att bara ta bort\n"
					+ "depositionsavgifterna.\n\n"
					+ "Lägg märke till att Cup Manager inte genomför någon överföring av pengar."));

			cg = cg.createControl(ColumnGrid.class, 0, false);

			createPaymentButton = cg.createControl(Button.class,
					SWT.RADIO, false);
			createPaymentButton
					.setText(T.T("Ta bort depositionsavgifterna och lägg in en kontant återbetalning"));
			createPaymentButton.setSelection(true);
			createPaymentButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// SWT sends selection events to both the newly selected and the deselected
					// radio button, so only the one that became selected sets the flag.
					if (createPaymentButton.getSelection()) {
						createPayment = true;
					}
				}
			});

			noPaymentButton = cg.createControl(Button.class,
					SWT.RADIO, false);
			noPaymentButton.setText(T.T("Ta bara bort depositionsavgifterna"));
			noPaymentButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					if (noPaymentButton.getSelection()) {
						createPayment = false;
					}
				}
			});
		}
		
		getShell().setText(T.T("Ta bort depositionsavgift"));
		setTitle(T.T("Ta bort depositionsavgift"));
		setMessage(T.T("Ta bort depositionsavgifter i anmälan.\nDu kan välja vilka depositionsavgifter du vill ta bort nedan"));
		return null;
	}

	@Override
	protected boolean doPrepare(int i) {
		if (i == IDialogConstants.OK_ID)
			return true;
		return false;
	}

	@Override
	protected void init() {
		// The receipt task runs through the task manager and its result is used at once; grouping
		// by money type lets the deposit part be picked out.
		ReceiptTaskResult result = (ReceiptTaskResult) TaskManager.me().run(
				new GetReceiptTask(cpw));
		FormattedReceipt fr = result.getReceipt();
		fr.groupBy(Money.MoneyType.class);
		Set<MoneyImpl> leavesSet = fr.getChild(Money.MoneyType.Deposit).getReceipt()
				.getMoneyImplLeaves();
		// Only deposit leaves with a positive amount are offered; zero or negative ones are left
		// out.
		List<MoneyImpl> leaves = Util.filter(leavesSet,
				new Predicate<MoneyImpl>() {
					@Override
					public boolean apply(MoneyImpl input) {
						return input.amount() > 0;
					}
				});
		tv.setInput(leaves);
		// All rows start checked, and selected is set to match by hand because the check listener
		// does not fire for programmatic changes.
		tv.setCheckedElements(leaves.toArray());
		selected = new ArrayList<MoneyImpl>(leaves);
	}

	@Override
	protected void runTask(ProgressListener pl, int i) {
		String email = Context.getContext().getUser().getEmail();
		String name = CupAdmin.getCurrent().getNameString();

		// sum adds what has been paid on each selected entry, not its amount; e.g. deposits paid
		// 300 and 200 give 500.
		double sum = 0.0;
		for (MoneyImpl m : selected) {
			sum += m.payed();

			LodgingSubPostWrapper lspw = (LodgingSubPostWrapper) m.getPost()
					.wrap();
			// Each selected sub-post is flagged as deposit refunded, set to APPROVED and has its
			// lodging money updated, whether or not a refund payment follows.
			lspw.setDepositRefunded();
			lspw.setStatus(Revision.Status.APPROVED);
			lspw.getLodgingMoney().update();
		}

		// A refund is booked only when the cash option is still chosen, something was actually
		// paid, and the cup does not use online payments.
		if (createPayment && sum > 0
				&& !Context.getContext().getCup().uses(Cup.Modules.onlinePayments)) {
			// The payment carries the negated total, e.g. -500 for the example above, registered
			// by the current user as cash in the registration's currency.
			Payment payment = PaymentImpl.construct(name, email, cpw, -sum);
			if (paymentContext != null)
				payment.setPaymentContext(paymentContext);

			payment.setPaymentMethod(Payment.PaymentMethod.Cash);
			payment.setRegistratorUser(Context.getContext().getUser());
			payment.setCurrency(cpw.getCurrency());

			for (MoneyImpl m : selected) {
				// Each entry is reloaded after the updates above before its negated paid amount is
				// allocated, e.g. -300 and -200; an entry that reloads to null is skipped.
				m = EntityFactory.reload(m);
				if (m != null)
					payment.pay(m, -m.payed());
			}
		}
	}
}
