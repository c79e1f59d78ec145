/*
 * Exposes the team-leader sub-form's available roles and its leaders-required flag as a single
 * template. build reads both values from the supermodel's form, and manifest writes back whichever
 * one differs and then marks the sub-form approved.
 */
package renterio.settings.dialog.models.regman;

import modules.regman.iface.Revision;
import modules.regman.impl.forms.team.TeamTeamleaderSubFormImpl;

import renterio.settings.dialog.ObjectProgressListener;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

public class TeamleaderFormSettingsModel extends ObjectTemplateModel<TeamleaderFormSettingsModel.TeamleaderFormSettingsTemplate> 
{
	
	public static class TeamleaderFormSettingsTemplate extends ObjectTemplate
	{

		public TeamTeamleaderSubFormImpl.AvailiableRoles availableRoles;
		public boolean requireLeaders;
		
		public TeamleaderFormSettingsTemplate()
		{
		}
		
		/**
		 * Copies the roles as their enum value and the requirement flag as a plain boolean.
		 */
		public TeamleaderFormSettingsTemplate(TeamTeamleaderSubFormImpl form)
		{
			this.availableRoles=form.getAvailableRoles().getEnum();
			this.requireLeaders=form.requireLeaders().isTrue();
		}
	}

	private SuperModel supermodel;
	
	public TeamleaderFormSettingsModel(SuperModel superModel) {
		super(superModel, TeamleaderFormSettingsTemplate.class);
		this.supermodel=superModel;
	}
	
	@Override
	public void manifest(TeamleaderFormSettingsTemplate template, TeamleaderFormSettingsTemplate original, ObjectProgressListener pl) {
		TeamTeamleaderSubFormImpl form=supermodel.getForm().getTeamSubForm().getTeamleaderSubForm();
		if (isChanged(template, "availableRoles"))
		{
			form.getAvailableRoles().setEnum(template.availableRoles);
		}
		if (isChanged(template, "requireLeaders"))
		{
			form.requireLeaders().set(template.requireLeaders);
		}
		// The status is set to approved on every manifest call, even when neither field changed.
		form.setStatus(Revision.Status.APPROVED);
	}

	@Override
	public void build(SuperModel supermodel) {
		TeamTeamleaderSubFormImpl form=supermodel.getForm().getTeamSubForm().getTeamleaderSubForm();
		add(new TeamleaderFormSettingsTemplate(form));
	}

	/**
	 * Registers no listeners with other models.
	 */
	@Override
	public void register(SuperModel supermodel) {
	}
}
