/*
 * A team sub form holding aggregate special food rows, each wrapped as a special food post. It
 * defines the fixed set of food types with translated display names, and it lists the types this
 * form offers by parsing the form's FoodType elements.
 */
package modules.regman.impl.forms.team;

import db.DataSet;

import java.util.List;

import modules.common.EntityTable;
import modules.regman.iface.Form;
import modules.regman.iface.Post;
import modules.regman.impl.forms.SubFormImpl;
import modules.regman.impl.list.FormEnumList;
import modules.regman.wrap.team.SpecialFoodSubPostWrapper;

import org.w3c.dom.Element;

@EntityTable("regman.forms")
public class SpecialFoodFormImpl extends SubFormImpl<SpecialFoodSubPostWrapper, TeamSubFormImpl> {

	private static final long serialVersionUID = 6993240304742341039L;

	/**
	 * Constant names double as the identifiers matched against FoodType name attributes.
	 * IndividualSpecialFoodFormImpl treats other as free-text allergy on the standard meal and
	 * uses each remaining type's display name to name a new meal alternative.
	 */
	public static enum SpecialFoods {

		vegetarian(common.T.T("Vegetarian")),
		nopork(common.T.T("Inget fl\u00e4sk")),
		laktos(common.T.T("Laktosintolerant")),
		milkprotein(common.T.T("Ej mj\u00f6lkprotein")),
		seafood(common.T.T("Inga skaldjur")),
		nuts(common.T.T("Ej n\u00f6tter")),
		gluten(common.T.T("Glutenallergiker")),
		halal(common.T.T("Halal")),
		other(common.T.T("Annat"));

		private String administrationName;

		private SpecialFoods(String administrationName) {
			this.administrationName = administrationName;
		}

		public String administrationName() {
			return administrationName;
		}

	}

	public SpecialFoodFormImpl(DataSet rs) {
		super(rs);
	}

	@Override
	public SpecialFoodSubPostWrapper wrap(Post post) {
		return new SpecialFoodSubPostWrapper(post);
	}

	public List<SpecialFoodFormImpl.SpecialFoods> getAvailableFoods() {
		return new FormEnumList<SpecialFoodFormImpl.SpecialFoods>(this, "FoodType") {
			@Override
			protected SpecialFoods parse(Form form, Element element) {
				// Enum.valueOf is case-sensitive, so a name attribute not spelled exactly like a
				// constant throws IllegalArgumentException.
				return SpecialFoodFormImpl.SpecialFoods.valueOf(element.getAttribute("name"));
			}
		};
	}

}
