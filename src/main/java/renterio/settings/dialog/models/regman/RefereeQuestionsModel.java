/*
 * Loads the regular and check-in referee questions of the current edition and sub-cup into
 * editable templates and writes changes back to them. Each template keeps the stored question it
 * came from. manifest creates a question when there is none, removes it when the template is
 * removed, and otherwise pushes only the fields that isChanged reports. Names and consent reasons
 * are per-language maps, stored through EntityDescriptionWrapper under separate description
 * contexts. The option models build their options from these templates.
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
import modules.referee.iface.RefereeQuestion;
import modules.referee.iface.RefereeQuestion.RefereeQuestionType;
import modules.referee.impl.RefereeQuestionImpl;

import renterio.settings.dialog.ObjectProgressListener;
import renterio.settings.dialog.annotations.Validate;
import renterio.settings.dialog.models.OrderableRank;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.predicates.HasDefaultLanguagePredicate;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

public class RefereeQuestionsModel extends
		ObjectTemplateModel<RefereeQuestionsModel.RefereeQuestionTemplate> {
	private Cup cup;
	private SuperModel superModel;

	public RefereeQuestionsModel(SuperModel superModel) {
		super(superModel, RefereeQuestionTemplate.class,
				new RefereeQuestionTemplate[] {});
		this.superModel = superModel;
		this.cup = superModel.getCup();
	}

	public static class RefereeQuestionTemplate extends ObjectTemplate {
		public RefereeQuestionTemplate() {

		}

		/**
		 * Copies every editable field from the stored question. The consent reason is read as
		 * descriptions from the question's consent-reason object, not from the question itself.
		 */
		public RefereeQuestionTemplate(RefereeQuestion question) {
			this.question = question;
			rank = question.getRank();
			questionType = question.getQuestionType();
			EntityDescriptionWrapper edw = new EntityDescriptionWrapper(
					question);
			name = edw
					.getDescriptions(EntityDescriptionContext.RefereeQuestion);
			required = question.isRequired();
			checkin = question.isForCheckin();
			needsConsent = question.needsConsent();
			eraseAfterEdition = question.eraseAfterEdition();
			consentReason = question.getQuestionConsentReason()
					.getDescriptions(
							EntityDescriptionContext.QuestionConsentReason);
		}

		/**
		 * This is null for a question that has not been stored yet, and manifest uses the null to
		 * decide whether to construct a new one.
		 */
		public RefereeQuestion question;

		@OrderableRank
		public int rank;

		public RefereeQuestionType questionType;

		/**
		 * A new question starts as required, while a loaded question takes its stored value.
		 */
		public boolean required = true;
		public boolean checkin;

		public boolean needsConsent;

		public boolean eraseAfterEdition;

		public Map<Language, String> consentReason = new HashMap<Language, String>();

		@Validate(message = "Frågor till domare måste ha ett namn på cupens standardspråk", predicate = HasDefaultLanguagePredicate.class)
		public Map<Language, String> name = new HashMap<Language, String>();

		@Override
		public String toString() {
			// This falls back to an empty string when no name exists in the current cup's default
			// language.
			return Util.coalesce(name.get(Context.getContext().getCup()
					.getDefaultLanguage()), "");
		}

	}

	@Override
	public void manifest(RefereeQuestionTemplate template,
			RefereeQuestionTemplate original,
			ObjectProgressListener pl) {
		if (template.removed) {
			if (template.question != null) {
				template.question.remove();
			}
		} else {
			if (template.question == null) {
				// A new question is constructed for the dialog's edition and sub-cup with the
				// chosen type, and the steps below then write the other fields on it.
				template.question = RefereeQuestionImpl.construct(superModel.getEdition(),
						superModel.getSubCup(), template.questionType);
			} else {
				// Only an existing question needs its type set here, because a new one already
				// received its type from construct.
				if (isChanged(template, "questionType")) {
					template.question.setQuestionType(template.questionType);
				}
			}
			// The name and the consent reason each go through a new wrapper with their own
			// context, so the two sets of descriptions stay separate on the same question.
			if (isChanged(template, "name")) {
				EntityDescriptionWrapper edw = new EntityDescriptionWrapper(
						template.question);
				edw.setDescriptions(
						EntityDescriptionContext.RefereeQuestion,
						template.name);
			}
			if (isChanged(template, "rank")) {
				template.question.setRank(template.rank);
			}
			if (isChanged(template, "required")) {
				template.question.setRequired(template.required);
			}
			if (isChanged(template, "checkin")) {
				template.question.setIsForCheckin(template.checkin);
			}
			if (isChanged(template, "needsConsent")) {
				template.question.setNeedsConsent(template.needsConsent);
			}
			if (isChanged(template, "eraseAfterEdition")) {
				template.question.setEraseAfterEdition(template.eraseAfterEdition);
			}
			if (isChanged(template, "consentReason")) {
				EntityDescriptionWrapper edw = new EntityDescriptionWrapper(
						template.question);
				edw.setDescriptions(
						EntityDescriptionContext.QuestionConsentReason,
						template.consentReason);
			}
		}
	}

	@Override
	public void build(SuperModel supermodel) {
		List<RefereeQuestion> questions =
				RefereeQuestionImpl.getQuestions(supermodel.getEdition(), supermodel.getSubCup());
		// Check-in questions are appended to the same list, so both kinds become templates in this
		// one model, and the checkin flag tells them apart.
		questions.addAll(RefereeQuestionImpl.getCheckinQuestions(supermodel.getEdition(), supermodel.getSubCup()));
		for (RefereeQuestion l : questions) {
			add(new RefereeQuestionTemplate(l));
		}
	}

	@Override
	public void register(SuperModel supermodel) {

	}
}
