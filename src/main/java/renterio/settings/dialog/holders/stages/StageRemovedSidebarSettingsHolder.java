/*
 * Warns the user, and asks for confirmation, when a stage is being removed while it still has
 * divisions in this edition. For each removed template the framework calls catchRemoved, which
 * counts the stage's divisions with a database query and stores positive counts in
 * stageDivisionCounts. getBullet later reads those counts to list each caught stage with its
 * number of groups, and getConfirmationMessage joins the caught stages' names into the
 * confirmation text. Added templates are never caught.
 */
package renterio.settings.dialog.holders.stages;

import static common.T.T;

import common.T;
import common.Util;

import db.Query;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import modules.cup.iface.Edition;
import modules.cup.iface.Stage;

import renterio.settings.dialog.models.StagesModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.sidebar.SidebarSettingsHolder;
import renterio.settings.dialog.sidebar.TemplateSidebarSettingsHolder;

@SidebarSettingsHolder.SidebarTitle("Stadier")
@SidebarSettingsHolder.SidebarType(SidebarSettingsHolder.SidebarTypes.warning)
@SidebarSettingsHolder.SidebarLink(StageTemplateSettingsHolder.class)
@TemplateSidebarSettingsHolder.SidebarConfirm
public class StageRemovedSidebarSettingsHolder extends TemplateSidebarSettingsHolder<StagesModel.StageModelTemplate, StagesModel> {

	/**
	 * The two placeholders are filled in order from the arguments of getIntValue: the stage first,
	 * then the edition.
	 */
	private static final Query getDivisionCount = new Query(StageRemovedSidebarSettingsHolder.class, 0, 
		"SELECT count(*) FROM cm.divisions WHERE stageId = %d AND editionId = %d");

	/**
	 * Filled by catchRemoved and read by getBullet, so a bullet can only show a count that
	 * catchRemoved stored first.
	 */
	private Map<Stage, Integer> stageDivisionCounts = new HashMap<Stage, Integer>();
	private Edition edition;
	
	public StageRemovedSidebarSettingsHolder(SuperModel supermodel) {
		super(supermodel.stagesModel());
		this.edition = supermodel.getEdition();
	}

	@TemplateSidebarSettingsHolder.SidebarAsync
	public boolean catchRemoved(StagesModel.StageModelTemplate o, boolean isCaught) {
		// A template without a stage has nothing in the database to count, so it is never caught.
		if (o.stage == null)
			return false;
		int count = getDivisionCount.getIntValue(o.stage, edition);
		// For example, a count of 3 is stored and the template is caught, which makes getBullet
		// print the stage name followed by ": 3 st grupper". A count of 0 lets the removal pass
		// silently.
		if (count > 0) {
			stageDivisionCounts.put(o.stage, count);
			return true;
		}
		return false;
	}

	@TemplateSidebarSettingsHolder.SidebarAsync
	public boolean catchAdded(StagesModel.StageModelTemplate o, boolean isCaught) {
		return false;
	}

	public String getMessage(Collection<StagesModel.StageModelTemplate> caughtTemplates) {
		return T("Du har valt att ta bort stadier där det finns grupper. Fortsätter du kommer grupperna tas bort!");
	}

	public String getBullet(StagesModel.StageModelTemplate object) {
		// The count is looked up by stage, so a stage that catchRemoved did not store would print
		// null here.
		return object.stage.getName().format("<'name'>") + ": " + stageDivisionCounts.get(object.stage) + " st grupper";
	}

	/**
	 * Unwraps each template to its stage so the names can be listed by Util.getNamedList.
	 */
	private Collection<Stage> toStages(Collection<StagesModel.StageModelTemplate> templates) {
		return Util.convertList(templates, new Util.Converter<StagesModel.StageModelTemplate, Stage>() {
			public Stage convert(StagesModel.StageModelTemplate o) {
				return o.stage;
			}
		});
	}

	public String getConfirmationMessage(Collection<StagesModel.StageModelTemplate> caughtTemplates) {
		// Names all caught stages in one list, formatted with the same name pattern as the
		// bullets.
		return T("Bekräfta: Ta bort X", T.and(Util.getNamedList(toStages(caughtTemplates), "<'name'>")));
	}

}
