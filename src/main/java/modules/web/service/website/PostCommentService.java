/*
 * Posts a guestbook comment on the entity named by contextId, either as an admin holding webEditor
 * or as the request's Facebook user, optionally as a reply to a parent comment. The reply is JSON
 * describing the stored comment: rendered body, author name and picture markup, context link and
 * title. When the context is a Match and the cup uses the socialapp module, the comment is also
 * pushed as an event through Pusher. Errors there are swallowed after the OK status is set.
 */
package modules.web.service.website;

import common.Util;
import common.log.Logga;
import common.pusher.PusherManager;

import java.util.HashMap;
import java.util.Map;

import modules.EntityFactory;
import modules.common.iface.Entity;
import modules.common.iface.User;
import modules.cup.iface.Cup;
import modules.cup.iface.CupAdmin;
import modules.cup.iface.Match;
import modules.web.WebException;
import modules.web.app.iface.AppUser;
import modules.web.app.iface.MatchComment;
import modules.web.app.impl.AppUserImpl;
import modules.web.app.impl.MatchCommentImpl;
import modules.web.core.WebRequest;
import modules.web.core.rest.app.AppMatchResource;
import modules.web.core.rest.app.FacebookNameCache;
import modules.web.service.Service;
import modules.web.service.ServiceResponse;
import modules.web.tools.WebTool;
import modules.web.website.iface.Comment;
import modules.web.website.impl.CommentImpl;
import modules.web.website.impl.Guestbook;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class PostCommentService implements Service {
	private WebRequest wr;

	public PostCommentService(WebRequest wr) {
		this.wr = wr;
	}

	@Override public void service(ServiceResponse resp, Map<String, String> params) {
		resp.format = ServiceResponse.OutputFormat.JSON;

		try {
			String _contextId = params.get("contextId");
			String uid = wr.getFacebookUid();
			
			String _parentId = params.get("parentId");

			// Prepare the body
			String body = params.get("body");
			// Apostrophes are stripped, then the text is escaped for HTML, JavaScript and SQL in
			// that order; a missing body throws here and ends with status 1.
			body = body.replace("'", "");
			body = StringEscapeUtils.escapeSql(StringEscapeUtils.escapeJavaScript(StringEscapeUtils.escapeHtml(body)));

			String ip = wr.getRequest().getRemoteAddr();

			// Get all required data
			int contextId = Util.toInt(_contextId);
			Entity context = EntityFactory.get(contextId);

			Guestbook gb = new Guestbook(wr.getCup(), wr.getEdition(), context);

			// Construct
			Comment comment = null;
			// The admin path is tried first, and if addComment returns null the Facebook uid path
			// is tried; when both give null the caller is told it is not logged in.
			if (wr.getUser() != null && wr.isAdmin() && wr.getCup().hasResource(wr.getUser(), Cup.Resources.webEditor))
				comment = gb.addComment(body, wr.getUser(), ip);
			if (comment == null && uid != null)
				comment = gb.addComment(body, uid, ip);
			if (comment == null) {
				resp.setStatus(1, "Not logged in");
				return;
			}

			// The parent is optional: a missing or non-numeric parentId leaves the comment without
			// one.
			if (Util.isNumeric(_parentId)) {
				// Attach the parent comment
				Comment parent = (Comment)CommentImpl.SQL.getEntity(Util.toInt(_parentId));
				comment.setParent(parent);
			}

			String name = "";
			String pic = "";
			// A null or empty uid takes the cup's admin name and a static silhouette picture;
			// otherwise Facebook markup tags are returned for the client to expand into the name
			// and picture.
			if (StringUtils.isEmpty(uid)) {
				User user = comment.getAdminUser();
				CupAdmin admin = wr.getCup().getAdminInfo(user);
				name = admin.getNameString();
				pic = "<img width=\"32\" src=\"https://static." + Cup.Environment.getCurrent().baseDomain() + "/images/silhouette.jpg\" />";
			} else {
				name = "<fb:name uid=\"" + uid + "\" />";
				pic = "<fb:profile-pic size=\"square\" width=\"32\" height=\"32\" uid=\"" + uid + "\" />";
			}

			WebTool webTool = new WebTool(wr);
			// The response body is the stored body rendered as wiki text, not the escaped input
			// string.
			body = webTool.renderWiki(comment.getBody());

			// Write the output
			Map<String, Object> commentNode = new HashMap<String, Object>();
			commentNode.put("id", comment.getId());
			commentNode.put("body", body);
			commentNode.put("name", name);
			commentNode.put("pic", pic);
			commentNode.put("creationTime", comment.getCreation().getTime());
			commentNode.put("contextUrl", webTool.getUrlToId(comment.getContext().getId(), comment.getEdition()));
			commentNode.put("contextTitle", webTool.getTitleForId(comment.getContext().getId()));
			commentNode.put("uid", StringUtils.defaultString(comment.getUid()));
			commentNode.put("parentId", comment.getParentId());
			resp.jsonRoot.put("comment", commentNode);
			resp.setStatus(0, "OK");

			// This block runs after the status is already OK, so a failure while pushing leaves
			// the response unchanged.
			try {
				if (context instanceof Match && wr.getCup().uses(Cup.Modules.socialapp)) {
					// Send with Pusher
					Match match = (Match)context;
					AppUser user = AppUserImpl.getOrMakeFromFacebookUid(uid);

					// The event carries the unescaped body straight from the request parameters.
					MatchComment event = MatchCommentImpl.construct(user, params.get("body"), 0, match.getId());
					AppMatchResource.EventExternalizingContext eec = new AppMatchResource.EventExternalizingContext();
					eec.facebookUid = uid;
					eec.authorName = FacebookNameCache.get(uid);
					eec.authorAppUserId = user.getId();

					PusherManager.pushEvent(event, null, eec);
				}
			} catch (Exception e) {}

		} catch (Exception e) {
			Logga.Crash(new WebException(e, wr));
			resp.setStatus(1, e.toString());
		}
	}
}
