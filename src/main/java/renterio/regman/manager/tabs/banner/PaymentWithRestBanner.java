/*
 * Shows a notice that new invoices or orders are not yet linked to the existing payments, and
 * offers to save pending edits or to choose what surplus payments should cover. Whether the cup
 * uses the invoices module decides both the wording and the dialog. With invoices, the choice is
 * among the post's non-cancelled invoices; without them, it is among receipt lines grouped by item
 * type. When the dialog's open returns 0, its task is run and the viewer is refreshed. The pay
 * button is enabled only while the post has no unsaved changes.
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
import modules.regman.iface.economy.Payment;
import modules.regman.iface.shop.ShopProduct;
import modules.regman.impl.InvoiceImpl;
import modules.regman.impl.economy.FormattedReceipt;
import modules.regman.impl.economy.Receipt;
import modules.regman.util.GetReceiptTask;
import modules.regman.util.ReceiptTaskResult;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.club.TeamCostSubPostWrapper;
import modules.regman.wrap.economy.ClubMoneyWrapper;
import modules.regman.wrap.economy.TransportMoneyWrapper;
import modules.regman.wrap.team.TeamPlayerSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.GridData;

import renterio.ColumnGrid;
import renterio.Icon;
import renterio.ImageLinkButton;
import renterio.RowGrid;
import renterio.regman.manager.dialog.PayInvoicesRestDialog;
import renterio.regman.manager.dialog.PayPostRestDialog;
import renterio.regman.manager.viewers.TabbedPostViewer;
import renterio.util.GUI;

public class PaymentWithRestBanner extends Banner {

	/**
	 * The club post is kept apart from the inherited post field, which setPost fills later; cmw
	 * wraps it to read its payments.
	 */
	private RegClubPostWrapper cpw;
	private ClubMoneyWrapper cmw;

	public PaymentWithRestBanner(RegClubPostWrapper rcpw) {
		cpw = rcpw;
		cmw = new ClubMoneyWrapper(cpw);
	}

	@Override
	protected void doCreateBanner(RowGrid rg) {
		Icon icon = rg.createControl(Icon.class, SWT.NONE, false);
		icon.setBackgroundImage(GUI.loadImage("images/silk/information.png", false)); //$NON-NLS-1$
		GridData icongd = ((GridData) icon.getLayoutData());
		icongd.horizontalIndent = 5;

		ColumnGrid cg = rg.createControl(ColumnGrid.class, SWT.NONE, false);

		((GridData) icon.getLayoutData()).horizontalIndent = 5;
		cg.removeMargins();
		cg.removeSpacing();

		CLabel label = cg.createControl(CLabel.class, SWT.NONE, false);
		// The module check runs both at build time and on click, so the label, the button text and
		// the dialog each follow the cup setting in force at that moment.
		if (Context.getContext().getCup().uses(Cup.Modules.invoices)) {
			label.setText("Det finns nya fakturor i anmälan som inte är kopplade till de betalningar som finns. Hjälp systemet välja vilka fakturor som ska betalas:");
		} else {
			label.setText("Det finns nya beställningar i anmälan som inte är kopplade till de betalningar som finns. Hjälp systemet välja vad som ska betalas:");
		}
		GUI.setBold(label);

		rg = cg.createControl(RowGrid.class, SWT.NONE, false);
		rg.removeMargins();
		final ImageLinkButton saveButton = rg.createControl(ImageLinkButton.class, SWT.NONE, false);
		saveButton.setText("Spara ändringar");
		saveButton.setImage("images/silk/disk.png");
		saveButton.setVisible(pwm.isChanged(post));
		((GridData) saveButton.getLayoutData()).horizontalIndent = 3;
		((GridData) saveButton.getLayoutData()).widthHint = pwm.isChanged(post) ? SWT.DEFAULT : 0;
		saveButton.addSelectionListener(new TabbedPostViewer.Save(viewer).getSelectionAction());

		final ImageLinkButton payRestButton = rg.createControl(ImageLinkButton.class, SWT.NONE, false);
		if (Context.getContext().getCup().uses(Cup.Modules.invoices)) {
			payRestButton.setText(T.T("Välj vilka fakturor överskottsbetalningarna avser"));
		} else {
			payRestButton.setText(T.T("Välj vilka beställningar överskottsbetalningarna avser"));
		}
		payRestButton.setImage("images/silk/coins.png");
		payRestButton.setEnabled(!pwm.isChanged(post));
		payRestButton.addSelectionListener(new TransAction(viewer.formWrapper.sh) {
			@Override
			protected boolean fire() {
				// opens a dialog to divide the payment's purpose
				ReceiptTaskResult result = (ReceiptTaskResult) TaskManager.me().run(new GetReceiptTask((RegClubPostWrapper) post));
				Receipt receipt = result.getReceipt().getReceipt();

				List<Payment> payments = cmw.getPayments();

				if (Context.getContext().getCup().uses(Cup.Modules.invoices)) {
					// Cancelled invoices are left out, so the dialog never lists them.
					List<Invoice> invoices = InvoiceImpl.byRootPostWithoutCancelled((RegClubPostWrapper) post);

					PayInvoicesRestDialog dialog = new PayInvoicesRestDialog(invoices, payments, cpw);
					// Any return value other than 0 skips both the task and the refresh, and the
					// click still returns true.
					if (dialog.open() == 0) {
						dialog.getTask().run(new ProgressAdapter());
						viewer.refresh();
						return true;
					}
				} else {
					FormattedReceipt fr = new FormattedReceipt(receipt);
					// Grouping by these classes collects receipt lines by form, lodging, lodging
					// extra, category, shop product, team cost, team, transport direction and team
					// player.
					fr.groupBy(Form.class, LodgingAlternative.class, LodgingAlternativeExtra.class, Category.class, ShopProduct.class, TeamCostSubPostWrapper.class,
							TeamSubPostWrapper.class, TransportMoneyWrapper.TransportDirections.class, TeamPlayerSubPostWrapper.class);

					PayPostRestDialog dialog = new PayPostRestDialog(fr, cpw, payments);
					if (dialog.open() == 0) {
						dialog.getTask().run(new ProgressAdapter());
						viewer.refresh();
						return true;
					}
				}
				return true;
			}
		}.getSelectionAction());

		setListener(new BannerListener() {
			@Override
			public void handlePostChange() {
				// Apart from the save button, only the pay button depends on the change state
				// here; the row is laid out again so the width hint applies.
				boolean isChanged = pwm.isChanged(post);
				saveButton.setVisible(isChanged);
				((GridData) saveButton.getLayoutData()).widthHint = isChanged ? SWT.DEFAULT : 0;
				payRestButton.setEnabled(!isChanged);
				saveButton.getParent().layout();
			}
		});
	}
}
