/*
 * Exposes the settings of the team form's lodging sub-form as one editable template and writes
 * edits back. build reads the sub-form reached through the super model into a single
 * LodgingSettingsTemplate, copying two strategy enums, the promise flag and four per-language text
 * maps read through EntityDescriptionWrapper. manifest looks the same sub-form up again and pushes
 * back only the fields that isChanged reports, then marks the form approved if anything in the
 * template changed. register links this model to the lodging alternative model held by the super
 * model.
 */
package renterio.settings.dialog.models.regman;

import java.util.HashMap;
import java.util.Map;

import modules.common.iface.Language;
import modules.common.impl.EntityDescriptionWrapper;
import modules.common.impl.EntityDescriptionWrapper.EntityDescriptionContext;
import modules.regman.iface.Revision;
import modules.regman.impl.forms.team.LodgingSubFormImpl;
import modules.regman.impl.forms.team.LodgingSubFormImpl.ParticipantFeeNameStrategy;
import modules.regman.util.ParticipantCalculationStrategy;

import renterio.settings.dialog.ObjectProgressListener;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

public class LodgingFormSettingsModel extends
        ObjectTemplateModel<LodgingFormSettingsModel.LodgingSettingsTemplate> {

    /**
     * Snapshot of the lodging sub-form's settings; the text maps are keyed by language and start
     * empty, so a template made with the no-argument constructor still has usable maps.
     */
    public static class LodgingSettingsTemplate extends ObjectTemplate {
        /** Strategin för att beräkna deltagare */
        public ParticipantCalculationStrategy participantCalculationStrategy;
        /** Om lagen kan lämna boendelöften */
        public boolean                      acceptsLodgingPromises;
        /** map från eventuell alternativ text vad man måste meddela innan man accepterar boende */
        public Map<Language, String>        mustApplyInformation = new HashMap<>();
        /** Alternativ text för boendeuppgiften */
        public Map<Language, String>        lodgingTaskText = new HashMap<>();
        /** The strategy for naming the participant fee */
        public ParticipantFeeNameStrategy       participantFeeNameStrategy;
        /** The checkbox for using customized description values for the
         * lodgingTaskButton and lodgingTaskTitle. */
        public boolean                      hasCustomLodgingTaskTexts;
        /** The alternative title text for the lodging task */
        public Map<Language, String>        lodgingTaskTitle = new HashMap<>();
        /** The alternative text to display on the LodgingTaskButton */
        public Map<Language, String>        lodgingTaskButton = new HashMap<>();

        /**
         * Fills every field from the given sub-form, each text map from its own description
         * context.
         */
        public LodgingSettingsTemplate(LodgingSubFormImpl form) {
            participantCalculationStrategy = form.getParticipantCalculationStrategy().getEnum();
            acceptsLodgingPromises = form.acceptsLodgingPromises().isTrue();
            EntityDescriptionWrapper edw = new EntityDescriptionWrapper(form);
            mustApplyInformation = edw.getDescriptions(EntityDescriptionContext.MustApplyInformation);
            lodgingTaskText = edw.getDescriptions(EntityDescriptionContext.LodgingTaskText);
            lodgingTaskTitle = edw.getDescriptions(EntityDescriptionContext.LodgingTaskTitle);
            lodgingTaskButton = edw.getDescriptions(EntityDescriptionContext.LodgingTaskButton);
            // The checkbox value is derived rather than stored: it is true when either a title or
            // a button description exists, so a form with only a custom button text still shows
            // the box ticked.
            hasCustomLodgingTaskTexts = edw.hasDescription(EntityDescriptionContext.LodgingTaskTitle)
                    || edw.hasDescription(EntityDescriptionContext.LodgingTaskButton);
            participantFeeNameStrategy = form.getParticipantFeeNameStrategy().getEnum();

        }
        /**
         * Leaves both enums null and both booleans false; the maps keep their empty defaults.
         */
        public LodgingSettingsTemplate() { }
    }

    /**
     * Kept so manifest can reach the current form; the same object is also passed to the
     * superclass.
     */
    private SuperModel supermodel;

    public LodgingFormSettingsModel(SuperModel superModel) {
        super(superModel, LodgingSettingsTemplate.class);
        supermodel = superModel;
    }

    @Override
    public void manifest(LodgingSettingsTemplate t, LodgingSettingsTemplate original,
            ObjectProgressListener pl) {
        // The sub-form is looked up on each call rather than stored, so edits go to whatever form
        // the super model holds at save time.
        LodgingSubFormImpl form = supermodel.getForm().getTeamSubForm().getLodgingSubForm();

        if (isChanged(t, "participantCalculationStrategy")) {
            form.getParticipantCalculationStrategy().setEnum(t.participantCalculationStrategy);
        }
        if (isChanged(t, "acceptsLodgingPromises")) {
            form.acceptsLodgingPromises().set(t.acceptsLodgingPromises);
        }
        // Each changed text group gets its own wrapper, which writes just that one description
        // context for the sub-form.
        if (isChanged(t, "mustApplyInformation")) {
            EntityDescriptionWrapper edw = new EntityDescriptionWrapper(form);
            edw.setDescriptions(EntityDescriptionContext.MustApplyInformation, t.mustApplyInformation);
        }
        if (isChanged(t, "lodgingTaskText")) {
            EntityDescriptionWrapper edw = new EntityDescriptionWrapper(form);
            edw.setDescriptions(EntityDescriptionContext.LodgingTaskText, t.lodgingTaskText);
        }
        if (isChanged(t, "participantFeeNameStrategy")) {
            form.getParticipantFeeNameStrategy().setEnum(t.participantFeeNameStrategy);
        }
        // The checkbox and the two text maps are handled together because the checkbox decides
        // whether the maps are stored at all: unticking removes both descriptions even if the maps
        // still hold text, ticking writes both maps, so a change to any of the three re-applies
        // the pair.
        if (isChanged(t, "hasCustomLodgingTaskTexts") || isChanged(t, "lodgingTaskTitle")
                || isChanged(t, "lodgingTaskButton")) {
            EntityDescriptionWrapper edw = new EntityDescriptionWrapper(form);
            if (t.hasCustomLodgingTaskTexts) {
                edw.setDescriptions(EntityDescriptionContext.LodgingTaskTitle, t.lodgingTaskTitle);
                edw.setDescriptions(EntityDescriptionContext.LodgingTaskButton, t.lodgingTaskButton);
            } else {
                edw.removeDescription(EntityDescriptionContext.LodgingTaskTitle);
                edw.removeDescription(EntityDescriptionContext.LodgingTaskButton);
            }
        }
        // Called without a field name, isChanged serves as a whole-template check; it runs after
        // all field writes, so the revision status is set to APPROVED only once the values are
        // updated.
        if (isChanged(t))
            form.setStatus(Revision.Status.APPROVED);


    }

    @Override
    public void build(SuperModel superModel) {
        // build adds a single template, holding the settings of the sub-form current at build
        // time.
        LodgingSubFormImpl form = superModel.getForm().getTeamSubForm().getLodgingSubForm();
        add(new LodgingSettingsTemplate(form));
    }

    @Override
    public void register(SuperModel superModel) {
        // Links this model to the super model's lodging alternative model.
        superModel.register(this, superModel.lodgingAlternativeModel());
    }


}
