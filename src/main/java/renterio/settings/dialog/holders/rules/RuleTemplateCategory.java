/*
 * Holds a local category together with its tabu arenas. A null category gets empty lists;
 * otherwise both lists come from separate calls on a CategoryArenaWrapper built from the
 * category's edition and subcup.
 */
package renterio.settings.dialog.holders.rules;

import java.util.ArrayList;
import java.util.List;

import modules.cup.iface.LocalCategory;
import modules.schedule.iface.Arena;
import modules.schedule.impl.CategoryArenaWrapper;

public class RuleTemplateCategory {
	public LocalCategory category;
	private List<Arena> _tabuArenas;
	public List<Arena> tabuArenas;

	public RuleTemplateCategory(final LocalCategory category) {
		this.category = category;
		if (category == null) {
			tabuArenas = new ArrayList<Arena>();
			_tabuArenas = new ArrayList<Arena>();
		} else {
			// getCategoryTabuArenas is called twice, so the public and private fields receive
			// results from separate calls.
			CategoryArenaWrapper caw = new CategoryArenaWrapper(category, category.getEdition(), category.getSubCup());
			tabuArenas = caw.getCategoryTabuArenas();
			_tabuArenas = caw.getCategoryTabuArenas();
		}
	}
}
