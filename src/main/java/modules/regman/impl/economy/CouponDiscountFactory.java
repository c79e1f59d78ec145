/*
 * Discounts money items for clubs whose registration matches the factory's coupon code. Lodging
 * posts and registration-fee team posts are checked in two independent blocks, each switched on by
 * its own setting. Each block needs the team's type and category to be among the factory's
 * entities, and the lodging block also needs the lodging alternative. An amount up to 1 is a
 * fraction of the money's amount. Above 1 it is a fixed sum, per person for lodging and per team
 * for registration.
 */
package modules.regman.impl.economy;

import common.Coupons;
import common.T;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;

import db.DataSet;

import java.util.ArrayList;
import java.util.List;

import modules.common.EntityTable;
import modules.common.iface.Setting;
import modules.cup.iface.Category;
import modules.regman.iface.LodgingAlternative;
import modules.regman.iface.RegClubForm;
import modules.regman.iface.TeamType;
import modules.regman.iface.economy.Discount;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.LodgingSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

@EntityTable("regman.formDiscounts")
@Cached(Taints.discounts)
@Taint(Taints.discounts)
public class CouponDiscountFactory extends FormDiscountFactory {

	public CouponDiscountFactory(DataSet ds) {
		super(ds);
	}

	@Override
    public List<Discount> create(MoneyImpl money) {
		List<Discount> discounts = new ArrayList<Discount>();
		
		LodgingSubPostWrapper lspw = new LodgingSubPostWrapper(money.getPost());
		// The lodging post's parent is the team, whose parent is the club registration checked
		// against the coupon.
		if (discountLodgingFee() && lspw.hasPost() && lspw.isValidType() && validLodgingAlternative(lspw)) {
			TeamSubPostWrapper tspw = lspw.getParent();
			if (validTeamType(tspw) && validCategory(tspw)) {
		    	RegClubPostWrapper rcpw = tspw.getParent();
		    	if (Coupons.matches(rcpw, getCouponCode())) {
			    	// Amount 0.2 on lodging of 1500 gives 300; amount 50 with 4 persons gives 200.
			    	// An amount of exactly 1 counts as 100 %.
			    	if (amount() <= 1) {
				    	// create discount
				    	Discount discount = new StandardDiscountImpl(this, money, money.amount() * amount());
				    	discounts.add(discount);
			    	}
			    	else {
			    		// create discount
				    	Discount discount = new StandardDiscountImpl(this, money, amount() * lspw.getPersons());
				    	discounts.add(discount);
			    	}
		    	}
			}
		}
		
		TeamSubPostWrapper tspw = new TeamSubPostWrapper(money.getPost());
		if (discountRegistrationFee() && tspw.hasPost() && tspw.isValidType()) {
			// Returning early here still returns any lodging discount added above, since this is
			// the last block.
			if (!validTeamType(tspw) || !validCategory(tspw))
				return discounts;
			
	    	RegClubPostWrapper rcpw = tspw.getParent();
	    	if (!Coupons.matches(rcpw, getCouponCode()))
	    		return discounts;
	    	
	    	// Same rule as lodging, but a fixed amount is given once per team post, not per
	    	// person.
	    	if (amount() <= 1) {
		    	// create discount
		    	Discount discount = new StandardDiscountImpl(this, money, money.amount() * amount());
		    	discounts.add(discount);
	    	}
	    	else {
	    		// create discount
		    	Discount discount = new StandardDiscountImpl(this, money, amount());
		    	discounts.add(discount);
	    	}
		}
		
		return discounts;
	}
	
    private boolean validLodgingAlternative(LodgingSubPostWrapper lspw) {
		LodgingAlternative alt = lspw.getLodgingAlternative();
		return hasEntity(alt);
	}
	
	private boolean validCategory(TeamSubPostWrapper tspw) {
		Category cat = tspw.getCategory();
		return hasEntity(cat);
	}
	
	private boolean validTeamType(TeamSubPostWrapper tspw) {		
		TeamType tt = tspw.getTeamType();
		// A team without a team type passes, so the team-type restriction applies only where a
		// type is set.
		if (tt != null)
			return hasEntity(tt);
		else return true;
	}

	public boolean discountRegistrationFee() {
		return getSetting("regfee").isTrue();
	}
	
	public boolean discountLodgingFee() {
		return getSetting("lodging").isTrue();
	}
	
	public void setDiscountRegistrationFee(boolean discount) {
		Setting s = getSetting("regfee");
		s.set(discount);
	}

	public void setDiscountLodgingFee(boolean discount) {
		Setting s = getSetting("lodging");
		s.set(discount);
	}

	public void setCouponCode(String code) {
		getSetting("code").set(code);
	}
	
	public String getCouponCode() {
		return getSetting("code").get();
	}
	
	@Override
    public String getDescription() {
		return describe(amount(), getCouponCode());
	}

	public static String describe(double amount, String code) {
		String suffix = "";
		// Mirrors create(): amounts up to 1 are shown as percentages, so 0.2 becomes 20.0 with a %
		// suffix, while 50 stays 50.0 with none.
		if (amount <= 1) {
			amount *= 100;
			suffix = "%";
		}
		return T.T("Rabattkod (-{X}{Y} för kod 'Z')", amount, suffix, code);
	}
	
	public static String getStaticDescription() {
		return T.T("Rabattkod");
	}
	
	public static boolean hasCouponDiscounts(RegClubForm form) {
    	// True when the form has at least one coupon discount factory attached.
    	return FormDiscountFactory.getFormDiscounts(form, CouponDiscountFactory.class).size() > 0;
    }
}
