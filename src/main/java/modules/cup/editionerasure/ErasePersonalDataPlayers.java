/*
 * Erases personal player data in an edition from the team sub-form of each club registration form.
 * On player posts this covers birth date, other club, overage request and decision, passport
 * number and flagged consent answers, and on individual special food posts it covers the person
 * name. Both passes tag their wrappers with personalDataPlayers. The erasure is recorded with the
 * current time once all forms are done.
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
import modules.regman.iface.PlayerQuestion;
import modules.regman.iface.RegClubForm;
import modules.regman.impl.PlayerQuestionImpl;
import modules.regman.impl.forms.club.CupFormImpl;
import modules.regman.impl.forms.team.IndividualSpecialFoodFormImpl;
import modules.regman.impl.forms.team.TeamPlayerSubFormImpl;
import modules.regman.wrap.EditionErasurePostWrapper;
import modules.regman.wrap.team.IndividualSpecialFoodSubPostWrapper;
import modules.regman.wrap.team.TeamPlayerSubPostWrapper;

public class ErasePersonalDataPlayers {
	public static void erase(User user, Edition edition) {
		List<CupForm> cupForms = CupFormImpl.getCupForms(edition.getId());
		for (CupForm<?> form : cupForms) {
			if (form instanceof RegClubForm) {
				RegClubForm<?> rcf = (RegClubForm<?>)form;
				
				TeamPlayerSubFormImpl pf = rcf.getTeamSubForm().getPlayerSubForm();
				
				List<PlayerQuestion> questions = PlayerQuestionImpl.getQuestions(edition, rcf.getSubCup());
				// Keeps only consent questions flagged for erasure after the edition; unlike the
				// contacts eraser, player posts are processed even when this list is empty,
				// because fixed fields are listed as well.
				questions = Util.filter(questions, new Predicate<PlayerQuestion>(){
					@Override
					public boolean apply(PlayerQuestion question) {
						return question.needsConsent() && question.eraseAfterEdition();
					}
				});
				
				for (TeamPlayerSubPostWrapper rcpw : pf.getFormPosts()) {
					EditionErasurePostWrapper eepw = new EditionErasurePostWrapper(rcpw, user, EditionErasureData.personalDataPlayers);
					eepw.fields(TeamPlayerSubPostWrapper.TeamPlayerFields.BirthDate, TeamPlayerSubPostWrapper.TeamPlayerFields.OtherClub, 
							TeamPlayerSubPostWrapper.TeamPlayerFields.OverageDecision, TeamPlayerSubPostWrapper.TeamPlayerFields.OverageRequest,
							TeamPlayerSubPostWrapper.TeamPlayerFields.PassportNr);
					eepw.questions(questions);
					eepw.erase();
				}
				
				// Special food entries sit in their own sub-form, so they get a separate pass that
				// clears only the person name.
				IndividualSpecialFoodFormImpl sff = rcf.getTeamSubForm().getIndividualSpecialFoodSubForm();
				for (IndividualSpecialFoodSubPostWrapper sfspw : sff.getFormPosts()) {
					EditionErasurePostWrapper eepw = new EditionErasurePostWrapper(sfspw, user, EditionErasureData.personalDataPlayers);
					eepw.fields(IndividualSpecialFoodSubPostWrapper.IndividualSpecialFoodFields.PersonName);
					eepw.erase();
				}
			}
		}
		
		EditionErasure ee = new EditionErasure(edition);
		ee.registerErasure(EditionErasureData.personalDataPlayers, new Date());
	}
}
