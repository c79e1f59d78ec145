/*
 * Summarises the payments recorded in the check-in tab for an edition. It totals money in and
 * money out, sums the positive money amounts per receipt description, and lists each payment's
 * unspent rest. The context's cup id is set before querying, only the first sub cup's club form is
 * used, and one progress step is reported per payment.
 */
package common;

import common.context.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.regman.iface.RegClubForm;
import modules.regman.iface.economy.Money;
import modules.regman.iface.economy.Payment;
import modules.regman.impl.economy.MoneyImpl;
import modules.regman.impl.economy.PaymentImpl;
import modules.regman.impl.economy.ReceiptUtil;
import modules.regman.impl.forms.club.RegClubFormImpl;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

public class CheckinUtil {

	/**
	 * in sums positive payment amounts and out sums the rest; detailed maps descriptions to
	 * positive money totals, and rests pairs a description with an unused amount.
	 */
	public static class CheckinEconomy {
		public double out = 0;
		public double in = 0;
		public Map<String, Double> detailed = new HashMap<String, Double>();
		public List<Tuple<String, Double>> rests = new ArrayList<Tuple<String, Double>>();
	}

	
	/**
	 * Creates a report of the checkin payments, their totals and their unused rests.
	 * 
	 * @param edition - Payments are collected from the club form of the first sub cup of this edition.
	 * @param progressListener
	 * @return
	 */
	public static CheckinEconomy analyzeCheckinPayments(final Edition edition,
			final ProgressListener progressListener) {
		
		CheckinEconomy analysis = new CheckinEconomy();

		Context.getContext().setCupId(edition.getCup().getId());

		// Fetch the club form of the first sub cup.
		RegClubForm<?> form = RegClubFormImpl.getForm(edition, edition.getSubCups().get(0));
		List<Payment> payments = PaymentImpl.query_byFormAndContext.getEntities(Payment.class, form, Payment.PaymentContext.CheckinTab.name());
		
		progressListener.begin(T.T("Går igenom betalningar"), "", payments.size());
		for (Payment p : payments) {

			for (Money m : p.getMoneys()) {
				if (m instanceof MoneyImpl) {
					PostWrapper pw = ((MoneyImpl)m).getPost().wrap();
					String descr = ReceiptUtil.getDescription(pw);
					// Money from team sub-posts is grouped under one fixed description instead of
					// each post's own text, so all team fees add up in a single entry.
					if (pw instanceof TeamSubPostWrapper) {
						descr = T.T("Anmälningsavgift");
					}
					// Every description gets an entry, so money with only zero or negative amounts
					// still appears, with 0.0.
					if (!analysis.detailed.containsKey(descr))
						analysis.detailed.put(descr, 0.0);
					
					if (p.amount(m) > 0) { //TODO support negative Moneys
						analysis.detailed.put(descr, analysis.detailed.get(descr) + p.amount(m));
					}
					
				}
			}
			// The rest is amount minus used; e.g. a payment of 500 with 300 used gives a rest of
			// 200 and an entry in rests.
			double rest = p.amount()-p.used(); 
			if (rest > 0) {
				System.err.println("REST: " + rest + " post: " + ReceiptUtil.getDescription(p.getPost().wrap()));
				analysis.rests.add(Tuple.create(ReceiptUtil.getDescription(p.getPost().wrap()), rest));
			}
			// A payment of exactly 0 goes to out, which leaves out unchanged.
			if (p.amount() > 0) {
				analysis.in += p.amount();
			} else {
				analysis.out += p.amount();
			}

			progressListener.work(1);
		}
		progressListener.end(null);
		
		System.out.println("Done: +" + analysis.in + ", " + analysis.out + " Detailed in: " + analysis.detailed);

		return analysis;
	}
}
