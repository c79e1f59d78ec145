/*
 * Erases, from each club registration form post in an edition, the answers to consent questions
 * flagged for erasure after the edition, then records the personalDataContacts erasure with the
 * current time.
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
import modules.regman.impl.RegistrationQuestionImpl;
import modules.regman.impl.forms.club.CupFormImpl;
import modules.regman.wrap.EditionErasurePostWrapper;
import modules.regman.wrap.club.RegClubPostWrapper;

public class ErasePersonalDataContacts {
	public static void erase(User user, Edition edition) {
		List<CupForm> cupForms = CupFormImpl.getCupForms(edition.getId());
		for (CupForm<?> form : cupForms) {
			if (form instanceof RegClubForm) {
				RegClubForm<?> rcf = (RegClubForm<?>)form;
				
				List<RegistrationQuestion> questions = RegistrationQuestionImpl.getQuestions(edition, rcf.getSubCup());
				questions = Util.filter(questions, new Predicate<RegistrationQuestion>(){

					@Override
					public boolean apply(RegistrationQuestion question) {
						// This is the opposite of the filter in EraseContactDataContacts, so each
						// consent question belongs to exactly one of the two kinds.
						return question.needsConsent() && question.eraseAfterEdition();
					}
				});
				
				// No fields are set on the wrapper, so without qualifying questions there is
				// nothing to erase and the posts are skipped; the erasure is still recorded below.
				if (!questions.isEmpty()) {
					for (RegClubPostWrapper rcpw : rcf.getFormPosts()) {
						EditionErasurePostWrapper eepw = new EditionErasurePostWrapper(rcpw, user, EditionErasureData.personalDataContacts);
						eepw.questions(questions);
						eepw.erase();
					}
				}
			}
		}
		
		EditionErasure ee = new EditionErasure(edition);
		ee.registerErasure(EditionErasureData.personalDataContacts, new Date());
	}
}
