/*
 * Records a partner relation between two local referee posts and applies it to their referees. The
 * partner is stored as the other post, not as its referee, so the partner referee is looked up
 * from that post each time the relation is manifested or removed. Status changes run the
 * manifestation update again.
 */
package modules.regman.wrap.referee;

import common.name.Name;

import modules.common.iface.Entity;
import modules.referee.iface.Referee;
import modules.regman.collection.PostCollection;
import modules.regman.iface.LocalRefereePartnerForm;
import modules.regman.iface.Post;
import modules.regman.iface.PostRevision;
import modules.regman.iface.Revision;
import modules.regman.impl.PostImpl;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.SubPostWrapper;

public class LocalRefereePartnerPostWrapper extends SubPostWrapper<LocalRefereePostWrapper> {
	private static final long serialVersionUID = -8049863009981797051L;

	/**
	 * Finds the partner posts related to the given wrapper's post id through the partner-post
	 * relation.
	 */
	public static PostCollection<LocalRefereePartnerPostWrapper> findPartnerPostWrapper(LocalRefereePostWrapper ww) {
		return PostWrapper.getEntityPosts(
				ww.getPost().getId(), 
				PostImpl.RelationTypes.RefereePartnerPost);
	}
	
	public LocalRefereePartnerPostWrapper(Post post) {
		super(post);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected <E extends Entity> E doManifest() {
		// Until the parent is manifested, nothing is added and null is returned.
		if (!getParent().isManifested()) return null;
		
		Referee partner = getPartnerPost().getReferee();
		if (partner != null) {
			getParent().getReferee().addPartner(partner);
		}
		// May return null when the partner post has no referee yet.
		return (E) partner;
	}

	public LocalRefereePostWrapper getPartnerPost() {
		return new LocalRefereePostWrapper((Post) getEntity(PostImpl.RelationTypes.RefereePartnerPost));
	}

	public void setPartnerPost(LocalRefereePostWrapper lrpw) {
		relateEntityPost(lrpw.getPost(), PostImpl.RelationTypes.RefereePartnerPost);
	}

	@Override
	protected void doSetStatus(Revision.Status status, PostRevision rev) {
		updateManifestation();
	}
	
	@Override
	public Name getName() {
		return null;
	}

	@Override
	public LocalRefereePartnerForm getForm() {
		return (LocalRefereePartnerForm) super.getForm();
	}

	@Override
	public void removeManifestation() {
		// Removes the partner only when both the parent's referee and the partner's referee exist;
		// otherwise nothing changes.
		Referee ref = getParent().getReferee();
		if (ref != null) {
			Referee partner = getPartnerPost().getReferee();
			if (partner != null) {
				ref.removePartner(partner);
			}
		}
	}

	@Override
	public LocalRefereePostWrapper getParent() {
		return new LocalRefereePostWrapper(getParentPost());
	}
}
