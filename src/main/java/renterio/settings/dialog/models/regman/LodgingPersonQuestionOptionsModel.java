/*
 * Lists the answer options of choice-type lodging questions as editable templates and saves them
 * onto their owning questions. build walks the current templates of LodgingPersonQuestionsModel
 * and makes one template per active option of each question that already exists, so option
 * templates depend on that model having been built. Each option template points at its parent
 * question template, and manifest writes through that parent's question object, either
 * deactivating, updating or adding an option. register listens to the question model so that
 * removing a question also removes its option templates.
 */
package renterio.settings.dialog.models.regman;

import common.context.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import modules.EntityFactory;
import modules.common.iface.Language;
import modules.common.impl.LanguageImpl;
import modules.cup.iface.Cup;
import modules.regman.iface.LodgingPersonQuestion.LodgingPersonQuestionOption;
import modules.regman.iface.LodgingPersonQuestion.LodgingPersonQuestionType;

import renterio.settings.ITemplate;
import renterio.settings.dialog.ObjectProgressListener;
import renterio.settings.dialog.annotations.Validate;
import renterio.settings.dialog.models.ModelChangeAdapter;
import renterio.settings.dialog.models.ParentTemplate;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.LodgingPersonQuestionsModel.LodgingPersonQuestionTemplate;
import renterio.settings.dialog.predicates.HasDefaultLanguagePredicate;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

/** Modell för alternativ till frågor till spelare om boende */
public class LodgingPersonQuestionOptionsModel extends
        ObjectTemplateModel<LodgingPersonQuestionOptionsModel.LodgingPersonQuestionOptionTemplate> {

    public static class LodgingPersonQuestionOptionTemplate extends ObjectTemplate {

        /** Namn på alternativet */
        @Validate(message="Du måste skriva in ett namn på frågealternativet på cupens standardspråk", predicate=HasDefaultLanguagePredicate.class)
        public Map<Language, String>         name = new HashMap<>();
        /** Alternativet */
        public LodgingPersonQuestionOption   option;
        /** Frågan som alternativet tillhör */
        @ParentTemplate
        public LodgingPersonQuestionTemplate question;

        public LodgingPersonQuestionOptionTemplate() { }

        /**
         * Options store names keyed by language id, while the template keys them by Language, so
         * each id is loaded as a LanguageImpl through EntityFactory.
         */
        public LodgingPersonQuestionOptionTemplate(LodgingPersonQuestionOption option,
                LodgingPersonQuestionTemplate q, Cup cup) {
            this.option = option;
            this.question = q;
            for (Entry<Integer, String> e : option.name.entrySet()) {
                name.put(EntityFactory.get(e.getKey(), LanguageImpl.class), e.getValue());
            }
        }

        @Override
        public String toString() {
            // Shows the name in the default language of the cup in the current context;
            // HashMap.get gives null when no name exists in that language.
            return name.get(Context.getContext().getCup().getDefaultLanguage());
        }
    }

    private Cup cup;
    private SuperModel supermodel;

    public LodgingPersonQuestionOptionsModel(SuperModel superModel) {
        super(superModel, LodgingPersonQuestionOptionTemplate.class);
        supermodel = superModel;
        this.cup = superModel.getCup();
    }

    /**
     * An option may be added under a question template only when that question is of choice type;
     * for any other parent object the superclass decides.
     */
    @Override
    public boolean allowAdd(ITemplate object) {
        if (object instanceof LodgingPersonQuestionTemplate)
            return ((LodgingPersonQuestionTemplate)object).questionType == LodgingPersonQuestionType.choice;
        else
            return super.allowAdd(object);
    }

    @Override
    public void manifest(LodgingPersonQuestionOptionTemplate t,
            LodgingPersonQuestionOptionTemplate original, ObjectProgressListener pl) {
        // Removal here does not delete anything: a saved option is marked inactive and handed back
        // to its question through updateOption, and a template whose option was never saved needs
        // no write.
        if (t.removed) {
            if (t.option != null) {
                t.option.active = false;
                t.question.question.updateOption(t.option);
            }
        } else if (t.option != null) {
            // The names are rebuilt into a new id-keyed map that replaces the old one, so a
            // language cleared in the dialog disappears from the option; e.g. a Language with id 2
            // mapped to a text becomes the entry 2 to that text.
            if (isChanged(t, "name")) {
                t.option.name = new HashMap<>();
                for (Entry<Language, String> e : t.name.entrySet()) {
                    t.option.name.put(e.getKey().getId(), e.getValue());
                }
                t.question.question.updateOption(t.option);
            }
        } else {
            // A template without an option is new: a fresh option gets the names and is added to
            // the parent question. The parent's question object must be non-null here;
            // LodgingPersonQuestionsModel.manifest creates it for new questions.
            t.option = LodgingPersonQuestionOption.make();
            t.option.name = new HashMap<>();
            for (Entry<Language, String> e : t.name.entrySet()) {
                t.option.name.put(e.getKey().getId(), e.getValue());
            }
            t.question.question.addOption(t.option);
        }
    }

    @Override
    public void build(SuperModel superModel) {
        // Question templates whose question is still null, i.e. not yet saved, contribute no
        // options.
        List<LodgingPersonQuestionTemplate> questions = superModel.model(LodgingPersonQuestionsModel.class).getCurrent();
        for (LodgingPersonQuestionTemplate qt : questions) {
            if (qt.question != null) {
            for (LodgingPersonQuestionOption o : qt.question.getActiveOptions()) {
                add(new LodgingPersonQuestionOptionTemplate(o, qt, cup));
            }}
        }
    }

    @Override
    public void register(SuperModel superModel) {
        superModel.register(this, superModel.model(LodgingPersonQuestionsModel.class), new ModelChangeAdapter<LodgingPersonQuestionTemplate>() {
            @Override
            public void removed(LodgingPersonQuestionTemplate qt) {
                // Scans the current option templates and removes each one whose parent is the
                // removed question template, compared by reference.
                for (LodgingPersonQuestionOptionTemplate ot : getCurrent(true)) {
                    if (ot.question == qt)
                        removeObject(ot);
                }
            }
        });
    }



}
