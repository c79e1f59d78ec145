/*
 * Handles login, logout and password recovery. Login checks the password and stores the user id in
 * the session. It then returns LoginData prefilled from the user's most recent registration, found
 * by walking back through editions. Logout zeroes the session values and removes the session.
 * Recovery sends a reset mail and needs a cup on the request.
 */
package modules.web.core.rest;

import common.Util;
import common.context.DeveloperWebContext;
import common.log.Logga;
import common.session.Session;
import common.session.SessionManager;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import modules.common.iface.User;
import modules.common.impl.EntityImpl;
import modules.common.impl.ResetPassword;
import modules.common.impl.UserImpl;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.cup.usercup.UserCupManager;
import modules.regman.collection.PostCollection;
import modules.regman.impl.forms.club.RegClubFormImpl;
import modules.regman.impl.forms.team.TeamTeamleaderSubFormImpl;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.referee.LocalRefereePostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.regman.wrap.team.TeamTeamleaderSubPostWrapper;
import modules.web.WebException;
import modules.web.core.WebRequest;

import org.apache.commons.lang.StringUtils;

@Path("auth")
public class AuthResource {

	@Context
	WebRequest wr;


	/**
	 * Picks which registrations getLoginData reads: club and league read club registrations, and
	 * referee reads local referee registrations.
	 */
	public static enum AuthContext {
		club, referee, league
	}

	public static class Credentials {
		public String email;
		public String password;
		public AuthContext context;

	}

	/**
	 * Prefill values for a form. Every field stays null when no registration is found.
	 */
	public static class LoginData {
		public String name;
		public String phone;
		public String street;
		public String postal;
		public String city;
		public Integer nationId;
		public Integer shirtColorId;
		public String clubName;
		public String categoryName;
		public String sessionId;
	}

	@Path("login")
	@POST
	public LoginData login(Credentials creds) {
		// A missing body, an empty email or an unknown user all give 404, while an empty password
		// gives 401.
		if (creds == null || StringUtils.isEmpty(creds.email))
			throw new WebApplicationException(404);
		if (StringUtils.isEmpty(creds.password))
			throw new WebApplicationException(Response.Status.UNAUTHORIZED);
		creds.email = creds.email.trim();
		User user = UserImpl.getUser(creds.email);
		if (user == null)
			throw new WebApplicationException(404);

		// test login
		if (!UserCupManager.me().testPassword(creds.email, creds.password)) {
			if (!UserCupManager.me().testPassword(creds.email, creds.password.trim())) {
				if (!(common.context.Context.getContext() instanceof DeveloperWebContext)) {
					throw new WebApplicationException(Response.Status.UNAUTHORIZED);
				}
			}
		}
		Logga.Debug("Login", "Login succeeded. (Email: '" + creds.email + "')");

		// getSession(true) creates the session if needed, and getLoginData later reads its id
		// through wr.getSession().
		Session session = wr.getSession(true);
		SessionManager.me().setUserId(session, user.getId());

		// Admin requests are not recorded as web logins.
		if (!wr.isAdmin()) {
			user.logLogin(User.LoginContext.Web, wr.getUserAgent());
		}
		return getLoginData(user, creds.context, wr.getEdition(), wr.getSubCup());
	}

	/**
	 * Returns an empty LoginData for a null context, or when no registration is found in the start
	 * edition or any earlier one. subCup must be non-null for club and league, because its sport
	 * picks the sub-cup in each edition.
	 */
	private LoginData getLoginData(User user, AuthContext context, Edition startEdition, SubCup subCup) {
	if (context == null)
			return new LoginData();
		if (context == AuthContext.club || context == AuthContext.league) {
			PostCollection<RegClubPostWrapper> rcpws = new PostCollection<RegClubPostWrapper>();
			Map<RegClubPostWrapper, String> contactNames = new HashMap<RegClubPostWrapper, String>();
			Edition edition = startEdition;
			// The walk goes newest first and stops at the first edition that yields any club,
			// skipping editions with no sub-cup for the sport. Each pass replaces rcpws with the
			// contact-email hits and then adds every club where the user is a team leader. The
			// leader's own name is kept for each of those clubs.
			while (rcpws.isEmpty() && edition != null) {
				SubCup _sc = edition.getSubCup(subCup.getSport());
				if (_sc != null) {
					rcpws = RegClubPostWrapper.getByContactEmail(user.getEmail(), edition, _sc);
					TeamTeamleaderSubFormImpl leaderform = RegClubFormImpl.getForm(edition, _sc).getTeamSubForm().getTeamleaderSubForm();
					for (TeamTeamleaderSubPostWrapper ttspw : TeamTeamleaderSubPostWrapper.getByEmail(user.getEmail(), leaderform)) {
						RegClubPostWrapper rcpw = ttspw.getParent().getParent();
						rcpws.add(rcpw);
						contactNames.put(rcpw, ttspw.getNameString());
					}
				}
				edition = edition.getPrevious();
			}
			if (rcpws.size() > 0) {
				RegClubPostWrapper rcpw = rcpws.get(0);
				LoginData ld = new LoginData();
				// The team leader's own name is passed ahead of the club's contact name.
				ld.name = Util.coalesce(new String[]{contactNames.get(rcpw), rcpw.getContactName()});
				ld.phone = rcpw.getContactPhone();
				ld.street = rcpw.getStreet();
				ld.postal = rcpw.getPostal();
				ld.city = rcpw.getCity();
				ld.nationId = rcpw.getNationId();
				ld.clubName = rcpw.getNameString();
				ld.sessionId = wr.getSession().getId();
				if (rcpw.getColor1() != null)
					ld.shirtColorId = rcpw.getColor1().getId();

				// League logins also get the category of the first team not marked removed.
				if (context == AuthContext.league) {
					TeamSubPostWrapper tspw = rcpw.getTeams().without("removed").get(0);
					if (tspw != null)
						ld.categoryName = tspw.getCategory().getNameString();
				}

				return ld;
			}
		}
		if (context == AuthContext.referee) {
			Edition edition = startEdition;
			PostCollection<LocalRefereePostWrapper> lrpws = new PostCollection<LocalRefereePostWrapper>();
			// Uses the same newest-first walk over local referee registrations. This result
			// carries no session id or shirt colour.
			while (lrpws.isEmpty() && edition != null) {
				lrpws = LocalRefereePostWrapper.getByEmail(user.getEmail(), edition, subCup);
				edition = edition.getPrevious();
			}
			if (lrpws.size() > 0) {
				LocalRefereePostWrapper lrpw = lrpws.get(0);
				LoginData ld = new LoginData();
				ld.name = lrpw.getNameString();
				ld.phone = lrpw.getPhone();
				ld.street = lrpw.getStreet();
				ld.postal = lrpw.getPostal();
				ld.city = lrpw.getCity();
				ld.nationId = EntityImpl.id(lrpw.getNation());
				return ld;
			}
		}
		return new LoginData();
	}

	@Path("logout")
	@POST
	public void logout() {
		// The user, post and team-leader post ids are zeroed before the session is removed. The
		// request's session is cleared even when there was none.
		Session s = wr.getSession();
		if (s != null) {
			SessionManager.me().setUserId(s, 0);
			SessionManager.me().setPostId(s, 0);
			SessionManager.me().setTeamleaderPostId(s, 0);
			SessionManager.me().remove(s);
		}
		wr.clearSession();
	}

	@Path("recover")
	@POST
	public void recover(Credentials creds) {
		if (creds == null)
			throw new WebApplicationException(404);
		String email = creds.email;
		if (StringUtils.isEmpty(email))
			throw new WebApplicationException(404);
		// Unlike login, which only trims, this also lowercases the email.
		email = email.trim().toLowerCase();

		User user = UserImpl.getUser(email);
		if (user == null)
			throw new WebApplicationException(404);

		// A reset mail needs a cup, so a call without one is logged as a crash and refused with
		// 400.
		if (wr.getCup() == null) {
			Logga.Crash(new RuntimeException("AuthResource::recover was called without a Cup"));
			throw new WebApplicationException(Response.Status.BAD_REQUEST);
		}

		// Mail failures are logged with the request attached and answered with 500.
		try {
			ResetPassword.sendResetPasswordMail(user, wr);
		} catch(RuntimeException e) {
			Logga.Crash(new WebException(e, wr));
			throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
		} catch(UnsupportedEncodingException e) {
			Logga.Crash(new WebException(e, wr));
			throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
		}

	}

}
