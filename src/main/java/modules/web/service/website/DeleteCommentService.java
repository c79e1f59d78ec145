/*
 * Hides or reshows a comment; only show="true" reshows it, and any other value, or none, hides it.
 * Permission is tried in a fixed order: developer context first, then a logged-in user with
 * webEditor on the request's cup, then a valid Facebook user whose uid equals the comment's. The
 * first match performs the change and reports status 0.
 */
package modules.web.service.website;

import common.Util;
import common.context.Context;
import common.log.Logga;

import java.util.Map;

import modules.cup.iface.Cup;
import modules.web.WebException;
import modules.web.core.WebRequest;
import modules.web.service.Service;
import modules.web.service.ServiceResponse;
import modules.web.website.iface.Comment;
import modules.web.website.impl.CommentImpl;

public class DeleteCommentService implements Service {

    private WebRequest wr;

    public DeleteCommentService(WebRequest wr) {
        this.wr = wr;
    }

    @Override
    public void service(ServiceResponse resp, Map<String, String> params) {

        // The format is set before the try block so that failures are also answered as JSON.
        resp.format = ServiceResponse.OutputFormat.JSON;

        try {

            int commentId = Util.toInt(params.get("commentId"));
            boolean hide = !"true".equals(params.get("show"));

            Comment comment = (Comment) CommentImpl.SQL.getEntity(commentId);

            if (Context.getContext().isDeveloperContext()) {
                comment.setHidden(hide);
                resp.setStatus(0, "OK");
            } else if (wr.getUser() != null && wr.getCup().hasResource(wr.getUser(), Cup.Resources.webEditor)) {
                comment.setHidden(hide);
                resp.setStatus(0, "OK");
            } else if (wr.isValidFacebookUser()) {
                String uid = wr.getFacebookUid();
                // A null uid from the request never matches, even when the comment's stored uid is
                // null too.
                if (uid != null && uid.equals(comment.getUid())) {
                    comment.setHidden(hide);
                    resp.setStatus(0, "OK");
                } else {
                    resp.setStatus(1, "You're not authorized to remove this comment");
                }
            } else {
                // Anonymous callers who are neither developers nor Facebook users get the same
                // refusal as a Facebook user with a non-matching uid.
                resp.setStatus(1, "You're not authorized to remove this comment");
            }
        } catch (Exception e) {
            Logga.Crash(new WebException(e, wr));
            resp.setStatus(1, e.toString());
        }
    }

}
