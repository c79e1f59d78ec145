/*
 * Edits the confirmation-mail settings of the super model's registration form: whether a
 * confirmation is sent, whether it includes economy info or team codes, and its text per language.
 * build reads these values from the form into a single template. After editing, manifest writes
 * back only the fields that isChanged reports and marks the form approved if anything changed. The
 * text is read and written through an EntityDescriptionWrapper in the ConfirmationMailText
 * context.
 */
package renterio.settings.dialog.models.regman;

import java.util.HashMap;
import java.util.Map;

import modules.common.iface.Language;
import modules.common.impl.EntityDescriptionWrapper;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.regman.iface.RegClubForm;
import modules.regman.iface.Revision;

import renterio.settings.dialog.ObjectProgressListener;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

public class ConfirmationMailModel extends ObjectTemplateModel<ConfirmationMailModel.ConfirmationMailTemplate> {
	private Cup cup;
	private Edition edition;
	private SuperModel supermodel;
	
	/**
	 * The public fields are the editable state, and the strings passed to isChanged in manifest
	 * match these field names, so renaming a field means changing those strings too.
	 */
	public static class ConfirmationMailTemplate extends ObjectTemplate {
		public boolean shouldSendConfirmation;
		public boolean shouldSendEconomyInfoInConfirmation;
		public boolean shouldShowTeamCodesInConfirmation;
		
		public Map<Language, String> confirmationMailText = new HashMap<Language, String>();
		
		/**
		 * Snapshots the form's current flags and per-language text, so the super model must
		 * already hold a form when build creates this template.
		 */
		public ConfirmationMailTemplate(Cup cup, SuperModel supermodel) {
		    EntityDescriptionWrapper edw = new EntityDescriptionWrapper(supermodel.getForm());

		    shouldSendConfirmation = supermodel.getForm().shouldSendConfirmation().isTrue();
			shouldSendEconomyInfoInConfirmation = supermodel.getForm().shouldSendEconomyInfoInConfirmation().isTrue();
			confirmationMailText = edw.getDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.ConfirmationMailText);
			shouldShowTeamCodesInConfirmation = supermodel.getForm().shouldShowTeamCodesInConfirmation().isTrue();
		}
		
		/**
		 * Leaves every flag false and the text map empty.
		 */
		public ConfirmationMailTemplate() {
		}
	}
	
	public ConfirmationMailModel(SuperModel superModel) {
		super(superModel, ConfirmationMailTemplate.class, new ConfirmationMailTemplate[0]);
		this.supermodel = superModel;
		// Cup and edition are captured once, at construction, from the super model.
		cup = superModel.getCup();
		edition = superModel.getEdition();
    }

	@Override
    protected void manifest(ConfirmationMailTemplate template, ConfirmationMailTemplate original, ObjectProgressListener pl) {
		// The form is fetched from the super model at manifest time, so the writes below go to
		// whichever form it holds then.
		RegClubForm<?> form = supermodel.getForm();
		
	    if (isChanged(template, "shouldSendConfirmation")) {
	        form.shouldSendConfirmation().set(template.shouldSendConfirmation);
	    }

	    if (isChanged(template, "shouldShowTeamCodesInConfirmation")) {
	        form.shouldShowTeamCodesInConfirmation().set(template.shouldShowTeamCodesInConfirmation);
	    }
		
		if (isChanged(template, "shouldSendEconomyInfoInConfirmation")) {
		    form.shouldSendEconomyInfoInConfirmation().set(template.shouldSendEconomyInfoInConfirmation);
		}

		// A fresh wrapper on the form stores the template's whole language-to-text map under the
		// ConfirmationMailText context.
		if (isChanged(template, "confirmationMailText")) {
	        EntityDescriptionWrapper edw = new EntityDescriptionWrapper(form);	        
			edw.setDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.ConfirmationMailText, template.confirmationMailText);
		}
		
		// Any changed field sets the form's status to APPROVED, once, after all the writes above.
		if (isChanged(template)) {
		    form.setStatus(Revision.Status.APPROVED);
		}
	}

	@Override
	public void build(SuperModel supermodel) {
		// Exactly one template is added, built from the supermodel argument of this call.
		super.add(new ConfirmationMailTemplate(cup, supermodel));
	}

    @Override
    public void register(SuperModel supermodel) {
    }
}
