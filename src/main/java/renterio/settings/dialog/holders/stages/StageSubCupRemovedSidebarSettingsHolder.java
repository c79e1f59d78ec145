/*
 * Blocks removal of a stage that still has divisions in other sub-cups of the same edition.
 * catchRemoved counts those divisions per removed stage, stores positive counts for getBullet, and
 * catches the template unless HierarchyGuard.isGod() returns true. When that check returns true,
 * the same counts are gathered but the removal is not blocked. Added templates are never caught.
 */
package renterio.settings.dialog.holders.stages;

import static common.T.T;

import common.Util;
import common.privileges.HierarchyGuard;

import db.Query;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import modules.cup.iface.Edition;
import modules.cup.iface.Stage;
import modules.cup.iface.SubCup;

import renterio.settings.dialog.models.StagesModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.sidebar.SidebarSettingsHolder;
import renterio.settings.dialog.sidebar.TemplateSidebarSettingsHolder;

@SidebarSettingsHolder.SidebarTitle("Stadier")
@SidebarSettingsHolder.SidebarType(SidebarSettingsHolder.SidebarTypes.error)
@SidebarSettingsHolder.SidebarLink(StageTemplateSettingsHolder.class)
@TemplateSidebarSettingsHolder.SidebarBlock
public class StageSubCupRemovedSidebarSettingsHolder extends TemplateSidebarSettingsHolder<StagesModel.StageModelTemplate, StagesModel> {

	/**
	 * The third condition excludes the current sub-cup, so only divisions elsewhere are counted.
	 * The placeholders take the stage, the edition and the sub-cup, in that order.
	 */
	private static final Query getDivisionCount = new Query(StageSubCupRemovedSidebarSettingsHolder.class, 0, 
		"SELECT count(*) FROM cm.divisions WHERE stageId = %d AND editionId = %d AND subcupId != %d");

	private Map<Stage, Integer> stageDivisionCounts = new HashMap<Stage, Integer>();
	private Edition edition;
	/**
	 * The sub-cup being edited, passed to the query as the one to exclude.
	 */
	private SubCup subcup;
	
	public StageSubCupRemovedSidebarSettingsHolder(SuperModel supermodel) {
		super(supermodel.stagesModel());
		this.edition = supermodel.getEdition();
		this.subcup = supermodel.getSubCup();
	}

	@TemplateSidebarSettingsHolder.SidebarAsync
	public boolean catchRemoved(StagesModel.StageModelTemplate o, boolean isCaught) {
		// Without a stage there are no stored divisions to count.
		if (o.stage == null)
			return false;
		// Argument order must match the query's placeholders: stage, edition, then sub-cup.
		int count = getDivisionCount.getIntValue(o.stage, edition, subcup);
		if (count > 0) {
			stageDivisionCounts.put(o.stage, count);
			// For example, 2 divisions in another sub-cup gives a stored count of 2. The template
			// is caught and the change is blocked, except when isGod() returns true, in which case
			// false lets it through.
			return !HierarchyGuard.isGod();
		}
		return false;
	}

	@TemplateSidebarSettingsHolder.SidebarAsync
	public boolean catchAdded(StagesModel.StageModelTemplate o, boolean isCaught) {
		return false;
	}

	/**
	 * The message tells the user to contact support, since this holder blocks rather than asks for
	 * confirmation.
	 */
	public String getMessage(Collection<StagesModel.StageModelTemplate> caughtTemplates) {
		return T("Du har valt att ta bort stadier där det finns grupper i andra sporter. Kontakta Cup Manager så " +
				"hjälper de dig ändra stadiestrukturen. Du får inte ändra själv efetrsom det akn påverkar de andra " +
				"sporterna!");
	}

	public String getBullet(StagesModel.StageModelTemplate object) {
		// Relies on the count that catchRemoved stored, so it only makes sense for caught
		// templates.
		return object.stage.getName().format("<'name'>") + ": " + stageDivisionCounts.get(object.stage) + " st grupper";
	}

	@SuppressWarnings("unused")
	private Collection<Stage> toStages(Collection<StagesModel.StageModelTemplate> templates) {
		return Util.convertList(templates, new Util.Converter<StagesModel.StageModelTemplate, Stage>() {
			public Stage convert(StagesModel.StageModelTemplate o) {
				return o.stage;
			}
		});
	}
}
