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
import modules.regman.iface.RegistrationQuestion.RegistrationQuestionOption;
import modules.regman.iface.RegistrationQuestion.RegistrationQuestionType;

import renterio.settings.ITemplate;
import renterio.settings.dialog.ObjectProgressListener;
import renterio.settings.dialog.annotations.Validate;
import renterio.settings.dialog.models.ModelChangeAdapter;
import renterio.settings.dialog.models.ParentTemplate;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.RegistrationQuestionsModel.RegistrationQuestionTemplate;
import renterio.settings.dialog.predicates.HasDefaultLanguagePredicate;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

/**
 * Options for all registration questions sit in one flat list, each pointing at its parent
 * question template.
 */
public class RegistrationQuestionOptionsModel extends
		ObjectTemplateModel<RegistrationQuestionOptionsModel.RegistrationQuestionOptionTemplate> {
	private Cup cup;
	private SuperModel supermodel;

	public RegistrationQuestionOptionsModel(SuperModel superModel) {
		super(superModel, RegistrationQuestionOptionTemplate.class,
				new RegistrationQuestionOptionTemplate[] {});
		this.supermodel = superModel;
		this.cup = superModel.getCup();
	}

	public static class RegistrationQuestionOptionTemplate extends ObjectTemplate {
		public RegistrationQuestionOptionTemplate() {

		}

		/**
		 * Turns stored names keyed by language id into Language entities for the editor and the
		 * default-language check. The cup argument is not read.
		 */
		public RegistrationQuestionOptionTemplate(RegistrationQuestionOption option,
				RegistrationQuestionTemplate q, Cup cup) {
			this.option = option;
			this.question = q;
			for (Entry<Integer, String> e : option.name.entrySet()) {
				name.put(EntityFactory
						.get(e.getKey(), LanguageImpl.class),
						e.getValue());
			}
		}

		@ParentTemplate
		public RegistrationQuestionTemplate question;

		@Validate(message = "Du måste skriva in ett namn på frågealternativet på cupens standardspråk", predicate = HasDefaultLanguagePredicate.class)
		public Map<Language, String> name = new HashMap<Language, String>();

		public RegistrationQuestionOption option;

		@Override
		public String toString() {
			return name.get(Context.getContext().getCup()
					.getDefaultLanguage());
		}
	}

	@Override
	public boolean allowAdd(ITemplate object) {
		if (object instanceof RegistrationQuestionTemplate) {
			return ((RegistrationQuestionTemplate) object).questionType == RegistrationQuestionType.choice;
		}
		return super.allowAdd(object);
	}

	@Override
	public void manifest(
			RegistrationQuestionOptionTemplate template,
			RegistrationQuestionOptionTemplate original,
			ObjectProgressListener pl) {
		// A removed option is marked inactive and written back through its question, never
		// deleted. An option that was never stored needs nothing done.
		if (template.removed) {
			if (template.option != null) {
				template.option.active = false;
				template.question.question.updateOption(template.option);
			}
		} else {
			if (template.option != null) {
				if (isChanged(template, "name")) {
					// The name map is rebuilt so languages cleared in the editor disappear from
					// the stored option.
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
				// The parent question must already be stored, so questions have to be manifested
				// before their options.
				template.option = RegistrationQuestionOption.make();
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
		// Depends on the question templates already being built. Questions with no stored question
		// have no options.
		List<RegistrationQuestionTemplate> questions = supermodel.model(
				RegistrationQuestionsModel.class).getCurrent();
		for (RegistrationQuestionTemplate qt : questions) {
			if (qt.question != null) {
				for (RegistrationQuestionOption o : qt.question.getOptions()) {
					// Only active options are loaded, so options deactivated by an earlier removal
					// do not reappear.
					if (o.active)
						add(new RegistrationQuestionOptionTemplate(o, qt, cup));
				}
			}
		}
	}

	@Override
	public void register(SuperModel supermodel) {
		// Options follow their question when it is removed
		supermodel.register(this, supermodel
				.model(RegistrationQuestionsModel.class),
				new ModelChangeAdapter<RegistrationQuestionTemplate>() {
					@Override
					public void removed(RegistrationQuestionTemplate qt) {
						for (RegistrationQuestionOptionTemplate ot : getCurrent(true)) {
							// Identity comparison: only options of exactly the removed question
							// template are removed.
							if (ot.question == qt) {
								removeObject(ot);
							}
						}
					}
				});
	}
}
