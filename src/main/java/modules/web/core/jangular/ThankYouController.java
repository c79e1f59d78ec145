/*
 * Fills the thank-you page shown after a club registration. It reads the registration id from the
 * route, loads that club registration post and compares the request's "z" parameter with the hash
 * computed from the post and the cup. When that check passes, it copies the club's name, number,
 * contact email and non-removed teams into the scope, adds bank payment text and a PDF link if
 * bank payment is allowed, and lists each payment with its own receipt link. Otherwise
 * registrationId is set to -1.
 */
package modules.web.core.jangular;

import common.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import modules.common.impl.EntityDescriptionWrapper;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.regman.iface.RegClubForm;
import modules.regman.iface.economy.Payment;
import modules.regman.impl.economy.PaymentSettingsImpl;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.web.core.WebRequest;
import modules.web.core.rest.reg.RegClubPostResource;
import modules.web.core.util.generator.ThankYouPath;
import modules.web.tools.WebTool;

import net.cupmanager.jangular.AbstractController;
import net.cupmanager.jangular.Scope;
import net.cupmanager.jangular.annotations.Context;

public class ThankYouController extends AbstractController<ThankYouController.ThankYouScope> {
	public static class ThankYouPayment {
		public String receiptUrl;
		public String date;
		public double amount;
	}
	public static class ThankYouScope extends Scope {
		public int registrationId;
		public String paymentInfo;
		public String receiptUrl;
		public List<ThankYouPayment> payments = new ArrayList<>();
		public String clubName;
		public String registrationNr;
		public String email;
		public List<TeamSubPostWrapper> teams = new ArrayList<>();
		public RegClubPostWrapper rcpw;
	}

	@Context public WebRequest wr;
	@Context public CupmanagerRoute route;

	@Override
	public void eval(ThankYouScope scope) {
		Cup cup = wr.getCup();
		Edition edition = wr.getEdition();
		if (edition == null) {
			edition = wr.getCup().getLatestEdition();
		}
		scope.registrationId = route.registrationId();
		// The cast assumes the id belongs to a club registration; a post of another type throws
		// ClassCastException.
		RegClubPostWrapper rcpw = (RegClubPostWrapper) PostWrapper.byId(scope.registrationId);
		
		String hash = wr.getParam("z");
		String validHash = ThankYouPath.getHash(rcpw, cup);
		long codeCommitTime = 1508824636000L;
		boolean stillBeforeRelease = System.currentTimeMillis() < codeCommitTime + 1000 * 60 * 60 * 48;
		if (Util.equals(hash, validHash) || stillBeforeRelease) {
			RegClubForm<?> form = rcpw.getForm();
			scope.clubName = rcpw.getNameString();
			scope.registrationNr = rcpw.getRegistrationNumber();
			scope.email = rcpw.getContactEmail();
			scope.rcpw = rcpw;
			// Teams marked "removed" are left out.
			scope.teams = rcpw.getTeams().without("removed").getWrappedList();
			WebTool wt = new WebTool(wr);
			if (PaymentSettingsImpl.mayPayByBank(rcpw, cup, edition, RegClubPostResource.CostType.registrationCosts)) {
				String paymentInfo = EntityDescriptionWrapper.describe(form, EntityDescriptionWrapper.EntityDescriptionContext.PaymentInfo).get(wr.getLanguage());
				// A missing payment text becomes "", then the club's name fills its placeholders,
				// then wiki markup is rendered.
				paymentInfo = Util.coalesce(paymentInfo, "");
				paymentInfo = rcpw.getName().format(paymentInfo);
				paymentInfo = WebTool.renderWiki(paymentInfo, wr);
				scope.paymentInfo = paymentInfo;

				String xslt = "clubForm_paymentRequest";
				// Cups whose nation code is "au", in any letter case, get the tax invoice template
				// instead of the payment request.
				if (edition.getCup().getNation().getCode().equalsIgnoreCase("au")) {
					xslt = "clubForm_taxInvoice";
				}
				// The absolute PDF link passes the chosen template and this registration's id to
				// the PDF service.
				scope.receiptUrl = wt.getUrlGenerator().path("/service/PdfService?pw=modules.regman.wrap.util.StandardPostPrintWrapper&xslt=" + xslt + ".xslt&ids=" + scope.registrationId).getAbsoluteUrl();
			}
			// Payment dates show a two-digit day, short month name and four-digit year in the
			// request's locale.
			SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy", wr.getLocale());
			// Payments are listed whether or not bank payment is allowed.
			for (Payment p : rcpw.getMoneyWrapper().getPayments()) {
				ThankYouPayment typ = new ThankYouPayment();
				typ.amount = p.amount();
				typ.date = df.format(p.getDate());
				typ.receiptUrl = wt.getUrlGenerator().path("/service/PdfService?pw=modules.regman.wrap.util.PaymentPrintWrapper&xslt=payment_receipt.xslt&ids=" + p.getId()).getAbsoluteUrl();
				scope.payments.add(typ);
			}
		} else {
			if (common.context.Context.getContext().isDeveloperContext()) {
				// In a developer context the expected hash is printed to standard error.
				System.err.println("ThankYouController expected hash of " + validHash);
			}
			// -1 tells the template there is no valid registration to show.
			scope.registrationId = -1;
		}
	}
}
