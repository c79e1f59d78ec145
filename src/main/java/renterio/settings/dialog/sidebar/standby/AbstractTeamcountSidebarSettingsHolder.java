/*
 * Base for sidebar notices about changed category team limits, shown only while the form settings
 * select automatic standby lists and the team count strategy passed to the constructor. The
 * constructor subscribes to the form settings model so that any change there re-runs validate(),
 * not only category edits. validate() either hides the holder or hands over to the template base,
 * which checks the category templates through the subclass's catchChanged(). Subclasses read team
 * counts through the protected supermodel.
 */
package renterio.settings.dialog.sidebar.standby;

import common.Util;

import java.util.Collection;

import modules.regman.iface.RegClubForm;

import renterio.settings.dialog.models.ModelChangeAdapter;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.CategoriesModel;
import renterio.settings.dialog.models.regman.RegClubFormSettingsModel;
import renterio.settings.dialog.sidebar.TemplateSidebarSettingsHolder;

public abstract class AbstractTeamcountSidebarSettingsHolder extends TemplateSidebarSettingsHolder<CategoriesModel.CategoryModelTemplate, CategoriesModel>{
	private RegClubFormSettingsModel formModel;
	private RegClubForm.TeamCountStrategy teamCountStrategy;
	/**
	 * Kept protected so subclasses can query the registration form's team and standby counts via
	 * getForm().
	 */
	protected SuperModel supermodel;
	
	public AbstractTeamcountSidebarSettingsHolder(SuperModel supermodel, RegClubForm.TeamCountStrategy teamCountStrategy) {
		super(supermodel.categoriesModel());
		this.supermodel = supermodel;
		this.formModel = supermodel.model(RegClubFormSettingsModel.class);
		this.teamCountStrategy = teamCountStrategy;
		
		// Without this listener, switching the standby or team count strategy would not show or
		// hide the notice until a category changed.
		formModel.addListener(new ModelChangeAdapter<RegClubFormSettingsModel.RegClubFormSettingsTemplate>() {
			@Override
			public void changed(Collection<? extends RegClubFormSettingsModel.RegClubFormSettingsTemplate> objects) {
				validate();			
			}
		});
	}
	
	// Only shown while the saved form uses automatic standby lists with this holder's team count strategy
	@Override
	protected void validate() {
		supermodel.buildModel(formModel);
		RegClubFormSettingsModel.RegClubFormSettingsTemplate formSettings = Util.first(formModel.getCurrent());
		// An unsaved edit to either strategy hides this notice; that edit is instead caught by
		// AutomaticStandbySidebarSettingsHolder, which asks for confirmation of the recount.
		if (formModel.isChanged(formSettings, "standbyStrategy") || formModel.isChanged(formSettings, "teamCountStrategy")) {
			hide();
		} else if (formSettings.standbyStrategy == RegClubForm.StandbyStrategy.Automatic && formSettings.teamCountStrategy == teamCountStrategy){
			super.validate();
		} else {
			hide();
		}
	}
	
	@Override
	public String getBullet(CategoriesModel.CategoryModelTemplate template) {
		// Subclasses override this to add the counts they computed in catchChanged().
		return template.name;
	}
}
