/*
 * Shows one referee's answer to a question fixed at construction, rendered according to the
 * question's type.
 */
package renterio.regman.manager.column;

import common.T;
import common.context.Context;
import common.translation.TranslationManager;

import modules.common.impl.LanguageImpl;
import modules.referee.iface.RefereeQuestion;
import modules.regman.iface.Post;
import modules.regman.wrap.referee.LocalRefereePostWrapper;

import org.apache.commons.lang.StringUtils;

public class RefereeQuestionColumn extends Column<Object> {

    private RefereeQuestion question;

    public RefereeQuestionColumn(RefereeQuestion question) {
        this.question = question;
    }

    @Override
    public String getTitle() {
        // The question text uses the context language, or Swedish when none is set. The
        // surrounding prefix is fixed text that is not passed through T.T.
        return "Svar på '" + question.getQuestion(Context.getContext().getLanguage().or(LanguageImpl.svenska())) + "'";
    }

    @Override
    public String getFormat() {
        return "<'name'>";
    }

    @Override
    public Object getObject(Object object) {
        Post post = (Post) object;
        LocalRefereePostWrapper lrpw = (LocalRefereePostWrapper) post.wrap();

        String answer = lrpw.getQuestionAnswer(question);

        // A blank answer shows "-" for every question type, before the type is checked.
        if (StringUtils.isBlank(answer))
            return "-";

        if (question.getQuestionType() == RefereeQuestion.RefereeQuestionType.yesno) {
            // Yes/no answers are read through the boolean accessor and shown as translated "Ja" or
            // "Nej".
            return lrpw.getQuestionAnswerBoolean(question) ? T.T("Ja") : T.T("Nej");
        } else if (question.getQuestionType() == RefereeQuestion.RefereeQuestionType.choice) {
            // A choice answer is mapped to its option. When no option matches, the cell shows "-",
            // otherwise the option name in the translation manager's language.
            RefereeQuestion.RefereeQuestionOption opt = lrpw.getQuestionAnswerOption(question);
            if (opt == null)
                return "-";

            return opt.getNameString(TranslationManager.getLanguage());
        }

        // All other question types show the raw answer text.
        return lrpw.getQuestionAnswer(question);
    }
}
