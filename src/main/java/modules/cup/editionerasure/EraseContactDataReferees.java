/*
 * Erases the contact details of local referees in an edition: name parts, email, phone, address,
 * extra emails, birth date, old email and notes on each referee form post, plus answers to consent
 * questions not flagged for erasure after the edition. The contactDataReferees erasure is then
 * recorded with the current time.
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
import modules.regman.iface.StandardForm;
import modules.regman.impl.forms.club.CupFormImpl;
import modules.regman.wrap.EditionErasurePostWrapper;
import modules.regman.wrap.referee.LocalRefereePostWrapper;

public class EraseContactDataReferees {
	public static void erase(User user, Edition edition) {
		List<CupForm> cupForms = CupFormImpl.getCupForms(edition.getId());
		for (CupForm<?> form : cupForms) {
			if (form instanceof LocalRefereeForm) {
				LocalRefereeForm rcf = (LocalRefereeForm)form;
				
				List<RefereeQuestion> questions = RefereeQuestionImpl.getQuestions(edition, rcf.getSubCup());
				// This is the complement of the filter in ErasePersonalDataReferees: consent
				// questions without the erase-after-edition flag fall under this 30-month kind,
				// and the flagged ones fall under the 6-month personal kind.
				questions = Util.filter(questions, new Predicate<RefereeQuestion>(){
					@Override
					public boolean apply(RefereeQuestion question) {
						return question.needsConsent() && !question.eraseAfterEdition();
					}
				});
				
				for (LocalRefereePostWrapper rcpw : rcf.getFormPosts()) {
					EditionErasurePostWrapper eepw = new EditionErasurePostWrapper(rcpw, user, EditionErasureData.contactDataReferees);
					eepw.fields(LocalRefereeForm.LocalRefereeFields.Name, 
							LocalRefereeForm.LocalRefereeFields.FirstName, 
							LocalRefereeForm.LocalRefereeFields.LastName, 
							LocalRefereeForm.LocalRefereeFields.Email, 
							LocalRefereeForm.LocalRefereeFields.Phone,
							LocalRefereeForm.LocalRefereeFields.Street, 
							LocalRefereeForm.LocalRefereeFields.City, 
							LocalRefereeForm.LocalRefereeFields.Postal, 
							LocalRefereeForm.LocalRefereeFields.ExtraEmails,
							LocalRefereeForm.LocalRefereeFields.BirthDate,
							LocalRefereeForm.LocalRefereeFields.OldEmail,
							StandardForm.StandardFields.Notes);
					eepw.questions(questions);
					eepw.erase();
				}
			}
		}
		
		// Recorded after the loop, so an edition without referee forms still counts as erased.
		EditionErasure ee = new EditionErasure(edition);
		ee.registerErasure(EditionErasureData.contactDataReferees, new Date());
	}
}
