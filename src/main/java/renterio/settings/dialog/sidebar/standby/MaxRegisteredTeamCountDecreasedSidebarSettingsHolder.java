/*
 * Under the Registered strategy, warns and asks for confirmation when a team limit is lowered
 * below the number of teams outside the standby list. Approved teams are kept even above the
 * limit. catchChanged() splits the overflow into kept approved teams and teams moved to standby,
 * storing both per category for getBullet().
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
@TemplateSidebarSettingsHolder.SidebarConfirm
public class MaxRegisteredTeamCountDecreasedSidebarSettingsHolder extends AbstractTeamcountSidebarSettingsHolder{
	/**
	 * Both maps are keyed by category and filled together in catchChanged(). getBullet() unboxes
	 * both, so it expects a caught template.
	 */
	private Map<Category, Integer> toStandbyCounts = new HashMap<>();
	private Map<Category, Integer> keptApprovedCounts = new HashMap<>();

	public MaxRegisteredTeamCountDecreasedSidebarSettingsHolder(SuperModel supermodel) {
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
			
			// Only a decrease is handled, so limit is a finite number from here on.
			if (limit < originalLimit) {
				int totalTeamCount = supermodel.getForm().getTeamCount(template.category, false);
				int approvedTeamCount = supermodel.getForm().getTeamCount(template.category, true);
				int standbyTeamCount = supermodel.getForm().getStandbyTeamCount(template.category);
				// Teams that are not on the standby list.
				int readyTeamCount = totalTeamCount - standbyTeamCount;
				
				if (readyTeamCount > limit) {
					// Approved teams above the new limit stay, and they shrink what must move.
					// Example: limit 10, 18 teams in total with 2 on standby, so 16 are ready.
					// With 12 approved, 2 are kept and 16-10-2 = 4 move to standby.
					int keptApprovedCount = Math.max(0, approvedTeamCount - limit);
					// In the same example with only 5 approved, none are kept and 6 move to
					// standby.
					int toStandbyCount = readyTeamCount - limit - keptApprovedCount;
					toStandbyCounts.put(template.category, toStandbyCount);
					keptApprovedCounts.put(template.category, keptApprovedCount);
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public String getMessage(Collection<CategoriesModel.CategoryModelTemplate> caughtTemplates) {
		return common.T.T("Du har minskat max antal lag och det finns klasser där antalet anmälda lag är fler än det nya max-antalet. " +
				"Inga godkända lag kommer att flyttas till reservlistan, däremot kommer så många av de inte godkända lagen som möjligt flyttas till respektiva reservlista. " +
				"Följande klasser är påverkade:");
	}

	@Override
	public String getBullet(CategoriesModel.CategoryModelTemplate template) {
		int keptApproveCount = keptApprovedCounts.get(template.category);
		int toStandbyCount = toStandbyCounts.get(template.category);
		// Y is the new limit plus the kept approved teams, that is the approved total (12/10 in
		// the example), followed by the teams sent to standby.
		if (keptApproveCount > 0) {
			return common.T.T("X: Y/Z godkända lag, +W reservlag", template.name, template.teamLimit + keptApproveCount, template.teamLimit, toStandbyCount);
		} else {
			return common.T.T("X: Y lag flyttas till reservlista", template.name, toStandbyCount);
		}
	}
}
