/*
 * A fixed-value discount tied to specific posts through its entity ids. It can also hold a link to
 * the form discount factory it was made from. create adds one discount of amount() with getCount()
 * when the money's post id is among the entity ids, and none for deposits. The description reuses
 * the linked factory's description when there is one. The static hasDiscount lets other factories
 * ask whether a post has such a discount linked to them.
 */
package modules.regman.impl.economy;

import common.T;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;

import db.DataSet;
import db.Filter;
import db.Query;

import java.util.ArrayList;
import java.util.List;

import modules.common.EntityTable;
import modules.regman.iface.Post;
import modules.regman.iface.economy.Discount;
import modules.regman.iface.economy.DiscountFactory;

@EntityTable("regman.postDiscounts")
@Cached(Taints.discounts)
@Taint(Taints.discounts)
public class ManifestStaticValuePostDiscountFactory extends PostDiscountFactory{
	private static final long serialVersionUID = 4727044973615340L;
	/**
	 * Joins the discount-entity relation to itself. For discounts related to the given post id, it
	 * counts rows per other related entity id, and the factoryId filter selects the asking
	 * factory.
	 */
	@Filter("factoryId = %d")
	@Cached(Taints.discounts)
	private static Query hasDiscount = new Query(
			ManifestStaticValuePostDiscountFactory.class,
			0,
			"SELECT count(*), rel1.entityId AS factoryId FROM regman.rel_discountEntities AS rel1, regman.rel_discountEntities AS rel2 " + 
			"\tWHERE rel1.discountId = rel2.discountId AND rel2.entityId = %d GROUP BY rel1.entityId");	
	
	/**
	 * Loads the form-discount rows that this discount's id is related to.
	 */
	@Cached(Taints.discounts)
	private static Query query_originalFactory = new Query(
			ManifestStaticValuePostDiscountFactory.class,1,
			"SELECT fd.* FROM regman.rel_discountEntities AS rel, regman.entityView_formDiscounts AS fd WHERE rel.discountId=%d AND rel.entityId = fd.id");
	
	public ManifestStaticValuePostDiscountFactory(DataSet ds) {
		super(ds);
	}

	@Override
	public List<Discount> create(MoneyImpl money) {
		List<Discount> discounts = new ArrayList<Discount>();
		if(money instanceof DepositImpl) return discounts;

		if(getEntityIds().contains(money.getPost().getId())) {
			discounts.add(new StandardDiscountImpl(this, money, amount(), getCount()));
		}
		
		return discounts;
	}
	
	@Override
	public String getDescription() {
		DiscountFactory df = getOriginalFactory();
		// Without a linked factory, the description shows only the fixed amount.
		if(df == null)return T.T("Fast rabatt (X)", amount());
		
		return df.getDescription() + " (" + amount() + ")";
	}
	
	public void setOriginalFactory(DiscountFactory d) {
		// The link is stored as one more entity id, in the same list that create searches for post
		// ids.
		addEntityId(d.getId());
	}
	
	public DiscountFactory getOriginalFactory() {
		return (DiscountFactory) query_originalFactory.getEntity(this);
	}
	
	public static boolean hasDiscount(DiscountFactory factory, Post post) {
		return hasDiscount.exist(factory, post);
	}
}
