package modules.web.tools;

import common.Util;
import common.session.SessionManager;

import java.util.ArrayList;
import java.util.List;

import modules.EntityFactory;
import modules.common.iface.User;
import modules.common.impl.UserImpl;
import modules.cup.iface.LocalCategory;
import modules.regman.iface.RegClubForm;
import modules.regman.iface.TeamType;
import modules.regman.impl.economy.TeamTypeDiscountFactory;
import modules.regman.impl.economy.TimeTeamDiscountFactory;
import modules.regman.impl.forms.club.RegClubFormImpl;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.referee.LocalRefereePostWrapper;
import modules.web.core.WebRequest;
import modules.web.core.rest.RestUtilsWithoutDeps;

/**
 * Registration helpers for the templates ("regmanTool") and the registration REST resources.
 */
public class RegmanTool {
	private WebRequest wr;

	public RegmanTool(WebRequest wr) {
		this.wr = wr;
	}

	/**
	 * The registration fee a new team in the category would pay now: the category's price less the
	 * early-registration discounts still open and, with a team type, its team-type discounts. The
	 * person count of the team type does not change the fee.
	 */
	public static double estimatePriceOfNewTeam(LocalCategory lc, TeamType tt, Integer teamTypePersonCount) {
		double price = lc.getPrice();
		RegClubForm<?> form = RegClubFormImpl.getForm(lc.getEdition(), lc.getSubCup());
		if (form == null)
			return price;
		double discount = TimeTeamDiscountFactory.estimateDiscount(form, lc, price);
		if (tt != null)
			discount += TeamTypeDiscountFactory.estimateDiscount(form, lc, tt, price);
		return price - discount;
	}

	/**
	 * The club registrations in the request's cup whose contact is the logged-in user, for the
	 * profile page (pages/regman/profile); empty when nobody is logged in.
	 */
	public List<RegClubPostWrapper> getMyClubRegistrations() {
		List<RegClubPostWrapper> mine = new ArrayList<RegClubPostWrapper>();
		User user = wr.getUser();
		if (user != null)
			for (RegClubPostWrapper rcpw : RegClubPostWrapper.getByContactEmail(user.getEmail()))
				if (rcpw.getForm().getEdition().getCup().equals(wr.getCup()))
					mine.add(rcpw);
		return mine;
	}

	/**
	 * The referee registrations in the request's cup made with the logged-in user's e-mail, for
	 * the profile page; empty when nobody is logged in.
	 */
	public List<LocalRefereePostWrapper> getMyRefereeRegistrations() {
		List<LocalRefereePostWrapper> mine = new ArrayList<LocalRefereePostWrapper>();
		User user = wr.getUser();
		if (user != null)
			for (LocalRefereePostWrapper lrpw : LocalRefereePostWrapper.getByEmail(user.getEmail()))
				if (lrpw.getForm().getEdition().getCup().equals(wr.getCup()))
					mine.add(lrpw);
		return mine;
	}

	/**
	 * The club registration that a mail link without a password opens (/edit/players,
	 * /edit/teamScheduling, /edit/externalEconomy: email, formId and code, and pw for one
	 * registration): the one of pw, else the e-mail's first in the form. The e-mail's user is
	 * logged in from the next request on. Null when the code does not fit the e-mail and form.
	 */
	public RegClubPostWrapper loginFromMailLink() {
		String email = wr.getParam("email");
		int formId = wr.getIntParam("formId");
		User user = email == null ? null : UserImpl.getUser(email);
		if (user == null || !Util.equals(wr.getParam("code"), RestUtilsWithoutDeps.makeEmailTeamsCode(formId, email)))
			return null;
		RegClubForm<?> form = EntityFactory.get(formId);
		RegClubPostWrapper found = null;
		for (RegClubPostWrapper rcpw : RegClubPostWrapper.getByContactEmail(email, form.getEdition(), form.getSubCup()).without("removed"))
			if (found == null || rcpw.getPost().getId() == wr.getIntParam("pw"))
				found = rcpw;
		if (found != null)
			SessionManager.me().setUserId(wr.getSession(true), user.getId());
		return found;
	}
}
