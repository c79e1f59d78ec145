/*
 * Updates a club registration post from request parameters. It checks that the post id is numeric
 * and that a user is logged in, then loads the post, wraps it as a club registration and checks
 * that the session may edit it. Only then does it apply an optional new contact email and the club
 * and league field values, and mark the revision pending. Statuses 2, 3 and 4 report the failed
 * checks and 0 reports success; 1 reports any exception, which is also logged together with the
 * request.
 */
package modules.web.service;

import common.Util;
import common.log.Logga;

import java.util.Map;

import modules.regman.iface.LeagueForm;
import modules.regman.iface.Post;
import modules.regman.iface.Revision;
import modules.regman.impl.PostImpl;
import modules.regman.impl.forms.club.RegClubFormImpl;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.web.WebException;
import modules.web.core.WebRequest;

import org.apache.commons.lang.StringUtils;

public class EditRegClubService implements Service {


	private WebRequest wr;


	public EditRegClubService(WebRequest wr){
		this.wr = wr;
	}

	@Override
	public void service(ServiceResponse resp, Map<String, String> params) {
		try {
			String regClubPostIdStr = params.get("regClubPostId");
			if(!Util.isNumeric(regClubPostIdStr)){
				resp.setStatus(2, "Bad regClubPostId: '" +regClubPostIdStr + "'");
				return;
			}
			
			if(!wr.getSessionGuard().isLoggedIn()){
				resp.setStatus(3, "Not logged in");
				return;
			}
			
			// Parsing happens only after the numeric check above, so a malformed id never reaches
			// this line.
			int regClubPostId = new Integer(regClubPostIdStr);
			
			Post post = (Post) PostImpl.SQL.getEntity(regClubPostId);
			// The cast requires the id to name a club registration post; any other kind throws and
			// ends as status 1.
			RegClubPostWrapper rcpw = (RegClubPostWrapper) post.wrap();
			
			if(!wr.getSessionGuard().mayEdit(rcpw)){
				resp.setStatus(4, "Not allowed to edit this registration");
				return;
			}
			
			// Sätt mailadressen, om man fått in en säker.
			String newEmail = Util.normalizeEmail(params.get("ContactEmail"));
			// A contact email that is blank after normalizing leaves the stored email untouched.
			if(!StringUtils.isBlank(newEmail)){
			    rcpw.changeContactEmail(newEmail);
			}

			// Sätt sen nya fält och deras värden

			ServiceUtil.setValues(rcpw, params, RegClubFormImpl.RegClubFields.values(), true);
            ServiceUtil.setValues(rcpw, params, LeagueForm.LeagueFields.values(), true);

            // This runs after all values are set, so the edited registration is left in pending
            // state.
            rcpw.setStatus(Revision.Status.PENDING);


			resp.setStatus(0, "OK");
		} catch (Exception e) {
			Logga.Crash(new WebException(e, wr));
			resp.setStatus(1, e.toString());
		}
	}
}
