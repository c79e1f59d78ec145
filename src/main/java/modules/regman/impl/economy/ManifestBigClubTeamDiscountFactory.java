/*
 * Makes every Nth team of a club free, counting teams across all registration clubs that share the
 * same named club. getState counts, over the other registration clubs, the teams in this factory's
 * categories and how many of them already carry a static post discount linked to this factory.
 * create continues that running count through the current club's teams. When the given team's
 * position is a multiple of the "count" setting, it gets a discount of the money's full amount.
 * shouldManifest returns true.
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
import modules.cup.iface.NameClub;
import modules.cup.iface.RegistrationClub;
import modules.cup.impl.NameClubImpl;
import modules.regman.iface.RegClubForm;
import modules.regman.iface.economy.Discount;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

import common.Util;

@EntityTable("regman.formDiscounts")
@Cached(Taints.discounts)
@Taint(Taints.discounts)
public class ManifestBigClubTeamDiscountFactory extends FormDiscountFactory {

	private static final long serialVersionUID = -38070571238119484L;

	public ManifestBigClubTeamDiscountFactory(DataSet ds) {
		super(ds);
	}
	
	/**
	 * Carries the two totals from getState: qualifying teams, and teams already holding a linked
	 * discount.
	 */
	public static class ManifestBigClubTeamDiscountState {
		public int teamCount;
		public int discountCount;
		public ManifestBigClubTeamDiscountState(int teamCount, int discountCount) {
			this.teamCount = teamCount;
			this.discountCount = discountCount;
		}
	} 
	
	public ManifestBigClubTeamDiscountState getState(NameClub nc, RegistrationClub excludeRegClubOrNull) {
		List<RegistrationClub> clubs = nc.getRegistrationClubs();
		// The current registration club is taken out because create counts its teams itself, in
		// order.
		clubs.remove(excludeRegClubOrNull);  // Don't count the excluded club
		int teamCount = 0;
		int discountCount=0;
		for(RegistrationClub rc : clubs) {
			for(TeamSubPostWrapper tspw2 : rc.getPostWrapped().getTeams().without("removed")) {
				if(hasEntity(tspw2.getCategory())) {
					// The linked discount is looked up through
					// ManifestStaticValuePostDiscountFactory.hasDiscount, for this factory and the
					// team's post.
					if(ManifestStaticValuePostDiscountFactory.hasDiscount(this, tspw2.getPost())) {
						++discountCount;
					}
					++teamCount;
				}
			}
		}
		return new ManifestBigClubTeamDiscountState(teamCount,discountCount);		
	}
	
	@Override
	public List<Discount> create(MoneyImpl money) {
		List<Discount> discounts = new ArrayList<Discount>();
		if(money instanceof DepositImpl)return discounts;
		TeamSubPostWrapper tspw = new TeamSubPostWrapper(money.getPost());
		if(tspw.hasPost() && tspw.isValidType()) {
			if(!hasEntity(tspw.getCategory()))
				return discounts;
		
			// Manifest discount will be created here
			RegClubPostWrapper rcpw = tspw.getParent();
			
			RegClubForm<?> form = rcpw.getForm();
			NameClub nc = NameClubImpl.byName(rcpw.getNameString(), 
					rcpw.getNation(), 
					form.getEdition(),
					form.getSubCup());
			
			ManifestBigClubTeamDiscountState state = getState(nc, rcpw.getRegClub());
			
			// Each discount already granted covers a block of getCount() teams, so those teams
			// drop out of the start value. E.g. with count 5, 12 teams elsewhere and 2 granted
			// discounts, counting starts at 12 - 10 = 2. The third qualifying team here then
			// reaches 5.
			int teamCount = state.teamCount -state.discountCount*getCount();
			for(TeamSubPostWrapper tspw2 : rcpw.getTeams().without("removed")) {
				if(hasEntity(tspw2.getCategory())) {
					++teamCount;
				}
				// The running count has already included the given team if its category qualifies.
				// The test teamCount > 0 stops a start value of zero or below from producing a
				// discount.
				if(Util.equals(tspw2.getPost(), tspw.getPost())) {
					if(teamCount % getCount() == 0 && teamCount > 0) {
						Discount discount = new StandardDiscountImpl(this, money, money.amount());
						discounts.add(discount);
					}
				}
			}
		}
		return discounts;
	}

	@Override
	public boolean shouldManifest() {
		return true;
	}
	
	@Override
	public void setCount(int count) {
		// The N of "every N teams" is kept in the factory setting named "count".
		getSetting("count").set(count); 
	}
	
	@Override
	public int getCount() {
		return getSetting("count").getInt();
	}

	@Override
	public String getDescription() {
		return describe(getCount());
	}
	
	public static String describe(int count) {
		return T.T("Storklubbsrabatt var X lag gratis", count);
	}

	public static String getStaticDescription() {
		return T.T("Storklubbsrabatt var ... lag gratis");
	}
}
