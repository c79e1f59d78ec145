/*
 * Grants a club-based discount on lodging and registration charges when the team's registration
 * club has a name club among this factory's entities. create() tests the charge's post as a
 * lodging post and then as a team post, and each enabled case adds one discount. An amount() of at
 * most 1.0 is a fraction of the charge; above that it is a fixed sum, multiplied by persons for
 * lodging. Registration discounting is on and lodging discounting is off while their settings are
 * unset.
 */
package modules.regman.impl.economy;

import common.T;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;

import db.DataSet;

import java.util.ArrayList;
import java.util.List;

import modules.common.EntityTable;
import modules.common.iface.Setting;
import modules.cup.iface.NameClub;
import modules.cup.iface.RegistrationClub;
import modules.regman.iface.economy.Discount;
import modules.regman.wrap.team.LodgingSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

@EntityTable("regman.formDiscounts")
@Cached(Taints.discounts)
@Taint(Taints.discounts)
public class NameClubDiscountFactory extends FormDiscountFactory {
	
	private static final long serialVersionUID = -3807057123811956484L;

	public NameClubDiscountFactory(DataSet ds) {
		super(ds);
	}

	@Override
	public List<Discount> create(MoneyImpl money) {
		List<Discount> discounts = new ArrayList<>();
		
		LodgingSubPostWrapper lspw = new LodgingSubPostWrapper(money.getPost());
		if(discountLodgingFee() && lspw.hasPost() && lspw.isValidType()) {
			// The lodging post's parent's parent is the team that holds the registration club.
			RegistrationClub rc = lspw.getParent().getParent().getRegClub();
			// This returns the list at once, so the registration check below is skipped for this
			// charge as well.
			if(rc == null || !hasEntity(rc.getNameClub()))
				return discounts;
			// Example: amount 0.2 on a charge of 1000 gives 200. Amount 150 on lodging for 4
			// persons gives 600.
			if(amount() <= 1.0) {
				Discount discount = new StandardDiscountImpl(this, money, money.amount()*amount());
				discounts.add(discount);
			}
			else {
				Discount discount = new StandardDiscountImpl(this, money, amount()*lspw.getPersons());
				discounts.add(discount);
			}
		}
		
		TeamSubPostWrapper tspw = new TeamSubPostWrapper(money.getPost());
		if(discountRegistrationFee() && tspw.hasPost() && tspw.isValidType()) {
			RegistrationClub rc = tspw.getParent().getRegClub();
			// These early returns still keep any lodging discount added above.
			if(rc == null)
				return discounts;
			NameClub nc = rc.getNameClub();
			if(nc == null)
				return discounts;
			if(!hasEntity(nc))
				return discounts;
			if(amount() <= 1.0) {
				Discount discount = new StandardDiscountImpl(this, money, money.amount()*amount());
				discounts.add(discount);
			}
			else {
				// Registration uses the fixed sum once, not per person.
				Discount discount = new StandardDiscountImpl(this, money, amount());
				discounts.add(discount);
			}
		}
		
		return discounts;
	}
	
	
	/**
	 * An unset "regfee" setting counts as enabled.
	 */
	public boolean discountRegistrationFee() {
		Setting s = getSetting("regfee");
		if(s.hasValue())
			return s.isTrue();
		return true;
	}
	
	/**
	 * An unset "lodging" setting counts as disabled.
	 */
	public boolean discountLodgingFee() {
		Setting s = getSetting("lodging");
		if(s.hasValue())
			return s.isTrue();
		return false;
	}
	
	
	public void setDiscountRegistrationFee(boolean discount) {
		Setting s = getSetting("regfee");
		s.set(discount);
	}
	
	public void setDiscountLodgingFee(boolean discount) {
		Setting s = getSetting("lodging");
		s.set(discount);
	}
	
	
	
	
	@Override
	public String getDescription() {
		return describe();
	}
	
	public static String describe() {
		return T.T("Vänskapsrabatt");
	}
	
	public static String getStaticDescription() {
		return T.T("Vänskapsrabatt");
	}

}
