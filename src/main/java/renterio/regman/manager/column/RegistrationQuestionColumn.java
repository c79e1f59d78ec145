/*
 * Renders one table column holding a registration post's answer to the question whose text was
 * given to the constructor. getObject unwraps the post, finds that question on the post's form and
 * formats the answer by question type: yes/no becomes a translated word, a choice becomes the
 * chosen option's name in the current language, and any other type is returned as stored. A blank
 * answer shows "-".
 */
package renterio.regman.manager.column;

import common.T;
import common.translation.TranslationManager;

import modules.regman.iface.Post;
import modules.regman.iface.RegistrationQuestion;
import modules.regman.iface.RegistrationQuestion.RegistrationQuestionOption;
import modules.regman.iface.RegistrationQuestion.RegistrationQuestionType;
import modules.regman.wrap.club.RegClubPostWrapper;

import org.apache.commons.lang.StringUtils;

public class RegistrationQuestionColumn extends Column<Object> {
	
	private String question;

	public RegistrationQuestionColumn(String question) {
		this.question = question;
	}
	
	@Override
	public String getTitle() {
		return T.T("Answer to") + " '" + question + "'";
	}
	
	@Override
	public String getFormat() {
		return "<'name'>";
	}
	
	@Override
	public Object getObject(Object object) {
		
		RegClubPostWrapper rcpw = (RegClubPostWrapper)((Post) object).wrap();
		// The local variable shadows the field, so this.question is the lookup text and question
		// is the resolved form question.
		RegistrationQuestion question = rcpw.getForm().getQuestion(this.question);

		if (question == null) {
			// When this post's form has no such question, the cell names the form's sport instead
			// of showing an answer.
			return T.T("Not in X", rcpw.getForm().getSubCup().getSport().getNameString());
		}
		
		String answer = rcpw.getQuestionAnswer(question);
		
		if (StringUtils.isBlank(answer)) { return "-"; }
		
		if (question.getQuestionType() == RegistrationQuestionType.yesno) {
			return rcpw.getQuestionAnswerBoolean(question) ? T.T("Ja") : T.T("Nej");
		}

		if (question.getQuestionType() == RegistrationQuestionType.choice) {
			RegistrationQuestionOption opt = rcpw.getQuestionAnswerOption(question);
			// A choice answer that resolves to no option shows "-", the same as a blank answer.
			if (opt == null) { return "-"; }
			return opt.getNameString(TranslationManager.getLanguage());
		}

		return rcpw.getQuestionAnswer(question);
	}

	
}
