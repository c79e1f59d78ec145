/*
 * Base for discount factories tied to one post, read from regman.postDiscounts rows that carry a
 * postId. Subclasses decide in create which money entries receive a discount.
 */
package modules.regman.impl.economy;

import common.cache.Cached;
import common.cache.CachedId;
import common.cache.Taint;
import common.cache.Taints;

import db.DataSet;
import db.Filter;
import db.Query;

import java.util.List;

import modules.common.EntityTable;
import modules.regman.iface.Post;
import modules.regman.impl.PostImpl;

@EntityTable("regman.postDiscounts")
@Cached(Taints.discounts)
@Taint(Taints.discounts)
public abstract class PostDiscountFactory extends DiscountFactoryImpl {
	private static final long serialVersionUID = -4056293299512469853L;

	// query objects
	@Filter("postId=%d")
	@Cached({Taints.discounts, Taints.post_formId})
	@CachedId({-1, 0})
	private static final Query getPostDiscounts = new Query(PostDiscountFactory.class, 0,
			"SELECT pd.* FROM regman.entityView_postDiscounts AS pd, regman.posts AS p WHERE pd.postId = p.id AND p.formId = %d");

	// variables
	private int postId;

	// construction
	public static List<PostDiscountFactory> getPostDiscounts(Post post) {
		// The query's %d takes the post's form id, so it loads every discount on that form, joined
		// through regman.posts. The post is passed alongside, and results are cached under the
		// discounts and post_formId taints.
		return getPostDiscounts.getEntities(PostDiscountFactory.class, post, post.getFormId());
	}

	public PostDiscountFactory(DataSet ds) {
		super(ds);

		this.postId = ds.getInt("postId");
	}

	// implementation
	public Post getPost() {
		// Looks the post up by id on each call rather than holding a reference.
		return PostImpl.get(postId);
	}
}
