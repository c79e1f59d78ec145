/*
 * Wraps a sub-post of a lodging post that books a number of units of one lodging alternative
 * extra. The extra is related to the post once and cannot be changed afterwards. The booking count
 * lives in the post's Bookings value. Each status change recomputes the money for the post through
 * LodgingExtraMoneyWrapper. Manifesting creates no entity, so this post affects other data only
 * through its money handling.
 */
package modules.regman.wrap.team;

import common.name.Name;
import common.name.NameImpl;

import modules.common.iface.Entity;
import modules.common.iface.Setting;
import modules.regman.iface.LodgingAlternativeExtra;
import modules.regman.iface.Post;
import modules.regman.iface.PostRevision;
import modules.regman.iface.Revision;
import modules.regman.impl.PostImpl;
import modules.regman.impl.forms.team.LodgingExtraSubFormImpl;
import modules.regman.wrap.SubPostWrapper;
import modules.regman.wrap.economy.LodgingExtraMoneyWrapper;

public class LodgingExtraSubPostWrapper extends SubPostWrapper<LodgingSubPostWrapper> {

	private static final long serialVersionUID = 2245985995863052006L;

	public LodgingExtraSubPostWrapper(Post post) {
		super(post);
	}

	@Override
	public LodgingSubPostWrapper getParent() {
		// Creates a new parent wrapper from the parent post on every call.
		return new LodgingSubPostWrapper(getParentPost());
	}

	@Override
	public LodgingExtraSubFormImpl getForm() {
		return (LodgingExtraSubFormImpl) super.getForm();
	}

	public LodgingAlternativeExtra getLodgingAlternativeExtra() {
		return (LodgingAlternativeExtra) getEntity(PostImpl.RelationTypes.LodgingAlternativeExtra);
	}

	@Override
	public Name getName() {
		// Uses the extra's own name when one is related and falls back to a fixed translated name
		// otherwise.
		LodgingAlternativeExtra extra = getLodgingAlternativeExtra();
		if (extra != null) {
			return extra.getName();
		}
		return new NameImpl("name", common.T.T("Nåt bättre"));
	}

	@Override
	protected void doSetStatus(Revision.Status status, PostRevision revision) {
		new LodgingExtraMoneyWrapper(this).update();
	}

	public int getBookings() {
		// Reads as 0 when the wrapper holds no post.
		if (post == null) return 0;
		return post.getValue(LodgingExtraSubFormImpl.LodgingExtraFields.Bookings).getInt();
	}

	public void setBookings(int amount) {
		Setting bookings = post.getValue(LodgingExtraSubFormImpl.LodgingExtraFields.Bookings);
		// Writes only when the amount differs, so setting the same value leaves the stored setting
		// untouched.
		if (bookings.getInt() != amount) {
			bookings.set(amount);
		}
	}

	public void setLodgingAlternativeExtra(LodgingAlternativeExtra extra) {
		// Throws if an extra is already related, so this must be called once, right after the post
		// is created.
		if (getLodgingAlternativeExtra() != null) throw new RuntimeException("May not change extra of lodging extra post!");
		relateEntityPost(extra, PostImpl.RelationTypes.LodgingAlternativeExtra);
	}

	public LodgingExtraMoneyWrapper getLodgingMoney() {
		return new LodgingExtraMoneyWrapper(this);
	}

	@Override
	protected Entity doManifest() {
		// Returns null because the post has no entity of its own.
		updateManifestation();
		return null;
	}

	@Override
	public void updateManifestation() {
		// Does nothing special.
	}

	@Override
	public void removeManifestation() {
		// Does nothing special.
	}

}
