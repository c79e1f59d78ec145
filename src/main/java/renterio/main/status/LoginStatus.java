/*
 * Reports whether the contact person behind a club or referee registration has logged in. It looks
 * up the user by the post's email when constructed, then picks an icon and a message from that
 * user's login history. When the email maps to no user, user stays null, and both getters check
 * for that first.
 */
package renterio.main.status;

import common.T;
import common.Util;

import java.util.Calendar;

import modules.common.iface.User;
import modules.common.impl.UserImpl;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.referee.LocalRefereePostWrapper;

import renterio.Redirector;

public class LoginStatus implements Status {

	private User user;
	private PostWrapper post;
	
	public LoginStatus(RegClubPostWrapper post) {
		this.post = post;
		this.user = UserImpl.getUser(post.getContactEmail());
	}

	public LoginStatus(LocalRefereePostWrapper post) {
		this.post = post;
		this.user = UserImpl.getUser(post.getEmail());
	}

	@Override
	public String getImage() {
		// No linked user gives the information icon, and fewer than two logins in total gives the
		// warning icon.
		if (user == null)
			return "images/silk/information.png";
		
		if (user.getLoginCount() < 2)
			return "images/silk/warning.png";
				
		return "images/silk/person.png";
	}

	@Override
	public String getMessage() {
		if (user == null)
			return T.T("Denna anmälan är inte kopplad till någon användare och kan därför inte logga in själv!");
		
		// Here logins are counted only from the registration form's creation date onward.
		if (user.getLoginCount(post.getForm().getCreationDate()) < 1)
			return T.T("X har aldrig loggat in!", user.getEmail());

		String date = "";
		Calendar now = Calendar.getInstance();
		Calendar last = Util.createFromDate(user.getLastLogin());
		// Today and yesterday are decided by comparing day-of-year fields. With the last login on
		// day 100 and now on day 101, the first test fails, now is moved back to day 100 and
		// matches, so the yesterday text is used.
		if (now.get(Calendar.DAY_OF_YEAR) == last.get(Calendar.DAY_OF_YEAR)) {
			date = T.T("idag kl X", T.time_1245(user.getLastLogin()));
		} else {
			now.add(Calendar.DAY_OF_YEAR, -1);
			if (now.get(Calendar.DAY_OF_YEAR) == last.get(Calendar.DAY_OF_YEAR)) {
				date = T.T("igår kl. X", T.time_1245(user.getLastLogin()));
			} else {
				date = T.date_12jul_1245(user.getLastLogin());
			}
		}
			
		if (user.getLoginCount(post.getForm().getCreationDate()) == 1) 
			return T.T("X har loggat in en gång. Det var Y.", user.getEmail(), date);
		
		return T.T("X har loggat in Y gånger. Senaste gången han/hon loggade in var Z.", user.getEmail(), user.getLoginCount(), date);
	}

	@Override
	public String getToolTip() {
		return "";
	}

	@Override
	public void redirect(Redirector r) {
		
	}

}
