/*
 * Warns when the point values for win, loss, tie, small win or small loss change while finished
 * matches exist for the current edition and subcup. The notice carries a question, default yes,
 * bound to shouldUpdateFinishedMatches. Flagged templates are listed by their parent template's
 * name.
 */
package renterio.settings.dialog.sidebar;

import common.T;

import java.util.Collection;

import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.cup.impl.MatchImpl;

import renterio.settings.dialog.annotations.SidebarBooleanQuestion;
import renterio.settings.dialog.holders.rules.MatchesSettingsHolder;
import renterio.settings.dialog.models.RuleTemplateModel;
import renterio.settings.dialog.models.RuleTemplateModel.RuleTemplateTemplate;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.CategoriesModel;

@SidebarSettingsHolder.SidebarTitle("Antal rundor")
@SidebarSettingsHolder.SidebarType(SidebarSettingsHolder.SidebarTypes.warning)
@SidebarSettingsHolder.SidebarLink(MatchesSettingsHolder.class)
@SidebarBooleanQuestion(
        question = "Vill du räkna om de utdelade poängen för alla färdigspelade matcher?",
        defaultValue = true,
        bindTo = "shouldUpdateFinishedMatches")
public class PointsSidebarSettingsHolder
        extends TemplateSidebarSettingsHolder<RuleTemplateTemplate, RuleTemplateModel> {

    /**
     * Captured once in the constructor, so later edition or subcup changes in the SuperModel are
     * not seen here.
     */
    private Edition           edition;
    private SubCup            subcup;
    private RuleTemplateModel model;

    public PointsSidebarSettingsHolder(SuperModel supermodel) {
        super(supermodel.ruleTemplateModel());
        this.model = supermodel.ruleTemplateModel();
        this.edition = supermodel.getEdition();
        this.subcup = supermodel.getSubCup();
    }

    @Override
    @SidebarAsync
    @SidebarFields({ "pointsWin", "pointsLoss", "pointsTie", "pointsSmallWin", "pointsSmallLoss" })
    public boolean catchChanged(RuleTemplateTemplate template, boolean isCaught) {
        // Templates without a ruleTemplate are never flagged.
        if (template.ruleTemplate != null) {
            // If the template is already caught, it stays caught without querying finished matches
            // again; otherwise it is flagged only when that query returns a non-empty result.
            return isCaught ? true : !MatchImpl.getFinishedMatches(edition, subcup)
                    .isEmpty();
        } else {
            return false;
        }
    }

    @Override
    public String getMessage(Collection<RuleTemplateTemplate> templates) {
        return T.T("Du har ändrat poänginställningarna för dessa klasser:");
    }

    @Override
    public String getBullet(RuleTemplateTemplate template) {
        // Bullet uses the parent template's name; parentTemplate is assumed non-null.
        return template.parentTemplate.name;
    }

}
