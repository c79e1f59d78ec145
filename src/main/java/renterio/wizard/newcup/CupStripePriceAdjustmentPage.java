/*
 * Wizard page that asks whether prices should be raised to cover card transaction fees or kept so
 * the cup absorbs them. The choice is held in adjustPrices and must be made before the page
 * validates. On run, each subcup's supermodel has every category, lodging alternative, lodging
 * extra and product variant price reset from its original template. Each reset price is raised
 * through Price.calculateCostWithFee when adjusting. Categories use the registration fee and the
 * other three use the other transaction fee. Because every price is rebuilt from the original,
 * running again after the user goes back does not stack fees, and switching to keep restores the
 * originals.
 */
package renterio.wizard.newcup;

import common.T;

import modules.common.iface.Currency;
import modules.cup.iface.SubCup;
import modules.regman.impl.economy.Price;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.settings.dialog.models.CupModel;
import renterio.settings.dialog.models.CupStripeSettingsModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.CategoriesModel;
import renterio.settings.dialog.models.regman.LodgingAlternativeExtraModel;
import renterio.settings.dialog.models.regman.LodgingAlternativesModel;
import renterio.settings.dialog.models.regman.ProductVariantsModel;
import renterio.util.GUI;
import renterio.wizard.IWizardPage;
import renterio.wizard.organizer.WizardWithSuperModel;

public class CupStripePriceAdjustmentPage implements IWizardPage {

	private WizardWithSuperModel wizard;
	/**
	 * Null until a radio is chosen; getErrorMessage reports an error while it is null.
	 */
	private Boolean adjustPrices;
	private Button radioAdjust;
	private Button radioKeep;

	public CupStripePriceAdjustmentPage(WizardWithSuperModel wizard) {
		this.wizard = wizard;
	}

	@Override
	public Control createPage(Composite parent) {
		ColumnGrid body = new ColumnGrid(parent, SWT.NONE);
		body.createControl(CLabel.class, 1, false).setText(T.T("Hur ska vi hantera priser på klasser, deltagaravgifter, tillägg och produkter? Transaktionsavgiften måste betalas av antingen cupen eller lagen."));

		InputGrid ig = body.createControl(InputGrid.class, SWT.NONE, true);
		InputGrid iig = ig.createIndentedInputGrid();

		radioAdjust = iig.createInputControl("NO LABEL", Button.class, SWT.RADIO);
		radioAdjust.setText(T.T("Höj ut-priserna motsvarande transaktionspriset"));
		GUI.setBold(radioAdjust);

		iig = ig.createIndentedInputGrid();
		radioKeep = iig.createInputControl("NO LABEL", Button.class, SWT.RADIO);
		radioKeep.setText(T.T("Behåll ut-priserna så cupen får mindre"));
		GUI.setBold(radioKeep);

		radioAdjust.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected (SelectionEvent e) {
				// Only the selected event sets the value; the deselection event SWT sends to the
				// other radio leaves it unchanged.
				if (radioAdjust.getSelection()) adjustPrices = true;
				refreshControls();
				validate();
			}
		});

		radioKeep.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected (SelectionEvent e) {
				if (radioKeep.getSelection()) adjustPrices = false;
				refreshControls();
				validate();
			}
		});

		ig.createSeparator();

		// Restores the earlier choice when the page is recreated.
		refreshControls();
		validate();
		return body;
	}

	protected void refreshControls() {
		// With no choice yet both radios stay unselected.
		if (adjustPrices == null) return;
		radioAdjust.setSelection(adjustPrices);
		radioKeep.setSelection(!adjustPrices);
	}

	protected void validate() {
		wizard.setErrorMessage(getErrorMessage());
	}

	private String getErrorMessage() {
		if (adjustPrices == null) return T.T("Välj vad du vill göra");
		return null;
	}

	/**
	 * Adjusting keeps noVatLimit and vatPercentage and takes only the first element of the
	 * calculated array as the new amount; keeping returns the original Price object itself, so
	 * template and original then share it.
	 */
	private Price maybeAdjustPrice(Price price, int fee, Currency currency) {
		if (Boolean.TRUE.equals(adjustPrices)) {
			double amount = Price.calculateCostWithFee(price.amount, fee, currency)[0];
			return new Price(amount, price.noVatLimit, price.vatPercentage);
		} else {
			return price;
		}
	}

	@Override
	public boolean run() {
		for (SubCup sc : wizard.getSubCups()) {
			SuperModel sm = wizard.getSpecificSupermodel(sc);
			CategoriesModel cm = sm.builtModel(CategoriesModel.class);
			LodgingAlternativesModel lam = sm.builtModel(LodgingAlternativesModel.class);
			LodgingAlternativeExtraModel laem = sm.builtModel(LodgingAlternativeExtraModel.class);
			ProductVariantsModel pvm = sm.builtModel(ProductVariantsModel.class);
			CupStripeSettingsModel.CupStripeSettingsTemplate csst = sm.builtModel(CupStripeSettingsModel.class).getOnlyTemplate();
			// The two fees come from each subcup's own Stripe settings template, so subcups can be
			// adjusted by different fees.
			int regFee = csst.registrationTransactionFee;
			int otherFee = csst.otherTransactionFee;
			Currency currency = sm.builtModel(CupModel.class).getOnlyTemplate().currency;
			for (CategoriesModel.CategoryModelTemplate t : cm.getCurrent(true)) {
				CategoriesModel.CategoryModelTemplate orig = cm.findOriginalTemplate(t);
				// Starts from the original template's price rather than t.price, which is what
				// prevents a second run from adding the fee twice.
				t.price = maybeAdjustPrice(orig.price, regFee, currency);
			}
			for (LodgingAlternativesModel.LodgingAlternativeTemplate t : lam.getCurrent(true)) {
				LodgingAlternativesModel.LodgingAlternativeTemplate orig = lam.findOriginalTemplate(t);
				t.price = maybeAdjustPrice(orig.price, otherFee, currency);
			}
			for (LodgingAlternativeExtraModel.LodgingAlternativeExtraTemplate t : laem.getCurrent(true)) {
				LodgingAlternativeExtraModel.LodgingAlternativeExtraTemplate orig = laem.findOriginalTemplate(t);
				t.price = maybeAdjustPrice(orig.price, otherFee, currency);
			}
			for (ProductVariantsModel.ProductVariantTemplate t : pvm.getCurrent(true)) {
				ProductVariantsModel.ProductVariantTemplate orig = pvm.findOriginalTemplate(t);
				t.price = maybeAdjustPrice(orig.price, otherFee, currency);
			}
		}
		return true;
	}

	@Override
	public void init() {
		refresh();
	}

	@Override
	public boolean leave() {
		// Every leave rewrites all prices through run, and leaving is never blocked.
		return run();
	}

	public void refresh() {

	}

	@Override
	public boolean isHidden() {
		return false;
	}

}
