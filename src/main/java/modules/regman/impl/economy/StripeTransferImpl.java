/*
 * Holds one stored Stripe transfer: its Stripe id, date, raw transfer JSON, and cup and organizer
 * ids. Static queries look transfers up by Stripe id, cup, organizer and organizer date range, and
 * link orders through a relation table. Amount, currency and description are parsed from the JSON
 * with Gson on every call. The order sums rebuild each linked order's team-cost receipt filtered
 * to that order, then split it by form or by bookkeeping account. The card fee is the payed total
 * of the orders minus the transferred amount.
 */
package modules.regman.impl.economy;

import com.google.gson.Gson;

import common.Util;
import common.cache.Taint;
import common.log.Logga;
import common.name.Name;
import common.name.composite.CompositeName;
import common.name.composite.NameHolder;

import db.DataSet;
import db.Query;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.iface.Currency;
import modules.common.impl.CurrencyImpl;
import modules.common.impl.EntityImpl;
import modules.cup.iface.Cup;
import modules.cup.iface.Organizer;
import modules.cup.impl.CupImpl;
import modules.cup.impl.OrganizerImpl;
import modules.regman.iface.Form;
import modules.regman.iface.RegClubForm;
import modules.regman.iface.economy.Order;
import modules.regman.iface.economy.StripeTransfer;
import modules.regman.impl.forms.team.TeamSubFormImpl;
import modules.regman.wrap.club.RegClubPostWrapper;

@EntityTable("regman.stripeTransfers")
public class StripeTransferImpl extends EntityImpl implements StripeTransfer {
	/**
	 * Orders linked to the transfer through the relation table, oldest completion first.
	 */
	private static Query getOrders = new Query(
			StripeTransferImpl.class,
			876,
			"SELECT o.* FROM regman.orders AS o, regman.rel_stripeTransferOrders AS rel\t"
				+ "WHERE o.id = rel.orderId AND rel.stripeTransferId = %d ORDER BY completionDate");
	@Taint
	private static Query addOrder = new Query(StripeTransferImpl.class, 1, "SELECT regman.add_stripeTransferOrder(0,%d,%d)");
	
	private static final Query byTransferId = new Query(StripeTransferImpl.class, 2, "SELECT * FROM regman.stripeTransfers WHERE stripeId = '%s'");
	public static final Query byCup = new Query(StripeTransferImpl.class, 5, "SELECT * FROM regman.stripeTransfers WHERE cupId = %d ORDER BY date DESC");
	public static final Query byOrganizer = new Query(StripeTransferImpl.class, 6, "SELECT * FROM regman.stripeTransfers WHERE organizerId = %d ORDER BY date DESC");
	/**
	 * Both date bounds are exclusive and compared as epoch milliseconds.
	 */
	public static final Query byOrganizerAndDate = new Query(StripeTransferImpl.class, 9827346, "SELECT * FROM regman.stripeTransfers WHERE organizerId = %d AND date > %d AND date < %d ORDER BY date DESC");
	
	public static StripeTransfer byStripeTransferId(String transferId) {
		return byTransferId.getEntity(transferId);
	}
	@SuppressWarnings("deprecation")
	public static List<StripeTransfer> deprecated_byCup(Cup cup) {
		return byCup.getEntities(StripeTransfer.class, cup);
	}
	public static List<StripeTransfer> byOrganizer(Organizer organizer) {
		return byOrganizer.getEntities(StripeTransfer.class, organizer);
	}
	public static List<StripeTransfer> byOrganizer(Organizer organizer, Date start, Date end) {
		// Start and end are passed as epoch milliseconds, so transfers exactly at a bound are
		// excluded.
		return byOrganizerAndDate.getEntities(StripeTransfer.class, organizer, start.getTime(), end.getTime());
	}

	private String stripeId;
	private String stripeTransferContent;
	/**
	 * Epoch milliseconds, as returned by getDate.
	 */
	private long date;
	@Deprecated
	private int cupId;
	private int organizerId;
	
	private static final long serialVersionUID = -6331116155403343646L;
	
	public StripeTransferImpl(DataSet rs) {
		super(rs);
		stripeId = rs.getString("stripeId");
		date = rs.getLong("date");
		stripeTransferContent = rs.getString("stripeTransferContent");
		cupId = rs.getInt("cupId");
		organizerId = rs.getInt("organizerId");
	}
	
	@Override
	public String getStripeId() {
		return stripeId;
	}
	
	@Override
	public Date getDate() {
		// A new Date is built on each call, so callers cannot alter the stored value.
		return new Date(date);
	}
	
	@Override
	public List<Order> getOrders() {
		return getOrders.getEntities(Order.class, this);
	}
	
	@Override
	public void addOrder(Order order) {
		addOrder.runQuery(this, order);
	}
	
	@Override
	@Deprecated
	public Cup getCup() {
		return EntityFactory.get(cupId, CupImpl.class);
	}
	@Override
	public Organizer getOrganizer() {
		return EntityFactory.get(organizerId, OrganizerImpl.class);
	}
	
	@Override
	public <T> T getTransfer(Class<T> transferClass) {
		// Parses the stored JSON on every call; nothing is cached.
		return new Gson().fromJson(stripeTransferContent, transferClass);
	}
	
	@Override
	public Currency getCurrency() {
		Map<?, ?> transfer = getTransfer(Map.class);
		// The currency is looked up by the code in the transfer's "currency" field.
		return CurrencyImpl.getByCode.getEntity(transfer.get("currency"));
	}
	
	@Override
	public double getAmount() {
		Map<?, ?> transfer = getTransfer(Map.class);
		// Stripe amounts are in the smallest currency unit, so 12550 becomes 125.5.
		return Util.toDouble(""+transfer.get("amount")) / 100;
	}
	
	/**
	 * Sums, per order, only the payed part of the team registration form group. An order whose
	 * receipt has no such group adds nothing.
	 */
	@Override
	public double getOrdersRegistrationFees() {
		double total = 0;
		
		for (Order o : getOrders()) {
			// Each order's post is cast to RegClubPostWrapper, and any other wrapper throws a
			// ClassCastException.
			RegClubPostWrapper rcpw = (RegClubPostWrapper) o.getPost().wrap();
			Receipt r = rcpw.getMoneyWrapper().getTeamCosts();
			r.filterBy(o);
			
			FormattedReceipt fr = new FormattedReceipt(r); 
			fr.groupBy(Form.class);
			fr = fr.getChildByClass(TeamSubFormImpl.class);
			
			if (fr != null) {
				total += fr.getReceipt().payed();
			}
		}
		
		return total;
	}
	
	@Override
	public double getOrdersTotal() {
		double total = 0;
		
		for (Order o : getOrders()) {
			RegClubPostWrapper rcpw = (RegClubPostWrapper) o.getPost().wrap();
			Receipt r = rcpw.getMoneyWrapper().getTeamCosts();
			r.filterBy(o);
			
			// The whole filtered receipt counts here, across all forms.
			total += r.payed();
		}
		
		return total;
	}
	
	@Override
	public double getOrdersRefunds() {
		// Refunds are returned as a negative sum, so refunds of 50 and 20 give -70.
		double total = 0;
		
		for (Order o : getOrders()) {
			total -= o.getRefunded();
		}
		
		return total;
	}
	
	@Override
	public double getOrdersOtherFees() {
		// Same per-order receipt as above, but it sums every form group except the team
		// registration one.
		double total = 0;
		
		for (Order o : getOrders()) {
			RegClubPostWrapper rcpw = (RegClubPostWrapper) o.getPost().wrap();
			Receipt r = rcpw.getMoneyWrapper().getTeamCosts();
			r.filterBy(o);
			
			FormattedReceipt fr = new FormattedReceipt(r); 
			fr.groupBy(Form.class);
			fr = fr.remove(TeamSubFormImpl.class); // Remove team costs, they're counted above.
			
			if (fr != null) {
				total += fr.getReceipt().payed();
			}
		}
		
		return total;
	}
	
	@Override
	public Map<String, Double> getCostsPerBookkeepingAccount() {
		Map<String, Double> total = new HashMap<>();
		
		for (Order o : getOrders()) {
			// A failure for one order is logged and the loop goes on, so that order's amounts are
			// left out of the map.
			try {
				RegClubPostWrapper rcpw = (RegClubPostWrapper) o.getPost().wrap();
				Receipt r = rcpw.getMoneyWrapper().getTeamCosts();
				r.filterBy(o);
				
				FormattedReceipt fr = new FormattedReceipt(r); 
				fr.groupBy(BookkeepingAccount.class);
				
				for (FormattedReceipt child : fr.getChildren()) {
					Object pivotKey = child.getPivotObject();
					// Groups whose pivot is not a BookkeepingAccount are summed under "0000".
					String key = "0000";
					if (pivotKey instanceof BookkeepingAccount) key = ((BookkeepingAccount)pivotKey).account;
					
					if (!total.containsKey(key)) {
						total.put(key, child.getReceipt().payed());
					} else {
						total.put(key, total.get(key) + child.getReceipt().payed());
					}
				}
			} catch (Exception e) {
				Logga.Crash(e);
			}
		}
		
		// A positive card fee is put under the card-fee account of the first order's form. Because
		// put replaces the value, any sum already under that key is overwritten. This step also
		// runs the order queries and receipts again.
		if (getCardFee() > 0 && !getOrders().isEmpty()) {
			total.put(((RegClubForm<?>)getOrders().iterator().next().getPost().getForm()).bookkeepingAccountCardFee().get(), getCardFee());
		}
		
		return total;
	}
	
	@Override
	public double getCardFee() {
		// With orders payed 1000 and a transfer of 968.5, the card fee is 31.5.
		return getOrdersTotal() - getAmount();
	}
	
	@Override
	public Name getName() {
		CompositeName name = new CompositeName();
		name.add("date", date);
		name.add("currency", getCurrency().getName());
		name.add("amount", common.T.moneyNoSymbol(getAmount(), getCurrency().getJavaCurrency()));
		// The account part always resolves to an empty composite name.
		name.add("account", new NameHolder() {
			@Override
			public Name get() {
				CompositeName name = new CompositeName();
				
				Map<?, ?> transfer = getTransfer(Map.class);
				
				return name;
			}
			
		});
		return name;
	}
	@Override
	public String getDescription() {
		Map<?, ?> transfer = getTransfer(Map.class);
		// A missing description gives an empty string.
		return ""+Util.coalesce(transfer.get("description"), "");
	}
}
