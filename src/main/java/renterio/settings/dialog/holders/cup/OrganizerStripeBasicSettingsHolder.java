/*
 * Links an organizer's Stripe settings template to a managed account, either an existing one
 * picked in FindManagedAccountDialog or a newly created one. The button takes the first selected
 * template and opens the dialog in that template's Stripe mode. It then branches on whether the
 * template already has settings and on the return code: OK_ID means an account was picked, 10
 * means create a new one. Each branch updates the template, passes it to the model's
 * handleSingleChange and calls refresh. A state listener controls when the button is enabled, and
 * the remaining controls show the bound account id, owner and balance.
 */
package renterio.settings.dialog.holders.cup;

import com.google.common.base.Supplier;

import common.T;
import common.Util;
import common.context.Context;
import common.stripe.StripeManagedAccount;
import common.stripe.StripeManager;

import java.util.Collection;
import java.util.Map;

import modules.cup.iface.Cup;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;

import renterio.InputGrid;
import renterio.RowGrid;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.OrganizerModel;
import renterio.settings.dialog.models.OrganizerStripeSettingsModel;
import renterio.settings.dialog.models.OrganizerStripeSettingsModel.OrganizerStripeSettingsTemplate;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.ControlRegistrationBuilder;
import renterio.settings.object.IObjectStateListener;

/**
 * A holder of Stripe economy settings.
 */
@SettingsPath(value ="Anm\u00e4lningar/Ekonomi/Stripe")
@SettingsTags({"IBAN", "BIC", "Plusgiro", "Bankgiro"})
@SettingsTitle("Stripe - Skapa konto")
@SettingsRequireModule(Cup.Modules.onlinePayments)
@SettingsPermission(value={Cup.Resources.regman, Cup.Resources.cupAdmin})
public class OrganizerStripeBasicSettingsHolder extends ViewerSettingsHolder<OrganizerStripeSettingsTemplate> {
	
	/**
	 * Constructs a settings holder.
	 * @param supermodel a supermodel
	 */
	public OrganizerStripeBasicSettingsHolder(final SuperModel supermodel) {
		super(supermodel, supermodel.model(OrganizerStripeSettingsModel.class));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void doBuildUI(final SuperModel supermodel, final InputGrid inputGrid) {
		Text businessTaxId = inputGrid.createInputControl(T.T("Organisationsnummer"), Text.class, SWT.BORDER);
		// When nothing is bound yet, the tax id defaults to orgNumber of the first current
		// OrganizerModel template, or to "" if there is none.
		register(ControlRegistrationBuilder.text(businessTaxId).bindTo("businessTaxId").defaultSupplier(new Supplier<String>() {
			@Override
			public String get() {
				OrganizerModel model = supermodel.model(OrganizerModel.class);
				OrganizerModel.OrganizerTemplate ot = Util.first(model.getCurrent(true));
				if(ot != null) {
					return ot.orgNumber;
				}
				return "";
			}
		}));
		
		// One row holds the create or choose button, a label and two read-only fields for the
		// account id and owner.
		RowGrid rg = inputGrid.createInputControl("NO LABEL", RowGrid.class, SWT.NONE);
		final Button save = rg.createControl(Button.class, SWT.NONE, false);
		save.setText("Skapa/V\u00e4lj konto");
		save.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Only the first selected template is acted on.
				OrganizerStripeSettingsTemplate template = Util.first(getSelectedTemplates());
				
				FindManagedAccountDialog dialog = new FindManagedAccountDialog(template.stripeMode);
				int result = dialog.open();
				
				// Without settings, OK builds new settings for the picked account using the nation
				// and contact email of the first current organizer template, and marks them
				// external. Code 10 instead creates an account from the organizer's own nation and
				// contact email.
				if(template.settings == null) {
					if(result == IDialogConstants.OK_ID) {
						OrganizerModel.OrganizerTemplate ot = supermodel.builtModel(OrganizerModel.class).getCurrent().get(0);
						
						// Create managed account settings for the selected account.
						template.settings = StripeManager.me()
							.createManagedAccount(supermodel.getOrganizer(), 
										template.stripeMode, 
										template.stripeOwner, 
										ot.nation,
										ot.contactEmail,
										dialog.getSelectedAccount());
						template.settings.setExternal(true);
						
						template.managedAccountId = template.settings.getManagedAccountId();
						// The flag is true only when the new settings report a non-blank managed
						// account id.
						template.hasCreatedManagedAccount = !StringUtils.isBlank(template.managedAccountId);
						template.isExternal = true;
						getModel().handleSingleChange(template);
						
						refresh();
					} else if(result == 10) {
						// Create managed account.
						template.settings = StripeManager.me()
							.createManagedAccount(supermodel.getOrganizer(), 
										template.stripeMode, 
										template.stripeOwner, 
										supermodel.getOrganizer().getNation(),
										supermodel.getOrganizer().getContactEmail());
						template.managedAccountId = template.settings.getManagedAccountId();
						template.hasCreatedManagedAccount = !StringUtils.isBlank(template.managedAccountId);
						getModel().handleSingleChange(template);
						
						refresh();
					}
				} else {
					// With settings already present, OK repoints only the id and owner to the
					// picked account and marks it external, keeping the existing settings object.
					if(result == IDialogConstants.OK_ID) {
						StripeManagedAccount acc = dialog.getSelectedAccount();
						template.managedAccountId = acc.id;
						template.stripeOwner = acc.owner;
						template.isExternal = true;
						getModel().handleSingleChange(template);
						
						refresh();
					} else if(result == 10) {
						// Code 10 here creates just the account, keeps the existing settings and
						// marks it not external. A cancel or close changes nothing in either
						// branch.
						StripeManagedAccount acc = StripeManager.me()
							.createManagedAccountOnly(supermodel.getOrganizer(), 
										template.stripeMode, 
										template.stripeOwner, 
										supermodel.getOrganizer().getNation(),
										supermodel.getOrganizer().getContactEmail());
						template.managedAccountId = acc.id;
						template.isExternal = false;
						getModel().handleSingleChange(template);
						
						refresh();
					}
				}
			}
		});
		
		registerStateListener(new IObjectStateListener<OrganizerStripeSettingsTemplate>() {
			@Override
			public void stateChanged(String key, Map<? extends OrganizerStripeSettingsTemplate, ? extends Object> value) {
			}

			@Override
			public void selectionChanged(Collection<? extends OrganizerStripeSettingsTemplate> objects) {
				OrganizerStripeSettingsTemplate t = Util.first(objects);
				// The button is disabled only for a selected template with a non-blank account id
				// and a balance, outside a developer context. For example, an id with hasBalance
				// true disables it, while a blank id enables it.
				save.setEnabled(t == null || StringUtils.isBlank(t.managedAccountId) || !t.hasBalance || Context.getContext().isDeveloperContext());
			}
			
		});
		
		CLabel label = rg.createControl(CLabel.class, SWT.NONE, false);
		label.setText(T.T("Stripe-konto:"));
		Text managedAccountId = rg.createControl(Text.class, SWT.BORDER, true);
		managedAccountId.setEditable(false);
		// The account id and owner fields are bound by name and set to non-editable, so they
		// change only through the button flow.
		register(ControlRegistrationBuilder.text(managedAccountId).bindTo("managedAccountId"));
		Text owner = rg.createControl(Text.class, SWT.BORDER, true);
		owner.setEditable(false);
		register(ControlRegistrationBuilder.text(owner).bindTo("owner"));
		
		Text balanceText = inputGrid.createInputControl(T.T("Saldo"), Text.class, SWT.BORDER | SWT.READ_ONLY);
		register(ControlRegistrationBuilder.text(balanceText).bindTo("balance"));
		
		// The isExternal checkbox is built and bound only in a developer context.
		if(Context.getContext().isDeveloperContext()) {
			Button external = inputGrid.createInputControl("", Button.class, SWT.CHECK);
			external.setText(T.T("Externt konto hos SuperInvite [DEVELOPER]"));
			register(ControlRegistrationBuilder.button(external).bindTo("isExternal"));
		}
	}
	
}
