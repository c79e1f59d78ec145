/*
 * Builds the license agreement pricing page for a cup's customer. The page covers customer type,
 * currency, fixed fee, team limit, per-team price, estimated team count and a sidebar-display
 * flag. Every price control is gated by requireCustomerType, so the prices can be edited only
 * after a type other than unknown is picked. A button fills a set of standard prices based on the
 * chosen type and notifies the model. Two buttons compute a price from the supermodel and copy it
 * to the clipboard as text. The overridden register refreshes the page on every model change.
 */
package renterio.settings.dialog.holders.price;

import com.google.common.base.Supplier;

import common.T;
import common.Util;
import common.intercom.CustomerPrice;
import common.intercom.CustomerPriceCalculator;

import java.util.Collection;

import modules.common.iface.Currency;
import modules.common.impl.CurrencyImpl;
import modules.cup.iface.CustomerPriceSettings.CustomerType;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.cup.impl.TeamImpl;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;

import renterio.InputGrid;
import renterio.RowGrid;
import renterio.providers.content.ArrayContentProvider;
import renterio.providers.content.EntityProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.providers.label.StandardLabelProvider;
import renterio.settings.ITemplate;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.CupModel;
import renterio.settings.dialog.models.CustomerPriceSettingsModel;
import renterio.settings.dialog.models.CustomerPriceSettingsModel.CustomerPriceSettingsTemplate;
import renterio.settings.dialog.models.ModelChangeAdapter;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.ControlRegistrationBuilder;
import renterio.settings.object.RequireControllerWrapper.Require;
import renterio.verifiers.VerifyNumberListener;

@SettingsPath("Cup/Prisavtal [GUD]")
@SettingsTitle("Licensavtal [GUD]")
public class CustomerLicensePriceSettingsHolder extends ViewerSettingsHolder<CustomerPriceSettingsTemplate> {

	/**
	 * Shared enabling rule, also used by the app price holder. It allows editing only when
	 * customerType is not unknown. The template is cast to CustomerPriceSettingsTemplate, so the
	 * rule only suits holders of that template type.
	 */
	public static Require<ITemplate> requireCustomerType = new Require<ITemplate>() {

		@Override
		public boolean allow(ITemplate template) {
			return ((CustomerPriceSettingsTemplate) template).customerType != CustomerType.unknown;
		}

	};

	public CustomerLicensePriceSettingsHolder(SuperModel supermodel) {
		super(supermodel, supermodel.model(CustomerPriceSettingsModel.class));
	}

	@Override
	protected void doBuildUI(final SuperModel supermodel, InputGrid inputGrid) {

		// One row holds both the type combo and the defaults button, so the button sits beside the
		// choice it depends on.
		RowGrid rg = inputGrid.createInputControl(T.T("Kundtyp:"), RowGrid.class, 0);

		ComboViewer customerType = rg.createViewer(ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY, true);
		// New templates start with the unknown type, which keeps every field gated by
		// requireCustomerType disabled until a real type is chosen.
		this.register(ControlRegistrationBuilder.combo(customerType).bindTo("customerType").defaultValue(CustomerType.unknown));
		customerType.setContentProvider(new ArrayContentProvider());
		customerType.setLabelProvider(new StandardLabelProvider() {
			@Override
			public String getText(Object object) {
				// Each combo entry shows the enum's human() text instead of its constant name.
				return ((CustomerType) object).human();
			}
		});
		customerType.setInput(CustomerType.values());

		Button setDefaultButton = rg.createControl(Button.class, SWT.PUSH, false);
		setDefaultButton.setText(T.T("Sätt standardpriser nedan"));
		setDefaultButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Only the first selected template receives the defaults, and nothing happens
				// while its type is still unknown.
				CustomerPriceSettingsTemplate t = Util.first(getSelectedTemplates());

				if (t.customerType == CustomerType.unknown)
					return;

				// These fixed figures are the same for every type. Only the transaction-fee flag,
				// the per-team price and the fixed-price pair depend on the customer type.
				t.appPrice = 3900;
				t.pricePerSMSSubscription = 5;
				t.pricePerCustomSMS = 79;
				t.pricePerPhone = 300;
				t.fixedLivePrice = 900;
				t.includeTransactionFee = getStandardIncludeTransationFee(t.customerType);
				t.pricePerTeam = t.customerType.standardPrice();

				// For types other than basic, the fixed fee covers 50 teams at the type's standard
				// team price; for example, a standard price of 100 gives a fixed price of 5000.
				// The basic type gets no fixed fee and a limit of 0.
				if (t.customerType != CustomerType.basic) {
					t.fixedPriceLimit = 50;
					t.fixedPrice = t.fixedPriceLimit * t.pricePerTeam;
				} else {
					t.fixedPrice = 0;
					t.fixedPriceLimit = 0;
				}

				// The fields are assigned directly rather than through the bound controls. Both
				// notifications are therefore needed so that listeners, including this holder's
				// refresh, pick up the new values.
				getModel().handleModelChange();
				getModel().handleSingleChange(t);
			}
		});

		ComboViewer currency = inputGrid.createInputViewer(T.T("Valuta:"), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
		currency.getCombo().setVisibleItemCount(100);
		currency.setContentProvider(new EntityProvider<Currency>(Currency.class, CurrencyImpl.getAll));
		currency.setLabelProvider(new NameableLabelProvider("<'name'>", currency));
		currency.setInput(new Object[0]);
		// The default currency is taken from the single template of the built CupModel, so it
		// follows the cup's own currency setting.
		this.register(ControlRegistrationBuilder.combo(currency).bindTo("currency").defaultSupplier(new Supplier<Currency>() {
			@Override
			public Currency get() {
				return supermodel.builtModel(CupModel.class).getOnlyTemplate().currency;
			}
		}).require(requireCustomerType));

		Text fixedPrice = inputGrid.createInputControl(T.T("Fast licensavgift:"), Text.class, SWT.BORDER);
		fixedPrice.addVerifyListener(new VerifyNumberListener());
		this.register(ControlRegistrationBuilder.intText(fixedPrice).bindTo("fixedPrice").require(requireCustomerType));

		Text fixedPriceLimit = inputGrid.createInputControl(T.T("Max antal lag:"), Text.class, SWT.BORDER);
		fixedPriceLimit.addVerifyListener(new VerifyNumberListener());
		this.register(ControlRegistrationBuilder.intText(fixedPriceLimit).bindTo("fixedPriceLimit")
				.require(requireCustomerType));

		Text pricePerTeam = inputGrid.createInputControl(T.T("Pris per lag över max:"), Text.class, SWT.BORDER);
		pricePerTeam.addVerifyListener(new VerifyNumberListener());
		this.register(ControlRegistrationBuilder.intText(pricePerTeam).bindTo("pricePerTeam").require(requireCustomerType));

		inputGrid.createSeparator();

		Text estimatedTeamCount = inputGrid.createInputControl(T.T("Uppskattat antal lag:"), Text.class, SWT.BORDER);
		estimatedTeamCount.addVerifyListener(new VerifyNumberListener());
		this.register(ControlRegistrationBuilder.intText(estimatedTeamCount).bindTo("estimatedTeamCount")
				.defaultSupplier(new Supplier<Integer>() {
					@Override
					public Integer get() {
						// The default estimate is the number of teams the previous edition had in
						// the subcup of the current subcup's sport. For example, 40 teams there
						// gives 40. If there is no previous edition or no matching subcup, the
						// estimate is 0.
						Edition previous = supermodel.getEdition().getPrevious();
						if (previous != null) {
							SubCup subcup = previous.getSubCup(supermodel.getSubCup().getSport());
							if (subcup != null) {
								return TeamImpl.byEdition(previous, subcup).size();
							}
						}
						return 0;
					}
				}).require(requireCustomerType));

		Button b = inputGrid.createInputControl("", Button.class, 0);
		b.setText("Kopiera sparad prismodell (uppskattat pris)");
		b.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Each click opens a clipboard on the current display and places the price's
				// toString text on it. The clipboard is then disposed, because an SWT Clipboard
				// holds a native resource.
				Clipboard clipboard = new Clipboard(Display.getCurrent());
				TextTransfer textTransfer = TextTransfer.getInstance();
				// This button copies the estimate from getEstimatedCustomerPrice, while the next
				// button copies getCustomerPrice. Both are computed from the whole supermodel.
				CustomerPrice price = new CustomerPriceCalculator(supermodel).getEstimatedCustomerPrice();
				clipboard.setContents(new String[] { price.toString() }, new Transfer[] { textTransfer });
				clipboard.dispose();
			}
		});

		b = inputGrid.createInputControl("", Button.class, 0);
		b.setText("Kopiera sparad prismodell (faktiskt pris)");
		b.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Clipboard clipboard = new Clipboard(Display.getCurrent());
				TextTransfer textTransfer = TextTransfer.getInstance();
				CustomerPrice price = new CustomerPriceCalculator(supermodel).getCustomerPrice();
				clipboard.setContents(new String[] { price.toString() }, new Transfer[] { textTransfer });
				clipboard.dispose();
			}
		});

		// The check box is bound to showPriceInSidebar and, like the prices, can be changed only
		// once a customer type has been chosen.
		b = inputGrid.createInputControl("", Button.class, SWT.CHECK);
		b.setText("Visa beräknat pris i sidan");
		this.register(ControlRegistrationBuilder.button(b).bindTo("showPriceInSidebar").require(requireCustomerType));
	}

	@Override
	public void register(SuperModel supermodel) {
		final CustomerLicensePriceSettingsHolder that = this;
		// The page is refreshed on every change the model reports. This covers writes made outside
		// the bound controls, such as the defaults button.
		supermodel.register(that, this.getModel(), new ModelChangeAdapter<CustomerPriceSettingsTemplate>() {

			@Override
			public void changed(Collection<? extends CustomerPriceSettingsTemplate> objects) {
				that.refresh();
			}

		});
	}

	/**
	 * The transaction fee is included by default for the basic and custom types and excluded for
	 * every other type.
	 */
	private static boolean getStandardIncludeTransationFee(CustomerType type) {
		if (type == CustomerType.basic)
			return true;

		if (type == CustomerType.custom)
			return true;

		return false;
	}

}
