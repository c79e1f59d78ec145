package modules.web.tools;

import modules.cup.iface.LocalCategory;
import modules.regman.iface.RegClubForm;
import modules.regman.iface.TeamType;
import modules.regman.impl.economy.TeamTypeDiscountFactory;
import modules.regman.impl.economy.TimeTeamDiscountFactory;
import modules.regman.impl.forms.club.RegClubFormImpl;
import modules.web.core.WebRequest;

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
}
