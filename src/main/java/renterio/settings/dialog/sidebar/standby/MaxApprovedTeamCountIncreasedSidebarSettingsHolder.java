/*
 * When a category's team limit is raised under the Approved strategy, offers to approve waiting
 * teams, up to the new limit. catchChanged() works out how many teams can fill the freed places
 * per category and stores that number for getBullet(). The class-level boolean question binds
 * "shouldUpdateApprovedTeams" and defaults to true.
 */
package renterio.settings.dialog.sidebar.standby;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import modules.cup.iface.Category;
import modules.regman.iface.RegClubForm;

import renterio.settings.dialog.annotations.SidebarBooleanQuestion;
import renterio.settings.dialog.holders.regman.CategoriesSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.CategoriesModel;
import renterio.settings.dialog.sidebar.SidebarSettingsHolder;
import renterio.settings.dialog.sidebar.TemplateSidebarSettingsHolder;

@SidebarSettingsHolder.SidebarTitle("Max antal lag har ökats")
@SidebarSettingsHolder.SidebarType(SidebarSettingsHolder.SidebarTypes.warning)
@SidebarSettingsHolder.SidebarLink(CategoriesSettingsHolder.class)
@SidebarBooleanQuestion(
	bindTo = "shouldUpdateApprovedTeams",
	question = "Godkänn lagen automatiskt",
	defaultValue = true
)
public class MaxApprovedTeamCountIncreasedSidebarSettingsHolder extends AbstractTeamcountSidebarSettingsHolder {
	/**
	 * The number of teams to approve, keyed by category. It is written by catchChanged() and read
	 * by getBullet().
	 */
	private Map<Category, Integer> approveCounts = new HashMap<>();

	public MaxApprovedTeamCountIncreasedSidebarSettingsHolder(SuperModel model) {
		super(model, RegClubForm.TeamCountStrategy.Approved);
	}

	@Override
	@TemplateSidebarSettingsHolder.SidebarFields("teamLimit")
	@TemplateSidebarSettingsHolder.SidebarAsync
	public boolean catchChanged(CategoriesModel.CategoryModelTemplate template, boolean isCaught) {
		if (template.category != null) {
			CategoriesModel.CategoryModelTemplate original = findOriginalTemplate(template);
			
			// A limit of 0 means no limit
			int originalLimit = original.teamLimit;
			if (originalLimit == 0) {
				originalLimit = Integer.MAX_VALUE;
			}
			
			int limit = template.teamLimit;
			if (limit == 0) {
				limit = Integer.MAX_VALUE;
			}
			
			// Only increases count here, including a raise to 0, which means unlimited and so
			// compares as Integer.MAX_VALUE.
			if (limit > originalLimit) {
				int approvedCount = supermodel.getForm().getTeamCount(template.category, true);
				// Teams counted with the false flag but not with the true flag are the ones that
				// could still be approved.
				int extraCount = supermodel.getForm().getTeamCount(template.category, false) - approvedCount;
				if (approvedCount < limit && extraCount > 0) {
					// Example: 10 teams counted with true, 16 with false, and a new limit of 14.
					// Then extraCount is 6 and min(6, 14-10) stores 4. With an unlimited limit,
					// all 6 are stored, and MAX_VALUE minus a non-negative count cannot overflow.
					approveCounts.put(template.category, Math.min(extraCount, limit - approvedCount));
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public String getMessage(Collection<CategoriesModel.CategoryModelTemplate> caughtTemplates) {
		return common.T.T("Du har ökat max antal lag och det finns lag som kan godkännas för att fylla klassen. Lagen kommer hämtas i ordning från reservlistan som finns för klassen. " +
				"Följande klasser har lag som kan godkännas automatiskt:");
	}

	@Override
	public String getBullet(CategoriesModel.CategoryModelTemplate template) {
		// Y is the count stored for this category by catchChanged().
		return common.T.T("X: +Y lag kommer godkännas ", template.name, approveCounts.get(template.category));
	}

}
