/*
 * Asks the user to confirm that the cup's organizer is linked to the right live Stripe account.
 * createPage builds the labels and a checkbox. init fills the labels from the organizer and its
 * managed account. leave lets the wizard continue only while the box is ticked. The page is
 * skipped in test mode and when online payments are off.
 */
package renterio.wizard.openregistration;

import common.T;
import common.Util;
import common.stripe.StripeManagedAccount;
import common.stripe.StripeManager;
import common.stripe.StripeMode;

import modules.cup.iface.Cup;
import modules.regman.iface.economy.OrganizerStripeSettings;
import modules.regman.impl.economy.OrganizerStripeSettingsImpl;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.SyncRunnable;
import renterio.util.GUI;
import renterio.wizard.IWizardPage;

public class StripeAccountPage implements IWizardPage {
	/**
	 * Its selection is the only condition leave checks.
	 */
	private Button confirmButton;
	private CLabel organizerName;
	private CLabel stripeName;
	private Label tournaments;
	private NewOpenRegistrationWizard wizard;

	public StripeAccountPage(NewOpenRegistrationWizard wizard) {
		this.wizard = wizard;
	}

	@Override
	public Control createPage(Composite parent) {
		ColumnGrid cg = new ColumnGrid(parent, SWT.NONE);
		CLabel label = cg.createControl(CLabel.class, SWT.CENTER, false);
		GUI.setLarge(label);
		label.setText(T.T("Kortbetalningar"));
		
		CLabel status = cg.createControl(CLabel.class, SWT.CENTER | SWT.WRAP, false);
		GUI.setMedium(status);
		status.setText(T.T("Anmälningsformuläret använder sig utav kortbetalningar.\nBekräfta att turneringen är kopplad till rätt organisatör så att inbetalningarna hamnar på rätt konto!"));
		
		ColumnGrid infoGrid = cg.createControl(ColumnGrid.class, SWT.NONE, false);
		infoGrid.setMargin(50);
		infoGrid.setHorizontalMargin(120);
		
		InputGrid ig = infoGrid.createControl(InputGrid.class, SWT.NONE, false);
		organizerName = ig.createInputControl(T.T("Organisatörsnamn"), CLabel.class, SWT.NONE);
		stripeName = ig.createInputControl(T.T("Namn på konto"), CLabel.class, SWT.NONE);
		tournaments = ig.createInputControl(T.T("Andra turneringar"), Label.class, SWT.WRAP);
		
		ColumnGrid buttonColumn = cg.createControl(ColumnGrid.class, SWT.NONE, false);
		buttonColumn.setMargin(30);
		buttonColumn.setHorizontalMargin(120);
		confirmButton = buttonColumn.createControl(Button.class, SWT.CHECK, false);
		confirmButton.setText(T.T("Bekräfta att det är rätt organisatör och konto"));
		// Any toggle clears the wizard's error message.
		confirmButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) { wizard.setErrorMessage(null); }
		});
		GUI.setMedium(confirmButton);
		
		return cg;
	}

	@Override
	public void init() {
		Cup cup = wizard.getCup();
		OrganizerStripeSettings oss = OrganizerStripeSettingsImpl.byOrganizer(cup.getOrganizer(), StripeMode.live);
		// The account is looked up by the live settings' account id and owner. init expects live
		// settings to exist for the organizer.
		StripeManagedAccount sma = StripeManager.me().getManagedAccount(oss.getManagedAccountId(), StripeMode.live, oss.getStripeOwner());
		
		// Shows the organizer name followed by org number and suffix in parentheses, e.g. "Club
		// (123 45)".
		organizerName.setText(cup.getOrganizer().getNameString() + " (" + cup.getOrganizer().getOrgNumber() + " " + cup.getOrganizer().getOrgNumberSuffix() + ")");
		stripeName.setText(sma.name + " (" + sma.meta_organisation_number + ")");
		tournaments.setText(Util.join(cup.getOrganizer().getCups(), "<'name'>", ", ", T.T(" och ")));
		// The labels' text changes after creation, so the grid is laid out again.
		stripeName.getParent().layout();
	}

	@Override
	public boolean leave() {
		// The checkbox is read inside a SyncRunnable, whose result becomes leave's result.
		return new SyncRunnable<Boolean>() {
			@Override
			public Boolean run() { return confirmButton.getSelection(); }
		}.start();
	}
	
	@Override
	public boolean run() {
		// Running the page applies the same check as leaving it.
		return leave();
	}

	@Override
	public boolean isHidden() {
		return wizard.isTestMode() || !wizard.hasStripe();
	}
}
