/*
 * Wraps a shopping sub-post under a team post: it links one product variant, stores a quantity,
 * takes its name from the variant, and on each status change recalculates money through
 * ShoppingMoneyWrapper; it creates and removes no manifestation.
 */
package modules.regman.wrap.team;

import common.name.Name;
import common.name.NameImpl;

import modules.common.iface.Entity;
import modules.regman.iface.Post;
import modules.regman.iface.PostRevision;
import modules.regman.iface.Revision;
import modules.regman.iface.shop.ShopProductVariant;
import modules.regman.impl.PostImpl;
import modules.regman.impl.forms.team.ShoppingSubFormImpl;
import modules.regman.wrap.SubPostWrapper;
import modules.regman.wrap.economy.ShoppingMoneyWrapper;

public class ShoppingSubPostWrapper extends SubPostWrapper<TeamSubPostWrapper>
{
	
	public static enum ShoppingFields {
		Quantity, Variant
	}

	public ShoppingSubPostWrapper(Post post)
	{
		super(post);
	}
	
	@Override
	public TeamSubPostWrapper getParent()
	{
		// Builds a new parent wrapper on every call.
		return new TeamSubPostWrapper(getParentPost());
	}
	
	@Override
	public ShoppingSubFormImpl getForm()
	{
		return (ShoppingSubFormImpl) super.getForm();
	}
	
	@Override
	public Name getName()
	{
		return new NameImpl("name", getVariant().getName().format("<'product.name'>"));
	}
	
	@Override
	protected void doSetStatus(Revision.Status status, PostRevision revision)
	{
		// Ignores both arguments; any status change triggers a money update for this post.
		new ShoppingMoneyWrapper(this).update();
	}
	
	@Override
	public void removeManifestation()
	{
		// nothing
	}
	
	@Override
	protected Entity doManifest()
	{
		return null; // do nothing
	}
	
	public ShopProductVariant getVariant()
	{
		return (ShopProductVariant) getEntity(PostImpl.RelationTypes.ShopProductVariant);
	}
	
	public void setVariant(ShopProductVariant variant)
	{
		// The variant can be set only once; a second call throws, even with the same variant.
		if (getVariant() != null)
			throw new RuntimeException("May not change ShopProductVariant on ShoppingSubPostWrapper");
		relateEntityPost(variant, PostImpl.RelationTypes.ShopProductVariant);
	}
	
	public int getQuantity()
	{
		// Quantity is stored as a post value keyed by the Quantity field.
		return getPost().getValue(ShoppingFields.Quantity).getInt();
	}
	
	public void setQuantity(int quantity)
	{
		getPost().getValue(ShoppingFields.Quantity).set(quantity);
	}
	
	

}
