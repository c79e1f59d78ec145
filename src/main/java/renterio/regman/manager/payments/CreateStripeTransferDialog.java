/*
 * Collects a payout from the organizer's Stripe managed account to a bank account and then
 * performs it. The user picks a stored bank account or the extra new-account entry, then enters an
 * amount, a transfer text and a statement descriptor. Each edit copies the text into a field and
 * calls validate, which enables OK only when every check passes. init loads the account status,
 * the bank accounts and the balance. runTask first adds the new bank account if one was chosen,
 * then calls payout with the cached values. getAmount and getAccountNr format the result for the
 * confirmation dialog.
 */
package renterio.regman.manager.payments;

import common.ProgressListener;
import common.T;
import common.Util;
import common.context.Context;
import common.stripe.StripeAccount;
import common.stripe.StripeBalance;
import common.stripe.StripeManagedAccountStatus;
import common.stripe.StripeManager;
import common.stripe.StripeMode;
import common.task.IpTask;
import common.task.StringTaskResult;
import common.task.TaskManager;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;

import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.Organizer;
import modules.regman.iface.economy.CupStripeSettings;
import modules.regman.iface.economy.OrganizerStripeSettings;
import modules.regman.impl.economy.CupStripeSettingsImpl;
import modules.regman.impl.economy.OrganizerStripeSettingsImpl;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;

import renterio.ColumnGrid;
import renterio.Group;
import renterio.InputGrid;
import renterio.SelectionChangedListener;
import renterio.dialog.ActionTitleAreaDialog;
import renterio.providers.content.CollectionContentProvider;
import renterio.providers.content.ExtraItemProvider;
import renterio.providers.label.StandardLabelProvider;
import renterio.util.GUI;
import renterio.verifiers.VerifyNumberListener;
import renterio.verifiers.VerifyRegexListener;

public class CreateStripeTransferDialog extends ActionTitleAreaDialog {

	private ComboViewer accountViewer;
	private Group newAccountGroup;
	private Text routingNr;
	private Text accountNr;
	private Text availableAmount;
	private Text amount;
	private Text description;
	/**
	 * Set when an existing account is selected, and replaced in runTask by the account created for
	 * a new entry.
	 */
	private StripeAccount selectedAccount;
	/**
	 * True while the new-account entry is selected; it turns on the new-account checks in validate
	 * and the add step in runTask.
	 */
	private boolean newAccount;

	private String newRoutingNr;
	/**
	 * Starts as an empty string so validate can call isEmpty before anything is typed;
	 * newRoutingNr instead stays null until typed, which StringUtils.isBlank accepts.
	 */
	private String newAccountNr = "";
	private String newAccountDescription = "";

	private String selectedTransferDescription = "";
	private String selectedStatementDescriptor;
	private double selectedAmount;
	private Cup cup;
	/**
	 * Set in init; validate compares the requested amount against its available amount in the
	 * cup's default currency.
	 */
	private StripeBalance balance;
	private Text transferDescription;
	private Text statementDescriptor;
	private Edition edition;

	
	
	/**
	 * Sentinel entry compared by identity (==) in the label provider and the selection listener,
	 * so this same String instance must be the one placed in the viewer.
	 */
	private static final String NEW_ACCOUNT = T.T("(Lägg till nytt konto)");

	public CreateStripeTransferDialog(Cup cup, Edition edition) {
		this.cup = cup;
		this.edition = edition;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected Control createDialogArea(Composite parent) {
		createTopSeparator(parent);

		ColumnGrid grid = new ColumnGrid(parent, SWT.NONE);
		grid.setLayoutData(getBodyGridData());
		
		Group g = grid.createControl(Group.class, SWT.NONE, false);
		g.setText(T.T("Välj konto"));
		
		InputGrid ig = g.createBody(InputGrid.class, SWT.NONE);

		accountViewer = ig.createInputViewer(T.T("Välj konto för utbetalning:"), ComboViewer.class,
				SWT.DROP_DOWN | SWT.READ_ONLY);
		// Appends the sentinel after the bank accounts, so the new-account entry always comes last
		// in the combo.
		accountViewer.setContentProvider(new ExtraItemProvider(new CollectionContentProvider()) {
			@Override
			public Object[] getLast() {
				return new Object[] { NEW_ACCOUNT };
			}
		});
		accountViewer.setLabelProvider(new StandardLabelProvider() {
			@Override
			public String getText(Object object) {
				if(object == NEW_ACCOUNT)
					return NEW_ACCOUNT;
				
				StripeAccount sa = (StripeAccount)object;

				// Shows only the last four digits, prefixed by the stored description when
				// present; for example, description "Main" and last4 "1234" give "Main
				// (**…**1234)".
				String name = "**" + T.T("Gömd del av kontonummer") + "**"
						+ sa.last4;
				if (sa.metadata.containsKey("description"))
					name = sa.metadata.get("description") + " (" + name + ")";

				return name;
			};
		});

		accountViewer.addSelectionChangedListener(new SelectionChangedListener<Object>() {

			@Override
			public void selectionChanged(Object object) {

				if (object == NEW_ACCOUNT) {
					// The group's visibility changes the needed height, so the shell is resized to
					// its computed preferred height while keeping its current width.
					newAccountGroup.setVisible(true);
					getShell().setSize(getShell().getSize().x,
							getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
					// The amount field starts disabled and becomes usable once any entry is
					// chosen.
					amount.setEnabled(true);
					description.setFocus();
					newAccount = true;
				} else {
					newAccountGroup.setVisible(false);
					getShell().setSize(getShell().getSize().x,
							getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
					amount.setEnabled(true);
					newAccount = false;
					selectedAccount = (StripeAccount)object;
				}
				
				// Defaults are filled only while the transfer text is still empty, so later
				// selections keep what the user typed. The date uses dd/MM, e.g. 05/03. setText
				// fires the modify listeners, which also run validate.
				if(Util.isNullOrEmpty(selectedTransferDescription)) {
					selectedTransferDescription = T.T("Utbetalning från X den Y", cup.getNameString(), new SimpleDateFormat("dd/MM").format(new Date()));
					transferDescription.setText(selectedTransferDescription);
					CupStripeSettings css = CupStripeSettingsImpl.byCup(cup);
					selectedStatementDescriptor = css.getStatementDescriptor();
					statementDescriptor.setText(selectedStatementDescriptor);
				}
				
				validate();
			}
		});

		newAccountGroup = grid.createControl(Group.class, SWT.NONE, false);
		newAccountGroup.setText(T.T("Nytt konto"));

		newAccountGroup.setVisible(false);

		ig = newAccountGroup.createBody(InputGrid.class, SWT.NONE);

		description = ig.createInputControl(T.T("Namn på kontot:"),
				Text.class, SWT.BORDER);
		description.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				newAccountDescription = description.getText();
				validate();
			}
		});

		// Routing-number mode applies when either the cup's nation code or the organizer's nation
		// code is AU. Otherwise the dialog uses IBAN mode and shows the calculator link. validate
		// infers the mode from whether routingNr was created.
		boolean hasRoutingNumber = cup.getNation().getCode().equalsIgnoreCase("AU") || (cup.getOrganizer() != null && cup.getOrganizer().getNation().getCode().equalsIgnoreCase("AU"));
		
		if(hasRoutingNumber) {
			routingNr = ig.createInputControl(T.T("Routingnummer (t.ex. BSB):"),
					Text.class, SWT.BORDER);
			routingNr.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent e) {
					newRoutingNr = routingNr.getText();
					validate();
				}
			});
		}

		String accountNrTitle = T.T("Kontonummer (IBAN):");
		if(hasRoutingNumber)
			accountNrTitle = T.T("Kontonummer:");
		
		accountNr = ig.createInputControl(accountNrTitle,
				Text.class, SWT.BORDER);
		accountNr.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				newAccountNr = accountNr.getText();
				validate();
			}
		});
		
		if(!hasRoutingNumber) {
		final Hyperlink link = ig.createInputControl("", Hyperlink.class, SWT.NONE);
		GUI.makeLinky(link);
		link.setText("http://www.ibancalculator.com");
		link.addHyperlinkListener(new HyperlinkAdapter() {
			
			@Override
			public void linkActivated(HyperlinkEvent e) {
					try {
						Desktop.getDesktop().browse(URI.create("http://www.ibancalculator.com"));
					} catch (IOException e1) {
						e1.printStackTrace();
					}
			}
		});
		}
		
		g = grid.createControl(Group.class, SWT.NONE, false);
		g.setText(T.T("Storlek på utbetalning"));
		
		
		ig = g.createBody(InputGrid.class, SWT.NONE);
		
		availableAmount= ig.createInputControl(T.T("Tillgängligt belopp:"),
				Text.class, SWT.NONE);
		availableAmount.setEditable(false);

		amount = ig.createInputControl(T.T("Storlek på utbetalning:"),
				Text.class, SWT.BORDER);
		amount.addVerifyListener(new VerifyNumberListener());
		amount.setEnabled(false);
		amount.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				// The amount is parsed with Util.toInt, and validate compares the result against
				// the balance.
				selectedAmount = Util.toInt(amount.getText());
				validate();
				
			}
		});
		
		
		transferDescription = ig.createInputControl(T.T("Beskriv överföringen:"), Text.class, SWT.BORDER);
		transferDescription.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				selectedTransferDescription = transferDescription.getText();
				validate();
				
			}
		});
		
		statementDescriptor = ig.createInputControl(T.T("Meddelande mottagarkonto:"), Text.class, SWT.BORDER);
		statementDescriptor.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				selectedStatementDescriptor = statementDescriptor.getText();
				validate();
				
			}
		});
		// The pattern allows 1 to 22 ASCII letters, digits or whitespace characters.
		statementDescriptor.addVerifyListener(new VerifyRegexListener("[a-zA-Z0-9\\s]{1,22}"));

		getShell().setText(T.T("Ny utbetalning"));
		setTitle(T.T("Ny utbetalning"));
		setMessage(T.T("Ny utbetalning från ert Stripe-konto till ett utav era egna konton"));

		return null;
	}

	@Override
	protected boolean doPrepare(int buttonId) {
		if(buttonId == IDialogConstants.OK_ID)
			return true;
		return false;
	}
	

	/**
	 * Runs the checks in a fixed order; the first failure sets its message, disables OK and
	 * returns. The new-account checks come first: account name, account number, IBAN shape (two
	 * uppercase letters then two digits, so "SE35…" passes and "se35…" fails), and a non-blank
	 * routing number. Then come the balance and the amount.
	 */
	private void validate() {

		boolean hasRoutingNr = routingNr != null;
		boolean hasIBAN = !hasRoutingNr;
		
		if (newAccount) {
			if (newAccountDescription.isEmpty()) {
				setErrorMessage(T.T("Fyll i ett namn på kontot så du lättare kan hitta det vid ett senare tillfälle"));
				getButton(IDialogConstants.OK_ID).setEnabled(false);
				return;
			} else if (newAccountNr.isEmpty()) {
				setErrorMessage(T.T("Du måste fylla i ett kontonummer"));
				getButton(IDialogConstants.OK_ID).setEnabled(false);
				return;
			} else if (hasIBAN && !(newAccountNr.matches("^[A-Z]{2}\\d{2}.*"))) {
				setErrorMessage(T.T("Du måste fylla i ett korrekt IBAN-kontonummer"));
				getButton(IDialogConstants.OK_ID).setEnabled(false);
				return;
			} else if (hasRoutingNr && StringUtils.isBlank(newRoutingNr)) {
				setErrorMessage(T.T("Du måste fylla i ett korrekt routingnummer"));
				getButton(IDialogConstants.OK_ID).setEnabled(false);
				return;
			}
		}
		
		// Because this check runs before the positive-amount check, an available balance of 100
		// with an amount of 150 reports the balance error.
		if(balance.availableAmount(cup.getDefaultCurrency()) < selectedAmount) {
			setErrorMessage(T.T("Du kan inte betala ut mer än vad som finns tillgängligt på ert Stripe-konto"));
			getButton(IDialogConstants.OK_ID).setEnabled(false);
			return;
		}

		if(selectedAmount <= 0) {
			setErrorMessage(T.T("You need to enter the size of the payout"));
			getButton(IDialogConstants.OK_ID).setEnabled(false);
			return;
		}
		
		setErrorMessage(null);
		getButton(IDialogConstants.OK_ID).setEnabled(true);
	}
	
	@Override
	protected void init() {
		// Uses the cup from the context, not the cup passed to the constructor.
		Cup cup = Context.getContext().getCup();
		Organizer organizer = cup.getOrganizer();
		OrganizerStripeSettings oss = OrganizerStripeSettingsImpl.byOrganizer(organizer, StripeMode.getStripeMode(cup, edition));

		StripeManagedAccountStatus status = StripeManager.me().getManagedAccountStatus(oss.getManagedAccountId(), oss.getStripeMode(), oss.getStripeOwner());
		
		// a missing external account does not block the payout
		status.fields_needed.remove("external_account");
		
		// Blocks the dialog only when payouts are disabled and some field is still needed after
		// external_account is removed. The message shows the disabled reason, or a fallback text,
		// together with the needed fields.
		if(!status.payouts_enabled && status.fields_needed.size() > 0) {
			getButton(IDialogConstants.OK_ID).setEnabled(false);
			accountViewer.getControl().setEnabled(false);
			
			String disabledReason = Util.coalesceString(status.disabled_reason, T.T("Can't perform payout"));
			setErrorMessage(T.T("X. Missing fields: Y", disabledReason, status.fields_needed));
		}
		
		accountViewer.setInput(StripeManager.me()
				.listBankAccounts(organizer,
						oss.getManagedAccountId()));

		
		balance = StripeManager.me().getBalance(oss.getManagedAccountId());
		availableAmount.setText(T.money(balance.availableAmount(cup.getDefaultCurrency()), cup.getDefaultCurrency().getJavaCurrency()));

		
		// OK stays off until a later validate call passes all checks.
		getButton(IDialogConstants.OK_ID).setEnabled(false);
		

	}

	@Override
	protected void runTask(ProgressListener progressListener, int task) {
		// The string result of the IpTask is passed to both the bank-account creation and the
		// payout.
		StringTaskResult ip = (StringTaskResult)TaskManager.me().run(new IpTask());
		
		Organizer organizer = cup.getOrganizer();
		OrganizerStripeSettings oss = OrganizerStripeSettingsImpl
				.byOrganizer(organizer, StripeMode.getStripeMode(cup, edition));

		// A new account is created before the payout so that the payout can target it through
		// selectedAccount.
		if (newAccount) {
			selectedAccount = StripeManager
					.me().addBankAccount(organizer,
							oss.getManagedAccountId(), newRoutingNr, newAccountNr,
							newAccountDescription, cup.getNation(),
							cup.getDefaultCurrency().getCode(), ip.getString());
		}

		StripeManager.me().payout(organizer, selectedAmount, selectedAccount, selectedTransferDescription, selectedStatementDescriptor,
				oss.getManagedAccountId(), ip.getString()); 
			
	}
	
	/**
	 * Formats the cached amount in the cup's default currency.
	 */
	public String getAmount() {
		return T.money(selectedAmount, cup.getDefaultCurrency().getJavaCurrency());
	}

	/**
	 * For a new account, the full typed number replaces the masked last four digits. In both cases
	 * the account's stored description, if any, is wrapped around the name.
	 */
	public String getAccountNr() {
		StripeAccount sa = selectedAccount;

		String name = "**" + T.T("Gömd del av kontonummer") + "**"
				+ sa.last4;
		if(newAccount)
			name = newAccountNr;
		if (sa.metadata.containsKey("description"))
			name = sa.metadata.get("description") + " (" + name + ")";
		
		return name;
	}
	
}
