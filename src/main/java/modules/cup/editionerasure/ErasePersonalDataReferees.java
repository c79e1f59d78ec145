/*
 * Erases bank details (bank, account, BIC, clearing, IBAN) and the person number suffix from each
 * local referee form post in an edition, along with answers to consent questions flagged for
 * erasure after the edition, then records the personalDataReferees erasure.
 */
package modules.cup.editionerasure;

import com.google.common.base.Predicate;

import common.Util;

import java.util.Date;
import java.util.List;

import modules.common.iface.User;
import modules.cup.editionerasure.EditionErasure.EditionErasureData;
import modules.cup.iface.Edition;
import modules.referee.iface.RefereeQuestion;
import modules.referee.impl.RefereeQuestionImpl;
import modules.regman.iface.CupForm;
import modules.regman.iface.LocalRefereeForm;
import modules.regman.impl.forms.club.CupFormImpl;
import modules.regman.wrap.EditionErasurePostWrapper;
import modules.regman.wrap.referee.LocalRefereePostWrapper;

public class ErasePersonalDataReferees {
	public static void erase(User user, Edition edition) {
		List<CupForm> cupForms = CupFormImpl.getCupForms(edition.getId());
		for (CupForm<?> form : cupForms) {
			if (form instanceof LocalRefereeForm) {
				LocalRefereeForm rcf = (LocalRefereeForm)form;
				
				List<RefereeQuestion> questions = RefereeQuestionImpl.getQuestions(edition, rcf.getSubCup());
				// These flagged questions follow the 6-month personalDataReferees period;
				// unflagged consent questions wait for EraseContactDataReferees and its 30 months.
				questions = Util.filter(questions, new Predicate<RefereeQuestion>(){
					@Override
					public boolean apply(RefereeQuestion question) {
						return question.needsConsent() && question.eraseAfterEdition();
					}
				});
				
				for (LocalRefereePostWrapper rcpw : rcf.getFormPosts()) {
					EditionErasurePostWrapper eepw = new EditionErasurePostWrapper(rcpw, user, EditionErasureData.personalDataReferees);
					eepw.fields(LocalRefereeForm.LocalRefereeFields.Bank, LocalRefereeForm.LocalRefereeFields.BankAccount, LocalRefereeForm.LocalRefereeFields.BankBIC, LocalRefereeForm.LocalRefereeFields.BankClearing, LocalRefereeForm.LocalRefereeFields.BankIBAN, LocalRefereeForm.LocalRefereeFields.PersonNrSuffix);
					eepw.questions(questions);
					eepw.erase();
				}
			}
		}
		
		// Recorded with the current time once every referee form is processed, even if the edition
		// has none.
		EditionErasure ee = new EditionErasure(edition);
		ee.registerErasure(EditionErasureData.personalDataReferees, new Date());
	}
}
