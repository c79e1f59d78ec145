/*
 * Edits the list of questions asked of each person about lodging, for the edition and sub-cup of
 * the super model. build loads the stored questions into templates carrying rank, type, required
 * and consent flags, name and consent reason. manifest removes, creates or updates each question,
 * creating the question object before any field writes so that those writes, and
 * LodgingPersonQuestionOptionsModel, which adds options through it, have an object to work on. The
 * option model reads these templates through getCurrent, so its contents follow this model's
 * state.
 */
package renterio.settings.dialog.models.regman;

import common.Util;
import common.context.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.common.iface.Language;
import modules.common.impl.EntityDescriptionWrapper;
import modules.common.impl.EntityDescriptionWrapper.EntityDescriptionContext;
import modules.cup.iface.Cup;
import modules.regman.iface.LodgingPersonQuestion;
import modules.regman.impl.LodgingPersonQuestionImpl;

import renterio.settings.dialog.ObjectProgressListener;
import renterio.settings.dialog.annotations.Validate;
import renterio.settings.dialog.models.OrderableRank;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.predicates.HasDefaultLanguagePredicate;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

public class LodgingPersonQuestionsModel extends
        ObjectTemplateModel<LodgingPersonQuestionsModel.LodgingPersonQuestionTemplate> {

    public static class LodgingPersonQuestionTemplate extends ObjectTemplate {

        /** Frågan */
        public LodgingPersonQuestion                         question;
        /** Placering i listan */
        @OrderableRank
        public int                                           rank;
        /** Vilken sorts fråga det är */
        public LodgingPersonQuestion.LodgingPersonQuestionType questionType;
        /** Om frågan måste besvaras */
        public boolean                                       required = true;
        /** om deltagarna måste ge godkännande */
        public boolean                                       needsConsent;
        /**
         * Mirrors the question's eraseAfterEdition flag; like the other flags it is written back
         * only when changed.
         */
        public boolean                                       eraseAfterEdition;
        /** Grunden som deltagaren godkänner */
        public Map<Language, String>                         consentReason = new HashMap<>();
        /** Frågans text */

        @Validate(message="Frågor till spelare måste ha ett namn på cupens standardspråk", predicate=HasDefaultLanguagePredicate.class)
        public Map<Language, String>                         name = new HashMap<>();

        public LodgingPersonQuestionTemplate() { }

        /**
         * Reads the question into the template; the name comes from the question's own
         * descriptions, while the consent reason is read from the separate description object
         * returned by getQuestionConsentReason.
         */
        public LodgingPersonQuestionTemplate(LodgingPersonQuestion question) {
            this.question = question;
            rank = question.getRank();
            this.questionType = question.getQuestionType();
            EntityDescriptionWrapper edw = new EntityDescriptionWrapper(question);
            name = edw.getDescriptions(EntityDescriptionContext.LodgingPersonQuestion);
            required = question.isRequired();
            needsConsent = question.needsConsent();
            eraseAfterEdition = question.eraseAfterEdition();
            consentReason = question.getQuestionConsentReason().getDescriptions(EntityDescriptionContext.QuestionConsentReason);
        }

        @Override
        public String toString() {
            // Falls back to an empty string when the question has no name in the cup's default
            // language, so the list shows no null.
            return Util.coalesce(new String[]{
                    name.get(Context.getContext().getCup().getDefaultLanguage()), ""
            });
        }
    }

    private Cup          cup;
    private SuperModel superModel;

    public LodgingPersonQuestionsModel(SuperModel superModel) {
        super(superModel, LodgingPersonQuestionTemplate.class);
        this.superModel = superModel;
        this.cup = superModel.getCup();
    }

    @Override
    public void manifest(LodgingPersonQuestionTemplate t, LodgingPersonQuestionTemplate original,
            ObjectProgressListener pl) {
        // A removed template touches storage only when it had a saved question; a new row removed
        // before saving causes no write.
        if (t.removed) {
            if (t.question != null) {
                t.question.remove();
            }
        } else {
            // New questions are constructed for the super model's edition and sub-cup with the
            // chosen type, so the type is passed in at construction and setQuestionType is called
            // only for existing questions.
            if (t.question == null) {
                t.question = LodgingPersonQuestionImpl.construct(superModel.getEdition(), superModel.getSubCup(), t.questionType);
            } else if (isChanged(t, "questionType")) {
                t.question.setQuestionType(t.questionType);
            }

            // The writes from here on go to the question held in t.question, whether it was just
            // constructed or loaded by build.
            if (isChanged(t, "name")) {
                EntityDescriptionWrapper edw = new EntityDescriptionWrapper(t.question);
                edw.setDescriptions(EntityDescriptionContext.LodgingPersonQuestion, t.name);
            }
            // rank sets the question's place in the list and is read back by the constructor
            // through getRank.
            if (isChanged(t, "rank")) {
                t.question.setRank(t.rank);
            }
            if (isChanged(t, "required")) {
                t.question.setRequired(t.required);
            }
            if (isChanged(t, "needsConsent")) {
                t.question.setNeedsConsent(t.needsConsent);
            }
            if (isChanged(t, "eraseAfterEdition")) {
                t.question.setEraseAfterEdition(t.eraseAfterEdition);
            }
            if (isChanged(t, "consentReason")) {
                EntityDescriptionWrapper edw = new EntityDescriptionWrapper(t.question);
                edw.setDescriptions(EntityDescriptionContext.QuestionConsentReason, t.consentReason);
            }
        }
    }

    @Override
    public void build(SuperModel superModel) {
        // Loads by the same edition and sub-cup used when constructing new questions, so saved
        // questions come back on the next build.
        List<LodgingPersonQuestion> qs = LodgingPersonQuestionImpl.getQuestions(superModel.getEdition(), superModel.getSubCup());
        for (LodgingPersonQuestion l : qs) {
            add(new LodgingPersonQuestionTemplate(l));
        }
    }

    @Override
    public void register(SuperModel superModel) {}

}
