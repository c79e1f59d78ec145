/*
 * Grants a discount to teams whose registration club's nation id is among this factory's entity
 * ids. create() first handles registration charges on a valid team post, then handles lodging
 * charges only when lodging discounting is enabled. As with the other form discounts, an amount()
 * of at most 1.0 is a fraction of the charge; above that it is a fixed sum, multiplied by persons
 * for lodging. getNations resolves the same stored ids that hasNation tests.
 */
package modules.regman.impl.economy;

import common.T;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;

import db.DataSet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.iface.Nation;
import modules.common.iface.Setting;
import modules.common.impl.NationImpl;
import modules.cup.iface.RegistrationClub;
import modules.regman.iface.CupForm;
import modules.regman.iface.economy.Discount;
import modules.regman.wrap.team.LodgingSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

@EntityTable("regman.formDiscounts")
@Cached(Taints.discounts)
@Taint(Taints.discounts)
public class NationClubDiscountFactory extends FormDiscountFactory {
	
	private static final long serialVersionUID = -9238479263462L;

	public NationClubDiscountFactory(DataSet ds) {
		super(ds);
	}

	@Override
	public List<Discount> create(MoneyImpl money) {

		List<Discount> discounts = new ArrayList<>();
		CupForm f = (CupForm) getForm();
		
		TeamSubPostWrapper tspw = new TeamSubPostWrapper(money.getPost());
		if(discountRegistrationFee() && tspw.hasPost() && tspw.isValidType()) {
			RegistrationClub rc = tspw.getParent().getRegClub();
			// A missing registration club returns here, so the lodging check below is not reached
			// for this charge.
			if(rc == null)
				return discounts;
			
			// The nation is matched by id against the stored entity ids, not by object.
			if(!hasNation(rc.getNation().getId()))
				return discounts;
			
			// Example: amount 0.1 on a registration fee of 2000 gives 200. Amount 300 gives a
			// fixed 300.
			if(amount() <= 1.0) {
				Discount discount = new StandardDiscountImpl(this, money, money.amount()*amount());
				discounts.add(discount);
			}
			else {
				Discount discount = new StandardDiscountImpl(this, money, amount());
				discounts.add(discount);
			}
		}
		
		// When lodging discounting is off, only a registration discount, if any, is returned.
		if(!discountLodgingFee())
			return discounts;
		
		LodgingSubPostWrapper lspw = new LodgingSubPostWrapper(money.getPost());
		if(lspw.hasPost() && lspw.isValidType()) {
			RegistrationClub rc = lspw.getParent().getParent().getRegClub();
			if(rc == null)
				return discounts;
			
			if(hasNation(rc.getNation().getId())) {
				if(amount() <= 1.0) {
					Discount discount = new StandardDiscountImpl(this, money, money.amount()*amount());
					discounts.add(discount);
				}
				else {
					// Example: amount 100 on lodging for 6 persons gives 600.
					Discount discount = new StandardDiscountImpl(this, money, amount()*lspw.getPersons());
					discounts.add(discount);
				}
			}
		}
		
		
		
		return discounts;
	}
	
	
	public boolean hasNation(int nationId) {
		// The ids here are the factory's stored entity ids, read as nation ids.
		return getEntityIds().contains(nationId);
	}
	
	
	public boolean discountLodgingFee() {
		return getSetting("lodging").isTrue();
	}
	
	public void setDiscountLodgingFee(boolean discount) {
		Setting s = getSetting("lodging");
		s.set(discount);
	}
	
	public boolean discountRegistrationFee() {
		// This uses the key "registration", not the "regfee" key used by the name-club discount.
		// It passes true to isTrue, unlike the lodging getter.
		return getSetting("registration").isTrue(true);
		
	}
	
	public void setDiscountRegistrationFee(boolean discount) {
		Setting s = getSetting("registration");
		s.set(discount);
	}
	
	
	@Override
	public String getDescription() {
		return describe();
	}
	
	public static String describe() {
		return T.T("Discount to teams from selected nations");
	}
	
	
	public static String getStaticDescription() {
		return T.T("Discount to teams from seleced nations");
	}
	
	public Set<Nation> getNations() {
		Set<Nation> nations = new HashSet<>();
		// Each id is loaded as a NationImpl through EntityFactory. Because they are collected in a
		// HashSet, equal nations appear once.
		for(int id : getEntityIds())
			nations.add(EntityFactory.get(id, NationImpl.class));
		return nations;
	}
	
}
