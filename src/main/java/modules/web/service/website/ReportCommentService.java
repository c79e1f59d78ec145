/*
 * Lets a web client report a comment: it reads the commentId parameter, loads that comment through
 * CommentImpl.SQL and calls report() on it, answering in JSON with status 0 on success.
 */
package modules.web.service.website;

import common.Util;
import common.log.Logga;

import java.util.Map;

import modules.web.WebException;
import modules.web.core.WebRequest;
import modules.web.service.Service;
import modules.web.service.ServiceResponse;
import modules.web.website.iface.Comment;
import modules.web.website.impl.CommentImpl;

public class ReportCommentService implements Service
{
  private WebRequest wr;
  
  public ReportCommentService(WebRequest wr)
  {
    this.wr = wr;
  }
  
  @Override
  public void service(ServiceResponse resp, Map<String, String> params)
  {
    resp.format = ServiceResponse.OutputFormat.JSON;
    // Any exception from the lookup or from report() is logged together with the request and sent
    // back as status 1 carrying the exception text.
    try
    {
      int _commentId = Util.toInt(params.get("commentId"));

      Comment comment = (Comment) CommentImpl.SQL.getEntity(_commentId);
      comment.report();
      resp.setStatus(0, "OK");
    }
    catch (Exception e)
    {
      Logga.Crash(new WebException(e, wr));
      resp.setStatus(1, e.toString());
    }
  }

}
