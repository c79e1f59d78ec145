/*
 * Stores a club's answers to the questions on its registration form. service checks login, parses
 * and loads the club post, and checks that the user may edit it. For each question it then reads
 * the parameter question_ plus the question id and stores the value in the form that question's
 * type uses. The post's status is left as it was.
 */
package modules.web.service;

import common.Util;
import common.log.Logga;

import java.util.List;
import java.util.Map;

import modules.regman.iface.Post;
import modules.regman.iface.RegistrationQuestion;
import modules.regman.impl.PostImpl;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.web.WebException;
import modules.web.core.WebRequest;

public class SaveRegistrationQuestionAnswersService implements Service {

    private WebRequest wr;

    public SaveRegistrationQuestionAnswersService(WebRequest wr) {
        this.wr = wr;
    }

    @Override
    public void service(ServiceResponse resp, Map<String, String> params) {

        if (!wr.getSessionGuard().isLoggedIn()) {

            resp.setStatus(3, "Not logged in");
            return;
        }

        String regClubPostIdStr = params.get("regClubPostId");

        if (!Util.isNumeric(regClubPostIdStr)) {

            resp.setStatus(2, "Bad post id: '" + regClubPostIdStr + "'");
            return;
        }

        try {

            int postId = new Integer(regClubPostIdStr);

            Post post = PostImpl.SQL.getEntity(postId);

            // The cast fails for a non-club post, and the catch reports that as status 1.
            RegClubPostWrapper pw = (RegClubPostWrapper) post.wrap();

            if (!wr.getSessionGuard().mayEdit(pw)) {
                resp.setStatus(4, "Not owner of this club.");
                return;
            }

            List<RegistrationQuestion> questions = pw.getForm().getQuestions();
            for (RegistrationQuestion q : questions) {
                String answerStr = params.get("question_" + q.getId());

                // Questions without a submitted answer are left unchanged
                if (answerStr != null) {
                    if (q.getQuestionType() == RegistrationQuestion.RegistrationQuestionType.yesno) {
                        // Only the exact string yes counts as true, so a value such as Yes stores
                        // false.
                        pw.setQuestionAnswer(q, "yes".equals(answerStr));
                    }
                    if (q.getQuestionType() == RegistrationQuestion.RegistrationQuestionType.number) {
                        // Number answers are converted with Util.toInt and stored as int, while
                        // text and choice answers keep the raw string.
                        pw.setQuestionAnswer(q, Util.toInt(answerStr));
                    }
                    if (q.getQuestionType() == RegistrationQuestion.RegistrationQuestionType.text) {
                        pw.setQuestionAnswer(q, answerStr);
                    }
                    if (q.getQuestionType() == RegistrationQuestion.RegistrationQuestionType.choice) {
                        pw.setQuestionAnswer(q, answerStr);
                    }
                }

            }

            // Status 0 is only set after the loop, so an exception partway through gives status 1
            // while the answers stored before it remain.
            resp.setStatus(0, "OK");

        } catch (Exception e) {
            Logga.Crash(new WebException(e, wr));
            resp.setStatus(1, e.toString());
        }
    }
}
