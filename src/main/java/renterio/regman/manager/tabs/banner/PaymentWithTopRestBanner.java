/*
 * Builds an information banner for a registration whose cost has gone down, offering to save
 * pending edits or to offset the reduction against payments already made. doCreateBanner lays out
 * an icon next to a column that holds a bold message above a row of two buttons. The save button
 * is shown only while pwm reports unsaved changes for post, and the offset button is enabled only
 * when there are none. The offset action fetches the receipt through GetReceiptTask, balances it
 * and refreshes the viewer inside a TransAction built on viewer.formWrapper.sh. A BannerListener
 * applies the same visibility and enabled rules again on every post change.
 */
package renterio.regman.manager.tabs.banner;

import common.T;
import common.task.TaskManager;

import db.TransAction;

import modules.regman.impl.economy.FormattedReceipt;
import modules.regman.impl.economy.Receipt;
import modules.regman.util.GetReceiptTask;
import modules.regman.util.ReceiptTaskResult;
import modules.regman.wrap.club.RegClubPostWrapper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.GridData;

import renterio.ColumnGrid;
import renterio.Icon;
import renterio.ImageLinkButton;
import renterio.RowGrid;
import renterio.regman.manager.viewers.TabbedPostViewer;
import renterio.util.GUI;

public class PaymentWithTopRestBanner extends Banner {
	private RegClubPostWrapper cpw;
	
	/**
	 * Only stores the wrapper; no controls exist until doCreateBanner runs.
	 */
	public PaymentWithTopRestBanner(RegClubPostWrapper rcpw) {
		this.cpw = rcpw;
	}
	
	@Override
	protected void doCreateBanner(RowGrid rg) {
		Icon icon = rg.createControl(Icon.class, 0, false);
		icon.setBackgroundImage(GUI.loadImage("images/silk/information.png", false));
		((GridData)icon.getLayoutData()).horizontalIndent = 5;
		
		// The column stacks the message above the button row, and its margins and spacing are
		// removed so its content lines up with the icon.
		ColumnGrid cg = rg.createControl(ColumnGrid.class, 0, false);
		((GridData)icon.getLayoutData()).horizontalIndent = 5;
		cg.removeMargins();
		cg.removeSpacing();
		
		CLabel label = cg.createControl(CLabel.class, 0, false);
		label.setText("Anmälan har ändrats så att en kostnad minskat. Hjälp systemet geom att bekräfta att kostnadsändringen ska kvittas mot redan befintliga betalningar.");
		GUI.setBold(label);
		
		// rg now points to a new row inside the column, so the buttons below sit under the label
		// and not beside the icon.
		rg = cg.createControl(RowGrid.class, 0, false);
		rg.removeMargins();
		
		final ImageLinkButton saveButton = rg.createControl(ImageLinkButton.class, 0, false);
		saveButton.setText("Spara ändringar");
		saveButton.setImage("images/silk/disk.png");
		// A hidden button also gets widthHint 0 so it takes no room in the row. With no changes it
		// is invisible and 0 wide; with changes it is visible and SWT.DEFAULT lets the layout
		// compute its width.
		saveButton.setVisible(pwm.isChanged(post));
		((GridData)saveButton.getLayoutData()).horizontalIndent = 3;
		((GridData)saveButton.getLayoutData()).widthHint = pwm.isChanged(post) ? SWT.DEFAULT : 0;
		saveButton.addSelectionListener(new TabbedPostViewer.Save(viewer).getSelectionAction());
		
		
		final ImageLinkButton payRestButton = rg.createControl(ImageLinkButton.class, 0, false);
		payRestButton.setText(T.T("Kvitta befintliga betalningar mot den minskade kostnaden"));
		payRestButton.setImage("images/scale.png");
		// Save and offset are never active together: offsetting works only when pwm reports no
		// pending changes, so the user must save first.
		payRestButton.setEnabled(!pwm.isChanged(post));
		payRestButton.addSelectionListener(new TransAction(viewer.formWrapper.sh){
			@Override
			protected boolean fire() {
				// The task result from TaskManager is cast to ReceiptTaskResult, and the Receipt
				// is taken out of its FormattedReceipt wrapper.
				ReceiptTaskResult result = (ReceiptTaskResult) TaskManager.me().run(new GetReceiptTask((RegClubPostWrapper) post));
				FormattedReceipt fr = result.getReceipt();
				Receipt r = fr.getReceipt();
				// Offset the reduced cost against the existing payments
				r.balance();
				// The viewer is refreshed so it shows the balanced amounts. fire returns true on
				// every path that reaches the end.
				viewer.refresh();
				return true;
			}
		}.getSelectionAction());
		
		// Keeps the save and offset buttons in step with the post after the banner is built.
		// layout() is needed because SWT applies a changed widthHint only when the parent is laid
		// out again.
		setListener(new BannerListener() {
			@Override
			public void handlePostChange() {
				boolean isChanged = pwm.isChanged(post);
				saveButton.setVisible(isChanged);
				((GridData)saveButton.getLayoutData()).widthHint = isChanged ? SWT.DEFAULT : 0;
				payRestButton.setEnabled(!isChanged);
				saveButton.getParent().layout();
			}
		});
	}

}
