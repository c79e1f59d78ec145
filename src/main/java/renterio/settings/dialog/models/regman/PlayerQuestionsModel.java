/*
 * Edits the player questions of the current edition and sub-cup, one template per question. build
 * loads the stored questions, and manifest removes, creates or updates the PlayerQuestion behind
 * each template. PlayerQuestionOptionsModel builds its option templates on top of the templates
 * kept here. The question name and consent reason are read and written as language maps through
 * EntityDescriptionWrapper.
 */
package renterio.settings.dialog.models.regman;

import common.Util;
import common.context.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.common.iface.Language;
import modules.common.impl.EntityDescriptionWrapper;
import modules.cup.iface.Cup;
import modules.regman.iface.PlayerQuestion;
import modules.regman.impl.PlayerQuestionImpl;

import renterio.settings.dialog.ObjectProgressListener;
import renterio.settings.dialog.annotations.Validate;
import renterio.settings.dialog.models.OrderableRank;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.predicates.HasDefaultLanguagePredicate;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

public class PlayerQuestionsModel extends ObjectTemplateModel<PlayerQuestionsModel.PlayerQuestionTemplate> {

    public static class PlayerQuestionTemplate extends ObjectTemplate {

        /**
         * Null for a question added in the dialog until manifest constructs it.
         */
        public PlayerQuestion question;
        /**
         * Marks the field that orders the questions; manifest saves it with setRank when it is
         * edited.
         */
        @OrderableRank
        public int rank;
        public PlayerQuestion.PlayerQuestionType questionType;
        /**
         * New questions default to required; the constructor overwrites the value for stored ones.
         */
        public boolean required = true;
        public boolean needsConsent;
        public boolean eraseAfterEdition;
        public Map<Language, String> consentReason = new HashMap<Language, String>();

        @Validate(message="Frågor till spelare måste ha ett namn på cupens standardspråk",predicate=HasDefaultLanguagePredicate.class)
        public Map<Language, String> name = new HashMap<Language, String>();

        public PlayerQuestionTemplate(){}

        /**
         * Copies a stored question's values into editable fields; the name comes from the
         * PlayerQuestion description context and the consent reason from the QuestionConsentReason
         * context.
         */
        public PlayerQuestionTemplate(PlayerQuestion question){
            this.question = question;
            this.rank = question.getRank();
            this.questionType = question.getQuestionType();

            EntityDescriptionWrapper edw = new EntityDescriptionWrapper(question);
            this.name = edw.getDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.PlayerQuestion);
            this.required = question.isRequired();
            this.needsConsent = question.needsConsent();
            this.eraseAfterEdition = question.eraseAfterEdition();
            this.consentReason = question.getQuestionConsentReason().
                    getDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.QuestionConsentReason);
        }

        /**
         * Falls back to an empty string when the question has no name in the cup's default
         * language.
         */
        @Override
        public String toString(){
            return Util.coalesce(name.get(Context.getContext().getCup().getDefaultLanguage()),"");
        }

    }

    private Cup cup;
    private SuperModel superModel;

    public PlayerQuestionsModel(SuperModel superModel) {
        super(superModel, PlayerQuestionTemplate.class);
        this.superModel = superModel;
        this.cup = superModel.getCup();
    }

    /**
     * A removed template deletes its stored question, or does nothing if the question was never
     * saved. Otherwise a missing question is constructed for the edition and sub-cup with the
     * chosen type, so the type needs a separate write only for existing questions; then each
     * edited field is saved on its own.
     */
    @Override
    public void manifest(PlayerQuestionTemplate template, PlayerQuestionTemplate original, ObjectProgressListener pl) {
        if(template.removed){
            if(template.question != null)
                template.question.remove();
        }
        else{
            if(template.question == null)
                template.question = PlayerQuestionImpl.construct(superModel.getEdition(), superModel.getSubCup(), template.questionType);
            else if(isChanged(template, "questionType"))
                template.question.setQuestionType(template.questionType);
            // Name and consent reason are each replaced as a whole language map.
            if(isChanged(template, "name")){
                EntityDescriptionWrapper edw = new EntityDescriptionWrapper(template.question);
                edw.setDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.PlayerQuestion, template.name);
            }
            if(isChanged(template, "rank"))
                template.question.setRank(template.rank);
            if(isChanged(template, "required"))
                template.question.setRequired(template.required);
            if(isChanged(template, "needsConsent"))
                template.question.setNeedsConsent(template.needsConsent);
            if(isChanged(template, "eraseAfterEdition"))
                template.question.setEraseAfterEdition(template.eraseAfterEdition);
            if(isChanged(template, "consentReason")){
                EntityDescriptionWrapper edw = new EntityDescriptionWrapper(template.question);
                edw.setDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.QuestionConsentReason, template.consentReason);
            }
        }
    }

    @Override
    public void build(SuperModel supermodel) {
        // Templates are added in the order getQuestions returns them.
        List<PlayerQuestion> questions = PlayerQuestionImpl.getQuestions(supermodel.getEdition(), supermodel.getSubCup());

        for(PlayerQuestion l : questions){
            add(new PlayerQuestionTemplate(l));
        }
    }

    @Override
    public void register(SuperModel supermodel) {
    }

}
