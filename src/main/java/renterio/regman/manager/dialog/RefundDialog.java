package renterio.regman.manager.dialog;

import common.ProgressListener;
import common.T;
import common.context.Context;
import common.privileges.HierarchyGuard;
import common.stripe.StripeBalance;
import common.stripe.StripeManager;
import common.stripe.StripeMode;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import modules.regman.iface.economy.Money;
import modules.regman.iface.economy.Order;
import modules.regman.iface.economy.OrganizerStripeSettings;
import modules.regman.iface.economy.Payment;
import modules.regman.iface.economy.PaymentSettings;
import modules.regman.impl.economy.FormattedReceipt;
import modules.regman.impl.economy.MoneyImpl;
import modules.regman.impl.economy.OrganizerStripeSettingsImpl;
import modules.regman.impl.economy.PaymentSettingsImpl;
import modules.regman.impl.economy.ReceiptUtil;
import modules.regman.wrap.club.RegClubPostWrapper;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeColumn;

import renterio.ColumnGrid;
import renterio.Group;
import renterio.InputGrid;
import renterio.dialog.ActionTitleAreaDialog;
import renterio.providers.content.ReceiptProvider;
import renterio.verifiers.VerifyRegexListener;

public class RefundDialog extends ActionTitleAreaDialog{
	private Set<Money> money = new HashSet<Money>();
	private boolean updatingCheckState = false;
	private CheckboxTreeViewer tree;
	private FormattedReceipt receipt;
	private RegClubPostWrapper cpw;
	private Text payer;
	private Text totalPaid;
	private Text payin;
	private class LabelProviderImpl extends LabelProvider implements ITableLabelProvider{
		@Override
		public String getText(Object o){
			FormattedReceipt fr = (FormattedReceipt) o;
			return ReceiptUtil.getDescription(fr.getPivotObject());
		}
		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}
		@Override
		public String getColumnText(Object o, int column) {
			FormattedReceipt fr = (FormattedReceipt) o;
			// Grouping is done on a clone so the element shown in the tree keeps its own
			// structure.
			FormattedReceipt clone = fr.clone();
			clone.groupBy(Money.MoneyType.class);
			FormattedReceipt costs = clone.getChild(Money.MoneyType.Money);
			FormattedReceipt discounts = clone.getChild(Money.MoneyType.Discount);
			if(column == 0){
				return ReceiptUtil.getDescription(fr.getPivotObject());
			}else if (column == 1){
				if(costs == null){
					return "0";
				}
				// Adding back what has been refunded shows the originally paid amount, not the
				// remaining amount.
				return "" + (order.amount(costs.getReceipt()) + order.refunded(costs.getReceipt()));
			}else if(column == 2){
				if(discounts == null){
					return "";
				}
				return "" +  discounts.getReceipt().amount();
			}else if(column == 3){
				return "" + fr.getReceipt().payed();
			}else{
				return "" + (fr.getReceipt().amount() - fr.getReceipt().payed());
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
	private Object[] selected = new Object[0];
	private double payout;
	private Date date = new Date();
	private Order order;
	private Button completeRefund;
	private Button partialRefund;
	private boolean includeFee = false;
	private boolean fullRefund = false;
	private Button partialRefundButton;
	private Button fullRefundButton;
	private CLabel feeInfo;
	private boolean onlyRest;
	private Button onlyRestRefund;
	private StripeBalance balance;
	private Button allowRefundWithoutFundsButton;
	
	public RefundDialog(FormattedReceipt fr, RegClubPostWrapper cpw, Order order){
		receipt = fr;
		this.cpw = cpw;
		this.order = order;
		PaymentSettings ps = PaymentSettingsImpl.byEdition(cpw.getForm().getEdition());
		// The default for whether the fee is refunded comes from the edition's payment settings.
		// GUD users can override it below.
		this.includeFee = ps.refundTransactionFee();
	}
	@Override
	protected Control createDialogArea(Composite parent) {
		createTopSeparator(parent);
		ColumnGrid grid = new ColumnGrid(parent, SWT.NONE);
		grid.setLayoutData(getBodyGridData());
		InputGrid ig = grid.createControl(InputGrid.class, SWT.NONE, false);
		payer = ig.createInputControl(T.T("Inbetalare:"), Text.class, SWT.BORDER);
		payer.setEnabled(false);
		if(HierarchyGuard.isGod()){
			ColumnGrid cg = grid.createControl(ColumnGrid.class, SWT.NONE, false);
			cg.removeSpacing();
			final Button includeFeeButton = cg.createControl(Button.class, SWT.CHECK, false);
			includeFeeButton.setText(T.T("Inkludera transaktionsavgiften i återbetalningen [GUD]"));
			includeFeeButton.setSelection(includeFee);
			includeFeeButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// When the fee is included, the choice of who bears it no longer applies, so
					// those buttons are disabled.
					includeFee = includeFeeButton.getSelection();
					partialRefundButton.setEnabled(!includeFee);
					fullRefundButton.setEnabled(!includeFee);
					updateMoney(false);
				}
			});
			final CLabel label = cg.createControl(CLabel.class, SWT.NONE, false);
			if(includeFee){
				label.setText("GUD: Som standard kommer turneringen FÅ TILLBAKA HELA transaktionsavgiften");
			}else{
				label.setText("GUD: Som standard kommer turneringen INTE FÅ TILLBAKA transaktionsavgiften");
				
			}
			allowRefundWithoutFundsButton = cg.createControl(Button.class, SWT.CHECK, false);
			allowRefundWithoutFundsButton.setText(T.T("Tillåt utbetalningar även om det inte finns pengar på Stripe-kontot [GUD]"));
			allowRefundWithoutFundsButton.setSelection(includeFee);
			allowRefundWithoutFundsButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					updateMoney(false);
				}
			});
		}
		ig.createSpacing();
		
		Group g = grid.createControl(Group.class, SWT.NONE, false);
		g.setText(T.T("Vad ska återbetalas?"));
		ig = g.createBody(InputGrid.class, SWT.NONE);
		// The surplus is the payment's rest minus earlier refunds and the external fee.
		if(order.getPayment().rest() > order.getRefunded()){
			onlyRestRefund = ig.createInputControl("NO LABEL", Button.class, SWT.RADIO);
			onlyRestRefund.setText(T.T("Återbetala bara överskottet (X)", T.moneyNice(order.getPayment().rest() - order.getRefunded() - order.getExternalFee(), Context.getContext().getCup().getDefaultCurrency().getJavaCurrency())));
			onlyRestRefund.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					// onlyRest must be set before setComplete, because setComplete reads it to
					// pick between an empty selection and the full one.
					if(onlyRestRefund.getSelection()){
						setOnlyRest(true);
						setComplete(true);
					}
				}
			});
		}
		completeRefund = ig.createInputControl("NO LABEL", Button.class, SWT.RADIO);
		completeRefund.setText(T.T("Återbetala hela inbetalningen (X)", T.moneyNice(order.getPayment().amount() - order.getRefunded() - order.getExternalFee(), Context.getContext().getCup().getDefaultCurrency().getJavaCurrency())));
		completeRefund.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if(completeRefund.getSelection()){
					setOnlyRest(false);
					setComplete(true);
				}
			}
		});
		partialRefund = ig.createInputControl("NO LABEL", Button.class, SWT.RADIO);
		partialRefund.setText(T.T("Återbetala valda delar av inbetalningen:"));
		partialRefund.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if(partialRefund.getSelection()){
					setComplete(false);
					setOnlyRest(false);
				}
			}
		});
		ColumnGrid cg = ig.createInputControl("NO LABEL", ColumnGrid.class, SWT.NONE);
		cg.removeMargins();
		cg.removeSpacing();
		tree = cg.createViewer(CheckboxTreeViewer.class, SWT.BORDER | SWT.V_SCROLL, false, 200);
		tree.setContentProvider(new ReceiptProvider(false));
		tree.setLabelProvider(new LabelProviderImpl());
		tree.addCheckStateListener(new ICheckStateListener() {
			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				// The flag is set while check states are being rewritten from code, so this
				// listener does not rebuild money in the middle of that. Every path that sets it
				// must clear it again.
				if(!updatingCheckState){
					updatingCheckState = true;
					FormattedReceipt r = (FormattedReceipt) event.getElement();
					if(event.getChecked()) {
						money.addAll(r.getReceipt().getMoneyLeaves());
					}else{
						money.removeAll(r.getReceipt().getMoneyLeaves());
					}
					// Checking a node adds or removes all of its money leaves. The tri-state of
					// every node is then recomputed from the root, so parents show partial
					// selections.
					updateCheckState(receipt);
					updateMoney(true);
					// runTask reads this snapshot of the checked nodes, not the tree itself.
					selected = tree.getCheckedElements();
					updatingCheckState = false;
				}
			}
		});
		tree.setInput(receipt);
		TreeColumn tc = new TreeColumn(tree.getTree(), SWT.NONE);
		tc.setWidth(200);
		tc.setText(T.T("Namn"));
		tc = new TreeColumn(tree.getTree(), SWT.NONE);
		tc.setWidth(500);
		tc.setText(T.T("Inbetalt med vald betalning"));
		
		ig = grid.createControl(InputGrid.class, SWT.NONE, false);
		totalPaid = ig.createInputControl(T.T("Inbetalt på valda poster:"), Text.class, SWT.BORDER | SWT.READ_ONLY);
		payin = ig.createInputControl(T.T("Storlek på återbetalning:"), Text.class, SWT.BORDER);
		payin.addVerifyListener(new VerifyRegexListener("\\d*,?\\d?\\d?"));
		payin.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent event) {
				if(payin.getText().equals("") || payin.getText().equals(",")){
					payout = 0;
				}else{
					// The verify regex allows an empty field or a lone comma, and
					// Double.parseDouble would throw on "." or "", so both count as 0. Otherwise
					// the comma becomes a dot, so "12,5" gives 12.5.
					payout = Double.parseDouble(payin.getText().replace(',', '.'));
				}
				updateMoney(false);
			}
		});
		
		// The fee choice group is created only when it can matter or for GUD users. Its amounts
		// show "-" until updateMoney fills them in.
		if(!includeFee || HierarchyGuard.isGod()){
			g = grid.createControl(Group.class, SWT.NONE, false);
			g.setText(T.T("Vem ska stå för transaktionsavgiften?"));
			cg = g.createBody(ColumnGrid.class, SWT.NONE);
			feeInfo = cg.createControl(CLabel.class, SWT.WRAP, false);
			feeInfo.setText(T.T("I den ursprungliga inbetalningen ingår en transaktionsavgift på X. Vem ska stå för transaktionsavgiften?\nStår turneringen för transaktionsavgiften kommer den dras från ert Stripe-konto.","-"));
			partialRefundButton = cg.createControl(Button.class, SWT.RADIO, false);
			partialRefundButton.setText(T.T("Laget står för avgiften (X kommer betalas till lagets konto)", "-"));
			partialRefundButton.setSelection(true);
			partialRefundButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					if(partialRefundButton.getSelection()){
						fullRefund = false;
						updateMoney(false);
					}
				}
			});
			partialRefundButton.setEnabled(!includeFee);
			fullRefundButton = cg.createControl(Button.class, SWT.RADIO, false);
			fullRefundButton.setText(T.T("Turneringen står för avgiften (X kommer betalas till lagets konto)", "-"));
			fullRefundButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					if(fullRefundButton.getSelection()){
						fullRefund = true;
						updateMoney(false);
					}
				}
			});
			fullRefundButton.setEnabled(!includeFee);
		}
		
		grid.createControl(CLabel.class, SWT.NONE, false);
		
		getShell().setText(T.T("Återbetalning av kortbetalning"));
		setTitle(T.T("Ny återbetalning av en tidigare kortbetalning"));
		setMessage(T.T("Gör en ny återbetalning av hela eller delar av kortbetalningen.\nPengarna kommer att betalas ut från ert Stripe-konto till kortinnehavarens konto."));
		
		return null;
	}
	@Override
	protected boolean doPrepare(int buttonId) {
		// Only OK goes on to runTask. Any other button stops here.
		if(buttonId == IDialogConstants.OK_ID){
			return true;
		}
		return false;
	}
	
	@Override
	protected void init(){
		OrganizerStripeSettings settings = OrganizerStripeSettingsImpl.byOrganizer(Context.getContext().getCup().getOrganizer(), StripeMode.valueOf(order.getLiveMode()));
		// The balance must be loaded before setComplete below, because updateMoney reads it.
		balance = StripeManager.me().getBalance(settings.getManagedAccountId());
		tree.expandToLevel(2);
		// The surplus option exists only when the payment's rest exceeds what has already been
		// refunded. It becomes the default when shown.
		if(onlyRestRefund == null){
			completeRefund.setSelection(true);
			setComplete(true);
		}else{
			onlyRestRefund.setSelection(true);
			setOnlyRest(true);
			setComplete(true);
		}
		payer.setText(order.getPayerName() + " (" + order.getPayerEmail() + ')');
	}
	
	private void setComplete(boolean complete) {
		if(complete){
			// Surplus mode checks nothing. Full mode checks every leaf. Either way the tree is
			// locked, because the amount comes from the order, not the selection.
			if(onlyRest){
				updatingCheckState = true;
				money.clear();
				updateCheckState(receipt);
				updateMoney(true);
				selected = tree.getCheckedElements();
				updatingCheckState = false;
				tree.getTree().setHeaderVisible(false);
				tree.getControl().setEnabled(false);
			}else{
				updatingCheckState = true;
				money.clear();
				money.addAll(receipt.getReceipt().getMoneyLeaves());
				updateCheckState(receipt);
				updateMoney(true);
				selected = tree.getCheckedElements();
				updatingCheckState = false;
				tree.getTree().setHeaderVisible(false);
				tree.getControl().setEnabled(false);
			}
		}else{
			tree.getTree().setHeaderVisible(true);
			tree.getControl().setEnabled(true);
			updateMoney(true);
		}
	}
	private void setOnlyRest(boolean onlyRest) {
		this.onlyRest = onlyRest;
	}
	@Override
	protected void runTask(ProgressListener progressListener, int index){
		Set<MoneyImpl> moneys = new HashSet<MoneyImpl>();
		for(Object o : selected){
			FormattedReceipt fr = (FormattedReceipt) o;
			moneys.addAll(fr.getReceipt().getMoneyImplLeaves());
		}
		// "Only the surplus" refunds payout without tying it to any receipt items, so any
		// selection is dropped.
		if(onlyRest){
			moneys = new HashSet<MoneyImpl>();
		}
		// When the team bears the fee, it is worked out for the payout and passed in explicitly.
		// With payout 100 and fee 3, the team receives 97, which matches the OK button label.
		if(!includeFee && !fullRefund){
			double fee = order.getFeeAmountForPayout(payout);
			order.createRefund(moneys, payout, fee, false);
		}else{
			order.createRefund(moneys, payout, includeFee);
		}
	}
	private void updateMoney(boolean updatePayed){
		double amount = 0.0d;
		if(onlyRestRefund != null && onlyRestRefund.getSelection()){
			amount =  order.getPayment().rest() - order.getRefunded() - order.getExternalFee();
		}else if(completeRefund.getSelection()){
			amount = order.amount() - order.getRefunded() - order.getExternalFee();
		}else{
			for(Money m : money){
				amount += order.getPayment().amount(m) - order.refunded(m);
			}
			amount -= order.getExternalFee();
		}
		// Pending funds count as available, so a refund is allowed even before the Stripe balance
		// has settled.
		double available = balance.availableAmount(order.getCurrency()) + balance.pendingAmount(order.getCurrency());
		totalPaid.setText(String.format("%.2f", amount));
		// Setting payin's text fires its modify listener, which reparses payout and runs
		// updateMoney(false) again, so the checks below see the new payout.
		if(updatePayed){
			payin.setText(String.format("%.2f", amount));
		}
		if(payout > amount){
			setErrorMessage(T.T("Du kan inte betala ut mer än storleken på den ursprungliga inbetalningen"));
			getButton(IDialogConstants.OK_ID).setEnabled(false);
		}else if(order.amount() - order.getRefunded() - order.getExternalFee() < payout){
			setErrorMessage(T.T("Du kan inte betala ut mer än storleken på den ursprungliga inbetalningen"));
			getButton(IDialogConstants.OK_ID).setEnabled(false);
		}else if(amount > available){
			setErrorMessage(T.T("You do not have sufficient funds on you Stripe Account to perform the refund"));
			getButton(IDialogConstants.OK_ID).setEnabled(allowRefundWithoutFundsButton != null && allowRefundWithoutFundsButton.getSelection());
		}else{
			setErrorMessage(null);
			getButton(IDialogConstants.OK_ID).setEnabled(true);
		}
		
		double fee = order.getFeeAmountForPayout(payout);
		// The fee group is only created when the fee choice is shown
		if(feeInfo != null){
			// The team option pays out payout minus fee. The tournament option pays out the full
			// payout and takes the fee from its own Stripe account.
			partialRefundButton.setText(T.T("Laget står för avgiften (X kommer betalas till lagets konto)", T.moneyNice(payout - fee, order.getCurrency().getJavaCurrency())));
			fullRefundButton.setText(T.T("Turneringen står för avgiften (X kommer betalas till lagets konto)", T.moneyNice(payout, order.getCurrency().getJavaCurrency())));
			feeInfo.setText(T.T("I den ursprungliga inbetalningen ingår en transaktionsavgift på X. Vem ska stå för transaktionsavgiften?\nStår turneringen för transaktionsavgiften kommer den dras från ert Stripe-konto.",  T.moneyNice(fee, order.getCurrency().getJavaCurrency())));
		}
		// The OK label shows what actually reaches the payer: net of the fee only when the team
		// bears it.
		if(!fullRefund && !includeFee){
			getButton(IDialogConstants.OK_ID).setText(T.T("Betala ut X", T.moneyNice(payout - fee, order.getCurrency().getJavaCurrency())));
		}else{
			getButton(IDialogConstants.OK_ID).setText(T.T("Betala ut X", T.moneyNice(payout, order.getCurrency().getJavaCurrency())));
		}
	}
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The OK button is widened so that its label, which includes the amount, fits.
		super.createButtonsForButtonBar(parent);
		((GridData) getButton(IDialogConstants.OK_ID).getLayoutData()).widthHint = 250;
	}
	/**
	 * Recursive tri-state: all leaves selected gives checked, some gives checked and grayed, none
	 * gives unchecked.
	 */
	private void updateCheckState(FormattedReceipt receipt) {
		List<Money> leaves = receipt.getReceipt().getMoneyLeaves();
		if(!money.containsAll(leaves)){
			//Either some of the money is contained or none of the money is contained.
			boolean found = false;
			for(Money m : leaves){
				 if(money.contains(m)){
					 found = true;
					 break;
				 }
			}
			if(found){
				tree.setChecked(receipt, true);
				tree.setGrayed(receipt, true);
			}else{
				tree.setChecked(receipt, false);
				tree.setGrayed(receipt, false);
			}
		}else{
			tree.setChecked(receipt, true);
			tree.setGrayed(receipt, false);
		}
		for(FormattedReceipt fr : receipt.getChildren()){
			updateCheckState(fr);
		}
	}
	@SuppressWarnings("unused")
	private String getMethodName(Payment.PaymentMethod p){
		return p.human();
	}
}
