/*
 * Holds a standby-notice flag for the team sub-form as a single template, which build creates from
 * the supermodel's form.
 */
package renterio.settings.dialog.models.regman;

import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.regman.impl.forms.team.TeamSubFormImpl;

import renterio.settings.dialog.ObjectProgressListener;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

public class TeamsStandbyMailModel extends ObjectTemplateModel<TeamsStandbyMailModel.TeamsStandbyMailTemplate> 
{
	
	public static class TeamsStandbyMailTemplate extends ObjectTemplate
	{

		/**
		 * Keeps Java's default of false, since the form-taking constructor assigns nothing to it.
		 */
		public boolean shouldSendStandbyNotice;

		public TeamsStandbyMailTemplate(TeamSubFormImpl form, SuperModel sm)
		{

		}
		
		public TeamsStandbyMailTemplate()
		{
		}
	}

	private SuperModel supermodel;
	private Cup cup;
	private Edition edition;
	
	public TeamsStandbyMailModel(SuperModel superModel) {
		super(superModel, TeamsStandbyMailTemplate.class);
		this.supermodel=superModel;
		this.cup=superModel.getCup();
		this.edition=superModel.getEdition();
	}
	
	@Override
	protected void manifest(TeamsStandbyMailTemplate template, TeamsStandbyMailTemplate original, ObjectProgressListener pl) {
		if (isChanged(template, "shouldSendStandbyNotice")) {}
	}

	@Override
	public void build(SuperModel supermodel) {
		TeamSubFormImpl form=supermodel.getForm().getTeamSubForm();
		add(new TeamsStandbyMailTemplate(form, supermodel));
	}

	@Override
	public void register(SuperModel supermodel) {
	}

}
