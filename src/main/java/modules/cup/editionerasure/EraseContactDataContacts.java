/*
 * Erases the club contact details on every club registration form post of an edition, together
 * with answers to consent questions that are not flagged for erasure after the edition, then
 * records the contactDataContacts erasure with the current time.
 */
package modules.cup.editionerasure;

import com.google.common.base.Predicate;

import common.Util;

import java.util.Date;
import java.util.List;

import modules.common.iface.User;
import modules.cup.editionerasure.EditionErasure.EditionErasureData;
import modules.cup.iface.Edition;
import modules.regman.iface.CupForm;
import modules.regman.iface.RegClubForm;
import modules.regman.iface.RegistrationQuestion;
import modules.regman.iface.StandardForm;
import modules.regman.impl.RegistrationQuestionImpl;
import modules.regman.impl.forms.club.CupFormImpl;
import modules.regman.impl.forms.club.RegClubFormImpl;
import modules.regman.wrap.EditionErasurePostWrapper;
import modules.regman.wrap.club.RegClubPostWrapper;

public class EraseContactDataContacts {
	public static void erase(User user, Edition edition) {
		List<CupForm> cupForms = CupFormImpl.getCupForms(edition.getId());
		for (CupForm<?> form : cupForms) {
			if (form instanceof RegClubForm) {
				RegClubForm<?> rcf = (RegClubForm<?>)form;

				List<RegistrationQuestion> questions = RegistrationQuestionImpl.getQuestions(edition, rcf.getSubCup());
				// Keeps consent questions without the erase-after-edition flag; the flagged ones
				// belong to ErasePersonalDataContacts and its shorter 6-month period.
				questions = Util.filter(questions, new Predicate<RegistrationQuestion>(){
					@Override
					public boolean apply(RegistrationQuestion question) {
						return question.needsConsent() && !question.eraseAfterEdition();
					}
				});
				
				for (RegClubPostWrapper rcpw : rcf.getFormPosts()) {
					EditionErasurePostWrapper eepw = new EditionErasurePostWrapper(rcpw, user, EditionErasureData.contactDataContacts);
					eepw.fields(RegClubFormImpl.RegClubFields.ContactName,
							RegClubFormImpl.RegClubFields.ContactEmail, 
							RegClubFormImpl.RegClubFields.ContactPhone, 
							RegClubFormImpl.RegClubFields.OldContactEmail,
							StandardForm.StandardFields.Notes);
					eepw.questions(questions);
					eepw.erase();
				}
			}
		}
		
		// The erasure is recorded even when the edition has no club forms, and only if no step
		// above threw.
		EditionErasure ee = new EditionErasure(edition);
		ee.registerErasure(EditionErasureData.contactDataContacts, new Date());
	}
}
