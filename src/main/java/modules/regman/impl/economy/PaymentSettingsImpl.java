/*
 * Holds one edition's online payment rules, loaded from a regman.paymentSettings row, and answers
 * whether a club registration may pay a cost by bank or by card. The static helpers find the
 * edition's row through the byEdition query. When the cup lacks online payments or the edition has
 * no row, bank payment stays allowed and card payment stays off. Each cost type has a domestic and
 * an international card option. The international pair is used only when the cup's nation differs
 * from the registration's nation and the international flag is set. Setters write through easySet
 * under the same column names the constructor reads.
 */
package modules.regman.impl.economy;

import common.Util;

import db.DataSet;
import db.Query;

import java.util.Date;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.impl.EntityImpl;
import modules.cup.iface.Category;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.regman.iface.economy.PaymentSettings;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.web.core.rest.reg.RegClubPostResource;
import modules.web.tools.EconomyTool;

import org.apache.commons.lang.StringUtils;

@EntityTable("regman.paymentSettings")
public class PaymentSettingsImpl extends EntityImpl implements PaymentSettings {
	private static final long             serialVersionUID               = -1109588668210201342L;
	/**
	 * Selects settings by editionId; byEdition(Edition) casts the entity it yields, and every
	 * static helper treats a null result as the edition having no settings.
	 */
	private static final Query            byEdition                      =
			new Query(PaymentSettingsImpl.class, 0, "SELECT * FROM regman.paymentSettings WHERE editionId = %d");

	/**
	 * Compared below against Required, which stops bank payment for that cost type, and
	 * NotAllowed, which stops card payment.
	 */
	private EconomyTool.CardOptions       payAllAtOnceWithCard;
	private EconomyTool.CardOptions       payRegistrationCostsWithCard;
	private EconomyTool.CardOptions       payOtherCostsWithCard;
	private EconomyTool.CardOptions       payInternationalRegistrationCostsWithCard;
	private EconomyTool.CardOptions       payInternationalOtherCostsWithCard;
	private boolean international;
	private String                        allowInvoiceCouponCode;
	private boolean refundTransactionFee;
	private Category.AllowedAssociationTypes requireForAssociationTypes;


	public static PaymentSettings construct(Edition edition) {
		return EntityFactory.construct(PaymentSettingsImpl.class, edition);
	}

	public static PaymentSettings byEdition(Edition edition) {
		return (PaymentSettings)byEdition.getEntity(edition);
	}

	/**
	 * Returns the target edition's settings and creates them from the old edition's values only
	 * when the target has none, so existing target settings come back unchanged. Returns null when
	 * the old edition has no settings, even if the target has some.
	 */
	public static PaymentSettings copyToEdition(Edition old, Edition edition) {
		PaymentSettings ops = byEdition(old);

		if (ops != null) {
			PaymentSettings ps = byEdition(edition);

			if (ps == null) {
				ps = construct(edition);
				ps.setAllowInvoiceCouponCode(ops.getAllowInvoiceCouponCode());
				ps.setHasInternationalSettings(ops.hasInternationalSettings());
				ps.setPayAllAtOnceOptions(ops.getPayAllAtOnceOptions());
				ps.setPayInternationalOtherCostsOptions(ops.getPayInternationalOtherCostsOptions());
				ps.setPayInternationalRegistrationCostsOptions(ops.getPayInternationalRegistrationCostsOptions());
				ps.setPayOtherCostsOptions(ops.getPayOtherCostsOptions());
				ps.setPayRegistrationCostsOptions(ops.getPayRegistrationCostsOptions());
				ps.setRefundTransactionFee(ops.refundTransactionFee());
				ps.setRequireForAssociationTypes(ops.getRequireForAssociationTypes());
			}

			return ps;
		}

		return null;
	}

	/**
	 * The match ignores case, and StringUtils.equalsIgnoreCase also counts two nulls as equal. The
	 * result is false when the edition has no settings.
	 */
	public static boolean isValidInvoiceCoupon(Edition edition, String couponCode) {
		PaymentSettings ps = byEdition(edition);

		if (ps != null) {
			return StringUtils.equalsIgnoreCase(ps.getAllowInvoiceCouponCode(), couponCode);
		}

		return false;
	}

	/**
	 * Bank payment stays allowed unless the cup uses online payments and the edition has settings.
	 * It is then allowed when the option for this cost type is anything but Required, or when the
	 * registration itself allows bank payment. Example: other costs with the option Required and
	 * rcpw.mayPayByBank() false give false.
	 */
	public static boolean mayPayByBank(RegClubPostWrapper rcpw, Cup cup, Edition edition, RegClubPostResource.CostType costType) {
		boolean mayPayByBank = true;

		if (cup.uses(Cup.Modules.onlinePayments)) {
			PaymentSettings ps = byEdition(edition);

			if (ps != null) {
				// Both conditions must hold, so a foreign club on an edition without international
				// settings falls back to the domestic options.
				if (!Util.equals(cup.getNation(), rcpw.getNation()) && ps.hasInternationalSettings()) {
					boolean mayPayByBank_general = costType == RegClubPostResource.CostType.registrationCosts ? (ps.getPayInternationalRegistrationCostsOptions() != EconomyTool.CardOptions.Required) : (ps.getPayInternationalOtherCostsOptions() != EconomyTool.CardOptions.Required);
					boolean mayPayByBank_registration = rcpw.mayPayByBank();
					mayPayByBank = mayPayByBank_general || mayPayByBank_registration;
				}
				else {
					boolean mayPayByBank_general = costType == RegClubPostResource.CostType.registrationCosts ? (ps.getPayRegistrationCostsOptions() != EconomyTool.CardOptions.Required) : (ps.getPayOtherCostsOptions() != EconomyTool.CardOptions.Required);
					boolean mayPayByBank_registration = rcpw.mayPayByBank();
					mayPayByBank = mayPayByBank_general || mayPayByBank_registration;
				}
			}
		}

		return mayPayByBank;
	}

	/**
	 * Card payment starts off and can be turned on only under online payments with settings
	 * present. Registration costs need only their own option to be other than NotAllowed. Other
	 * costs need both the other-costs and the registration-costs options to be other than
	 * NotAllowed. So registration NotAllowed with other Allowed still gives false for other costs.
	 */
	public static boolean mayPayByCard(RegClubPostWrapper rcpw, Cup cup, Edition edition, RegClubPostResource.CostType costType) {
		boolean mayPayByCard = false;

		if (cup.uses(Cup.Modules.onlinePayments)) {
			PaymentSettings ps = byEdition(edition);

			if (ps != null) {
				if (!Util.equals(cup.getNation(), rcpw.getNation()) && ps.hasInternationalSettings()) {
					mayPayByCard = costType == RegClubPostResource.CostType.registrationCosts ? (ps.getPayInternationalRegistrationCostsOptions() != EconomyTool.CardOptions.NotAllowed) : ((ps.getPayInternationalOtherCostsOptions() != EconomyTool.CardOptions.NotAllowed) && (ps.getPayInternationalRegistrationCostsOptions() != EconomyTool.CardOptions.NotAllowed));
				}
				else {
					mayPayByCard = costType == RegClubPostResource.CostType.registrationCosts ? (ps.getPayRegistrationCostsOptions() != EconomyTool.CardOptions.NotAllowed) : ((ps.getPayOtherCostsOptions() != EconomyTool.CardOptions.NotAllowed) && (ps.getPayRegistrationCostsOptions() != EconomyTool.CardOptions.NotAllowed));
				}
			}
		}

		return mayPayByCard;
	}


	/**
	 * The second argument to each getEnum is the fallback value. Registration costs, domestic and
	 * international, default to Required. Other costs and pay-all-at-once default to Allowed, and
	 * association types default to none.
	 */
	public PaymentSettingsImpl(DataSet rs) {
		super(rs);

		this.payAllAtOnceWithCard         = rs.getEnum("payAllAtOnceWithCard", EconomyTool.CardOptions.Allowed);
		this.payRegistrationCostsWithCard = rs.getEnum("payRegistrationCostsWithCard", EconomyTool.CardOptions.Required);
		this.payOtherCostsWithCard        = rs.getEnum("payOtherCostsWithCard", EconomyTool.CardOptions.Allowed);
		this.allowInvoiceCouponCode       = rs.getString("allowInvoiceCouponCode");
		this.requireForAssociationTypes   = rs.getEnum("requireForAssociationTypes", Category.AllowedAssociationTypes.none);
		this.international                = rs.isTrue("international");
		this.refundTransactionFee         = rs.isTrue("refundTransactionFee");
		this.payInternationalRegistrationCostsWithCard = rs.getEnum("payInternationalRegistrationCostsWithCard", EconomyTool.CardOptions.Required);
		this.payInternationalOtherCostsWithCard        = rs.getEnum("payInternationalOtherCostsWithCard", EconomyTool.CardOptions.Allowed);
	}

	@Override
	public void setRegistrationPaymentDueDate(Date date) {
		// Stored as epoch milliseconds, so a null date throws NullPointerException; no field here
		// reads it back.
		easySet("registrationPaymentDueDate", date.getTime());
	}

	@Override
	public void setOtherPaymentDueDate(Date date) {
		easySet("otherPaymentDueDate", date.getTime());
	}

	@Override
	public EconomyTool.CardOptions getPayAllAtOnceOptions() {
		return payAllAtOnceWithCard;
	}

	@Override
	public EconomyTool.CardOptions getPayRegistrationCostsOptions() {
		return payRegistrationCostsWithCard;
	}

	@Override
	public EconomyTool.CardOptions getPayOtherCostsOptions() {
		return payOtherCostsWithCard;
	}

	@Override
	public void setPayAllAtOnceOptions(EconomyTool.CardOptions options) {
		easySet("payAllAtOnceWithCard", options);
	}

	@Override
	public void setPayRegistrationCostsOptions(EconomyTool.CardOptions options) {
		easySet("payRegistrationCostsWithCard", options);
	}

	@Override
	public void setPayOtherCostsOptions(EconomyTool.CardOptions options) {
		easySet("payOtherCostsWithCard", options);
	}

	@Override
	public void setAllowInvoiceCouponCode(String allowInvoiceCouponCode) {
		easySet("allowInvoiceCouponCode", allowInvoiceCouponCode);
	}

	@Override
	public String getAllowInvoiceCouponCode() {
		return allowInvoiceCouponCode;
	}

	@Override
	public void setRequireForAssociationTypes(Category.AllowedAssociationTypes requireForAssociationTypes) {
		easySet("requireForAssociationTypes", requireForAssociationTypes);
	}

	@Override
	public Category.AllowedAssociationTypes getRequireForAssociationTypes() {
		return requireForAssociationTypes;
	}

	@Override
	public boolean refundTransactionFee() {
		return refundTransactionFee;
	}

	@Override
	public void setRefundTransactionFee(boolean refundTransactionFee) {
		easySet("refundTransactionFee", refundTransactionFee);
	}

	@Override
	public boolean hasInternationalSettings() {
		return international;
	}

	@Override
	public void setHasInternationalSettings(boolean hasInternationalSettings) {
		easySet("international", hasInternationalSettings);
	}

	@Override
	public EconomyTool.CardOptions getPayInternationalRegistrationCostsOptions() {
		return payInternationalRegistrationCostsWithCard;
	}

	@Override
	public EconomyTool.CardOptions getPayInternationalOtherCostsOptions() {
		return payInternationalOtherCostsWithCard;
	}

	@Override
	public void setPayInternationalRegistrationCostsOptions(EconomyTool.CardOptions options) {
		easySet("payInternationalRegistrationCostsWithCard", options);
	}

	@Override
	public void setPayInternationalOtherCostsOptions(EconomyTool.CardOptions options) {
		easySet("payInternationalOtherCostsWithCard", options);
	}
}
