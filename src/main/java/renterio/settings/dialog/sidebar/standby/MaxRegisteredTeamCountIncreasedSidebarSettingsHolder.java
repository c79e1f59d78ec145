/*
 * Under the Registered strategy, asks for confirmation when a raised team limit lets teams leave
 * the standby list. catchChanged() compares the edited limit with the original one and measures
 * the room between the ready teams and the new limit. It stores how many standby teams fill that
 * room, and getBullet() shows that number.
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

@SidebarSettingsHolder.SidebarTitle("Max antal lag har ökats")
@SidebarSettingsHolder.SidebarType(SidebarSettingsHolder.SidebarTypes.information)
@SidebarSettingsHolder.SidebarLink(CategoriesSettingsHolder.class)
@TemplateSidebarSettingsHolder.SidebarConfirm
public class MaxRegisteredTeamCountIncreasedSidebarSettingsHolder extends AbstractTeamcountSidebarSettingsHolder {
	/**
	 * Filled by catchChanged() for each caught category and read by getBullet().
	 */
	private Map<Category, Integer> approveCounts = new HashMap<>();

	public MaxRegisteredTeamCountIncreasedSidebarSettingsHolder(SuperModel supermodel) {
		super(supermodel, RegClubForm.TeamCountStrategy.Registered); 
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
			
			// Only increases count here. A raise to 0 means unlimited and compares as
			// Integer.MAX_VALUE.
			if (limit > originalLimit) {
				int totalTeamCount = supermodel.getForm().getTeamCount(template.category, false);
				supermodel.getForm().getTeamCount(template.category, true);
				int standbyTeamCount = supermodel.getForm().getStandbyTeamCount(template.category);
				// Ready teams are all teams minus those on standby.
				int readyTeamCount = totalTeamCount - standbyTeamCount;
				if (readyTeamCount < limit && standbyTeamCount > 0) {
					// Example: new limit 20, 22 teams in total, 5 on standby, so 17 are ready and
					// min(3, 5) = 3 leave standby. With an unlimited limit, all 5 leave.
					int approveCount = Math.min(limit - readyTeamCount, standbyTeamCount);
					if (approveCount > 0) {
						approveCounts.put(template.category, approveCount);
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	public String getMessage(Collection<CategoriesModel.CategoryModelTemplate> caughtTemplates) {
		return common.T.T("Du har ökat max antal lag och det finns lag redo i reservlistorna. Det innebär att lagen kommer plockas ur reservlistan och ligga redo för godkännande. I de här klasserna kommer lag tas ur "+
				" reservlistan:");
	}

	@Override
	public String getBullet(CategoriesModel.CategoryModelTemplate template) {
		// Y is the number of teams stored for this category by catchChanged().
		return common.T.T("X: +Y lag tas ur reservlistan", template.name, approveCounts.get(template.category));
	}

}
