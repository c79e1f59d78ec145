/*
 * Books a cash payout on a club registration that has paid more than its receipt total.
 * updateMoney compares the receipt amount with the sum of the registration's payments and fills
 * both text fields with the excess. The payout field's modify listener keeps payed in step with
 * whatever the field shows. runTask then constructs a cash payment of -payed for the registration.
 */
package renterio.regman.manager.dialog;

import common.ProgressListener;
import common.T;
import common.context.Context;

import modules.cup.iface.CupAdmin;
import modules.regman.iface.economy.Payment;
import modules.regman.impl.economy.FormattedReceipt;
import modules.regman.impl.economy.PaymentImpl;
import modules.regman.impl.economy.Receipt;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.economy.ClubMoneyWrapper;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.dialog.ActionTitleAreaDialog;
import renterio.verifiers.VerifyRegexListener;

public class RepayPostDialog extends ActionTitleAreaDialog {
	private FormattedReceipt receipt;
	private RegClubPostWrapper cpw;

	private Text totalCost;
	private Text payin;
	/**
	 * Payout amount parsed from the payin field; its modify listener updates it, including when
	 * updateMoney sets the text.
	 */
	private double payed;
	private Button allowLess;

	private Payment.PaymentContext paymentContext;

	public RepayPostDialog(FormattedReceipt receipt, RegClubPostWrapper cpw) {
		this.receipt = receipt;
		this.cpw = cpw;
	}

	public void setPaymentContext(Payment.PaymentContext context) {
		this.paymentContext = context;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		createTopSeparator(parent);

		final ColumnGrid grid = new ColumnGrid(parent, 0);
		grid.setLayoutData(getBodyGridData());

		InputGrid ig = grid.createControl(InputGrid.class, 0, false);

		ColumnGrid cg = grid.createControl(ColumnGrid.class, 0, false);
		cg.removeMargins();
		cg.removeSpacing();
		ig = grid.createControl(InputGrid.class, 0, false);
		totalCost = ig.createInputControl(T.T("För mycket inbetalt:"), Text.class, SWT.READ_ONLY | SWT.BORDER);
		payin = ig.createInputControl(T.T("Storlek på utbetalning:"), Text.class, SWT.BORDER);
		
		// Accepts digits with an optional comma and at most two decimals, such as 150,75.
		payin.addVerifyListener(new VerifyRegexListener("\\d*,?\\d?\\d?"));
		
		payin.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent event) {
				// Empty text or a lone comma counts as 0.0 because parseDouble would throw on it;
				// otherwise the comma becomes a dot, so 12,5 parses as 12.5.
				if(!payin.getText().equals("") && !payin.getText().equals(",")) {
					payed = Double.parseDouble(payin.getText().replace(',', '.'));
				} else
					payed = 0.0;
			}
		});

		getShell().setText(T.T("Ny utbetalning"));
		setTitle(T.T("Ny utbetalning"));
		setMessage(T.T("Välj vem som får utbetalningen.\nDu kan välja mellan dig och alla klubbens kontaktpersoner"));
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
		updateMoney(true);
	}

	@Override
	protected void runTask(ProgressListener pl, int i) {
		String email = Context.getContext().getUser().getEmail();
		String name = CupAdmin.getCurrent().getNameString();

		// The amount is negated, so 150 entered gives a payment of -150.
		Payment payment = PaymentImpl.construct(name, email, cpw, -payed);
		if (paymentContext != null) 
			payment.setPaymentContext(paymentContext);
		payment.setPaymentMethod(Payment.PaymentMethod.Cash);
		payment.setRegistratorUser(Context.getContext().getUser());
		payment.setCurrency(cpw.getCurrency());
	}
	
	private void updateMoney(boolean updatePayed) {
		Receipt r = receipt.getReceipt();
		// Starts from the negated receipt total and adds every payment; e.g. a 500 receipt with
		// payments of 400 and 250 leaves 150 overpaid.
		double amount = -r.amount();
		
		ClubMoneyWrapper cmw = new ClubMoneyWrapper(cpw);
		for(Payment p : cmw.getPayments()) {
			amount += p.amount();
		}
		
		// With no overpayment the read-only field shows a dash and the payout field 0, which sets
		// payed to 0.0 through the modify listener.
		if(amount > 0) {
			totalCost.setText(String.format("%.2f", amount));
			payin.setText(String.format("%.2f", amount));
		} else {
			totalCost.setText("-");
			payin.setText("0");
		}
	}

}
