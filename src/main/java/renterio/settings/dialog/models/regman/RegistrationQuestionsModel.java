/*
 * Loads the registration questions of the current edition and sub-cup into editable templates and
 * writes edited templates back to those questions. build fetches the questions through
 * RegistrationQuestionImpl.getQuestions and wraps each one in a RegistrationQuestionTemplate,
 * which copies its rank, type, localized names, required flag, special decorator, consent flags
 * and consent reason. manifest applies one template at a time. A removed template deletes its
 * question, a template without a question gets a new one, and each field that isChanged reports is
 * written to the question on its own. register adds no dependencies on other models.
 */
package renterio.settings.dialog.models.regman;

import common.Util;
import common.context.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.common.iface.Language;
import modules.common.iface.Setting;
import modules.common.impl.EntityDescriptionWrapper;
import modules.cup.iface.Cup;
import modules.regman.iface.RegistrationQuestion;
import modules.regman.impl.RegistrationQuestionImpl;

import org.apache.commons.lang.StringUtils;

import renterio.settings.dialog.ObjectProgressListener;
import renterio.settings.dialog.annotations.Validate;
import renterio.settings.dialog.models.OrderableRank;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.predicates.HasDefaultLanguagePredicate;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

public class RegistrationQuestionsModel extends ObjectTemplateModel<RegistrationQuestionsModel.RegistrationQuestionTemplate>
{
	private Cup cup;
	private SuperModel superModel;

	public static class RegistrationQuestionTemplate extends ObjectTemplate
	{
		public RegistrationQuestion question;

		@OrderableRank
		public int rank;
		public RegistrationQuestion.RegistrationQuestionType questionType;
		
        /**
         * Names keyed by language; the annotation attaches a validation predicate and message to
         * this map so the dialog can check it.
         */
        @Validate(message = "Frågor måste ha ett namn på cupens standardspråk", predicate=HasDefaultLanguagePredicate.class)
		public Map<Language,String> name = new HashMap<Language,String>();
		
		public boolean required;
		public boolean needsConsent;
		public boolean eraseAfterEdition;
		public Map<Language, String> consentReason = new HashMap<Language, String>();                
		public String specialDecorator;
		
		/**
		 * The defaults set first are all overwritten below from the question, so the template
		 * starts out holding the stored values.
		 */
		public RegistrationQuestionTemplate(RegistrationQuestion question)
		{
			required = true;
			needsConsent = false;
			eraseAfterEdition = false;
			consentReason = new HashMap<Language, String>();
			
			this.question = question;
			this.rank = question.getRank();
			this.questionType = question.getQuestionType();
			
			EntityDescriptionWrapper edw = new EntityDescriptionWrapper(question);
			name = edw.getDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.RegistrationQuestion);
			
			required = question.isRequired();
			// The decorator is read through the question's Setting object, the same one manifest
			// later clears or sets.
			specialDecorator = question.getSetting(RegistrationQuestion.Settings.SpecialDecorator).get();
			
			needsConsent = question.needsConsent();
			eraseAfterEdition = question.eraseAfterEdition();
			
			consentReason = question.getQuestionConsentReason().getDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.QuestionConsentReason);
		}

		/**
		 * Used for questions created in the dialog: question stays null, which tells manifest to
		 * construct a new RegistrationQuestion, and required starts as true.
		 */
		public RegistrationQuestionTemplate() 
		{
			required = true;
			name = new HashMap<Language, String>();
			needsConsent = false;
			eraseAfterEdition = false;
			consentReason = new HashMap<Language, String>();
		}
		
		@Override
		public String toString() 
		{
			// The label is the name in the default language of the cup taken from the current
			// Context, not from the model's cup field, with the empty string passed to coalesce as
			// the fallback.
			return Util.coalesce(new String[] { name.get(Context.getContext().getCup().getDefaultLanguage()), "" });
		}		
	}

	public RegistrationQuestionsModel(SuperModel superModel)
	{
		// Starts with no templates; build fills the list from the stored questions.
		super(superModel, RegistrationQuestionTemplate.class, new RegistrationQuestionTemplate[] {});
		this.superModel = superModel;
		this.cup = superModel.getCup();
	}

	@Override
	public void manifest(RegistrationQuestionTemplate object, RegistrationQuestionTemplate original, ObjectProgressListener pl)
	{
		// The removed flag is checked first, so edits to a removed template are ignored; a removed
		// template that never got a question is simply dropped.
		if (object.removed)
		{
			if (object.question!=null) 
				object.question.remove();
		}
		else
		{
			if (object.question == null)
			{				
				// A new question takes its type here, at construction; only an existing question
				// has its type changed through setQuestionType.
				object.question = RegistrationQuestionImpl.construct(superModel.getEdition(), superModel.getSubCup(), object.questionType);
			}
			else if (isChanged(object, "questionType"))
				object.question.setQuestionType(object.questionType);

			if (isChanged(object, "name"))
			{
				EntityDescriptionWrapper edw = new EntityDescriptionWrapper(object.question);	
				edw.setDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.RegistrationQuestion, object.name);
			}
			
			if (isChanged(object, "rank"))
				object.question.setRank(object.rank);

			if (isChanged(object, "required"))
				object.question.setRequired(object.required);
			
			if (isChanged(object, "specialDecorator"))
			{
				Setting setting = object.question.getSetting(RegistrationQuestion.Settings.SpecialDecorator);
				// A blank decorator clears the setting rather than storing an empty or whitespace
				// value.
				if (StringUtils.isBlank(object.specialDecorator))
					setting.clear();
				else
					setting.set(object.specialDecorator);
			}
			
			if (isChanged(object, "needsConsent"))
			{
				object.question.setNeedsConsent(object.needsConsent);
			}
			
			if (isChanged(object, "eraseAfterEdition"))
			{
				object.question.setEraseAfterEdition(object.eraseAfterEdition);
			}
			
			if (isChanged(object, "consentReason"))
			{
				// Consent reasons are stored through the same description wrapper as the names,
				// but under the QuestionConsentReason context.
				EntityDescriptionWrapper edw = new EntityDescriptionWrapper(object.question);
				edw.setDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.QuestionConsentReason, object.consentReason);
			}
		}
	}

	@Override
	public void build(SuperModel supermodel)
	{
		List<RegistrationQuestion> questions = RegistrationQuestionImpl.getQuestions(supermodel.getEdition(), supermodel.getSubCup());
		for (RegistrationQuestion question: questions)
		{
			this.add(new RegistrationQuestionTemplate(question));
		}
	}

	/**
	 * No listeners are registered, so changes in other models do not rebuild this one.
	 */
	@Override
	public void register(SuperModel supermodel)
	{
	}
}
