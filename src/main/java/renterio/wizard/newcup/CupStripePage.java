/*
 * Wizard page that asks whether the cup should take card payments and, when the answer is yes and
 * the cup template is not a demo, requires the organizer to have live Stripe settings. Each radio
 * choice stores the answer in hasCard and adds or removes onlinePayments in the global cup
 * template's modules. That module flag decides whether CupStripeWizard shows its payment settings
 * page. The choice also rebuilds the card section and resets the wizard error message. On leaving,
 * run either ensures a test Stripe account for demo templates or aligns the template currency with
 * the Stripe managed account's currency.
 */
package renterio.wizard.newcup;

import common.T;
import common.log.Logga;
import common.stripe.StripeManagedAccount;
import common.stripe.StripeManager;

import modules.common.impl.CurrencyImpl;
import modules.cup.iface.Cup;
import modules.cup.iface.Organizer;
import modules.regman.iface.economy.OrganizerStripeSettings;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.RowGrid;
import renterio.settings.dialog.models.CupModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.util.GUI;
import renterio.wizard.IWizardPage;
import renterio.wizard.organizer.OrganizerStripeWizard;
import renterio.wizard.organizer.WizardWithSuperModel;

public class CupStripePage implements IWizardPage {

	private WizardWithSuperModel wizard;
	/**
	 * Null until the user picks an answer; getErrorMessage blocks progress while it is null, and
	 * createPage restores a non-null value when the page is rebuilt.
	 */
	protected Boolean hasCard;

	public CupStripePage (WizardWithSuperModel wizard) {
		this.wizard = wizard;
	}

	@Override
	public Control createPage(Composite parent) {
		ColumnGrid body = new ColumnGrid(parent, SWT.NONE);
		InputGrid ig = body.createControl(InputGrid.class, SWT.NONE, false);
		ig = ig.createIndentedInputGrid();
		final ColumnGrid cardbody = body.createControl(ColumnGrid.class, SWT.NONE, true);

		RowGrid card_rg = ig.createInputControl(T.T("Ska ha kortbetalning?"), RowGrid.class, SWT.CHECK);
		final Button hasCardYesRadio = card_rg.createControl(Button.class, SWT.RADIO, false);
		hasCardYesRadio.setText(T.T("Ja"));
		GUI.setLarge(hasCardYesRadio);
		// With hasCard null neither radio is selected, so the user must actively choose.
		if (hasCard != null) hasCardYesRadio.setSelection(hasCard);
		hasCardYesRadio.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(org.eclipse.swt.events.SelectionEvent e) {
				// SWT sends a selection event to both the radio losing and the one gaining
				// selection, so one click runs both listeners and each derives the same value,
				// e.g. clicking Nej gives false here from getSelection() and false in the other
				// listener from !true.
				hasCard = hasCardYesRadio.getSelection();
				updateModel();
				generateCardContainer(cardbody);
				validate();
			}
		});
		final Button hasCardNoRadio = card_rg.createControl(Button.class, SWT.RADIO, false);
		hasCardNoRadio.setText(T.T("Nej"));
		GUI.setLarge(hasCardNoRadio);
		if (hasCard != null) hasCardNoRadio.setSelection(!hasCard);
		hasCardNoRadio.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(org.eclipse.swt.events.SelectionEvent e) {
				hasCard = !hasCardNoRadio.getSelection();
				updateModel();
				generateCardContainer(cardbody);
				validate();
			}
		});

		// Builds the card section for the restored answer before any click, so a recreated page
		// shows the same state.
		generateCardContainer(cardbody);
		validate();

		return body;
	}

	/**
	 * The payment settings page in CupStripeWizard is hidden unless onlinePayments is in
	 * modules, so this toggles that page.
	 */
	private void updateModel() {
		SuperModel sm = wizard.getSupermodel();
		CupModel.CupTemplate ct = sm.builtModel(CupModel.class).getOnlyTemplate();
		// hasCard is always non-null here because the listeners assign it just before calling; a
		// null would fail on unboxing.
		if (hasCard) {
			ct.modules.add(Cup.Modules.onlinePayments);
		} else {
			ct.modules.remove(Cup.Modules.onlinePayments);
		}
	}

	/**
	 * Clears and rebuilds the section; only a yes answer on a non-demo template whose organizer
	 * lacks live Stripe settings adds any controls.
	 */
	private void generateCardContainer(final ColumnGrid body) {
		body.clear();
		if (hasCard == null) return;
		if (hasCard) {
			CupModel.CupTemplate ct = wizard.getSupermodel().builtModel(CupModel.class).getOnlyTemplate();
			if (ct.isDemo()) {
				//skip stripe thing
			} else {
				Organizer o = wizard.getSupermodel().getOrganizer();
				OrganizerStripeSettings oss = o.getLiveStripeSettings();
				if (oss == null) {
					CLabel l = body.createControl(CLabel.class, SWT.NONE, false);
					l.setText(T.T("Arrangören har inget Stripe-konto. "));
					final Button addOrganizerStripeButton = body.createControl(Button.class, SWT.PUSH, false);
					addOrganizerStripeButton.setText(T.T("Aktivera Stripe på arrangören"));
					addOrganizerStripeButton.addSelectionListener(new SelectionAdapter() {
						public void widgetSelected (org.eclipse.swt.events.SelectionEvent e) {
							// After the organizer wizard returns, the section and error are
							// recomputed so the warning and button disappear once live settings
							// exist.
							OrganizerStripeWizard.run( wizard.getSupermodel().getOrganizer());
							generateCardContainer(body);
							validate();
						}
					});
				}
			}
		}
	}

	private void validate() {
		wizard.setErrorMessage(getErrorMessage());
	}

	/**
	 * Mirrors the decision tree of generateCardContainer; a null result means the page is valid.
	 */
	private String getErrorMessage() {
		if (hasCard == null) return T.T("Välj ifall de ska ha kortbetalning");
		if (hasCard) {
			CupModel.CupTemplate ct = wizard.getSupermodel().builtModel(CupModel.class).getOnlyTemplate();
			if (ct.isDemo()) {
				//skip stripe thing
			} else {
				Organizer o = wizard.getSupermodel().getOrganizer();
				OrganizerStripeSettings oss = o.getLiveStripeSettings();
				if (oss == null) {
					return "Arrangören måste ha ett Stripekonto";
				}
			}
		}

		return null;
	}

	@Override
	public boolean run() {
		// Boolean.TRUE.equals treats a missing answer like no, avoiding unboxing a null.
		if (Boolean.TRUE.equals(hasCard)) {
			CupModel.CupTemplate ct = wizard.getSupermodel().cupModel().getOnlyTemplate();
			Organizer o = wizard.getSupermodel().getOrganizer();
			if (ct.isDemo()) {
				o.ensureTestStripeAccount();
			} else {
				OrganizerStripeSettings oss = o.getLiveStripeSettings();
				// Without live settings nothing is checked and the currency stays as chosen.
				if (oss == null) return true;
				StripeManagedAccount sma = StripeManager.me().getManagedAccount(oss.getManagedAccountId(), oss.getStripeMode(), oss.getStripeOwner());
				// Only a known account currency is compared, case-insensitively: template SEK
				// against account "sek" is left alone, while against "eur" the template currency
				// is replaced by the EUR entity.
				if (sma.currencyCode != null) {
					boolean correct = ct.currency.getCode().equalsIgnoreCase(sma.currencyCode);
					if (!correct) {
						// The Throwable is built only to report the correction and is never
						// thrown, so leaving the page continues.
						Logga.Crash(new Throwable(String.format("Correcting currency in CupStripePage for %s. Chosen: %s, corrected to %s", ct.name, ct.currency.getCode(), sma.currencyCode)));
						ct.currency = CurrencyImpl.getByCode.getEntity(sma.currencyCode);
					}
				}
			}
		}
		return true;
	}

	@Override
	public void init() {
	}

	@Override
	public boolean leave() {
		// Leaving always succeeds because run always returns true.
		return run();
	}

	public void refresh() {

	}

	@Override
	public boolean isHidden() {
		return false;
	}

}
