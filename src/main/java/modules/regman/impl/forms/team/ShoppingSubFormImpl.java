/*
 * Handles the shopping sub form of a team form. It wraps posts as shopping posts, selects this
 * form's non-removed posts for one product variant through SQL, and lists the shop products
 * attached to the form through ShopProductImpl.byForm.
 */
package modules.regman.impl.forms.team;

import db.DataSet;
import db.Query;

import java.util.ArrayList;
import java.util.List;

import modules.common.EntityTable;
import modules.regman.iface.Post;
import modules.regman.iface.shop.ShopProduct;
import modules.regman.iface.shop.ShopProductVariant;
import modules.regman.impl.forms.SubFormImpl;
import modules.regman.impl.shop.ShopProductImpl;
import modules.regman.wrap.team.ShoppingSubPostWrapper;

@EntityTable("regman.forms")
public class ShoppingSubFormImpl
extends SubFormImpl<ShoppingSubPostWrapper,TeamSubFormImpl> {

	private static final long serialVersionUID = -4448343217746413702L;

	/**
	 * The %d placeholders take this form and the variant passed to getEntities, and posts that
	 * regman.isPostRemoved marks as removed are excluded.
	 */
	private static final Query query_getShoppingPosts = new Query(ShoppingSubFormImpl.class, 0,
			"SELECT p.* " +
			"	FROM regman.view_shoppingposts AS p " +
			"	WHERE p.formId = %d " +
			"	AND productVariantId = %d" +
			"	AND regman.isPostRemoved(p.id) = 0");

	public ShoppingSubFormImpl(DataSet rs) {
		super(rs);
	}

	/**
	 * Builds a fresh list on each call, wrapping every returned post; a variant with no orders
	 * gives an empty list.
	 */
	public List<ShoppingSubPostWrapper> getShoppingPosts(ShopProductVariant variant) {

		List<ShoppingSubPostWrapper> tspws = new ArrayList<>();

		for (Post post : query_getShoppingPosts.getEntities(Post.class, this, variant)) {
			tspws.add(wrap(post));
		}

		return tspws;

	}

	@Override
	public ShoppingSubPostWrapper wrap(Post post) {
		return new ShoppingSubPostWrapper(post);
	}

	public List<ShopProduct> getProducts() {
		return ShopProductImpl.byForm(this);
	}

}
