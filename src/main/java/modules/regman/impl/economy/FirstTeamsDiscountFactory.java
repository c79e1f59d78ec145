/*
 * Gives a fixed or percentage discount to a team charge when that team is among the earliest
 * registered teams in the configured scope. create gathers candidate teams from one of three
 * scopes: the charge's category, its name club, or every registration club of the form's edition
 * and subcup. It sorts them by registration date, then walks them in order through
 * generateDiscountedList, which admits teams until the team limit or the per-club limit stops it.
 * The charge gets the discount only when its own team is in the admitted list.
 */
package modules.regman.impl.economy;

import common.T;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;
import common.context.Context;

import db.DataSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import modules.common.EntityTable;
import modules.cup.iface.NameClub;
import modules.cup.iface.RegistrationClub;
import modules.cup.impl.RegistrationClubImpl;
import modules.regman.iface.RegClubForm;
import modules.regman.iface.economy.Discount;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

@EntityTable("regman.formDiscounts") @Cached(Taints.discounts) @Taint(Taints.discounts)
public class FirstTeamsDiscountFactory extends FormDiscountFactory{

	public FirstTeamsDiscountFactory(DataSet ds) {
		super(ds);
	}

	@Override
	public List<Discount> create(MoneyImpl money) {
		List<Discount> discounts = new ArrayList<Discount>();
		// Deposits never receive this discount.
		if (money instanceof DepositImpl) return discounts;
		TeamSubPostWrapper tspw = new TeamSubPostWrapper(money.getPost());
		if (! (tspw.hasPost() && tspw.isValidType()))
		    return discounts;
		if (!hasEntity(tspw.getCategory())) 
		    return discounts;
		RegClubPostWrapper rcpw = tspw.getParent();
		RegClubForm<?> form = rcpw.getForm();
		List<TeamSubPostWrapper> teams = new ArrayList<TeamSubPostWrapper>();
		// When both flags are set, per-category wins over per-club. The all-clubs scan runs only
		// when both are false.
		if (isOnlyPerCategory()) {
			teams = tspw.getForm().getTeamsForCategory(tspw.getCategory(),false).getWrappedList();
		} else if (isOnlyPerClub()) {
			teams = rcpw.getRegClub().getNameClub().getTeamSubPostWrappers();
		} else {
			List<RegistrationClub> regclubs = RegistrationClubImpl.byEditionSubCup(form.getEdition(),form.getSubCup());
	        for (RegistrationClub rc : regclubs) {
	            RegClubPostWrapper _rcpw = rc.getPostWrapped();
	            // Teams tagged removed are skipped, and only teams whose category is attached to
	            // this factory become candidates.
	            for (TeamSubPostWrapper _tspw : _rcpw.getTeams().without("removed")) {
	            	if (hasEntity(_tspw.getCategory()))
	            		teams.add(_tspw);
	            }
	        }
		}
		// Sorting by registration date lets earlier registrations claim the limited slots first.
		Collections.sort(teams, TeamSubPostWrapper.registrationDateComparator);
		
		List<TeamSubPostWrapper> discounted = generateDiscountedList(teams,getTeamLimit(),isOnlyPerCategory(),getPerClubLimit());
		// Membership is tested with contains, so it relies on TeamSubPostWrapper equality between
		// the charge's wrapper and the candidate wrappers.
		if (discounted.contains(tspw)) {
			if (isPercentual()) {
				// amount is held as a percentage, so a stored 10 becomes the factor 0.1.
				Discount discount = new PercentDiscountImpl(this, money, amount()/100d);
				discounts.add(discount);
			} else {
				Discount discount = new StandardDiscountImpl(this, money, amount());
				discounts.add(discount);
			}
		}
		return discounts;
	}	
	
	/**
	 * Selection is greedy in list order: each candidate is checked against the teams admitted
	 * before it and is never reconsidered.
	 */
	private static List<TeamSubPostWrapper> generateDiscountedList(List<TeamSubPostWrapper> teams, int teamLimit, boolean perCategory, int maxTeamsPerClub) {
		List<TeamSubPostWrapper> discounted = new ArrayList<TeamSubPostWrapper>();
		for (TeamSubPostWrapper tspw : teams) {
			if (mayDiscount(tspw,discounted,teamLimit,perCategory,maxTeamsPerClub))
				discounted.add(tspw);
		}
		return discounted;
	}
	
	private static boolean mayDiscount(TeamSubPostWrapper tspw, List<TeamSubPostWrapper> discounted, int teamLimit, boolean perCategory, int maxTeamsPerClub) {
		// Outside per-category mode, teamLimit caps the whole list. With a limit of 3, every
		// candidate after the third admitted team is rejected.
		if (!perCategory && discounted.size() >= teamLimit) return false;
		NameClub gc = tspw.getParent().getRegClub().getNameClub();
		int teamCountInCat = 0;
		int teamCountInGC = 0;
		for (TeamSubPostWrapper disc : discounted) {
			// In per-category mode the counter rises once per admitted team, so it rejects once
			// teamLimit teams are in. Because the loop body runs only when discounted is
			// non-empty, the first candidate is admitted even with a limit of 0.
			if (perCategory) {
				teamCountInCat++;
				if (teamCountInCat >= teamLimit) return false;
			}
			// A per-club limit of zero or less disables the club cap. With a limit of 2, a name
			// club's third candidate is rejected while other clubs still get slots.
			if (maxTeamsPerClub > 0) {
				NameClub _gc = disc.getParent().getRegClub().getNameClub();
				if (_gc.equals(gc)) {
					teamCountInGC++;
					if (teamCountInGC >= maxTeamsPerClub) return false;
				}
			}
		}
		return true;
	}
	
	public void setTeamLimit(int teamLimit) {
		getSetting("teamLimit").set(teamLimit);
	}
	
	public int getTeamLimit() {
		return getSetting("teamLimit").getInt();
	}
	
	public void setOnlyPerCategory(boolean perCategory) {
		getSetting("perCategory").set(perCategory);
	}
	
	public boolean isOnlyPerCategory() {
		return getSetting("perCategory").isTrue(true);
	}
	
	public void setOnlyPerClub(boolean perClub) {
		getSetting("perClub").set(perClub);
	}
	
	public boolean isOnlyPerClub() {
		return getSetting("perClub").isTrue(false);
	}

	public void setPerClubLimit(int perClubLimit) {
		getSetting("perClubLimit").set(perClubLimit);
	}

	public int getPerClubLimit() {
		return getSetting("perClubLimit").getInt();
	}

	public void setPercentual(boolean percentual) {
		getSetting("percentual").set(percentual);
	}
	
	public boolean isPercentual() {
		return getSetting("percentual").isTrue(false);
	}
	
	public void setManifesting(boolean manfesting) {
		getSetting("manfesting").set(manfesting);
	}
	
	public boolean isManfesting() {
		return getSetting("manfesting").isTrue(false);
	}
	
	/**
	 * FormDiscountFactory.getManifestFormDiscounts returns factories for which this is true, and
	 * getOrdinaryFormDiscounts returns those for which it is false.
	 */
	@Override
	public boolean shouldManifest() {
		return isManfesting();
	}
	
	@Override
	public String getDescription() {
		return describe(getTeamLimit(), amount(), isPercentual());
	}

	public static String getStaticDescription() {
		return T.T("Rabatt för de första \\X lagen och framåt");
	}
	/**
	 * A percentual amount is shown with a percent sign appended. Otherwise it is formatted as
	 * money in the current cup's default currency.
	 */
	public static String describe(int teamLimit, double amount, boolean percentual) {
		return T.T("Rabatt för (det|de):X första (|X):X lag(et|en):X (-Y/lag)", teamLimit, percentual ? amount + "%" : T.money(amount, Context.getContext().getCup().getDefaultCurrency().getJavaCurrency()));
	}
}
