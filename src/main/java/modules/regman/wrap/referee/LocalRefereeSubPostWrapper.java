/*
 * Maintains a sub-referee that belongs to a local referee post, keeping its details in the post's
 * form values and copying them onto a referee entity. Manifesting creates that referee once from
 * the parent form's edition and sub-cup, relates it to this post, attaches it to the parent's
 * referee and then copies the form values onto it. Status changes and updates repeat only the
 * copy, and the setters here change form values alone until the next update.
 */
package modules.regman.wrap.referee;

import common.name.Name;
import common.name.composite.CompositeName;

import modules.common.iface.Entity;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.referee.iface.Referee;
import modules.referee.impl.RefereeImpl;
import modules.regman.iface.Post;
import modules.regman.iface.PostRevision;
import modules.regman.iface.Revision;
import modules.regman.impl.PostImpl;
import modules.regman.impl.forms.referee.LocalRefereeSubFormImpl;
import modules.regman.wrap.SubPostWrapper;

public class LocalRefereeSubPostWrapper extends SubPostWrapper<LocalRefereePostWrapper> {
	public LocalRefereeSubPostWrapper(Post post) {
		super(post);
	}

	@Override
	public LocalRefereeSubFormImpl getForm() {
		return (LocalRefereeSubFormImpl) super.getForm();
	}

	@Override
	protected <E extends Entity> E doManifest() {
		Edition edition = getParent().getForm().getEdition();
		SubCup subcup = getParent().getForm().getSubCup();
		Referee subReferee = getReferee();
		// A sub-referee related by an earlier manifest is reused, so repeated manifests do not
		// build a second one; a new one is related to this post so getReferee finds it later.
		if (subReferee == null) {
			subReferee = RefereeImpl.construct(edition, subcup);
			relateEntityPost(subReferee, PostImpl.RelationTypes.Referee);
		}
		getParent().getReferee().addSubReferee(subReferee);
		updateManifestation();
		return (E) subReferee;
	}

	@Override
	protected void doSetStatus(Revision.Status status, PostRevision rev) {
		updateManifestation();
	}

	@Override
	public void updateManifestation() {
		Referee subReferee = getReferee();
		Post post = getPost();
		// Form values are read even when no sub-referee exists yet; they are applied only if one
		// does.
		String name = post.getValue(LocalRefereeSubFormImpl.LocalSubRefereeFields.Name).get();
		String birthdate = post.getValue(LocalRefereeSubFormImpl.LocalSubRefereeFields.BirthDate).get();
		String pnr = post.getValue(LocalRefereeSubFormImpl.LocalSubRefereeFields.PersonNrSuffix).get();
		Referee.RefereeShirtSizes size = post.getValue(LocalRefereeSubFormImpl.LocalSubRefereeFields.ShirtSize).getEnum(Referee.RefereeShirtSizes.class);
		
		if (subReferee != null) {
			subReferee.setName(name);
			subReferee.setBirthDate(birthdate);
			subReferee.setPersonNrSuffix(pnr);
			subReferee.setShirtSize(size);
		}
	}

	@Override
	public Name getName() {
		// Dereferences the related sub-referee, so it expects manifest to have run.
		return new CompositeName(getReferee().getName());
	}

	@Override
	public void removeManifestation() {
		Referee subReferee = getReferee();
		// When the related referee is the parent's own referee, nothing is detached or removed;
		// otherwise it is detached from the parent first and then removed itself.
		if (!subReferee.equals(getParent().getReferee())) {
			getParent().getReferee().removeSubReferee(subReferee);
			subReferee.remove();
		}
	}

	@Override
	public LocalRefereePostWrapper getParent() {
		return new LocalRefereePostWrapper(getParentPost());
	}

	public Referee getReferee() {
		return (Referee) getEntity(PostImpl.RelationTypes.Referee);
	}

	public void setName(String name) {
		getPost().getValue(LocalRefereeSubFormImpl.LocalSubRefereeFields.Name).set(name);
	}

	public void setBirthDate(String birthdate) {
		getPost().getValue(LocalRefereeSubFormImpl.LocalSubRefereeFields.BirthDate).set(birthdate);
	}

	public void setShirtSize(Referee.RefereeShirtSizes shirtsize) {
		getPost().getValue(LocalRefereeSubFormImpl.LocalSubRefereeFields.ShirtSize).setEnum(shirtsize);
	}

	public String getNameString() {
		return getPost().getValue(LocalRefereeSubFormImpl.LocalSubRefereeFields.Name).get();
	}

	public String getBirthDate() {
		return getPost().getValue(LocalRefereeSubFormImpl.LocalSubRefereeFields.BirthDate).get();
	}

	public Referee.RefereeShirtSizes getShirtSize() {
		return getPost().getValue(LocalRefereeSubFormImpl.LocalSubRefereeFields.ShirtSize).getEnum(Referee.RefereeShirtSizes.class);
	}
}
