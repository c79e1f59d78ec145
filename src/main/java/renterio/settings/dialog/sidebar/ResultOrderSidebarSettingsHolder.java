/*
 * Warns when the result order of a category's rule template changes after that category already
 * has finished matches in the current edition and subcup. catchChanged counts those matches with a
 * database query, and getBullet returns the category name. The class-level boolean question binds
 * the user's recalculation choice to shouldRecalculateTables, which defaults to true.
 */
package renterio.settings.dialog.sidebar;

import common.T;

import db.Query;

import java.util.Collection;

import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;

import renterio.settings.dialog.annotations.SidebarBooleanQuestion;
import renterio.settings.dialog.holders.rules.ResultOrderSettingsHolder;
import renterio.settings.dialog.models.RuleTemplateModel;
import renterio.settings.dialog.models.RuleTemplateModel.RuleTemplateTemplate;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.CategoriesModel.CategoryModelTemplate;

@SidebarSettingsHolder.SidebarTitle("Resultatsortering")
@SidebarSettingsHolder.SidebarType(SidebarSettingsHolder.SidebarTypes.warning)
@SidebarSettingsHolder.SidebarLink(ResultOrderSettingsHolder.class)
@SidebarBooleanQuestion(bindTo = "shouldRecalculateTables", defaultValue=true, question="Vill du att resultattabellerna ska räknas om?")
public class ResultOrderSidebarSettingsHolder extends TemplateSidebarSettingsHolder<RuleTemplateTemplate, RuleTemplateModel>{

	/**
	 * Counts matches whose finished value is above zero. The three %d placeholders take category,
	 * edition and subcup in that order, which matches the argument order in catchChanged.
	 */
	private static final Query query_finishedMatchesInCategory = new Query(ResultOrderSidebarSettingsHolder.class, 0, "SELECT count(*) FROM cash.matches WHERE finished>0" +
			" 	AND categoryId=%d AND editionId=%d AND subCupId=%d");
	
	private Edition edition;
	private SubCup subcup;
	private RuleTemplateModel model;
	
	public ResultOrderSidebarSettingsHolder(SuperModel supermodel) {
		super(supermodel.ruleTemplateModel());
		this.model = supermodel.ruleTemplateModel();
		this.edition = supermodel.getEdition();
		this.subcup = supermodel.getSubCup();
	}

	@Override @SidebarAsync @SidebarFields("resultOrder")
	public boolean catchChanged(RuleTemplateTemplate template, boolean isCaught) {
		if (template.ruleTemplate == null) return false;
		// A template that is already caught skips the query.
		if (isCaught) return true;
		int finishedMatchesInCategory = query_finishedMatchesInCategory.getIntValue(template.parentTemplate.category, edition, subcup);
		// For example, three finished matches give a count of 3 and a catch, while zero leaves the
		// template uncaught.
		return finishedMatchesInCategory > 0;
	}

	@Override
	public String getMessage(Collection<RuleTemplateTemplate> caughtTemplates) {
		return T.T("Du har ändrat resultatsorteringen för följande klasser där det redan finns resultat:");
	}

	@Override
	public String getBullet(RuleTemplateTemplate template) {
		return template.parentTemplate.name;
	}

}
