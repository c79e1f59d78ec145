/*
 * Stores a local referee's answers to the questions on the referee form and marks the post
 * pending. service checks login, parses the post id, loads the post and casts its wrapper, and
 * checks edit rights. It then reads one parameter per question, named question_ followed by the
 * question id.
 */
package modules.web.service;

import common.Util;
import common.log.Logga;

import java.util.List;
import java.util.Map;

import modules.referee.iface.RefereeQuestion;
import modules.regman.iface.Post;
import modules.regman.iface.Revision;
import modules.regman.impl.PostImpl;
import modules.regman.wrap.referee.LocalRefereePostWrapper;
import modules.web.WebException;
import modules.web.core.WebRequest;

public class SaveQuestionAnswersService implements Service {

    private WebRequest wr;

    public SaveQuestionAnswersService(WebRequest wr) {
        this.wr = wr;
    }

    @Override
    public void service(ServiceResponse resp, Map<String, String> params) {

        if (!wr.getSessionGuard().isLoggedIn()) {

            resp.setStatus(3, "Not logged in");
            return;
        }

        String localRefereePostIdStr = params.get("localRefereePostId");

        if (!Util.isNumeric(localRefereePostIdStr)) {

            resp.setStatus(2, "Bad post id: '" + localRefereePostIdStr + "'");
            return;
        }

        try {

            int postId = new Integer(localRefereePostIdStr);

            Post post = PostImpl.SQL.getEntity(postId);

            // The cast throws for a post of any other type, and the catch turns that into status
            // 1.
            LocalRefereePostWrapper pw = (LocalRefereePostWrapper) post.wrap();

            if (!wr.getSessionGuard().mayEdit(pw)) {
                resp.setStatus(4, "Not allowed.");
                return;
            }

            List<RefereeQuestion> questions = pw.getForm().getQuestions();
            for (RefereeQuestion q : questions) {
                String answerStr = params.get("question_" + q.getId());

                // A yes/no question stores true only for the exact string yes; any other value, or
                // a missing parameter, stores false.
                if (q.getQuestionType() == RefereeQuestion.RefereeQuestionType.yesno) {
                    pw.setQuestionAnswer(q, "yes".equals(answerStr));
                }
                if (q.getQuestionType() == RefereeQuestion.RefereeQuestionType.number) {
                    // A non-numeric or missing number answer ends the loop through the catch as
                    // status 1; answers to earlier questions are already set at that point, and
                    // the status is not moved to pending.
                    if (!Util.isNumeric(answerStr)) {
                        throw new NumberFormatException("Not a number: " + answerStr);
                    }
                    pw.setQuestionAnswer(q, answerStr);
                }
                if (q.getQuestionType() == RefereeQuestion.RefereeQuestionType.text) {
                    pw.setQuestionAnswer(q, answerStr);
                }
                if (q.getQuestionType() == RefereeQuestion.RefereeQuestionType.choice) {
                    pw.setQuestionAnswer(q, answerStr);
                }
            }

            // Reached only after every question has been handled, so pending follows a full pass
            // over the form.
            pw.setStatus(Revision.Status.PENDING);

            resp.setStatus(0, "OK");

        } catch (Exception e) {
            Logga.Crash(new WebException(e, wr));
            resp.setStatus(1, e.toString());
        }
    }
}
