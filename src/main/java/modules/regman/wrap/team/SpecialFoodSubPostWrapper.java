/*
 * Wraps a team's special-food sub-post and reads and writes its persons, food and description
 * values through the post's settings. The food is stored as the enum's text and read back with
 * other as the fallback. Only the other choice uses the free-text description, in matching, naming
 * and setting alike. It creates no entity of its own and manifests as the parent team.
 */
package modules.regman.wrap.team;

import common.T;
import common.Tuple;
import common.Util;
import common.name.Name;
import common.name.NameImpl;

import modules.common.iface.Language;
import modules.common.iface.Setting;
import modules.common.impl.TextImpl;
import modules.cup.iface.Team;
import modules.regman.iface.Post;
import modules.regman.iface.PostRevision;
import modules.regman.iface.Revision;
import modules.regman.impl.forms.team.SpecialFoodFormImpl;
import modules.regman.impl.forms.team.SpecialFoodFormImpl.SpecialFoods;
import modules.regman.wrap.SubPostWrapper;

public class SpecialFoodSubPostWrapper extends SubPostWrapper<TeamSubPostWrapper> {

	private static final long serialVersionUID = 5634260283928530445L;
	public enum SpecialFoodFields {Persons, Food, Description}
	
	public SpecialFoodSubPostWrapper(Post post) {
		super(post);
	}
	
	/**
	 * A non-other tuple matches on the food alone and ignores its second element. An other tuple
	 * also needs the stored description to equal the given text exactly.
	 */
	public boolean matches(Tuple<SpecialFoods, String> tuple){
		if(tuple.getFirst() == SpecialFoods.other){
			return getFood() == SpecialFoods.other && getDescription().get().equals(tuple.getSecond());
		}
		return getFood() == tuple.getFirst();
	}
	
	@Override
	public TeamSubPostWrapper getParent(){
		return new TeamSubPostWrapper(getParentPost());
	}

	@Override
	public SpecialFoodFormImpl getForm(){
		return (SpecialFoodFormImpl) super.getForm();
	}
	
	@Override
	public Name getName() {
		return new NameImpl("name", T.T("Nåt bättre"));
	}

	@Override protected void doSetStatus(Revision.Status status, PostRevision revision) {}
	
	public Setting getPersons(){
		return post.getValue(SpecialFoodFields.Persons);
	}

	public Setting getDescription(){
		return post.getValue(SpecialFoodFields.Description);
	}
	
	public SpecialFoods getFood(){
		// Stored text that names no SpecialFoods constant is read as other, so the food-name
		// methods then show the description.
		return Util.toEnum(post.getValue(SpecialFoodFields.Food).get(), SpecialFoods.other);
	}
	
	public String getFoodName() {
		SpecialFoods food = getFood();
		if (food == SpecialFoods.other){
			return getDescription().get();
		}
		return food.toString();
	}

	public String getFoodName(Language lang) {
		SpecialFoods food = getFood();
		if (food == SpecialFoods.other) {
			return getDescription().get();
		}
		// A listed food is looked up as localized text under a key made of SpecialFood- followed
		// by the constant's text.
		return TextImpl.getStatic("SpecialFood-" + food).get(lang);
	}

	/**
	 * The description is written only for other, so switching to a listed food leaves any earlier
	 * description stored.
	 */
	public void setSpecialFood(Tuple<SpecialFoods, String> tuple){
		post.getValue(SpecialFoodFields.Food).set(tuple.getFirst()+"");
		if (tuple.getFirst() == SpecialFoods.other){
			post.getValue(SpecialFoodFields.Description).set(tuple.getSecond());
		}
	}
	
	
	@Override protected Team doManifest() {
		Team myTeam = getParent().getTeam();
		return myTeam;
	}

	@Override public void removeManifestation() {
		getParent().getTeam();
	}
	
	@Override public void updateManifestation(){
		doManifest();
	}
}
