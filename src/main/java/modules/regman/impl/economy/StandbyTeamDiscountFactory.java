/*
 * Gives standby teams a percent discount. get() loads the stored factory for this class; when none
 * exists it constructs one with amount 1 and reason "Reservlag". create adds a discount only when
 * three conditions hold: the post wraps as a TeamSubPostWrapper, the parent form enables standby
 * discounts, and the team is on standby.
 */
package modules.regman.impl.economy;

import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;

import db.DataSet;
import db.Query;

import java.util.ArrayList;
import java.util.List;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.regman.iface.Post;
import modules.regman.iface.economy.Discount;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

@EntityTable("regman.discounts")
@Cached(Taints.discounts)
@Taint(Taints.discounts)
public class StandbyTeamDiscountFactory extends DiscountFactoryImpl {
	@Cached(Taints.discounts)
	private static Query query_get = new Query(StandbyTeamDiscountFactory.class, 0, "SELECT * FROM regman.entityview_discounts WHERE class = %d");
	private static final long serialVersionUID = 6999574460727757720L;
	
	public static StandbyTeamDiscountFactory get() {
		StandbyTeamDiscountFactory df = query_get.getEntity(StandbyTeamDiscountFactory.class);
		// With no stored row, a new factory is constructed with defaults.
		if (df == null) {
			df = EntityFactory.construct(StandbyTeamDiscountFactory.class);
			// An amount of 1 matches the fixed "-100%" description below, which means the whole
			// fee.
			df.setAmount(1);
			df.setReason("Reservlag");
		}
		return df;
	}
	
	public StandbyTeamDiscountFactory(DataSet ds) {
		super(ds);
	}

	@Override
	public List<Discount> create(MoneyImpl money) {
		// Returning an empty list means the money gets no discount.
		List<Discount> discounts = new ArrayList<>();

		Post post = money.getPost();
		PostWrapper pw = post.wrap();
		if (pw instanceof TeamSubPostWrapper) {
			if (((TeamSubPostWrapper)pw).getParent().getForm().shouldDiscountStandbyTeams().isTrue()) {
				if (((TeamSubPostWrapper)pw).isStandby()) {
					// The factory's current amount() is used, which for a stored row need not be
					// the default 1, while getDescription stays fixed at -100%.
					PercentDiscountImpl discount = new PercentDiscountImpl(this, money, amount());
					discounts.add(discount);
				}
			}
		}

		return discounts;
	}
	
	@Override
	public String getDescription() {
		return "Reservlag (-100%)";
	}
}
