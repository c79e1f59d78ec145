/*
 * Edits a cup's Stripe fee settings as a single template. build loads the cup's stored settings
 * into one template. manifest writes the edited values back and creates the settings record for
 * the cup when none exists. doHandleManifestationChange then tells the intercom manager that the
 * cup changed. Only fields that isChanged reports as edited reach the setters. Any exception in
 * manifest is logged through Logga.Crash and swallowed, so setters that already ran stay applied.
 */
package renterio.settings.dialog.models;

import common.ProgressListener;
import common.intercom.IntercomManager;
import common.log.Logga;

import java.util.Set;

import modules.regman.iface.economy.CupStripeSettings;
import modules.regman.impl.economy.CupStripeSettingsImpl;

import renterio.settings.dialog.ObjectProgressListener;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

public class CupStripeSettingsModel extends ObjectTemplateModel<CupStripeSettingsModel.CupStripeSettingsTemplate> {

    /**
     * Editable copy of the fee values; settings holds the stored record, or null when the cup has
     * none yet, in which case manifest fills it.
     */
    public static class CupStripeSettingsTemplate extends ObjectTemplate {

        public CupStripeSettings settings;
        public int registrationTransactionFee;
        public int otherTransactionFee;
        public String statementDescriptor;

        public CupStripeSettingsTemplate() {
            registrationTransactionFee=39;
            otherTransactionFee=25;

        }

        /**
         * With null input the fees fall back to 39 and 25, as in the no-argument constructor, and
         * statementDescriptor stays null.
         */
        public CupStripeSettingsTemplate(CupStripeSettings settings) {
            if (settings != null) {
                this.settings = settings;
                this.registrationTransactionFee=settings.getRegistrationTransactionFee();
                this.otherTransactionFee=settings.getOtherTransactionFee();
                this.statementDescriptor=settings.getStatementDescriptorString();
            }
            else{
                this.registrationTransactionFee=39;
                this.otherTransactionFee=25;
            }
        }

        @Override
        public String toString() {
            return "";
        }
        
        
        
    }
    
    private SuperModel supermodel;
    
    public CupStripeSettingsModel(SuperModel superModel){
        super(superModel,CupStripeSettingsTemplate.class);
        supermodel=superModel;
    }

    @Override
    public void manifest(CupStripeSettingsTemplate template, CupStripeSettingsTemplate original, ObjectProgressListener pl) {
        
        // Settings are created here rather than in build, so a cup without Stripe settings gets a
        // record only when a template is manifested.
        try{
            if(template.settings==null){
                template.settings=CupStripeSettingsImpl.construct(supermodel.getCup());
            }
            if(isChanged(template,"registrationTransactionFee")){
                template.settings.setRegistrationTransactionFee(template.registrationTransactionFee);
            }
            if(isChanged(template,"otherTransactionFee")){
                template.settings.setOtherTransactionFee(template.otherTransactionFee);
            }
            if(isChanged(template,"statementDescriptor")){
                template.settings.setStatementDescriptor(template.statementDescriptor);
            }
        }
        catch(Exception e){
            Logga.Crash(e);
        }
        
    }

    @Override
    public void build(SuperModel supermodel) {
        add(new CupStripeSettingsTemplate(CupStripeSettingsImpl.byCup(supermodel.getCup())));
    }

    @Override
    public void doHandleManifestationChange(ProgressListener pl, Set<CupStripeSettingsTemplate> manifestedTemplates) {
       
        // Any manifested template triggers the notification; the cup is read from the super model
        // at this point rather than stored in a field.
        if(manifestedTemplates.size()>0){
            IntercomManager.me().onCupChanged(supermodel.getCup());
        }

        
    }

    @Override
    public void register(SuperModel supermodel) {
        
    }
    
}
