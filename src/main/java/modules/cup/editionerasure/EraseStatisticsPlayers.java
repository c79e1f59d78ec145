/*
 * Erases consent-based player data from the club registration forms of one edition, then records
 * that the statistics-players erasure took place. Each form that is a RegClubForm yields its
 * team-player posts and the player questions of its sub-cup. Each post is wrapped in an
 * EditionErasurePostWrapper set to clear the name and height fields plus the answers to the kept
 * questions, and is then erased. Forms of any other type are skipped.
 */
package modules.cup.editionerasure;

import com.google.common.base.Predicate;

import common.Util;

import java.util.Date;
import java.util.List;

import modules.common.iface.User;
import modules.cup.iface.Edition;
import modules.regman.iface.CupForm;
import modules.regman.iface.PlayerQuestion;
import modules.regman.iface.RegClubForm;
import modules.regman.impl.PlayerQuestionImpl;
import modules.regman.impl.forms.club.CupFormImpl;
import modules.regman.impl.forms.team.TeamPlayerSubFormImpl;
import modules.regman.wrap.EditionErasurePostWrapper;
import modules.regman.wrap.team.TeamPlayerSubPostWrapper;

/**
 * Erases player data in the club forms of an edition for the statistics players erasure and registers the erasure.
 */
public class EraseStatisticsPlayers {

    public static void erase(User user, Edition edition) {
        List<CupForm> cupForms = CupFormImpl.getCupForms(edition.getId());
        for (final CupForm<?> form : cupForms) {
            if (form instanceof RegClubForm) {
                RegClubForm<?> rcf = (RegClubForm) form;
                TeamPlayerSubFormImpl pf = rcf.getTeamSubForm().getPlayerSubForm();
                // The question list is fetched and filtered once per form, for that form's
                // sub-cup, and the same list is then applied to every player post of that form.
                List<PlayerQuestion> questions = PlayerQuestionImpl.getQuestions(edition, rcf.getSubCup());
                questions = Util.filter(questions, new Predicate<PlayerQuestion>() {
                    @Override
                    public boolean apply(PlayerQuestion question) {
                        // A question is kept only if it needs consent and is not flagged to be
                        // erased after the edition, so questions carrying that flag are not
                        // cleared here.
                        return question.needsConsent() && !question.eraseAfterEdition();
                    }
                });
                for (TeamPlayerSubPostWrapper rcpw : pf.getFormPosts()) {
                    EditionErasurePostWrapper eepw = new EditionErasurePostWrapper(rcpw, user, EditionErasure.EditionErasureData.statisticsPlayers);
                    eepw.fields(TeamPlayerSubPostWrapper.TeamPlayerFields.Name, TeamPlayerSubPostWrapper.TeamPlayerFields.Height);
                    eepw.questions(questions);
                    eepw.erase();
                }
            }
        }
        // Registration runs after the loop with the current time, so it is recorded even when the
        // edition has no club forms or no player posts.
        EditionErasure ee = new EditionErasure(edition);
        ee.registerErasure(EditionErasure.EditionErasureData.statisticsPlayers, new Date());
    }

}
