/*
 * Edits a tournament's customer price settings as a single template and shows the cup's Stripe
 * transaction fees beside them as read-only text. build picks a constructor by whether the super
 * model has a tournament. It also stores the cup that doHandleManifestationChange later passes to
 * the intercom manager, so build must run before that hook. manifest writes each field reported
 * changed onto the stored settings, creating them for the tournament when missing, and does
 * nothing without a tournament. register subscribes to CupStripeSettingsModel so that fee edits
 * there rewrite the read-only texts here.
 */
package renterio.settings.dialog.models;

import common.ProgressListener;
import common.Util;
import common.intercom.IntercomManager;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import modules.common.iface.Currency;
import modules.cup.iface.Cup;
import modules.cup.iface.CustomerPriceSettings;
import modules.cup.iface.CustomerPriceSettings.CustomerType;
import modules.cup.iface.Tournament;
import modules.cup.impl.CustomerPriceSettingsImpl;
import modules.regman.iface.economy.CupStripeSettings;
import modules.regman.impl.economy.CupStripeSettingsImpl;

import renterio.settings.dialog.ObjectProgressListener;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

public class CustomerPriceSettingsModel extends ObjectTemplateModel<CustomerPriceSettingsModel.CustomerPriceSettingsTemplate> {

	/**
	 * Field defaults apply only when no stored settings are copied in; the two _readOnly strings
	 * are display text built from the Stripe settings and are never written back by manifest.
	 */
	public static class CustomerPriceSettingsTemplate extends ObjectTemplate {
		public CustomerPriceSettings settings;

		public Currency currency;
		public int fixedPrice;
		public int fixedPriceLimit;
		public int pricePerTeam;
		public int pricePerSMSSubscription = 5;
		public int pricePerCustomSMS = 79;
		public int appPrice = 3900;
		public int fixedLivePrice = 900;
		public int pricePerPhone = 300;
		public boolean includeTransactionFee;
		public String comments;
		public Map<String, Integer> customDevelopment;
		public Integer estimatedTeamCount;
		public Integer estimatedPhoneCount;
		public CustomerType customerType;

		public String registrationFee_readOnly;
		public String otherFee_readOnly;
		
		public boolean showPriceInSidebar;

		public CustomerPriceSettingsTemplate() {
		}
		
		/**
		 * Used when there is no tournament: price fields keep their defaults and only the fee
		 * texts are filled, from the cup's Stripe settings or with a fixed notice when the cup has
		 * none.
		 */
		public CustomerPriceSettingsTemplate(SuperModel supermodel) {
			
			CupStripeSettings css=CupStripeSettingsImpl.byCup(supermodel.getCup());
			if(css==null){
				this.registrationFee_readOnly="Inga Stripe-Admin inställningar gjorda (och sparade)!";
				this.otherFee_readOnly="Inga Stripe-Admin inställningar gjorda (och sparade)!";
			}
			else{
				// Fees are shown with a per-mille sign, so a stored fee of 39 becomes the text
				// 39‰.
				this.registrationFee_readOnly=""+css.getRegistrationTransactionFee()+"‰";
				this.otherFee_readOnly=""+css.getOtherTransactionFee()+"‰";
			}
		}

		/**
		 * Copies every stored value when settings exist; the fee lookup takes the cup from the
		 * tournament, so this constructor expects a non-null tournament.
		 */
		public CustomerPriceSettingsTemplate(SuperModel supermodel, CustomerPriceSettings settings) {
			if (settings != null) {
				this.settings = settings;
				this.currency = settings.getCurrency();
				this.fixedPrice = settings.getFixedPrice();
				this.fixedPriceLimit = settings.getFixedPriceLimit();
				this.pricePerTeam = settings.getPricePerTeam();
				this.pricePerSMSSubscription = settings.getPricePerSMSSubscription();
				this.pricePerCustomSMS = settings.getPricePerCustomSMS();
				this.appPrice = settings.getAppPrice();
				this.fixedLivePrice = settings.getFixedLivePrice();
				this.pricePerPhone = settings.getPricePerPhone();
				this.includeTransactionFee = settings.includeTransactionFee();
				this.comments = settings.getComments();
				
				this.estimatedPhoneCount=settings.getEstimatedPhoneCount();
				this.estimatedTeamCount=settings.getEstimatedTeamCount();
				this.customerType=settings.getType();
				
			}
			CupStripeSettings css=CupStripeSettingsImpl.byCup(supermodel.getTournament().getCup());
			if(css==null){
				this.registrationFee_readOnly="Inga Stripe-Admin inställningar gjorda!";
				this.otherFee_readOnly="Inga Stripe-Admin inställningar gjorda!";
			}
			else{
				this.registrationFee_readOnly=""+css.getRegistrationTransactionFee()+"‰";
				this.otherFee_readOnly=""+css.getOtherTransactionFee()+"‰";
			}
		}

		

	}
	
	private Tournament tournament;
	private Cup cup;

	public CustomerPriceSettingsModel(SuperModel superModel) {
		super(superModel, CustomerPriceSettingsTemplate.class);
		tournament=superModel.getTournament();
	}

	@Override
	public void manifest(CustomerPriceSettingsTemplate template, CustomerPriceSettingsTemplate original, ObjectProgressListener pl) {
		// Without a tournament there is nothing to attach settings to, so the edits are not
		// stored.
		if(tournament==null){
			return;
		}
		if(template.settings==null){
			template.settings=CustomerPriceSettingsImpl.construct(tournament);
		}
		if(template.settings!=null){
			if(isChanged(template,"currency")){
				template.settings.setCurrency(template.currency);
			}
			if(isChanged(template,"fixedPrice")){
				template.settings.setFixedPrice(template.fixedPrice);
			}
			if(isChanged(template,"fixedPriceLimit")){
				template.settings.setFixedPriceLimit(template.fixedPriceLimit);
			
			}
			if(isChanged(template,"pricePerTeam")){
				template.settings.setPricePerTeam(template.pricePerTeam);
			}
			if(isChanged(template,"pricePerSMSSubscription")){
				template.settings.setPricePerSMSSubscription(template.pricePerSMSSubscription);
			}
			if(isChanged(template,"pricePerCustomSMS")){
				template.settings.setPricePerCustomSMS(template.pricePerCustomSMS);
			}
			if(isChanged(template,"appPrice")){
				template.settings.setAppPrice(template.appPrice);
			}
			if(isChanged(template,"fixedLivePrice")){
				template.settings.setFixedLivePrice(template.fixedLivePrice);
			}
			if(isChanged(template,"pricePerPhone")){
				template.settings.setPricePerPhone(template.pricePerPhone);
			}
			if(isChanged(template,"includeTransactionFee")){
				template.settings.setIncludeTransactionFee(template.includeTransactionFee);
			}
			if(isChanged(template,"comments")){
				template.settings.setComments(template.comments);
			}
			
			// The counts are nullable Integers in the template, and Util.coalesce passes 0 when a
			// count has been cleared.
			if(isChanged(template,"estimatedTeamCount")){
				template.settings.setEstimatedTeamCount(Util.coalesce(template.estimatedTeamCount,0));
			}
			if(isChanged(template,"estimatedPhoneCount")){
				template.settings.setEstimatedPhoneCount(Util.coalesce(template.estimatedPhoneCount,0));
			}
			if(isChanged(template,"customerType")){
				template.settings.setCustomerType(template.customerType);
			}
		}
		
	}

	@Override
	protected void doHandleManifestationChange(ProgressListener pl, Set<CustomerPriceSettingsTemplate> manifestedTemplates) {
		// Uses the cup stored by build rather than looking it up again.
		if (!manifestedTemplates.isEmpty())
			IntercomManager.me().onCupChanged(cup);
	}

	@Override
	public void build(SuperModel supermodel) {
		Tournament t=supermodel.getTournament();
		if(t!=null){
			add(new CustomerPriceSettingsTemplate(supermodel, CustomerPriceSettingsImpl.byTournament(t)));
		}
		else{
			add(new CustomerPriceSettingsTemplate(supermodel));
		}
		this.cup=supermodel.getCup();
	}

	@Override
	public void register(SuperModel supermodel) {
		// keeps the read-only fee texts in sync with the Stripe settings
		ModelChangeListener<CupStripeSettingsModel.CupStripeSettingsTemplate> changeListener = new ModelChangeListener<CupStripeSettingsModel.CupStripeSettingsTemplate>(){
			// The fee texts live on the first current template, the single one that build adds.
			@Override
			public void added(CupStripeSettingsModel.CupStripeSettingsTemplate object) {
				// Before this model has a template there is nothing to update.
				if (!getCurrent().isEmpty()) {
					CustomerPriceSettingsTemplate css=getCurrent().iterator().next();
					css.registrationFee_readOnly=""+object.registrationTransactionFee+"‰";
					css.otherFee_readOnly=""+object.otherTransactionFee+"‰";
				}
			}

			@Override
			public void changed(Collection<? extends CupStripeSettingsModel.CupStripeSettingsTemplate> objects) {
				if (!getCurrent().isEmpty()) {
					CustomerPriceSettingsTemplate css=getCurrent().iterator().next();
					// Only the first changed Stripe template is read, since that model builds one
					// template for the cup.
					css.registrationFee_readOnly=""+objects.iterator().next().registrationTransactionFee+"‰";
					css.otherFee_readOnly=""+objects.iterator().next().otherTransactionFee+"‰";
				}
			}

			@Override
			public void removed(CupStripeSettingsModel.CupStripeSettingsTemplate object) {
			}

			@Override
			public void modelChanged() {
			}

			@Override
			public void prepare(String methodName) {
			}
		};

		// The listener is attached through the super model, which links this model to
		// CupStripeSettingsModel.
		supermodel.register(this, supermodel.model(CupStripeSettingsModel.class), changeListener);
	}

}
