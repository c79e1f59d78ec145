/*
 * Warns when the match or pause length of a rule template changes for a category that already has
 * scheduled matches in the current edition and sub-cup. It also asks whether the schedule should
 * be recalculated, with the answer bound to shouldRecalculateSchedule. catchChanged runs
 * asynchronously for the two length fields. It consults a list of scheduled category ids that is
 * fetched once from the matches table and then cached. The message heads a list of the parent
 * templates' names.
 */
package renterio.settings.dialog.sidebar;

import db.DataSet;
import db.Query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;

import renterio.settings.dialog.annotations.SidebarBooleanQuestion;
import renterio.settings.dialog.holders.rules.MatchLengthSettingsHolder;
import renterio.settings.dialog.models.RuleTemplateModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.CategoriesModel;

@SidebarSettingsHolder.SidebarTitle(value="Längden på matcher har ändrats")
@SidebarSettingsHolder.SidebarType(value= SidebarSettingsHolder.SidebarTypes.warning)
@SidebarSettingsHolder.SidebarLink(value= MatchLengthSettingsHolder.class)
@SidebarBooleanQuestion(bindTo = "shouldRecalculateSchedule", defaultValue = true, question = "Vill du räkna om spelschemat enligt de nya inställningarna?")
public class MatchPauseLengthSidebarSettingsHolder extends TemplateSidebarSettingsHolder<RuleTemplateModel.RuleTemplateTemplate, RuleTemplateModel>{
    private static final Query query_scheduledMatchesInCategory = new Query(MatchPauseLengthSidebarSettingsHolder.class, 0,
            "SELECT count(*) FROM cash.matches WHERE starttime>0 AND arenaid>0 " +
            "\tAND categoryId=%d AND editionId=%d AND subCupId=%d");

    /**
     * A match counts as scheduled when both its start time and its arena id are above zero.
     * DISTINCT returns each such category id once.
     */
    private static final Query query_scheduledMatchesCategories = new Query(MatchPauseLengthSidebarSettingsHolder.class, 1,
            "SELECT DISTINCT categoryId FROM cash.matches WHERE starttime>0 AND arenaid>0 " +
            "\tAND editionId=%d AND subCupId=%d");

    private Edition edition;
    private SubCup subcup;
    private RuleTemplateModel model;
    /**
     * Null until first use. Once filled it is not refreshed, so the holder keeps using the
     * category ids found at that moment.
     */
    private List<Integer> scheduledCategoryIds;

    /**
     * synchronized so concurrent asynchronous checks run the query only once and never read a list
     * that is still being filled.
     */
    private synchronized List<Integer> getScheduledCategories(Edition edition, SubCup subcup){
        if (scheduledCategoryIds == null) {
            scheduledCategoryIds = new ArrayList<>();
            DataSet ds = query_scheduledMatchesCategories.runQuery(edition, subcup);
            while (ds.next())
                scheduledCategoryIds.add(ds.getInt("categoryId"));
        }
        return scheduledCategoryIds;
    }

    public MatchPauseLengthSidebarSettingsHolder(SuperModel supermodel){
        super(supermodel.ruleTemplateModel());
        model = supermodel.ruleTemplateModel();
        edition = supermodel.getEdition();
        subcup = supermodel.getSubCup();
    }

    @SidebarAsync
    @SidebarFields({"matchLength", "pauseLength"})
    @Override
    public boolean catchChanged(RuleTemplateModel.RuleTemplateTemplate template, boolean isCaught){
        if (template.ruleTemplate != null){
            // A template that is already caught stays caught without consulting the list.
            if (isCaught)
                return true;

            // Example: with cached ids [3, 7], a change to a template whose parent category has id
            // 7 is caught, and one with id 5 is not.
            return getScheduledCategories(edition, subcup).contains(template.parentTemplate.category.getId());
        }else
            return false;
    }

    @Override
    public String getMessage(Collection<RuleTemplateModel.RuleTemplateTemplate> caughtTemplates){
        return common.T.T("Du har ändrat matchlängden för följande klasser:");
    }

    @Override
    public String getBullet(RuleTemplateModel.RuleTemplateTemplate template){
        return template.parentTemplate.name;
    }


}
