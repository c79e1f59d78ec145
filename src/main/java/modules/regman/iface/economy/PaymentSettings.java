/*
 * Payment settings entity: due dates for registration and other payments, card options for paying
 * all at once, registration costs or other costs, and an international pair of registration and
 * other options behind a has-international flag. It also holds a flag for refunding the
 * transaction fee, an invoice coupon code and the association types the settings are required for.
 */
package modules.regman.iface.economy;

import java.util.Date;

import modules.common.iface.Entity;
import modules.cup.iface.Category;
import modules.web.tools.EconomyTool;

public interface PaymentSettings extends Entity {
	/**
	 * Due dates have setters only; this interface offers no getters for them.
	 */
	public void setRegistrationPaymentDueDate(Date registrationPaymentDueDate);

	public void setOtherPaymentDueDate(Date otherPaymentDueDate);

	/**
	 * All five option slots use the same EconomyTool.CardOptions type, so any of them can take the
	 * same values.
	 */
	public EconomyTool.CardOptions getPayAllAtOnceOptions();

	public EconomyTool.CardOptions getPayRegistrationCostsOptions();

	public EconomyTool.CardOptions getPayOtherCostsOptions();

	public boolean refundTransactionFee();

	public void setRefundTransactionFee(boolean refundTransactionFee);

	public void setPayAllAtOnceOptions(EconomyTool.CardOptions payAllAtOnceOptions);

	public void setPayRegistrationCostsOptions(EconomyTool.CardOptions payRegistrationCostsOptions);

	public void setPayOtherCostsOptions(EconomyTool.CardOptions payOtherCostsOptions);

	/**
	 * The flag and the two international option slots are set separately; setting the flag does
	 * not fill the slots.
	 */
	public boolean hasInternationalSettings();

	public void setHasInternationalSettings(boolean hasInternationalSettings);

	public EconomyTool.CardOptions getPayInternationalRegistrationCostsOptions();

	public EconomyTool.CardOptions getPayInternationalOtherCostsOptions();

	public void setPayInternationalRegistrationCostsOptions(EconomyTool.CardOptions payInternationalRegistrationCostsOptions);

	public void setPayInternationalOtherCostsOptions(EconomyTool.CardOptions payInternationalOtherCostsOptions);

	/**
	 * The coupon code is a plain String with a matching getter.
	 */
	public void setAllowInvoiceCouponCode(String allowInvoiceCouponCode);

	public String getAllowInvoiceCouponCode();

	public void setRequireForAssociationTypes(Category.AllowedAssociationTypes requireForAssociationTypes);

	public Category.AllowedAssociationTypes getRequireForAssociationTypes();
	
}
