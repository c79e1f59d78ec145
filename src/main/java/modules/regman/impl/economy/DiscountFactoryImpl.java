/*
 * Abstract base for discount factories backed by regman.discounts, holding an amount, a count and
 * a reason read from the row. Subclasses decide in create which moneys get discounts and typically
 * test membership through the entity links. Those links live in regman.rel_discountEntities and
 * are read or changed through four queries keyed by this discount's id.
 */
package modules.regman.impl.economy;

import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;

import db.DataSet;
import db.Filter;
import db.Query;

import java.util.ArrayList;
import java.util.List;

import modules.common.EntityTable;
import modules.common.iface.Entity;
import modules.common.impl.EntityImpl;
import modules.regman.iface.economy.DiscountFactory;

@EntityTable("regman.discounts")
@Cached(Taints.discounts)
@Taint(Taints.discounts)
public abstract class DiscountFactoryImpl extends EntityImpl implements DiscountFactory {

	private static final long serialVersionUID = 4432362749317840605L;

	@Filter("entityId=%d")
	@Cached(Taints.discounts)
	private static final Query hasEntity = new Query(DiscountFactoryImpl.class, 1,
			"SELECT entityId FROM regman.rel_discountEntities WHERE discountId=%d");

	@Cached({Taints.discounts, Taints.general})
	private static final Query getEntities = new Query(DiscountFactoryImpl.class, 2,
			"SELECT entityId AS id FROM regman.rel_discountEntities WHERE discountId=%d\n");

	@Taint(Taints.discounts)
	private static final Query addEntity = new Query(DiscountFactoryImpl.class, 3, "SELECT regman.relate_discountEntity(0,%d,%d)\n" );

	@Taint(Taints.discounts)
	private static final Query removeEntity = new Query(DiscountFactoryImpl.class, 4, "SELECT regman.unrelate_discountEntity(0,%d,%d)\n" );

	/**
	 * Loaded once in the constructor; setAmount and setReason update these fields along with the
	 * stored column.
	 */
	private double amount;
	private int count;
	private String reason;

	public DiscountFactoryImpl(DataSet ds) {
		super(ds);
		amount = ds.getDouble("amount");
		reason = ds.getString("reason");
		count = ds.getInt("count");
	}

	@Override
	public double amount() {
		return amount;
	}

	@Override
	public void setAmount(double amount) {
		// Writes only when the value changed, so repeated calls with the same amount cause no
		// database work.
		if (this.amount != amount) {
			this.amount = amount;
			set("regman.discounts", "amount", amount);
		}
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		easySet( "count", count);
	}

	public String getReason() {
		// A null reason is shown as an empty string, so callers never receive null.
		return reason == null ? "" : reason;
	}

	public void setReason(String reason) {
		// Compares against the null-mapped value, so setting "" while the stored reason is null is
		// treated as no change and nothing is written.
		if (!getReason().equals(reason)) {
			this.reason = reason;
			set("regman.discounts", "reason", reason);
		}
	}

	public boolean hasEntity(Entity e) {
		// A null entity is simply reported as not linked instead of being passed to the query.
		if (e == null) return false;
		return hasEntity.exist(e, this);
	}

	/**
	 * Runs the query on every call and returns the linked ids in query order; an empty list means
	 * no entity is linked.
	 */
	public List<Integer> getEntityIds() {
		List<Integer> ids = new ArrayList<>();
		DataSet ds = getEntities.runQuery(this);
		while (ds.next()) {
			ids.add(ds.getInt());
		}
		return ids;
	}

	public void addEntityId(int id) {
		// Each call goes straight to the database function with this discount and the entity id;
		// there is no in-memory list to keep in step.
		addEntity.runQuery(this, id);
	}

	public void removeEntityId(int id) {
		removeEntity.runQuery(this, id);
	}
}
