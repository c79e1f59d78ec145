/*
 * Wraps a team sub-post that records one person's name, allergy and meal alternative. The name and
 * allergy are stored as post values keyed by the IndividualSpecialFoodFields constants, and the
 * meal alternative as an entity relation on the post. The post has no entity of its own:
 * manifesting it resolves to the parent team post's team, and status changes trigger no further
 * work.
 */
package modules.regman.wrap.team;

import common.name.Name;
import common.name.NameImpl;

import modules.common.iface.Setting;
import modules.cup.iface.Team;
import modules.regman.iface.MealAlternative;
import modules.regman.iface.Post;
import modules.regman.iface.PostRevision;
import modules.regman.iface.Revision;
import modules.regman.impl.PostImpl;
import modules.regman.impl.forms.team.IndividualSpecialFoodFormImpl;
import modules.regman.wrap.SubPostWrapper;

public class IndividualSpecialFoodSubPostWrapper extends SubPostWrapper<TeamSubPostWrapper> {

	private static final long serialVersionUID = -8690056454219508714L;

	public enum IndividualSpecialFoodFields {
		PersonName,
		Allergy
	}

	public IndividualSpecialFoodSubPostWrapper(Post post) {
		super(post);
	}

	@Override
	public TeamSubPostWrapper getParent() {
		// Builds a new parent wrapper on each call from the stored parent post, so no parent state
		// is cached here.
		return new TeamSubPostWrapper(getParentPost());
	}

	@Override
	public IndividualSpecialFoodFormImpl getForm() {
		return (IndividualSpecialFoodFormImpl) super.getForm();
	}

	@Override
	public Name getName() {
		// Returns a fixed translated name that does not depend on the post's values.
		return new NameImpl("name", common.T.T("Nåt bättre"));
	}

	@Override
	protected void doSetStatus(Revision.Status status, PostRevision revision) {
	}

	public Setting getPersonName() {
		return post.getValue(IndividualSpecialFoodFields.PersonName);
	}

	public Setting getAllergy() {
		return post.getValue(IndividualSpecialFoodFields.Allergy);
	}
	public MealAlternative getMealAlternative() {
		return (MealAlternative) getEntity(PostImpl.RelationTypes.MealAlternative);
	}

	public void setMealAlternative(MealAlternative alt) {
		relateEntityPost(alt, PostImpl.RelationTypes.MealAlternative);
	}

	@Override
	protected Team doManifest() {
		// The manifested entity is the parent's team and may be null when the parent has no team.
		Team team = getParent().getTeam();
		return team;
	}

	@Override
	public void removeManifestation() {
		getParent().getTeam();
	}

	@Override
	public void updateManifestation() {
		doManifest();
	}

	/**
	 * Both setters write through the same Setting objects that the getters return.
	 */
	public void setPersonName(String personName) {
		getPersonName().set(personName);
	}

	public void setAllergy(String allergy) {
		getAllergy().set(allergy);
	}


}
