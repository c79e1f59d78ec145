/*
 * Blocks removing referee positions from a category's rule template while referees are still
 * assigned to them. catchChanged is called for changes to the refereePositions field. It compares
 * the edited template with its original from the model and reports a catch when a removed position
 * still has assigned referees in the current edition and subcup. getMessage returns the shared
 * error text, and getBullet lists the offending positions for each category by their descriptions.
 */
package renterio.settings.dialog.sidebar;

import common.T;
import common.Util;
import common.Util.Converter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.referee.iface.Referee.RefereePositions;
import modules.referee.impl.RefereeImpl;

import renterio.settings.dialog.holders.regman.referee.RefereePositionsSettingsHolder;
import renterio.settings.dialog.models.RuleTemplateModel;
import renterio.settings.dialog.models.RuleTemplateModel.RuleTemplateTemplate;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.CategoriesModel.CategoryModelTemplate;

@SidebarSettingsHolder.SidebarTitle("Domarpositioner")
@SidebarSettingsHolder.SidebarType(SidebarSettingsHolder.SidebarTypes.error)
@SidebarSettingsHolder.SidebarLink(RefereePositionsSettingsHolder.class)
@TemplateSidebarSettingsHolder.SidebarBlock
public class RefereePositionsSidebarSettingsHolder extends TemplateSidebarSettingsHolder<RuleTemplateTemplate, RuleTemplateModel>{

	private Edition edition;
	private SubCup subcup;
	private RuleTemplateModel model;
	private SuperModel supermodel;
	
	public RefereePositionsSidebarSettingsHolder(SuperModel supermodel) {
		super(supermodel.ruleTemplateModel());
		this.supermodel = supermodel;
		this.model = supermodel.ruleTemplateModel();
		this.edition = supermodel.getEdition();
		this.subcup = supermodel.getSubCup();
	}

	@Override @SidebarAsync @SidebarFields("refereePositions")
	public boolean catchChanged(RuleTemplateTemplate template, boolean isCaught) {
		// A template without a rule template is not caught.
		if (template.ruleTemplate == null) return false;
		// A template that is already caught stays caught, so the referee lookups are not repeated.
		if (isCaught) return true;
		if (template.parentTemplate.category == null) return false; //This is a new category!
		return !this.getPositions(template).isEmpty();
	}

	/**
	 * Returns the positions that are in the original template but not in the edited one and that
	 * still have referees assigned. For example, if the original has [A, B, C] and the edited
	 * template has [A], the removed positions are [B, C]. If only C has assigned referees, the
	 * result is [C].
	 */
	private List<RefereePositions> getPositions(RuleTemplateTemplate template) {
		RuleTemplateTemplate original = model.findOriginalTemplate(template);
		List<RefereePositions> badPositions = new ArrayList<>();
		
		List<RefereePositions> originalPositions = new ArrayList<>(original.refereePositions);
		// removeAll drops every occurrence of each position that is still present, so only removed
		// positions remain in the copy.
		originalPositions.removeAll(template.refereePositions);
		
		for (RefereePositions position : originalPositions) {
			if(!RefereeImpl.getAssignedReferees(supermodel.getEdition(), supermodel.getSubCup(), template.parentTemplate.category, position).isEmpty()){
				badPositions.add(position);
			}
		}
		return badPositions;
	}

	@Override
	public String getMessage(Collection<RuleTemplateTemplate> caughtTemplates) {
		return T.T("Du får inte ta bort domarpositioner som används i tillsättningen. Rensa först tillsättningen för att fortsätta. Detta gäller följande klasser och domarpositioner:");
	}

	@Override
	public String getBullet(RuleTemplateTemplate template) {
		// This recomputes the offending positions, so the referee lookups run again for each
		// bullet.
		List<RefereePositions> positions = getPositions(template);

		List<String> names = Util.convertList(positions, new Converter<RefereePositions, String>() {
			@Override
			public String convert(RefereePositions s) {
				return s.description();
			}
		});

		
		// The category name comes first, followed by the position descriptions passed to Util.join
		// with ", " and the translated " och " string.
		return template.parentTemplate.name+": "+Util.join(names, ", ", T.T(" och "));
	}

}
