/*
 * Edits the answer options of player questions, one template per active option, each tied to its
 * parent question template from PlayerQuestionsModel. build reads the active options of every
 * stored question. manifest deactivates, renames or adds options on the parent's PlayerQuestion.
 * register removes option templates whenever their question template is removed. Option names are
 * keyed by Language in the template and by language id in the option, and are converted on each
 * load and save.
 */
package renterio.settings.dialog.models.regman;

import common.context.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.EntityFactory;
import modules.common.iface.Language;
import modules.common.impl.LanguageImpl;
import modules.cup.iface.Cup;
import modules.regman.iface.PlayerQuestion;

import renterio.settings.ITemplate;
import renterio.settings.dialog.ObjectProgressListener;
import renterio.settings.dialog.annotations.Validate;
import renterio.settings.dialog.models.ModelChangeAdapter;
import renterio.settings.dialog.models.ParentTemplate;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.predicates.HasDefaultLanguagePredicate;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

public class PlayerQuestionOptionsModel extends ObjectTemplateModel<PlayerQuestionOptionsModel.PlayerQuestionOptionTemplate> {

    public static class PlayerQuestionOptionTemplate extends ObjectTemplate {

        /**
         * Validation requires a name in the cup's default language before the template is
         * accepted.
         */
        @Validate(message="Du måste skriva in ett namn på frågealternativet på cupens standardspråk", predicate=HasDefaultLanguagePredicate.class)
        public Map<Language, String> name = new HashMap<Language, String>();
        public PlayerQuestion.PlayerQuestionOption option;
        @ParentTemplate
        public PlayerQuestionsModel.PlayerQuestionTemplate question;

        public PlayerQuestionOptionTemplate(){}

        /**
         * Converts the option's id-keyed names into Language keys by loading each language through
         * EntityFactory.
         */
        public PlayerQuestionOptionTemplate(PlayerQuestion.PlayerQuestionOption option, PlayerQuestionsModel.PlayerQuestionTemplate q, Cup cup){
            this.option = option;
            this.question = q;

            for(Map.Entry<Integer, String> e : option.name.entrySet())
                this.name.put(EntityFactory.get(e.getKey(), LanguageImpl.class), e.getValue());
        }

        /**
         * Returns null when the option has no name in the cup's default language.
         */
        @Override
        public String toString(){
            return name.get(Context.getContext().getCup().getDefaultLanguage());
        }
    }

    private Cup cup;
    private SuperModel supermodel;

    public PlayerQuestionOptionsModel(SuperModel superModel) {
        super(superModel, PlayerQuestionOptionTemplate.class);
        this.supermodel = superModel;
        this.cup = superModel.getCup();
    }

    /**
     * A question template can receive options only when its type is choice; any other object falls
     * back to the base rule.
     */
    @Override
    public boolean allowAdd(ITemplate object) {
        if(object instanceof PlayerQuestionsModel.PlayerQuestionTemplate){
            PlayerQuestionsModel.PlayerQuestionTemplate question = (PlayerQuestionsModel.PlayerQuestionTemplate)object;
            return question.questionType == PlayerQuestion.PlayerQuestionType.choice;
        }
        return super.allowAdd(object);
    }

    /**
     * Each of the three branches passes the option to the parent question's PlayerQuestion, so
     * that object must already exist; for a new question, PlayerQuestionsModel.manifest creates
     * it.
     */
    @Override
    public void manifest(PlayerQuestionOptionTemplate template, PlayerQuestionOptionTemplate original, ObjectProgressListener pl) {
        if(template.removed){
            // Removal deactivates the option rather than deleting it; build loads only active
            // options, so it no longer appears in later edits. An option that was never saved
            // needs no action.
            if(template.option != null){
                template.option.active = false;
                template.question.question.updateOption(template.option);
            }
        }
        else if(template.option != null){
            if(isChanged(template, "name")){
                // The id-keyed map is rebuilt from scratch, so a language whose name was removed
                // from the template is also dropped from the option.
                template.option.name = new HashMap<Integer, String>();
                for(Map.Entry<Language, String> e : template.name.entrySet())
                    template.option.name.put(e.getKey().getId(), e.getValue());
                template.question.question.updateOption(template.option);
            }
        }
        else{
            // Add option
            template.option = PlayerQuestion.PlayerQuestionOption.make();
            template.option.name = new HashMap<Integer, String>();
            for(Map.Entry<Language, String> e : template.name.entrySet())
                template.option.name.put(e.getKey().getId(), e.getValue());
            template.question.question.addOption(template.option);
        }
    }

    @Override
    public void build(SuperModel supermodel) {
        // Reads PlayerQuestionsModel's current templates, so that model must be built first;
        // questions not yet saved have no PlayerQuestion and are skipped.
        List<PlayerQuestionsModel.PlayerQuestionTemplate> questions = supermodel.model(PlayerQuestionsModel.class).getCurrent();
        for(PlayerQuestionsModel.PlayerQuestionTemplate qt : questions){
            if(qt.question != null)
                for(PlayerQuestion.PlayerQuestionOption o : qt.question.getActiveOptions()){
                    add(new PlayerQuestionOptionTemplate(o, qt, cup));
                }
        }
    }

    @Override
    public void register(SuperModel supermodel) {
        // When a question template is removed, every option template pointing to that same
        // instance is removed as well.
        supermodel.register(this, supermodel.model(PlayerQuestionsModel.class), new ModelChangeAdapter<PlayerQuestionsModel.PlayerQuestionTemplate>() {
            @Override
            public void removed(PlayerQuestionsModel.PlayerQuestionTemplate qt) {
                for(PlayerQuestionOptionTemplate ot : getCurrent(true)){
                    if(ot.question == qt)
                        removeObject(ot);
                }
            }
        });
    }
}
