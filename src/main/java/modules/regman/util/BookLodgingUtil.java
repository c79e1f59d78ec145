/*
 * Prices a team's lodging bookings and fills in per-person down payments. Every public entry ends
 * in the four-argument calculatePrice, which sums receipt totals over a collection of lodging
 * wrappers and gives each person without a recorded down payment one capped by the lodging
 * alternative and the discount limit. updateDownPayment runs it with write-back, so new down
 * payments are appended, the lodging is marked pending and the total is stored on the team.
 * calculateTestBookingCost compares the current lodgings with a hypothetical set built on a
 * separate team wrapper.
 */
package modules.regman.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import modules.EntityFactory;
import modules.regman.iface.LodgingAlternative;
import modules.regman.iface.Post;
import modules.regman.iface.Revision;
import modules.regman.iface.economy.Money;
import modules.regman.impl.LodgingAlternativeImpl;
import modules.regman.impl.PostImpl;
import modules.regman.impl.economy.DiscountLimit;
import modules.regman.impl.economy.FormattedReceipt;
import modules.regman.impl.economy.MoneyImpl;
import modules.regman.impl.economy.Receipt;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.club.TeamCostSubPostWrapper;
import modules.regman.wrap.team.LodgingSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

public class BookLodgingUtil {
	/**
	 * One requested booking: a postId above zero points at an existing lodging post, otherwise
	 * lodgingAlternativeId names the alternative to book anew, with count passed on as the
	 * override amount.
	 */
	public static class BookLodgingData {
		public int postId;
		public int lodgingAlternativeId;
		public int count;
	}
	
	/**
	 * Totals over all priced lodgings; discounts are already reduced by the down payments computed
	 * in the same pass.
	 */
	public static class BookLodgingCost {
		public double downPayment;
		public double deposits;
		public double totalCost;
		public double discounts;
		public double payed;
		public double invoiced;
	}
	
	/**
	 * Result of a what-if booking: prices before and after the change and the down payment left
	 * over for it.
	 */
	public static class TestBookingCost {
		public double downPaymentAvailiable;
		public BookLodgingCost beforeChange;
		public BookLodgingCost afterChange;
	}
	
	/**
	 * Add manual downpayment to the team
	 * @param tspw
	 * @return A team cost wrapper if a down payment exist. Youll have to commit() the team this wrapper belongs to.
	 */
	public static TeamCostSubPostWrapper updateDownPayment(TeamSubPostWrapper tspw) {
		return updateDownPayment(tspw, false);
	}
	
	/**
	 * Add manual downpayment to the team
	 * @param tspw
	 * @param freeDownPayment
	 * @return A team cost wrapper if a down payment exist. Youll have to commit() the team this wrapper belongs to.
	 */
	public static TeamCostSubPostWrapper updateDownPayment(TeamSubPostWrapper tspw, boolean freeDownPayment) {
		// Removed lodgings are skipped, and the final true makes the calculation append new down
		// payments to the lodgings.
		BookLodgingCost cost = BookLodgingUtil.calculatePrice(tspw, tspw.getLodgings().without("removed"), freeDownPayment, true);
		
		if (cost.downPayment > 0) {
			// The int cast drops fractions, so 1250.6 is stored as 1250.
			return tspw.setDownPaymentAmount((int) cost.downPayment, 0, 0);
		}
			
		// Null means no down payment applies, so callers must check before committing.
		return null;
	}
	
	public static TestBookingCost calculateTestBookingCost(TeamSubPostWrapper tspw, Collection<BookLodgingData> datas) {
		List<LodgingSubPostWrapper> lspws = new ArrayList<LodgingSubPostWrapper>();
		for (BookLodgingData data: datas) {
			// New alternatives (postId zero or less) have no post yet, so they are left out of the
			// before picture.
			if (data.postId > 0) {
				Post p = EntityFactory.get(data.postId, PostImpl.class);
				lspws.add(new LodgingSubPostWrapper(p));
			}			
		}
		
		// Stored team amount minus the down payment of all current lodgings plus that of the
		// lodgings being changed; for example 3000 stored, 3000 for all and 1000 for the changed
		// ones leaves 1000 available.
		double availableDownPayment = tspw.getDownPaymentAmount();
		
		BookLodgingCost totalCost = calculatePrice(tspw);
		BookLodgingCost beforeChange = calculatePrice(tspw, lspws, false);
		BookLodgingCost afterChange = estimateNewPrice(tspw, datas);
		
		availableDownPayment -= totalCost.downPayment; //calculate current downpayment (from db usallay without unsaved changes
		availableDownPayment += beforeChange.downPayment;
		
		TestBookingCost test = new TestBookingCost();
		test.beforeChange = beforeChange;
		test.afterChange = afterChange;
		test.downPaymentAvailiable = availableDownPayment;
		
		return test;
	}
	
	public static BookLodgingCost calculatePrice(TeamSubPostWrapper tspw) {
		return calculatePrice(tspw, tspw.getLodgings().without("removed"), false);
	}
	
	private static BookLodgingCost calculatePrice(TeamSubPostWrapper tspw, Collection<LodgingSubPostWrapper> lspws, boolean updateDownPayments) {
		return calculatePrice(tspw, lspws, false, updateDownPayments);
	}
	
	/**
	 * With freeDownPayment the cap becomes zero, and with updateDownPayments newly computed
	 * amounts are written to the lodgings.
	 */
	private static BookLodgingCost calculatePrice(TeamSubPostWrapper tspw, Collection<LodgingSubPostWrapper> lspws, boolean freeDownPayment, boolean updateDownPayments) {
		RegClubPostWrapper rcpw = tspw.getParent();
		
		double downPayment = 0;
		double amount = 0;
		double discounts = 0;
		double deposit = 0;
		double payed = 0;
		double invoiced = 0;
		for (LodgingSubPostWrapper lspw: lspws) {
			// Each lodging is priced on its own receipt under the club's form, so totals are
			// summed per lodging.
			Receipt r = new Receipt(rcpw.getForm());
			r.add(lspw.getLodgingMoney().getLodgingCosts());
			FormattedReceipt fr = new FormattedReceipt(r);
			
			Set<MoneyImpl> all = fr.getReceipt().getMoneyImplLeaves();
			
			MoneyImpl money = null;
			// Takes the first leaf not tagged as deposit; with several, set iteration order
			// decides, and with none money stays null.
			for (MoneyImpl m: all) {
				if (!r.getTags(m).contains(Money.MoneyType.Deposit)) {
					money = m;
					break;
				}
			}	
			
			// limits is read by person index below, so it needs an entry for every person lacking
			// a recorded down payment.
			double[] limits = DiscountLimit.getLimits(money, r.getDiscounts(money), null);
		
			discounts += fr.getReceipt().discountAmount();
			amount += fr.getReceipt().moneyAmount(true);
			deposit += fr.getReceipt().depositAmount();
			payed += fr.getReceipt().payed();
			invoiced += fr.getReceipt().invoiced();
			
			double maxDownPayment = lspw.getLodgingAlternative().getDownPayment();
			
			if (freeDownPayment) {
				maxDownPayment = 0;
			}
			
			List<Integer> downPayments = lspw.getDownPayments();
			List<Integer> newDownPayments = new ArrayList<Integer>();
			// Recorded amounts are kept and only later persons get new ones. With 4 persons,
			// recorded [500, 500], cap 800 and limits 600 and 900 for persons 3 and 4, the new
			// amounts are 600 and 800, the total is 2400 and discounts drop by 1400.
			for (int i = 0; i < lspw.getPersons();i++) {
				if (i < downPayments.size()) {
					downPayment += downPayments.get(i);
				} else {
					double dp = Math.min(limits[i], maxDownPayment);
					discounts -= dp;
					downPayment += dp;
					
					if (updateDownPayments) {
						newDownPayments.add((int) dp);
					}	
					
				}
			}
			
			// Write-back happens only when something was added, and then the lodging's status is
			// set to pending.
			if (updateDownPayments && !newDownPayments.isEmpty()) {
				downPayments.addAll(newDownPayments);
				lspw.setStatus(Revision.Status.PENDING);
			}	
		}
		
		BookLodgingCost cost = new BookLodgingCost();
		cost.downPayment = downPayment;
		cost.totalCost = amount;
		cost.deposits = deposit;
		cost.discounts = discounts;
		cost.payed = payed;
		cost.invoiced = invoiced;
		
		return cost;
	}
	
	private static BookLodgingCost estimateNewPrice(TeamSubPostWrapper tspw, Collection<BookLodgingData> datas) {
		List<LodgingSubPostWrapper> lspws = new ArrayList<LodgingSubPostWrapper>();
		// The overrides go onto a fresh wrapper of the same post rather than the caller's wrapper
		// object.
		tspw = new TeamSubPostWrapper(tspw.getPost());
		for (BookLodgingData data: datas) {
			if (data.postId > 0) {
				Post p = EntityFactory.get(data.postId, PostImpl.class);
				lspws.add(tspw.overrideLodgingPost(p, data.count));
			} else {
				LodgingAlternative la = EntityFactory.get(data.lodgingAlternativeId, LodgingAlternativeImpl.class);
				lspws.add(tspw.overrideLodgingPost(la, data.count));
			}			
		}
		
		// The estimate never writes down payments back.
		return calculatePrice(tspw, lspws, false);
	}
}
