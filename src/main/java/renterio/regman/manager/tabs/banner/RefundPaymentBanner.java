/*
 * Builds a banner shown when a card payment covered something that was later removed from the
 * registration. It offers three actions: save pending changes, refund the card payment, or use the
 * surplus for other costs. Both money actions run inside a TransAction, and when the cup does not
 * use the invoices module they first fetch the receipt through GetReceiptTask and balance it. The
 * refund action narrows the team costs to this order's payment and opens RefundDialog. The surplus
 * action opens PayInvoicesRestDialog or PayPostRestDialog depending on the invoices module. A
 * BannerListener works out the button states again on each post change.
 */
package renterio.regman.manager.tabs.banner;

import common.ProgressAdapter;
import common.T;
import common.context.Context;
import common.task.TaskManager;

import db.TransAction;

import java.util.List;

import modules.cup.iface.Category;
import modules.cup.iface.Cup;
import modules.regman.iface.Form;
import modules.regman.iface.Invoice;
import modules.regman.iface.LodgingAlternative;
import modules.regman.iface.LodgingAlternativeExtra;
import modules.regman.iface.economy.Order;
import modules.regman.iface.economy.Payment;
import modules.regman.iface.shop.ShopProduct;
import modules.regman.impl.InvoiceImpl;
import modules.regman.impl.economy.FormattedReceipt;
import modules.regman.impl.economy.Receipt;
import modules.regman.util.GetReceiptTask;
import modules.regman.util.ReceiptTaskResult;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.club.TeamCostSubPostWrapper;
import modules.regman.wrap.economy.TransportMoneyWrapper;
import modules.regman.wrap.team.TeamPlayerSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.GridData;

import renterio.ColumnGrid;
import renterio.Icon;
import renterio.ImageLinkButton;
import renterio.RowGrid;
import renterio.regman.manager.dialog.PayInvoicesRestDialog;
import renterio.regman.manager.dialog.PayPostRestDialog;
import renterio.regman.manager.dialog.RefundDialog;
import renterio.regman.manager.viewers.TabbedPostViewer;
import renterio.util.GUI;

public class RefundPaymentBanner extends Banner {
	/**
	 * Gates the surplus button in addition to the no-unsaved-changes rule.
	 */
	private boolean movePayments;
	/**
	 * Its payment selects which costs can be refunded, and the order itself is passed to
	 * RefundDialog.
	 */
	private Order order;
	/**
	 * Supplies the team costs and payments through getMoneyWrapper and is handed to each dialog.
	 */
	private RegClubPostWrapper rcpw;

	public RefundPaymentBanner(RegClubPostWrapper rcpw, Order order, boolean movePayments) {
		this.rcpw = rcpw;
		this.order = order;
		this.movePayments = movePayments;
	}
	
	@Override
	protected void doCreateBanner(RowGrid rg) {
		Icon icon = rg.createControl(Icon.class, 0, false);
		icon.setBackgroundImage(GUI.loadImage("images/silk/information.png", false));
		((GridData)icon.getLayoutData()).horizontalIndent = 5;
		
		ColumnGrid cg = rg.createControl(ColumnGrid.class, 0, false);
		((GridData)icon.getLayoutData()).horizontalIndent = 5;
		cg.removeMargins();
		cg.removeSpacing();
		
		CLabel label = cg.createControl(CLabel.class, 0, false);
		label.setText(T.T("Det finns en inbetalning med kort till anmälan " +
				"som betalt för något som tagits bort från anmälan. " +
				"Du kan göra en återbetalning direkt till bankontot som är kopplat till betalkortet"));
		GUI.setBold(label);
		
		rg = cg.createControl(RowGrid.class, 0, false);
		rg.removeMargins();
		
		// Same pattern as elsewhere: hidden means visible false and widthHint 0, so the other
		// buttons do not leave a gap.
		final ImageLinkButton saveButton = rg.createControl(ImageLinkButton.class, 0, false);
		saveButton.setText(T.T("Spara ändringar"));
		saveButton.setImage("images/silk/disk.png");
		saveButton.setVisible(pwm.isChanged(post));
		((GridData)saveButton.getLayoutData()).horizontalIndent = 3;
		((GridData)saveButton.getLayoutData()).widthHint = pwm.isChanged(post) ? SWT.DEFAULT : 0;
		saveButton.addSelectionListener(new TabbedPostViewer.Save(viewer).getSelectionAction());
		
		final ImageLinkButton sendPaymentMailButton = rg.createControl(ImageLinkButton.class, 0, false);
		sendPaymentMailButton.setText(T.T("Genomför återbetalning..."));
		sendPaymentMailButton.setImage("images/silk/coins_delete.png");
		// The refund can start only when pwm reports no unsaved changes for post.
		sendPaymentMailButton.setEnabled(!pwm.isChanged(post));
		sendPaymentMailButton.addSelectionListener(new TransAction(viewer.formWrapper.sh){
			@Override
			protected boolean fire() {
				FormattedReceipt fr;
				Receipt r;
				// Balancing runs only for cups without the invoices module. fr is reassigned below
				// in both cases, so here the fetched receipt is used only through balance().
				if (!Context.getContext().getCup().uses(Cup.Modules.invoices)) {
					ReceiptTaskResult result = (ReceiptTaskResult) TaskManager.me().run(new GetReceiptTask((RegClubPostWrapper) post));
					fr = result.getReceipt();
					r = fr.getReceipt();
					r.balance();
				}

				// Only the costs paid by this order's payment can be refunded
				Receipt filteredReceipt = rcpw.getMoneyWrapper().getTeamCosts();
				filteredReceipt.filterBy(RefundPaymentBanner.this.order.getPayment());

				// The filtered receipt is grouped by the same nine classes as the non-invoice
				// surplus path.
				fr = new FormattedReceipt(filteredReceipt);
				fr.groupBy(Form.class, LodgingAlternative.class, LodgingAlternativeExtra.class, Category.class,
						ShopProduct.class, TeamCostSubPostWrapper.class, TeamSubPostWrapper.class, TransportMoneyWrapper.TransportDirections.class, TeamPlayerSubPostWrapper.class);
				RefundDialog dialog = new RefundDialog(fr, rcpw, order);
				// Only OK runs the dialog's task, with a ProgressAdapter, and refreshes the
				// viewer. Cancel returns false without refreshing.
				if (dialog.open() == Dialog.OK) {
					dialog.getTask().run(new ProgressAdapter());
					viewer.refresh();
					return true;
				}
				return false;
			}
		}.getSelectionAction());

		
		final ImageLinkButton handleRestButton = rg.createControl(ImageLinkButton.class, 0, false);
		handleRestButton.setText(T.T("Använd överskott till andra kostnader i anmälan..."));
		handleRestButton.setImage("images/silk/coins.png");
		// This button needs both no unsaved changes and movePayments. The listener below updates
		// it together with the save and refund buttons.
		handleRestButton.setEnabled(!pwm.isChanged(post) && movePayments);
		handleRestButton.addSelectionListener(new TransAction(viewer.formWrapper.sh){
			@Override
			protected boolean fire() {
				FormattedReceipt fr;
				Receipt r;
				if (!Context.getContext().getCup().uses(Cup.Modules.invoices)) {
					ReceiptTaskResult result = (ReceiptTaskResult) TaskManager.me().run(new GetReceiptTask((RegClubPostWrapper) post));
					fr = result.getReceipt();
					r = fr.getReceipt();
					r.balance();
				}
				// The receipt is fetched again in every case. In non-invoice cups GetReceiptTask
				// therefore runs twice, and the second result feeds the dialog.
				ReceiptTaskResult result = (ReceiptTaskResult) TaskManager.me().run(new GetReceiptTask((RegClubPostWrapper) post));
				fr = result.getReceipt();
				r = fr.getReceipt();
				// The same payment list goes to whichever dialog is opened.
				List<Payment> payments = rcpw.getMoneyWrapper().getPayments();
				if (Context.getContext().getCup().uses(Cup.Modules.invoices)) {
					// With invoices the dialog works on the post's non-cancelled invoices, not on
					// a receipt.
					List<Invoice> invoices = InvoiceImpl.byRootPostWithoutCancelled((RegClubPostWrapper) post);
					PayInvoicesRestDialog dialog = new PayInvoicesRestDialog(invoices, payments, rcpw);
					if (dialog.open() == Dialog.OK) {
						dialog.getTask().run(new ProgressAdapter());
						viewer.refresh();
						return true;
					}
				} else {
					// Without invoices the fresh receipt is wrapped and grouped before
					// PayPostRestDialog shows it.
					fr = new FormattedReceipt(r);
					fr.groupBy(Form.class, LodgingAlternative.class, LodgingAlternativeExtra.class, Category.class,
							ShopProduct.class, TeamCostSubPostWrapper.class, TeamSubPostWrapper.class, TransportMoneyWrapper.TransportDirections.class, TeamPlayerSubPostWrapper.class);
					PayPostRestDialog dialog = new PayPostRestDialog(fr, rcpw, payments);
					if (dialog.open() == Dialog.OK) {
						dialog.getTask().run(new ProgressAdapter());
						viewer.refresh();
						return true;
					}
				}
				// Unlike the refund action, cancelling either dialog still refreshes the viewer
				// and returns true.
				viewer.refresh();
				return true;
			}
		}.getSelectionAction());
		
		// All three buttons follow the post's changed state. The surplus button also keeps the
		// fixed movePayments condition, so it stays disabled when that flag is false.
		setListener(new BannerListener() {
			@Override
			public void handlePostChange() {
				boolean isChanged = pwm.isChanged(post);
				saveButton.setVisible(isChanged);
				((GridData)saveButton.getLayoutData()).widthHint = isChanged ? SWT.DEFAULT : 0;
				sendPaymentMailButton.setEnabled(!isChanged);
				handleRestButton.setEnabled(!isChanged && movePayments);
				saveButton.getParent().layout();
			}
		});
	}

}
