/*
 * Holds the settings of the edition's local referee form as one template and writes them back to
 * the form and the edition. build always adds exactly one template, filled from the form when one
 * exists and left at field defaults when it does not. manifest creates the form with a default
 * layout of parts and tasks when none exists and referees are switched on. It then copies each
 * changed field onto the form, toggles the edition's Referee_Stop tag for the registration state
 * and marks the form approved when anything changed. register ties this model to the cup model and
 * the edition day model, whose day templates the days field holds.
 */
package renterio.settings.dialog.models.regman;

import common.T;
import common.Util;
import common.Util.ListDiff;
import common.log.Logga;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.EntityFactory;
import modules.common.iface.Language;
import modules.common.impl.EntityDescriptionWrapper;
import modules.common.impl.EntityDescriptionWrapper.EntityDescriptionContext;
import modules.cup.iface.Edition.EditionStatusTags;
import modules.regman.iface.LocalRefereeForm;
import modules.regman.iface.LocalRefereeForm.BirthDateInfo;
import modules.regman.iface.LocalRefereeForm.RefereeFormParts;
import modules.regman.iface.LocalRefereeForm.RefereeFormTasks;
import modules.regman.iface.LocalRefereeForm.RefereeRole;
import modules.regman.iface.Revision.Status;
import modules.regman.impl.forms.referee.LocalRefereeFormImpl;

import renterio.settings.dialog.ObjectProgressListener;
import renterio.settings.dialog.models.EditionDaysModel.EditionDayTemplate;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

/**
 * The model for the Regman referee form template.
 * 
 *
 */
public class RefereeFormSettingsModel extends ObjectTemplateModel<RefereeFormSettingsModel.RefereeFormSettingsTemplate>{
    
    /**
     * A template for the properties of a Referee form.
     *
     */
    public static class RefereeFormSettingsTemplate extends ObjectTemplate{
       
        /**
         * True whenever a form exists; switching it on when no form exists is what makes manifest
         * create one.
         */
        public boolean useReferees;
        public boolean registrationOpen;
        /**
         * Stays null when the template is built without a form.
         */
        public BirthDateInfo birthDateInfo;
        public boolean shouldEnterBankingInfo;
        public boolean mustEnterBankingInfo;
        /**
         * The defaults set to true here apply only when no form exists yet, and they then become
         * the initial values written to a newly created form.
         */
        public boolean shouldSendConfirmation = true;
        public boolean hasPartnerPart;
        public boolean offersShirt;
        public boolean offersAccommodation = true;
        public boolean askIfFirstTime = true;
        public boolean shouldSendApproval = true;
        
        /**
         * Holds day templates from the edition day model, and manifest writes their editionDay
         * values to the form's time sub-form.
         */
        public Set<EditionDayTemplate> days = new HashSet<EditionDayTemplate>();
        public boolean letRefereesEditTimeNotes;
        
        public boolean hasContractPart;
        public Map<Language,String> refereeContract = new HashMap<Language,String>();
        
        public boolean hasSubRefereeTask;
        
        public Map<Language, String> refereeInfo = new HashMap<Language, String>();
        public Map<Language, String> refereeApprovalExtraInfo = new HashMap<Language, String>();
        public Map<Language, String> refereeRegistrationInfo = new HashMap<Language, String>();
        
        public boolean shouldAskForRefereeNr;
        public boolean mayOnlyRegisterFromRegister;
        
        public boolean shouldAskForArrivalInformation;
        public boolean shouldAskForDepartureInformation;
        public Map<Language,String> arrivalInformation = new HashMap<Language,String>();
        
        public boolean shouldAskForRefereeRole;
        public List<RefereeRole> availableRefereeRoles = new ArrayList<RefereeRole>();
        public boolean shouldAskForExtraEmails;
        
        public RefereeFormSettingsTemplate() {
        }
        
        /**
         * A null form leaves every field at its declared default, so useReferees stays false.
         */
        public RefereeFormSettingsTemplate(LocalRefereeForm form, SuperModel supermodel) {
            if (form!=null){
                useReferees = true;
                // Registration counts as open exactly when the sub-cup does not carry the
                // Referee_Stop status tag on the edition.
                registrationOpen = !supermodel.getEdition().hasStatusTag(supermodel.getSubCup(), EditionStatusTags.Referee_Stop);
                
                birthDateInfo = form.birthDateInfo().getEnum();
                shouldEnterBankingInfo = form.shouldEnterBankingInfo().isTrue();
                mustEnterBankingInfo = form.mustEnterBankingInfo().isTrue();
                shouldSendConfirmation = form.shouldSendConfirmation().isTrue();
                shouldSendApproval = form.shouldSendApproval().isTrue();
                // Partner, contract, sub-referee and arrival flags are read from membership of
                // enum values in the form's part and task lists, not from stored booleans.
                hasPartnerPart = form.getFormParts().contains(RefereeFormParts.RefereePartnerPart);
                offersShirt = form.offersShirt().isTrue();
                offersAccommodation = form.offersAccommodation().isTrue();
                askIfFirstTime = form.askIfFirstTime().isTrue();

                days = supermodel.editionDayModel().getDayTemplates(form.getTimeSubForm().getEditionDays());
                letRefereesEditTimeNotes = form.getTimeSubForm().letRefereesEditTimeNotes().isTrue();

                shouldAskForRefereeRole = form.shouldAskForRefereeRole().isTrue();
                availableRefereeRoles = form.getAvailableRefereeRoles();

                shouldAskForExtraEmails = form.shouldAskForExtraEmails().isTrue();
                
                hasContractPart = form.getFormParts().contains(RefereeFormParts.RefereeContractPart);
                EntityDescriptionWrapper edw = new EntityDescriptionWrapper(form);
                refereeContract = edw.getDescriptions(EntityDescriptionContext.RefereeFormContract);
                
                hasSubRefereeTask = form.getFormTasks().contains(RefereeFormTasks.SubRefereeTask);
                
                refereeInfo = edw.getDescriptions(EntityDescriptionContext.RefereeInfo);
                refereeApprovalExtraInfo = edw.getDescriptions(EntityDescriptionContext.RefereeApprovalExtraInfo);
                refereeRegistrationInfo = edw.getDescriptions(EntityDescriptionContext.RefereeRegistrationInfo);
                
                shouldAskForRefereeNr = form.shouldAskForRefereeNr().isTrue();
                mayOnlyRegisterFromRegister = form.mayOnlyRegisterFromRegister().isTrue();
                
                shouldAskForArrivalInformation = form.getFormTasks().contains(RefereeFormTasks.ArrivalTask);
                shouldAskForDepartureInformation = form.shouldAskForDepartureInformation().isTrue();
                edw = new EntityDescriptionWrapper(form);
                arrivalInformation = edw.getDescriptions(EntityDescriptionContext.ArrivalInformation);
            }          
        }
    }

    private SuperModel supermodel;
    
    public RefereeFormSettingsModel(SuperModel superModel) {
        super(superModel,RefereeFormSettingsTemplate.class,new RefereeFormSettingsTemplate[] {});
        this.supermodel = superModel;
    }

    @Override
    public void manifest(RefereeFormSettingsTemplate template, RefereeFormSettingsTemplate original, ObjectProgressListener progressListener) {
        // The form can be null here, which happens when referees were never set up for this
        // edition and sub-cup.
        LocalRefereeForm form = supermodel.getRefereeForm();

        //create instance if not exists
        if(form == null && template.useReferees){
            form = EntityFactory.construct(LocalRefereeFormImpl.class, supermodel.getEdition(), supermodel.getSubCup());
            Logga.Debug("RefereeForm","Created. Id = " + form.getId());
            form.setName(T.T("Domaranm\u00e4lan"));
            form.init();

            // A new form gets the parts Intro, ContactInfo, Partner (only if chosen), Misc and
            // Time in that order, and the tasks Misc, Partner (only if chosen), Time and Message.
            List<Enum> parts = form.getFormParts();
            parts.add(RefereeFormParts.IntroPart);
            parts.add(RefereeFormParts.RefereeContactInfoPart);
            if (template.hasPartnerPart){
                parts.add(RefereeFormParts.RefereePartnerPart);
            }
            parts.add(RefereeFormParts.RefereeMiscPart);
            parts.add(RefereeFormParts.RefereeTimePart);

            List<Enum> tasks = form.getFormTasks();
            tasks.add(RefereeFormTasks.RefereeMiscTask);
            if (template.hasPartnerPart){
                tasks.add(RefereeFormTasks.RefereePartnerTask);
            }
            tasks.add(RefereeFormTasks.RefereeTimeTask);
            tasks.add(RefereeFormTasks.MessageTask);          
        }
        
        // This lies outside the form check because the tag lives on the edition, so opening or
        // closing registration works even when no form exists.
        if (isChanged(template, "registrationOpen")){
            if (template.registrationOpen){
                supermodel.getEdition().untagEditionStatus(supermodel.getSubCup(), EditionStatusTags.Referee_Stop);          
            }else{
                supermodel.getEdition().tagEditionStatus(supermodel.getSubCup(), EditionStatusTags.Referee_Stop);
            }        
        }
        
        // With no form and useReferees false nothing below runs, so the remaining template fields
        // are never written.
        if (form != null){
            if (isChanged(template, "birthDateInfo")){
                form.birthDateInfo().set(template.birthDateInfo);
            }
            if (isChanged(template, "shouldEnterBankingInfo")){
                form.shouldEnterBankingInfo().set(template.shouldEnterBankingInfo);
            }
            if (isChanged(template, "mustEnterBankingInfo")){
                form.mustEnterBankingInfo().set(template.mustEnterBankingInfo);
            }
            if (isChanged(template, "shouldSendConfirmation")){
                form.shouldSendConfirmation().set(template.shouldSendConfirmation);
            }
            if (isChanged(template, "shouldSendApproval")){
                form.shouldSendApproval().set(template.shouldSendApproval);
            }
            if (isChanged(template, "hasPartnerPart")){
                if (template.hasPartnerPart){
                    // The contains checks matter because a form created above may already hold the
                    // partner part and task, and adding them again would give duplicates.
                    if (!form.getFormParts().contains(RefereeFormParts.RefereePartnerPart)){
                        form.getFormParts().add(RefereeFormParts.RefereePartnerPart);
                    }
                    if (!form.getFormTasks().contains(RefereeFormTasks.RefereePartnerTask)){
                        form.getFormTasks().add(RefereeFormTasks.RefereePartnerTask);
                    }
                }else{
                    form.getFormParts().remove(RefereeFormParts.RefereePartnerPart);
                    form.getFormTasks().remove(RefereeFormTasks.RefereePartnerTask);
                    System.out.println("hej");
                }
            }
            if (isChanged(template, "offersShirt")){
                form.offersShirt().set(template.offersShirt);
            }
            if (isChanged(template, "offersAccommodation")){
                form.offersAccommodation().set(template.offersAccommodation);
            }
            if (isChanged(template, "askIfFirstTime")){
                form.askIfFirstTime().set(template.askIfFirstTime);
            }
            if (isChanged(template, "days")){
                // With an earlier snapshot only the difference is applied: if original held days A
                // and B and the template holds B and C, then C is added to the form's edition days
                // and A is removed. Without a snapshot every template day is added.
                if (original != null){
                    ListDiff<EditionDayTemplate> diff = Util.diff(original.days,template.days);
                    for(EditionDayTemplate t:diff.added){
                        form.getTimeSubForm().getEditionDays().add(t.editionDay);
                    }
                    
                    for(EditionDayTemplate t:diff.deleted){
                        form.getTimeSubForm().getEditionDays().remove(t.editionDay);
                    }
                }else{
                    for (EditionDayTemplate t:template.days){
                        form.getTimeSubForm().getEditionDays().add(t.editionDay);
                    }
                }
            }
            if (isChanged(template, "shouldAskForRefereeRole")){
                form.shouldAskForRefereeRole().set(template.shouldAskForRefereeRole);
            }
            if (isChanged(template, "shouldAskForExtraEmails")){
                form.shouldAskForExtraEmails().set(template.shouldAskForExtraEmails);
            }
            // The whole role list is replaced, not merged.
            if (isChanged(template, "availableRefereeRoles")){
                form.setAvailableRefereeRoles(template.availableRefereeRoles);
            }
            if (isChanged(template, "hasSubRefereeTask")){
                if (template.hasSubRefereeTask){
                    form.getFormTasks().add(RefereeFormTasks.SubRefereeTask);
                }else{
                    form.getFormTasks().remove(RefereeFormTasks.SubRefereeTask);
                }
            }
            if (isChanged(template, "letRefereesEditTimeNotes")){
                form.getTimeSubForm().letRefereesEditTimeNotes().set(template.letRefereesEditTimeNotes);
            }
            if (isChanged(template, "hasContractPart")){
                if (template.hasContractPart){
                    // The contract part is inserted at index 1, directly after the first part,
                    // which on a form created here is IntroPart.
                    form.getFormParts().add(1,RefereeFormParts.RefereeContractPart);
                }else{
                    form.getFormParts().remove(RefereeFormParts.RefereeContractPart);
                }
            }
            // Each localized text is saved through a new EntityDescriptionWrapper on the form,
            // under its own description context.
            if (isChanged(template,"refereeContract")){
                EntityDescriptionWrapper edw = new EntityDescriptionWrapper(form);
                edw.setDescriptions(EntityDescriptionContext.RefereeFormContract,template.refereeContract);
            }
            if (isChanged(template,"refereeInfo")){
                EntityDescriptionWrapper edw = new EntityDescriptionWrapper(form);
                edw.setDescriptions(EntityDescriptionContext.RefereeInfo,template.refereeInfo);
            }
            if (isChanged(template,"refereeApprovalExtraInfo")){
                EntityDescriptionWrapper edw = new EntityDescriptionWrapper(form);
                edw.setDescriptions(EntityDescriptionContext.RefereeApprovalExtraInfo,template.refereeApprovalExtraInfo);
            }
            if (isChanged(template,"refereeRegistrationInfo")){
                EntityDescriptionWrapper edw = new EntityDescriptionWrapper(form);
                edw.setDescriptions(EntityDescriptionContext.RefereeRegistrationInfo,template.refereeRegistrationInfo);
            }
            if (isChanged(template,"shouldAskForRefereeNr")){
                form.shouldAskForRefereeNr().set(template.shouldAskForRefereeNr);
            }
            if (isChanged(template,"mayOnlyRegisterFromRegister")){
                form.mayOnlyRegisterFromRegister().set(template.mayOnlyRegisterFromRegister);
            }
            // Asking for arrival information is stored as the presence of ArrivalTask in the task
            // list, while departure uses a flag on the form.
            if (isChanged(template,"shouldAskForArrivalInformation")){
                if (template.shouldAskForArrivalInformation){
                    form.getFormTasks().add(RefereeFormTasks.ArrivalTask);
                }else{
                    form.getFormTasks().remove(RefereeFormTasks.ArrivalTask);
                }
            }
            if (isChanged(template,"arrivalInformation")){
                EntityDescriptionWrapper edw = new EntityDescriptionWrapper(form);
                edw.setDescriptions(EntityDescriptionContext.ArrivalInformation,template.arrivalInformation);
            }
            if (isChanged(template,"shouldAskForDepartureInformation")){
                form.shouldAskForDepartureInformation().set(template.shouldAskForDepartureInformation);
            }
            // Any change to the template sets the form's status to APPROVED, after all individual
            // fields have been written.
            if(isChanged(template)){
                form.setStatus(Status.APPROVED);
            }
        }
    }

    /**
     * Exactly one template is always added, so the dialog can switch referees on even for an
     * edition without a form.
     */
    @Override
    public void build(SuperModel supermodel) {
        LocalRefereeForm form = supermodel.getRefereeForm();
        add(new RefereeFormSettingsTemplate(form, supermodel));
    }

    @Override
    public void register(SuperModel supermodel) {
        // Registers dependencies on the cup model and the edition day model, whose templates the
        // days field refers to.
        supermodel.register(this,supermodel.cupModel());
        supermodel.register(this,supermodel.editionDayModel());
    }
}
