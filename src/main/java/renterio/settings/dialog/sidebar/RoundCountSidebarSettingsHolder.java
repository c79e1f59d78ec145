/*
 * Warns whenever roundCount or vscount changes on a category's rule template, with no condition
 * other than the rule template existing. The bound shouldUpdateConferenceMatches question, which
 * defaults to true, asks whether existing matches should be regenerated. getBullet names each
 * affected category.
 */
package renterio.settings.dialog.sidebar;

import common.T;

import java.util.Collection;

import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;

import renterio.settings.dialog.annotations.SidebarBooleanQuestion;
import renterio.settings.dialog.holders.rules.MatchesSettingsHolder;
import renterio.settings.dialog.models.RuleTemplateModel;
import renterio.settings.dialog.models.RuleTemplateModel.RuleTemplateTemplate;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.CategoriesModel.CategoryModelTemplate;

@SidebarSettingsHolder.SidebarTitle("Generera om matcher")
@SidebarSettingsHolder.SidebarType(SidebarSettingsHolder.SidebarTypes.warning)
@SidebarSettingsHolder.SidebarLink(MatchesSettingsHolder.class)
@SidebarBooleanQuestion(bindTo = "shouldUpdateConferenceMatches", defaultValue=true, question="Vill du generera om alla matcher som redan finns så att antalet rundor och matcher stämmer?")
public class RoundCountSidebarSettingsHolder extends TemplateSidebarSettingsHolder<RuleTemplateTemplate, RuleTemplateModel>{

	private Edition edition;
	private SubCup subcup;
	private RuleTemplateModel model;
	
	public RoundCountSidebarSettingsHolder(SuperModel supermodel) {
		super(supermodel.ruleTemplateModel());
		this.model = supermodel.ruleTemplateModel();
		this.edition = supermodel.getEdition();
		this.subcup = supermodel.getSubCup();
	}

	@Override @SidebarFields({"roundCount", "vscount"})
	public boolean catchChanged(RuleTemplateTemplate template, boolean isCaught) {
		// Only templates without a rule template are ignored. Unlike the result-order check, no
		// database state is consulted, so every other edit to these fields is caught.
		if (template.ruleTemplate == null) return false;
		return true;
	}

	@Override
	public String getMessage(Collection<RuleTemplateTemplate> caughtTemplates) {
		return T.T("Du har ändrat inställningar för dessa klasser:");
	}

	@Override
	public String getBullet(RuleTemplateTemplate template) {
		return template.parentTemplate.name;
	}

}
