/*
 * Builds an invoice summary for a cup's latest edition: it walks every non-removed registration in
 * each sub-cup, counts its non-removed teams, charges a fixed 29 per team and, when the cup has
 * Stripe settings, a fee rate on the registration costs not paid by card. Progress is reported
 * through the listener, and any exception while costing a registration aborts the report with
 * null.
 */
package common;

import java.util.List;

import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.regman.collection.PostCollection;
import modules.regman.iface.RegClubForm;
import modules.regman.iface.economy.CupStripeSettings;
import modules.regman.iface.economy.Payment;
import modules.regman.impl.economy.CupStripeSettingsImpl;
import modules.regman.impl.economy.FormattedReceipt;
import modules.regman.impl.economy.Receipt;
import modules.regman.impl.forms.club.RegClubFormImpl;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

public class StefanInvoiceReport {
	


	/**
	 * Totals returned by report; without Stripe settings the bank count, fee and fee excluding VAT
	 * are 0 and totalPrice equals totalPriceForTeams.
	 */
	public static class StefanInvoiceResponse {

		public final int teamCount;
		public final double pricePerTeam;
		public final double totalPriceForTeams;
		public final int bankTeamCount;
		public final double fee;
		public final double totalFeeExclVat;
		public final double totalPrice;
		
		public StefanInvoiceResponse(int teamCount, double pricePerTeam, double totalPriceForTeams, int bankTeamCount, double fee, double totalFeeExclVat, double totalPrice) {
			this.teamCount = teamCount;
			this.pricePerTeam = pricePerTeam;
			this.totalPriceForTeams = totalPriceForTeams;
			this.bankTeamCount = bankTeamCount;
			this.fee = fee;
			this.totalFeeExclVat = totalFeeExclVat;
			this.totalPrice = totalPrice;
		}
		
	}
	
	public static StefanInvoiceResponse report(Cup cup, ProgressListener pl) {
		pl.begin("Samlar underlag", "Samlar underlag", 1);
		Edition ed = cup.getLatestEdition();

		CupStripeSettings css = CupStripeSettingsImpl.byCup(cup);

		// The stored fee is divided by 1000: a stored 25 gives a rate of 0.025, reported later as
		// 100*fee = 2.5.
		double fee = css == null ? 0 : css.getRegistrationTransactionFee() / 1000f;
		double totalPercentPart = 0;
		double totalTeamPart = 0;
		int unpaidTeamCount = 0;
		int totalTeamCount = 0;
		List<SubCup> subcups = ed.getSubCups();
		for (SubCup sc : subcups) {
			RegClubForm<?> form = RegClubFormImpl.getForm(ed, sc);
			PostCollection<?> regposts = form.getFormPosts().without("removed");
			pl.begin("G\u00e5r igenom anm\u00e4lningar", "G\u00e5r igenom anm\u00e4lningar", regposts.size());
			for (PostWrapper pw : regposts) {
				RegClubPostWrapper rcpw = (RegClubPostWrapper) pw;
				PostCollection<TeamSubPostWrapper> teams = rcpw.getTeams().without("removed");

				// Registrations without teams add nothing but still advance progress.
				if(teams.size() > 0) {

					try {
						Receipt r = rcpw.getMoneyWrapper().getTeamCosts();

						FormattedReceipt fr = r.getFormatted();
						fr.groupBy(TeamSubPostWrapper.class);
						FormattedReceipt regcosts_fr = fr.getRegistrationCosts();
						double regcosts = regcosts_fr.getReceipt().amount();
						double paidByCard = 0;
						double paidByOther  = 0;
						for (Payment p : r.getPayments()) {
							if (p.getPaymentMethod() == Payment.PaymentMethod.Stripe) {
								paidByCard += p.amount();
							} else {
								paidByOther += p.amount();
							}
						} 

						// Example: regcosts 1000 with 400 paid by card leaves 600; at rate 0.025
						// this adds 15 to totalPercentPart. Overpayment by card is clamped to 0.
						double notPaidByCard = Math.max(regcosts - paidByCard, 0);

						if(notPaidByCard > 0) {
							System.err.println((regcosts == paidByCard ? "" : "!!!") + rcpw.getNameString() + " Not paid by card: " + notPaidByCard + " adding to invoice: " + notPaidByCard*fee);
							// Counts the teams of registrations with any part of their costs not
							// paid by card.
							unpaidTeamCount += teams.size();
						}

						totalTeamPart += 29*teams.size();
						totalTeamCount += teams.size();
						totalPercentPart += notPaidByCard*fee;
					} catch (Exception e) {
						e.printStackTrace();
						System.err.println(rcpw.getNameString());
						return null;
					}
				}

				pl.work(1);
			}
			pl.end(null);
		}

		pl.work(1);
		pl.end(null);

		if(css != null) {
			// Example: 3 teams give totalTeamPart 87; with totalPercentPart 15 the fee excluding
			// VAT is 12 and totalPrice is 102.
			return new StefanInvoiceResponse(totalTeamCount, 29, totalTeamPart, unpaidTeamCount, 100*fee,totalPercentPart*0.8, totalPercentPart + totalTeamPart);
		} else {
			return new StefanInvoiceResponse(totalTeamCount, 29, totalTeamPart, 0, 0, 0, 0 + totalTeamPart);
		}
	}
}
