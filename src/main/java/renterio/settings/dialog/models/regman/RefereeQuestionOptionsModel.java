/*
 * Holds the editable options of referee questions as templates, one for each active stored option,
 * each linked to the question template it belongs to. build reads the options from the question
 * templates that RefereeQuestionsModel already holds, and register makes removing a question also
 * remove its options. On manifest, each template is written back through its parent's stored
 * question: a new option is created and added, an edited name map is replaced as a whole, and a
 * removed option is marked inactive rather than deleted. Options can be added only under
 * choice-type questions.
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
import modules.referee.iface.RefereeQuestion.RefereeQuestionOption;
import modules.referee.iface.RefereeQuestion.RefereeQuestionType;

import renterio.settings.ITemplate;
import renterio.settings.dialog.ObjectProgressListener;
import renterio.settings.dialog.annotations.Validate;
import renterio.settings.dialog.models.ModelChangeAdapter;
import renterio.settings.dialog.models.ParentTemplate;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.RefereeQuestionsModel.RefereeQuestionTemplate;
import renterio.settings.dialog.predicates.HasDefaultLanguagePredicate;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

public class RefereeQuestionOptionsModel extends
		ObjectTemplateModel<RefereeQuestionOptionsModel.RefereeQuestionOptionTemplate> {
	private Cup cup;
	private SuperModel supermodel;

	public RefereeQuestionOptionsModel(SuperModel superModel) {
		super(superModel, RefereeQuestionOptionTemplate.class,
				new RefereeQuestionOptionTemplate[] {});
		this.supermodel = superModel;
		this.cup = superModel.getCup();
	}

	public static class RefereeQuestionOptionTemplate extends ObjectTemplate {
		public RefereeQuestionOptionTemplate() {

		}

		/**
		 * Converts the option's names from a map keyed by language id into a map keyed by the
		 * language entity that EntityFactory resolves for that id. The cup argument is not read
		 * here.
		 */
		public RefereeQuestionOptionTemplate(RefereeQuestionOption option,
				RefereeQuestionTemplate q, Cup cup) {
			this.option = option;
			this.question = q;
			for (Entry<Integer, String> e : option.name.entrySet()) {
				name.put(EntityFactory
						.get(e.getKey(), LanguageImpl.class),
						e.getValue());
			}
		}

		/**
		 * This parent link is used to reach the stored question on manifest and to find the
		 * options to remove when a question is removed.
		 */
		@ParentTemplate
		public RefereeQuestionTemplate question;

		@Validate(message = "Du måste skriva in ett namn på frågealternativet på cupens standardspråk", predicate = HasDefaultLanguagePredicate.class)
		public Map<Language, String> name = new HashMap<Language, String>();

		/**
		 * This stays null until the option is stored, and manifest uses the null to tell a new
		 * option from an existing one.
		 */
		public RefereeQuestionOption option;

		@Override
		public String toString() {
			// This returns null when the option has no name in the current cup's default language.
			return name.get(Context.getContext().getCup()
					.getDefaultLanguage());
		}
	}

	@Override
	public boolean allowAdd(ITemplate object) {
		// Under a question template, adding is allowed only when the question type is choice, so a
		// question of any other type gets false and no option can be added beneath it. Any other
		// object falls back to the base rule.
		if (object instanceof RefereeQuestionTemplate) {
			return ((RefereeQuestionTemplate) object).questionType == RefereeQuestionType.choice;
		}
		return super.allowAdd(object);
	}

	@Override
	public void manifest(
			RefereeQuestionOptionTemplate template,
			RefereeQuestionOptionTemplate original,
			ObjectProgressListener pl) {
		// Removal only deactivates the stored option, and an option that was never stored has
		// nothing to write.
		if (template.removed) {
			if (template.option != null) {
				template.option.active = false;
				template.question.question.updateOption(template.option);
			}
		} else {
			if (template.option != null) {
				if (isChanged(template, "name")) {
					// The whole name map is rebuilt from the template, so a language whose name
					// was cleared in the dialog also disappears from the stored option.
					template.option.name = new HashMap<Integer, String>();
					for (Entry<Language, String> e : template.name
							.entrySet()) {
						template.option.name.put(e.getKey().getId(),
								e.getValue());
					}
					template.question.question
							.updateOption(template.option);
				}
			} else {
				// A new option is added through the parent's stored question, so that question
				// must already be stored; otherwise template.question.question is null at this
				// point.
				template.option = RefereeQuestionOption.make();
				template.option.name = new HashMap<Integer, String>();
				for (Entry<Language, String> e : template.name
						.entrySet()) {
					template.option.name.put(e.getKey().getId(),
							e.getValue());
				}
				template.question.question.addOption(template.option);
			}
		}
	}

	@Override
	public void build(SuperModel supermodel) {
		// Built from the question templates currently held, so the questions model must already be
		// built. Questions with no stored question have no options to load. Inactive options are
		// not loaded.
		List<RefereeQuestionTemplate> questions = supermodel.model(
				RefereeQuestionsModel.class).getCurrent();
		for (RefereeQuestionTemplate qt : questions) {
			if (qt.question != null) {
				for (RefereeQuestionOption o : qt.question.getOptions()) {
					if (o.active) {
						add(new RefereeQuestionOptionTemplate(o, qt, cup));
					}
				}
			}
		}
	}

	@Override
	public void register(SuperModel supermodel) {
		// Options follow their question when it is removed
		supermodel.register(this, supermodel
				.model(RefereeQuestionsModel.class),
				new ModelChangeAdapter<RefereeQuestionTemplate>() {
					@Override
					public void removed(RefereeQuestionTemplate qt) {
						// The comparison is by identity (==), so only options that hold this exact
						// question template object are removed.
						for (RefereeQuestionOptionTemplate ot : getCurrent(true)) {
							if (ot.question == qt) {
								removeObject(ot);
							}
						}
					}
				});
	}
}
