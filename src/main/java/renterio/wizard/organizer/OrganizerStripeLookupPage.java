/*
 * Asks whether an organizer takes card payments and, if so, how its Stripe account is chosen:
 * reuse one found by a live search on the organizer's number, type an account id, or create a new
 * account. State lives in hasCard, strategy and selectedAccount; each radio change updates them
 * and calls validate, which pushes getErrorMessage to the wizard. Typed ids are checked in the
 * background, with results cached per id. run writes the choice into the super model's Stripe
 * settings template, or clears that model when no card is wanted. init reads the organizer
 * template loaded in createPage.
 */
package renterio.wizard.organizer;

import common.T;
import common.Tuple;
import common.Util;
import common.stripe.StripeManagedAccount;
import common.stripe.StripeManager;
import common.stripe.StripeMode;
import common.stripe.StripeOwner;
import common.stripe.StripeStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.regman.impl.economy.OrganizerStripeSettingsImpl.StripeLegalEntityType;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;

import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.RowGrid;
import renterio.async.AsyncTask;
import renterio.settings.dialog.models.OrganizerModel;
import renterio.settings.dialog.models.OrganizerModel.OrganizerTemplate;
import renterio.settings.dialog.models.OrganizerStripeSettingsModel;
import renterio.settings.dialog.models.OrganizerStripeSettingsModel.OrganizerStripeSettingsTemplate;
import renterio.settings.dialog.models.SuperModel;
import renterio.util.GUI;
import renterio.wizard.IWizardPage;

public class OrganizerStripeLookupPage implements IWizardPage {
	private WizardWithSuperModel wizard;
	/**
	 * True when card payment is wanted; the card section, getErrorMessage and run all branch on
	 * it.
	 */
	protected boolean hasCard;
	private StripeManagedAccount selectedAccount;
	/**
	 * Id written to the settings template by the last run; run overwrites template fields only
	 * when the selection differs from it.
	 */
	private String lastRunManagedAccountId;
	private InputGrid cardContainer;
	/**
	 * Current organizer template, loaded in createPage; its organisation number drives the search
	 * and the ids of generated accounts.
	 */
	private OrganizerTemplate ot;
	/**
	 * Every account-choice radio in the current card section, kept mutually exclusive; recreated
	 * on each rebuild.
	 */
	private ArrayList<Button> radios;
	private StripeLookupPageStrategy strategy;

	/**
	 * reuse means a searched account was picked, acct a typed id, and create a new account marked
	 * by a plus-prefixed id.
	 */
	private static enum StripeLookupPageStrategy {
		reuse, acct, create
	}

	public OrganizerStripeLookupPage(WizardWithSuperModel wizard) {
		this.wizard = wizard;
	}

	@Override
	public Control createPage(final Composite parent) {
		this.ot = Util.first(wizard.getSupermodel().builtModel(OrganizerModel.class).getCurrent(true));

		final ColumnGrid body = new ColumnGrid(parent, SWT.NONE);

		InputGrid ig = body.createControl(InputGrid.class, SWT.NONE, false);
		ig = ig.createIndentedInputGrid();

		CLabel title = ig.createInputControl("NO LABEL", CLabel.class, SWT.NONE);
		title.setText(T.T("Ska ha kortbetalning?"));
		GUI.setLarge(title);

		final Button radioYes = ig.createInputControl("NO LABEL", Button.class, SWT.RADIO);
		radioYes.setText(T.T("Ja"));
		GUI.setBold(radioYes);
		radioYes.setSelection(this.hasCard);

		final Button radioYesDemo = ig.createInputControl("NO LABEL", Button.class, SWT.RADIO);
		radioYesDemo.setText(T.T("Ja, men bara för demo än så länge"));
		GUI.setBold(radioYesDemo);
		radioYesDemo.setSelection(false);

		final Button radioNo = ig.createInputControl("NO LABEL", Button.class, SWT.RADIO);
		radioNo.setText(T.T("Nej"));
		GUI.setBold(radioNo);
		radioNo.setSelection(!this.hasCard);

		// The three answer radios are created separately, so each listener clears the other two
		// itself before hasCard is read from radioYes and the card section is rebuilt.
		radioYes.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (radioYes.getSelection()) {
					// deselect the other radios
					radioYesDemo.setSelection(false);
					radioNo.setSelection(false);
				}
				hasCard = radioYes.getSelection();
				generateCardContainer(body);
			}
		});

		radioYesDemo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (radioYesDemo.getSelection()) {
					// deselect the other radios
					radioYes.setSelection(false);
					radioNo.setSelection(false);
				}
				hasCard = radioYes.getSelection();
				generateCardContainer(body);
			}
		});

		radioNo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (radioNo.getSelection()) {
					// deselect the other radios
					radioYes.setSelection(false);
					radioYesDemo.setSelection(false);
				}
				hasCard = radioYes.getSelection();
				generateCardContainer(body);
			}
		});

		// Builds the section once for the initial hasCard value.
		generateCardContainer(body);

		return body;
	}

	/**
	 * Disposes any previous card section and, when a card is wanted, rebuilds it in three groups:
	 * search results filled in asynchronously, a typed id field, and a create option. Saved
	 * strategy and selectedAccount are replayed onto the new radios, so a rebuild keeps the
	 * earlier choice.
	 */
	protected void generateCardContainer(final ColumnGrid body) {
		if (cardContainer != null) {
			this.cardContainer.dispose();
			this.cardContainer = null;
		}
		// With no card nothing is rebuilt, but validate still runs so the wizard's message is
		// cleared.
		if (!this.hasCard) {
			validate();
			return;
		}

		this.radios = new ArrayList<Button>();

		this.cardContainer = body.createControl(InputGrid.class, SWT.NONE, true);
		InputGrid ig2 = this.cardContainer.createIndentedInputGrid();

		GUI.setBold(ig2.createInputControl("NO LABEL", CLabel.class, SWT.NONE)).setText(
				T.T("Stripe-konton med organisationsnumret"));

		final CLabel workinglabel = ig2.createInputControl("NO LABEL", CLabel.class, SWT.RADIO);
		workinglabel.setText(T.T("Letar...."));

		// The live search runs off the display thread; updateGUI then adds one radio per found
		// account.
		new AsyncTask() {
			private List<StripeManagedAccount> found;

			@Override
			protected void runTask() {
				found = StripeManager.me().searchForManagedAccount(StripeMode.live, ot.orgNumber);
			}

			protected void updateGUI() {
				// The card section may have been rebuilt or closed while the search ran, so its
				// results are then dropped.
				if (ig2.isDisposed()) {
					return;
				}

				if (found.isEmpty()) {
					workinglabel.setText(T.T("Hittade inget stripekonton med organisationsnummer X", ot.orgNumber));
					GUI.setItalic(workinglabel, true);
				} else {
					workinglabel.dispose();

					for (final StripeManagedAccount sma : found) {
						final Button radio = ig2.createInputControl("NO LABEL", Button.class, SWT.RADIO);

						radio.setText(T.T("Använd X (Y)", sma.name, sma.id));

						// Added to radios so the other choices clear it. Its exclusive listener is
						// registered here because, by the time this callback fires, the loop at
						// the end of generateCardContainer has already run.
						radios.add(radio);

						// abstract this since the same logic will touch
						// account_ids that are pasted in
						radio.addSelectionListener(exclusiveRadioListener);
						radio.addSelectionListener(new SelectionAdapter() {
							@Override
							public void widgetSelected(SelectionEvent e) {
								if (radio.getSelection()) {
									selectedAccount = sma;
									strategy = StripeLookupPageStrategy.reuse;
								}
								validate();
							}
						});

						// If the previously chosen account is among the results, it is reselected
						// and a selection event fired, so the listener sets strategy back to
						// reuse.
						if (selectedAccount != null && sma.id.equals(selectedAccount.id)) {
							radio.setSelection(true);
							radio.notifyListeners(SWT.Selection, new Event());
						}
					}
				}

				// redo the shell
				body.getParent().layout(true, true);
			}
		}.start();

		// Typed id row: focusing or editing the text selects its radio, and each edit sets
		// strategy acct with an unverified live account built from the text.
		final InputGrid ig3 = cardContainer.createIndentedInputGrid();
		GUI.setBold(ig3.createInputControl("NO LABEL", CLabel.class, SWT.NONE)).setText(
				T.T("Skriv in Stripe-ID själv"));

		final RowGrid rg = ig3.createInputControl("NO LABEL", RowGrid.class, SWT.NONE);

		final Button radio3 = rg.createControl(Button.class, SWT.RADIO, false);

		final Text text = rg.createControl(Text.class, SWT.BORDER, true);
		text.setMessage("acct_");

		text.addFocusListener(new FocusListener() {
			@Override
			public void focusLost(FocusEvent e) {
				// Do nothing
			}

			@Override
			public void focusGained(FocusEvent e) {
				radio3.setSelection(true);
				radio3.notifyListeners(SWT.Selection, new Event());
				validate();
			}

		});
		text.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				String acct = text.getText();
				radio3.setSelection(true);
				radio3.notifyListeners(SWT.Selection, new Event());
				selectedAccount = new StripeManagedAccount(acct, "", StripeMode.live, StripeOwner.ethos,
						StripeStatus.unverified, ot.orgNumber);
				strategy = StripeLookupPageStrategy.acct;
				validate();
			}
		});

		radio3.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (radio3.getSelection()) {
					String acct = text.getText();
					selectedAccount = new StripeManagedAccount(acct, "", StripeMode.live, StripeOwner.ethos,
							StripeStatus.unverified, ot.orgNumber);
					strategy = StripeLookupPageStrategy.acct;
				} else {
					// clear
					text.setText("");
				}

				validate();
			}
		});

		this.radios.add(radio3);

		// Restores a typed id chosen earlier; for example, after init loads a stored account id,
		// that id is put back in the field.
		if (strategy == StripeLookupPageStrategy.acct) {
			if (selectedAccount != null && selectedAccount.id != null) {
				text.setText(selectedAccount.id);
			}
			radio3.setSelection(true);
			radio3.notifyListeners(SWT.Selection, new Event());
		}

		InputGrid ig4 = cardContainer.createIndentedInputGrid();
		GUI.setBold(ig4.createInputControl("NO LABEL", CLabel.class, SWT.NONE)).setText(
				T.T("Skapa helt nytt Stripekonto"));

		final Button radio4 = ig4.createInputControl("NO LABEL", Button.class, SWT.RADIO);
		radio4.setText(T.T("Skapa nytt Stripekonto"));
		this.radios.add(radio4);
		radio4.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (radio4.getSelection()) {
					// The plus prefix marks an account to be created, and run checks for it;
					// organisation number 5561234567 gives the id +5561234567.
					selectedAccount = new StripeManagedAccount("+" + ot.orgNumber, "", StripeMode.live,
							StripeOwner.ethos, StripeStatus.unverified, ot.orgNumber);
					strategy = StripeLookupPageStrategy.create;
				}
				validate();
			}
		});

		if (strategy == StripeLookupPageStrategy.create) {
			radio4.setSelection(true);
			radio4.notifyListeners(SWT.Selection, new Event());
		}

		// Only radios that exist now get the exclusive listener here; search results arrive later
		// and add their own.
		for (Button r : radios) {
			r.addSelectionListener(exclusiveRadioListener);
		}

		body.getParent().layout();

		validate();
	}

	/**
	 * Shared listener: selecting any radio in radios clears all the others, then revalidates.
	 */
	private SelectionAdapter exclusiveRadioListener = new SelectionAdapter() {
		@Override
		public void widgetSelected(SelectionEvent e) {
			Button radio = (Button) e.widget;
			if (radio.getSelection()) {

				// we have multiple radios that are associated with each other
				for (Button r2 : OrganizerStripeLookupPage.this.radios) {
					if (r2 != radio) {
						r2.setSelection(false);
					}
				}
			}
			validate();
		}
	};

	protected void validate() {
		wizard.setErrorMessage(getErrorMessage());
	}

	/**
	 * Lookup results by typed id. A null value records an account that was not found; the HashMap
	 * stores it, and containsKey still reports the id.
	 */
	private Map<String, StripeManagedAccount> lookedUpStripeAccounts = Collections
			.synchronizedMap(new HashMap<String, StripeManagedAccount>());

	/**
	 * Ids whose lookup is still running, so repeated validation does not start a second lookup for
	 * the same id.
	 */
	private Set<String> lookingUpStripeAccounts = Collections.synchronizedSet(new HashSet<String>());

	/**
	 * Returns null when the choice is acceptable, else a message. Reuse and create pass once an
	 * account is selected. A typed id passes only after a cached lookup found it and, when that
	 * account carries an organisation number, the number matches the organizer's after both are
	 * normalised.
	 */
	private String getErrorMessage() {
		if (!this.hasCard) {
			return null;
		}

		if (selectedAccount == null) {
			return T.T("Välj hur du vill göra med Stripekontot");
		}

		if (strategy == null) {
			return T.T("Välj hur du vill göra med Stripekontot");
		}

		if (strategy == StripeLookupPageStrategy.reuse) {
		} else if (strategy == StripeLookupPageStrategy.acct) {
			// For an id seen for the first time, the lookup starts and the waiting message is
			// returned. When the lookup finishes, updateGUI validates again and now takes the
			// cached branch. Each distinct text typed gets its own lookup.
			final String acct_id = selectedAccount.id;
			if (!lookedUpStripeAccounts.containsKey(acct_id)) {
				if (!lookingUpStripeAccounts.contains(acct_id)) {
					lookingUpStripeAccounts.add(acct_id);
					new AsyncTask() {
						@Override
						protected void updateGUI() {
							/* validate again once the lookup is complete */
							OrganizerStripeLookupPage.this.validate();
						}

						@Override
						protected void runTask() {
							StripeManagedAccount sma = StripeManager.me().getManagedAccount(acct_id, StripeMode.live,
									StripeOwner.ethos);
							lookedUpStripeAccounts.put(acct_id, sma);
							lookingUpStripeAccounts.remove(acct_id);
						}
					}.start();
				}

				return T.T("Validerar konto...");
			} else {
				StripeManagedAccount sma = lookedUpStripeAccounts.get(acct_id);
				if (sma == null) {
					return T.T("Det stripekontot existerar inte! Dubbelkolla eller fråga någon");
				} else {
					// check that the org number matches
					String orgnr = Util.normalizeOrganisationNr(sma.meta_organisation_number);
					// Accounts without a stored organisation number skip the comparison.
					if (orgnr != null) {
						if (!Util.equals(orgnr, Util.normalizeOrganisationNr(ot.orgNumber))) {
							return T.T("Stripekontot existerar men har annat org.nummer: X", orgnr);
						}
					}
				}
			}
		} else if (strategy == StripeLookupPageStrategy.create) {
		}

		return null;
	}

	/**
	 * Saves the choice to the Stripe settings model; returns false only when a card is wanted but
	 * no account is selected.
	 */
	@Override
	public boolean run() {

		SuperModel supermodel = wizard.getSupermodel();

		if (this.hasCard) {
			if (selectedAccount == null) {
				return false;
			}
			// Example: a first run with acct_1 (last id null) replaces; leaving again with acct_1
			// keeps the template as it is; switching to +5561234567 replaces again.
			boolean replace = !Util.equals(lastRunManagedAccountId, selectedAccount.id);
			lastRunManagedAccountId = selectedAccount.id;

			OrganizerModel orgmodel = supermodel.builtModel(OrganizerModel.class);
			OrganizerTemplate ot = Util.first(orgmodel.getCurrent(true));

			OrganizerStripeSettingsModel ossm = supermodel.builtModel(OrganizerStripeSettingsModel.class);
			OrganizerStripeSettingsTemplate t = Util.first(ossm.getCurrent(true));
			// Creates a settings template when the model holds none.
			if (t == null) {
				t = ossm.create();
			}

			if (replace) {
				// Create: fills business fields from the organizer template, uses the invoice
				// address as both business and personal address, and splits the contact name into
				// first and last name.
				if (selectedAccount.id.startsWith("+")) {
					// its a pluss account (for create)
					t.shouldCreateManagedAccount = true;

					t.stripeMode = StripeMode.live;
					t.stripeOwner = StripeOwner.ethos;
					t.businessName = ot.name;
					t.businessTaxId = ot.orgNumber;
					t.businessType = StripeLegalEntityType.company;

					t.address_nation = ot.nation;
					t.address_city = ot.invoiceCity;
					t.address_street = ot.invoiceStreet;
					t.address_postal = ot.invoicePostal;

					t.personal_nation = ot.nation;
					t.personal_city = ot.invoiceCity;
					t.personal_street = ot.invoiceStreet;
					t.personal_postal = ot.invoicePostal;

					Tuple<String, String> firstlastname = Util.getFirstLastName(ot.contactName);
					t.firstName = firstlastname.getFirst();
					t.lastName = firstlastname.getSecond();

				} else if (!selectedAccount.id.equals("...")) {
					// reuse an existing account
					t.shouldCreateManagedAccount = false;
					t.stripeMode = selectedAccount.mode;
					t.stripeOwner = selectedAccount.owner;
					t.managedAccountId = selectedAccount.id;
					t.businessName = selectedAccount.name;
					t.businessTaxId = ot.orgNumber;

					t.isExternal = true;
				}
			}

			// Runs whether or not any fields were replaced.
			ossm.handleChange(ossm.getCurrent(true));
		} else {
			// Forgetting the last id makes a later yes write the template again.
			lastRunManagedAccountId = null;
			OrganizerStripeSettingsModel ossm = supermodel.model(OrganizerStripeSettingsModel.class);
			// The model may be null here, so it is checked before clearing.
			if (ossm != null)
				ossm.clear();
		}
		return true;

	}

	/**
	 * Restores state from stored settings. A template with settings means card payment, with
	 * strategy create or acct chosen by its flag. A stored existing account comes back as a typed
	 * id, so it is looked up again. Uses ot, so createPage must already have run.
	 */
	@Override
	public void init() {
		SuperModel supermodel = wizard.getSupermodel();
		OrganizerStripeSettingsModel model = supermodel.builtModel(OrganizerStripeSettingsModel.class);
		OrganizerStripeSettingsTemplate osst = Util.first(model.getCurrent(true));

		selectedAccount = null;

		if (osst != null && osst.settings != null) {
			hasCard = true;
			if (osst.shouldCreateManagedAccount) {
				strategy = StripeLookupPageStrategy.create;
				selectedAccount = new StripeManagedAccount("+" + ot.orgNumber, "", StripeMode.live, StripeOwner.ethos,
						StripeStatus.unverified, ot.orgNumber);
			} else {
				strategy = StripeLookupPageStrategy.acct;
				selectedAccount = new StripeManagedAccount(osst.managedAccountId, osst.businessName, StripeMode.live,
						StripeOwner.ethos, StripeStatus.unverified, ot.orgNumber);
			}
		} else {
			hasCard = false;
		}

		validate();
	}

	@Override
	public boolean leave() {
		return run();
	}

	public void refresh() {

	}

	@Override
	public boolean isHidden() {
		return false;
	}
}
