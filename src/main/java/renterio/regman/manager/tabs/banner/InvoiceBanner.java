/*
 * Shows a notice that the registration's costs differ from what has been invoiced, with controls
 * to save pending edits and to invoice team fees or all fees. Each invoice button is enabled only
 * when the post has no unsaved changes and its matching constructor flag is true. The listener
 * applies this rule again when the post changes. An invoice action runs the adjustment in a
 * progress dialog, then sets up a refresh of the session holder and the viewer.
 */
package renterio.regman.manager.tabs.banner;

import common.LocalTask;
import common.ProgressListener;

import db.TransAction;

import modules.regman.wrap.club.RegClubPostWrapper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.GridData;

import renterio.ColumnGrid;
import renterio.Icon;
import renterio.ImageLinkButton;
import renterio.RowGrid;
import renterio.async.ASyncRunnable;
import renterio.dialog.ProgressDialog_New;
import renterio.regman.manager.invoices.InvoiceUtil;
import renterio.regman.manager.viewers.TabbedPostViewer;
import renterio.util.GUI;

public class InvoiceBanner extends Banner {

	/**
	 * These flags are fixed at construction; when the post changes, only the unsaved-change check
	 * is redone.
	 */
	private boolean hasNotInvoicedCosts;
	private boolean hasNotInvoicedTeamCosts;

	public InvoiceBanner(boolean hasNotInvoicedCosts, boolean hasNotInvoicedTeamCosts) {
		this.hasNotInvoicedCosts = hasNotInvoicedCosts;
		this.hasNotInvoicedTeamCosts = hasNotInvoicedTeamCosts;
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
		label.setText("Kostnaderna i anmälan överensstämmer inte med vad som är fakturerat");
		GUI.setBold(label);

		rg = cg.createControl(RowGrid.class, SWT.NONE, false);
		rg.removeMargins();
		final ImageLinkButton saveButton = rg.createControl(ImageLinkButton.class, SWT.NONE, false);
		saveButton.setText("Spara ändringar");
		saveButton.setImage("images/silk/disk.png");
		// As in the other banners, visibility plus a zero width hint removes the save button from
		// the row while nothing is unsaved.
		saveButton.setVisible(pwm.isChanged(post));
		((GridData) saveButton.getLayoutData()).horizontalIndent = 3;
		((GridData) saveButton.getLayoutData()).widthHint = pwm.isChanged(post) ? SWT.DEFAULT : 0;
		saveButton.addSelectionListener(new TabbedPostViewer.Save(viewer).getSelectionAction());

		final ImageLinkButton invoiceTeamButton = rg.createControl(ImageLinkButton.class, SWT.NONE, false);
		invoiceTeamButton.setText("Fakturera alla anmälningsavgifter");
		invoiceTeamButton.setImage("images/silk/wand.png");
		invoiceTeamButton.setEnabled(!pwm.isChanged(post) && hasNotInvoicedTeamCosts);
		invoiceTeamButton.addSelectionListener(new TransAction(viewer.formWrapper.sh) {
			@Override
			protected boolean fire() {
				// The team invoice adjustment runs as a LocalTask that gets progress through the
				// dialog's listener. It casts post to a club post wrapper, so this banner needs a
				// club post.
				ProgressDialog_New pd = new ProgressDialog_New(new LocalTask() {

					@Override
					public void run(ProgressListener pl) {
						InvoiceUtil.adjustTeamInvoice((RegClubPostWrapper) post, pl);
					}
				});
				pd.open();
				pd.run();

				new ASyncRunnable() {

					@Override
					public void run() {
						// Refreshes the session holder first, then marks the viewer's post as
						// modified and reloads the viewer.
						sh.refresh();
						viewer.postWasModified();
						viewer.refresh();
					}
				};

				return true;
			}
		}.getSelectionAction());

		final ImageLinkButton invoiceButton = rg.createControl(ImageLinkButton.class, SWT.NONE, false);
		invoiceButton.setText("Fakturera alla avgifter");
		invoiceButton.setImage("images/silk/wand.png");
		invoiceButton.setEnabled(!pwm.isChanged(post) && hasNotInvoicedCosts);
		invoiceButton.addSelectionListener(new TransAction(viewer.formWrapper.sh) {

			@Override
			protected boolean fire() {
				ProgressDialog_New pd = new ProgressDialog_New(new LocalTask() {

					@Override
					public void run(ProgressListener pl) {
						// Same flow as the team button, but it adjusts all invoices of the post.
						InvoiceUtil.adjustInvoice((RegClubPostWrapper) post, pl);
					}
				});
				pd.open();
				pd.run();

				new ASyncRunnable() {

					@Override
					public void run() {
						sh.refresh();
						viewer.postWasModified();
						viewer.refresh();
					}
				};

				return true;
			}
		}.getSelectionAction());

		setListener(new BannerListener() {
			@Override
			public void handlePostChange() {
				boolean isChanged = pwm.isChanged(post);
				saveButton.setVisible(isChanged);
				((GridData) saveButton.getLayoutData()).widthHint = isChanged ? SWT.DEFAULT : 0;
				// Both invoice buttons keep their constructor flags as a second condition, so a
				// flag of false leaves a button disabled even after saving.
				invoiceTeamButton.setEnabled(!isChanged && hasNotInvoicedTeamCosts);
				invoiceButton.setEnabled(!isChanged && hasNotInvoicedCosts);

				saveButton.getParent().layout();
			}
		});
	}
}
