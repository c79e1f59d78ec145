/*
 * Holds whether a mail is sent when a payment is registered, and the extra per-language text for
 * that mail, both read from and written to the club registration form of the super model. build
 * adds a single template built from that form; manifest writes back the flag or text when
 * isChanged reports them, then marks the form approved if anything in the template changed.
 * register links the model to the cup model.
 */
package renterio.settings.dialog.models.regman;

import java.util.HashMap;
import java.util.Map;

import modules.common.iface.Language;
import modules.common.impl.EntityDescriptionWrapper;
import modules.common.impl.EntityDescriptionWrapper.EntityDescriptionContext;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.regman.iface.RegClubForm;
import modules.regman.iface.Revision;

import renterio.settings.dialog.ObjectProgressListener;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

/** Modell för utskickat meddelande om att betalning registrerats. */
public class PaymentRegisteredMailModel extends
        ObjectTemplateModel<PaymentRegisteredMailModel.PaymentRegisteredMailTemplate> {

    public static class PaymentRegisteredMailTemplate extends ObjectTemplate {
        /** true om ett utskick ska göras när en betalning registreras */
        public boolean shouldSendPaymentConfirmation;
        /** Extra meddelande att ha med i mailet */
        public Map<Language, String> extra = new HashMap<Language, String>();

        /**
         * Reads the flag and the extra text from the form the super model returns at build time.
         */
        public PaymentRegisteredMailTemplate(Cup cup, SuperModel supermodel) {
            this.shouldSendPaymentConfirmation = supermodel.getForm().shouldSendPaymentConfirmation().isTrue();
            EntityDescriptionWrapper edw = new EntityDescriptionWrapper(supermodel.getForm());
            this.extra = edw.getDescriptions(EntityDescriptionContext.PaymentRegisteredMailText);
        }

        public PaymentRegisteredMailTemplate() { }
    }

    private Cup cup;
    private Edition edition;
    private SuperModel supermodel;

    public PaymentRegisteredMailModel(SuperModel superModel) {
        super(superModel, PaymentRegisteredMailTemplate.class);
        this.supermodel = superModel;
        this.cup = superModel.getCup();
        this.edition = superModel.getEdition();
    }

    @Override
    protected void manifest(PaymentRegisteredMailTemplate t,
            PaymentRegisteredMailTemplate original, ObjectProgressListener pl) {
        // The form is fetched again at save time rather than kept from build.
        RegClubForm<?> form = supermodel.getForm();
        // Uppdatera de ändrade värdena
        if (isChanged(t, "shouldSendPaymentConfirmation")) {
            form.shouldSendPaymentConfirmation().set(t.shouldSendPaymentConfirmation);
        }
        if (isChanged(t, "extra")) {
            EntityDescriptionWrapper edw = new EntityDescriptionWrapper(form);
            edw.setDescriptions(EntityDescriptionContext.PaymentRegisteredMailText, t.extra);
        }
        // Runs after both field writes, so the status is set to APPROVED only once the values are
        // updated; an unchanged template leaves the status as it was.
        if (isChanged(t))
            form.setStatus(Revision.Status.APPROVED);

    }

    @Override
    public void build(SuperModel superModel) {
        add(new PaymentRegisteredMailTemplate(cup, superModel));
    }

    @Override
    public void register(SuperModel superModel) {
        // Links this model to the super model's cup model.
        superModel.register(this, superModel.cupModel());
    }

}
