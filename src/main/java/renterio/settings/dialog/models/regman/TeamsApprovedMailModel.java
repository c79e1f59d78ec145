/*
 * Holds the two teams-approved mail flags of the team sub-form in one template. build reads both
 * flags from the supermodel's form. manifest writes back each flag that differs and marks the form
 * approved only when the template as a whole changed.
 */
package renterio.settings.dialog.models.regman;

import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.regman.iface.Revision;
import modules.regman.impl.forms.team.TeamSubFormImpl;

import renterio.settings.dialog.ObjectProgressListener;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

public class TeamsApprovedMailModel extends ObjectTemplateModel<TeamsApprovedMailModel.TeamsApprovedMailTemplate> 
{
	
	public static class TeamsApprovedMailTemplate extends ObjectTemplate
	{

		public boolean shouldSendApprovalConfirmation;
		public boolean shouldSendEconomyInfoInTeamsApproved;
		
		/**
		 * Reads both flags from the form as plain booleans.
		 */
		public TeamsApprovedMailTemplate(TeamSubFormImpl form, SuperModel sm)
		{
			this.shouldSendApprovalConfirmation=form.shouldSendApprovalConfirmation().isTrue();
			this.shouldSendEconomyInfoInTeamsApproved=form.shouldSendEconomyInfoInTeamsApproved().isTrue();
		}
		
		public TeamsApprovedMailTemplate()
		{
		}
	}

	private SuperModel supermodel;
	private Cup cup;
	private Edition edition;
	
	public TeamsApprovedMailModel(SuperModel superModel) {
		super(superModel, TeamsApprovedMailTemplate.class);
		this.supermodel=superModel;
		this.cup=superModel.getCup();
		this.edition=superModel.getEdition();
	}
	
	@Override
	protected void manifest(TeamsApprovedMailTemplate template, TeamsApprovedMailTemplate original, ObjectProgressListener pl) {
		// The form is fetched from the supermodel at manifest time rather than kept from build.
		TeamSubFormImpl form=supermodel.getForm().getTeamSubForm();

		if (isChanged(template, "shouldSendApprovalConfirmation"))
			form.shouldSendApprovalConfirmation().set(template.shouldSendApprovalConfirmation);
		if (isChanged(template, "shouldSendEconomyInfoInTeamsApproved"))
			form.shouldSendEconomyInfoInTeamsApproved().set(template.shouldSendEconomyInfoInTeamsApproved);
		
		// The status update uses the whole-template change check rather than the per-field ones,
		// so an unchanged template leaves the form's status untouched.
		if (this.isChanged(template))
			form.setStatus(Revision.Status.APPROVED);
	}

	@Override
	public void build(SuperModel supermodel) {
		TeamSubFormImpl form=supermodel.getForm().getTeamSubForm();
		add(new TeamsApprovedMailTemplate(form, supermodel));
	}

	@Override
	public void register(SuperModel supermodel) {
	}

}
