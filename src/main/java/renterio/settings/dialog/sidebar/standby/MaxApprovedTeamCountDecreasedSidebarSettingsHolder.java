/*
 * Informs the user when a category's team limit is lowered below the number of teams it already
 * has, under the Approved team count strategy. catchChanged() compares each edited limit with the
 * original template's limit, records the team count of each caught category, and getBullet() later
 * reads that record.
 */
package renterio.settings.dialog.sidebar.standby;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import modules.cup.iface.Category;
import modules.regman.iface.RegClubForm;

import renterio.settings.dialog.holders.regman.CategoriesSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.CategoriesModel;
import renterio.settings.dialog.sidebar.SidebarSettingsHolder;
import renterio.settings.dialog.sidebar.TemplateSidebarSettingsHolder;

@SidebarSettingsHolder.SidebarTitle("Max antal lag har minskats")
@SidebarSettingsHolder.SidebarType(SidebarSettingsHolder.SidebarTypes.information)
@SidebarSettingsHolder.SidebarLink(CategoriesSettingsHolder.class)
public class MaxApprovedTeamCountDecreasedSidebarSettingsHolder extends AbstractTeamcountSidebarSettingsHolder {
	/**
	 * Filled by catchChanged() only for caught categories. getBullet() reads it, so it relies on
	 * catchChanged() having caught that same category first.
	 */
	private Map<Category, Integer> teamCounts = new HashMap<>();
	
	public MaxApprovedTeamCountDecreasedSidebarSettingsHolder(SuperModel supermodel) {
		super(supermodel, RegClubForm.TeamCountStrategy.Approved); 
	}

	@Override
	@TemplateSidebarSettingsHolder.SidebarFields("teamLimit")
	@TemplateSidebarSettingsHolder.SidebarAsync
	public boolean catchChanged(CategoriesModel.CategoryModelTemplate template, boolean isCaught) {
		// Templates without a category are never caught.
		if (template.category != null) {
			CategoriesModel.CategoryModelTemplate original = findOriginalTemplate(template);
			
			// A limit of 0 means no limit
			int originalLimit = original.teamLimit;
			// Mapping 0 to Integer.MAX_VALUE keeps the comparison correct: 0 to 10 counts as a
			// decrease, and 10 to 0 does not.
			if (originalLimit == 0) {
				originalLimit = Integer.MAX_VALUE;
			}
			
			int limit = template.teamLimit;
			if (limit == 0) {
				limit = Integer.MAX_VALUE;
			}
			
			if (limit < originalLimit) {
				// Example: the limit goes from 20 to 12 and the count is 15. The category is
				// caught, 15 is stored, and the bullet reads "name: 15/12 lag".
				int teamCount = supermodel.getForm().getTeamCount(original.category, true);
				if (teamCount > limit) {
					teamCounts.put(template.category, teamCount);
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public String getMessage(Collection<CategoriesModel.CategoryModelTemplate> caughtTemplates) {
		return common.T.T("Du har minskat max antal lag trots att där redan finns fler godkända lag. Det innebär att det i dessa klasser kommer finnas fler godkända lag än antalet platser." +
				"Du kan korrigera detta manuellt i anmälningsgränssnittet. Klasserna det gäller är:");
	}

	@Override
	public String getBullet(CategoriesModel.CategoryModelTemplate template) {
		// teamLimit is never 0 here, because a new limit of 0 becomes Integer.MAX_VALUE and can
		// never be a decrease.
		return String.format("%s: %d/%d lag", template.name, teamCounts.get(template.category), template.teamLimit);
	}

}
