/*
 * Grants a fixed discount on a team's registration fee once a club has registered enough teams. It
 * gathers the non-removed teams of every registration club that shares the paying team's name club
 * and keeps those in the same category, or in any category the factory covers. It orders them by
 * registration date and discounts the paying team only if it sits at position startIndex or later.
 * Deposits get nothing.
 */
package modules.regman.impl.economy;

import common.T;
import common.Util;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;
import common.context.Context;

import db.DataSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import modules.common.EntityTable;
import modules.common.impl.DefaultingSetting;
import modules.cup.iface.NameClub;
import modules.cup.iface.RegistrationClub;
import modules.regman.iface.economy.Discount;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

@EntityTable("regman.formDiscounts")
@Cached(Taints.discounts)
@Taint(Taints.discounts)
public class ClubTeamsDiscountFactory extends FormDiscountFactory {

	public ClubTeamsDiscountFactory(DataSet ds) {
		super(ds);
	}

	@Override
    public List<Discount> create(MoneyImpl money) {
		List<Discount> discounts = new ArrayList<Discount>();
		
		// does not support deposits
		if (money instanceof DepositImpl)
			return discounts;
		
		TeamSubPostWrapper tspw = new TeamSubPostWrapper(money.getPost());
		// Only money whose post is a valid team post is considered; any other post yields an empty
		// list.
		if (!tspw.hasPost() || !tspw.isValidType())
			return discounts;
		
		// The paying team's own category must be one the factory covers, even when counting
		// crosses categories.
		if (!hasEntity(tspw.getCategory()))
			return discounts;

		RegClubPostWrapper rcpw = tspw.getParent();
		NameClub nc = rcpw.getRegClub().getNameClub();

		// Counting spans every registration of the same name club, so teams under separate club
		// registrations add up together.
		List<RegistrationClub> clubs = nc.getRegistrationClubs();
		List<TeamSubPostWrapper> teams = new ArrayList<TeamSubPostWrapper>();
		
		for (RegistrationClub rc : clubs) {
			RegClubPostWrapper _rcpw = rc.getPostWrapped();
			for (TeamSubPostWrapper _tspw : _rcpw.getTeams().without("removed")) {
				// only add 'teams' if this post belongs to the same category
				if (isOnlyWithinCategory()) {
					if (Util.equals(_tspw.getCategory(), tspw.getCategory()))
						teams.add(_tspw);
				}
				// else just add it if the category is valid for the discountFactory
				else {
					if (hasEntity(_tspw.getCategory()))
						teams.add(_tspw);
				}
			}
		}
		
		// Sorting by registration date makes a team's list position equal its registration order,
		// which the start index is compared against.
		Collections.sort(teams, TeamSubPostWrapper.registrationDateComparator);
		
		List<TeamSubPostWrapper> discounted = new ArrayList<TeamSubPostWrapper>();
		// Start index is 1-based: with startIndex 3 and five teams, 5 > 2 gives subList(2, 5), the
		// third to fifth teams; with two teams, 2 > 2 fails and nothing is discounted.
		if (teams.size() > getStartIndex() - 1)
			discounted = teams.subList(getStartIndex() - 1, teams.size());
		
		// List.contains compares with equals, and tspw is a wrapper built in this method rather
		// than one taken from the collected lists.
		if (discounted.contains(tspw)) {
			// create discount
			Discount discount = new StandardDiscountImpl(this, money, amount());
			discounts.add(discount);
		}
		
		return discounts;
	}
	
	public void setStartIndex(int startIndex) {
		getSetting("startIndex").set(startIndex);
	}
	
	public int getStartIndex() {
		return getSetting("startIndex").getInt();
	}
	
	public void setOnlyWithinCategory(boolean withinCategory) {
		getSetting("withinCategory").set(withinCategory);
	}
	
	public boolean isOnlyWithinCategory() {
		// An unset withinCategory setting reads as true, so counting is per category unless turned
		// off.
		return new DefaultingSetting(getSetting("withinCategory"), "true").isTrue();
	}

	public void setManifesting(boolean manfesting) {
		getSetting("manfesting").set(manfesting);
	}
	
	public boolean isManfesting() {
		// Manifesting is off unless the setting was stored as true.
		return getSetting("manfesting").isTrue(false);
	}
	
	@Override
    public boolean shouldManifest() {
		return isManfesting();
	}
	
	@Override
    public String getDescription() {
		return describe(getStartIndex(), amount());
	}

	public static String getStaticDescription() {
		return T.T("Rabatt för lag nr. X och framåt");
	}
	
	public static String describe(int startIndex, double amount) {
		// The amount is formatted in the default currency of the cup in the current context.
		return T.T("Rabatt för lag nr. X och framåt (-Y/lag)", startIndex, T.money(amount, Context.getContext().getCup().getDefaultCurrency().getJavaCurrency()));
	}
}
