/*
 * Chooses how items are dealt into groups. create picks a conference, league or playoff strategy
 * from the stage type. The league and conference strategies map the rule template's dealer to
 * cluster filling, spreading or series batches, falling back to spreading. The playoff strategy
 * picks its dealer on each call. execute fills the groups in place through addObject and ignores
 * the dealer's returned list.
 */
package algorithm.deal;

import java.util.List;

import modules.cup.iface.Cup;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.RuleTemplate;
import modules.cup.iface.Stage;

/**
 * Picks a dealer based on the category's stage type and rule template.
 */
public abstract class DealerStrategy<T, S extends DealerGroup<T>> {
	protected LocalCategory category;

	public static class LeagueDealerStrategy<T, S extends DealerGroup<T>> extends DealerStrategy<T, S> {
		private Dealer<T, S> dealer;
		public LeagueDealerStrategy(LocalCategory c) {
			super(c);
			// The dealer is fixed at construction, so later changes to the rule template are not
			// seen by this instance.
			RuleTemplate.Dealers type = category.getRuleTemplate().getDealer();
			if(type == RuleTemplate.Dealers.Cluster) dealer = new ClusterDealer<T, S>();
			else if(type == RuleTemplate.Dealers.Spread) dealer = new DistributeDealer<T, S>();
			else if(type == RuleTemplate.Dealers.Series) dealer = new LMDealer<T, S>();
			else dealer = new DistributeDealer<T, S>();
		}
		public void execute(List<S> groups, List<T> objects) {
			dealer.deal(objects, groups);
		}
	}

	public static class ConferenceDealerStrategy<T, S extends DealerGroup<T>> extends DealerStrategy<T, S> {
		private Dealer<T, S> dealer;
		public ConferenceDealerStrategy(LocalCategory c) {
			super(c);
			RuleTemplate.Dealers type = category.getRuleTemplate().getDealer();
			if(type == RuleTemplate.Dealers.Cluster) dealer = new ClusterDealer<T, S>();
			else if(type == RuleTemplate.Dealers.Spread) dealer = new DistributeDealer<T, S>();
			else if(type == RuleTemplate.Dealers.Series) dealer = new LMDealer<T, S>();
			else dealer = new DistributeDealer<T, S>();
		}
		public void execute(List<S> groups, List<T> objects) {
			dealer.deal(objects, groups);
		}
	}

	public static class PlayoffDealerStrategy<T, S extends DealerGroup<T>> extends DealerStrategy<T, S> {
		/**
		 * No dealer is stored; execute decides on each call.
		 */
		public PlayoffDealerStrategy(LocalCategory c) {
			super(c);
		}

		@SuppressWarnings("unchecked")
		public void execute(List<S> groups, List<T> objects) {
			// When the cup uses the lodging schedule module, a lodging dealer is used; otherwise
			// first items are paired against last ones.
			if (category.getCup().uses(Cup.Modules.lodgingSchedule)) {
				// The cast through raw Dealer compiles whatever that dealer's type parameters are,
				// so callers must pass items and groups of the kinds it handles.
				Dealer<T, S> d = (Dealer<T, S>) (Dealer) new LodgingPlayoffDealer();
				d.deal(objects, groups);
			} else {
				Dealer<T, S> d = new FirstVsLastDealer<T, S>();
				d.deal(objects, groups);
			}
		}
	}

	@SuppressWarnings("unchecked")
	public static DealerStrategy create(LocalCategory category) {
		if(category.getStage().getType() == Stage.StageType.conference)
			return new ConferenceDealerStrategy<Object, DealerGroup<Object>>(category);
		else if(category.getStage().getType() == Stage.StageType.league)
			return new LeagueDealerStrategy<Object, DealerGroup<Object>>(category);
		else
			return new PlayoffDealerStrategy<Object, DealerGroup<Object>>(category);
	}

	public DealerStrategy(LocalCategory c) {
		category = c;
	}

	public abstract void execute(List<S> groups, List<T> objects);

}
