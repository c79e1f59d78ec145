/*
 * Shows a notice about unpaid costs, with controls to save pending edits, to mail the contact
 * person a payment link, or to copy that link. The controls follow pwm.isChanged(post). While the
 * post has unsaved changes, only saving is offered, and the mail button and the link field are
 * disabled. The registered listener applies this state again whenever the post changes.
 */
package renterio.regman.manager.tabs.banner;

import common.T;
import common.mail.UrlShortener;

import db.TransAction;

import modules.regman.ExternalEconomyMail;
import modules.regman.wrap.club.RegClubPostWrapper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;

import renterio.ColumnGrid;
import renterio.Icon;
import renterio.ImageLinkButton;
import renterio.RowGrid;
import renterio.dialog.MessageDialog;
import renterio.regman.manager.viewers.TabbedPostViewer;
import renterio.util.GUI;

/**
 * A Banner that corresponds to an external economy.
 */
public class ExternalEconomyBanner extends Banner {

	private RegClubPostWrapper rcpw;

	private String url;

	public ExternalEconomyBanner(RegClubPostWrapper rcpw) {
		this.rcpw = rcpw;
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
		label.setText("Det finns kostnader i anmälan som inte är betalda. Du kan låta kontaktpersonen i anmälan betala med hjälp av länken här nedanför.");
		GUI.setBold(label);

		rg = cg.createControl(RowGrid.class, SWT.NONE, false);
		rg.removeMargins();
		final ImageLinkButton saveButton = rg.createControl(ImageLinkButton.class, SWT.NONE, false);
		saveButton.setText("Spara ändringar");
		saveButton.setImage("images/silk/disk.png");
		// Hiding alone keeps the button's space in the grid, so the width hint of 0 set below also
		// collapses it while the post is unchanged.
		saveButton.setVisible(pwm.isChanged(post));
		((GridData) saveButton.getLayoutData()).horizontalIndent = 3;
		((GridData) saveButton.getLayoutData()).widthHint = pwm.isChanged(post) ? SWT.DEFAULT : 0;
		saveButton.addSelectionListener(new TabbedPostViewer.Save(viewer).getSelectionAction());

		final ImageLinkButton sendPaymentMailButton = rg.createControl(ImageLinkButton.class, SWT.NONE, false);
		sendPaymentMailButton.setText("Skicka e-post med betallänk");
		sendPaymentMailButton.setImage("images/silk/email.png");
		sendPaymentMailButton.setEnabled(!pwm.isChanged(post));
		sendPaymentMailButton.addSelectionListener(new TransAction(viewer.formWrapper.sh) {

			@Override
			protected boolean fire() {
				// Sends the mail for the wrapped club post, then confirms to the user with a
				// dialog.
				ExternalEconomyMail.send(rcpw);

				MessageDialog.openMessage(T.T("E-post skickat"), T.T("Ett e-post med betallänken skickades till anmälans kontaktperson"));

				return true;
			}
		}.getSelectionAction());

		rg.createControl(CLabel.class, SWT.NONE, false).setText(T.T("Länk till betalsida: "));
		final Text paymentLink = rg.createControl(Text.class, SWT.READ_ONLY, false);
		paymentLink.setEnabled(!pwm.isChanged(post));
		// The field shows the shortened form of the payment page URL for this club post.
		paymentLink.setText(UrlShortener.shorten(ExternalEconomyMail.url(rcpw)));
		paymentLink.addFocusListener(new FocusListener() {
			public void focusLost(FocusEvent e) {
			}

			public void focusGained(FocusEvent e) {
				// Selecting the whole text on focus lets the link be copied at once, and the same
				// shortened URL is also put on the system clipboard.
				paymentLink.setSelection(0, paymentLink.getText().length());

				// copy to clipboard too, so that one can just paste the link
				Clipboard clipboard = new Clipboard(Display.getCurrent());
				TextTransfer textTransfer = TextTransfer.getInstance();
				clipboard.setContents(new String[] { UrlShortener.shorten(ExternalEconomyMail.url(rcpw)) }, new Transfer[] { textTransfer });
				// The Clipboard holds a native resource, so it is disposed right after use.
				clipboard.dispose(); // make sure to take care of system
				// resource
			}
		});

		setListener(new BannerListener() {
			@Override
			public void handlePostChange() {
				// Recomputes the state set at build time: save is shown and sized only when the
				// post is changed, and mail and link are enabled only when it is unchanged. The
				// row is then laid out again so the collapsed width takes effect.
				boolean isChanged = pwm.isChanged(post);
				saveButton.setVisible(isChanged);
				((GridData) saveButton.getLayoutData()).widthHint = isChanged ? SWT.DEFAULT : 0;
				sendPaymentMailButton.setEnabled(!isChanged);
				paymentLink.setEnabled(!isChanged);
				saveButton.getParent().layout();
			}
		});
	}
}
