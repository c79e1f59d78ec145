/*
 * Reads, writes and compares the coupon code stored on a club registration post, and finds coupon
 * discounts configured on a registration form by their code.
 */
package common;

import modules.regman.iface.RegClubForm;
import modules.regman.impl.economy.CouponDiscountFactory;
import modules.regman.impl.economy.FormDiscountFactory;
import modules.regman.wrap.club.RegClubPostWrapper;

import org.apache.commons.lang.StringUtils;

public class Coupons {

	public static String getCouponCode(RegClubPostWrapper rcpw) {
		return rcpw.getPost().getValue("CouponCode").get();
	}

	public static void setCouponCode(RegClubPostWrapper rcpw, String couponCode) {
		rcpw.getPost().getValue("CouponCode").set(couponCode);
	}

	public static boolean matches(RegClubPostWrapper rcpw, String couponCode) {
		String code = getCouponCode(rcpw);
		// A blank stored code never matches; otherwise both sides are trimmed and lowercased, so "
		// Sale " matches "sale".
		if(StringUtils.isBlank(code)) return false;
		return code.trim().toLowerCase().equals(couponCode.trim().toLowerCase());
	}

	public static boolean exists(RegClubForm<?> form, String couponCode) {
		// Unlike matches, this comparison ignores case but not surrounding spaces.
		for(FormDiscountFactory df : FormDiscountFactory.getFormDiscounts(form, CouponDiscountFactory.class)) {
			CouponDiscountFactory cdf = (CouponDiscountFactory) df;
			if(cdf.getCouponCode().equalsIgnoreCase(couponCode)) return true;
		}
		return false;
	}

	public static CouponDiscountFactory get(RegClubForm<?> form, String couponCode) {
		for(FormDiscountFactory df : FormDiscountFactory.getFormDiscounts(form, CouponDiscountFactory.class)) {
			CouponDiscountFactory cdf = (CouponDiscountFactory) df;
			if(cdf.getCouponCode().equalsIgnoreCase(couponCode)) return cdf;
		}
		// Null when no coupon discount on the form carries this code.
		return null;
	}

}
