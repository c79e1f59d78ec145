/*
 * Builds and keeps in sync the money records for one lodging sub-post: a lodging charge and, when
 * the lodging alternative asks for one, a deposit. getLodgingCosts gathers both records into a
 * tagged Receipt. update recomputes their amounts from the persons count and the alternative's
 * price, VAT and no-VAT limit, or zeroes or removes them once the team or the lodging is removed.
 * Both paths fetch existing records from the post and construct new ones while the post still
 * needs them, so calling either can create entities. update ends by updating each lodging extra of
 * the sub-post.
 */
package modules.regman.wrap.economy;

import modules.EntityFactory;
import modules.regman.iface.LodgingAlternative;
import modules.regman.iface.Revision;
import modules.regman.iface.economy.Money;
import modules.regman.impl.economy.DepositImpl;
import modules.regman.impl.economy.MoneyImpl;
import modules.regman.impl.economy.Receipt;
import modules.regman.wrap.team.LodgingExtraSubPostWrapper;
import modules.regman.wrap.team.LodgingSubPostWrapper;

public class LodgingMoneyWrapper {
	private LodgingSubPostWrapper lspw;
	
	public LodgingMoneyWrapper(LodgingSubPostWrapper lspw) {
		this.lspw = lspw;
	}
	
	public Receipt getLodgingCosts() {
		return getLodgingCosts(true);
	}
	
	/**
	 * With discounts true the Receipt is built from the sub-post's form, otherwise it is plain.
	 * Both records are tagged with the form and the parent team; the money is also tagged with the
	 * alternative and, when one exists, the alternative's bookkeeping account.
	 */
	public Receipt getLodgingCosts(boolean discounts) {
		Receipt r;
		
		if(discounts) {
			r = new Receipt(lspw.getForm());
			
		} else {
			r = new Receipt();
		}
		
		MoneyImpl money = getMoney();

		if(money != null) {
			r.add(money);
			r.tag(money, lspw.getLodgingAlternative());
			r.tag(money, lspw.getForm());
			r.tag(money, lspw.getParent());
			
			if(lspw.getLodgingAlternative() != null && lspw.getLodgingAlternative().getBookkeepingAccount() != null) {
				r.tag(money, lspw.getLodgingAlternative().getBookkeepingAccount());
			}
		}
		
		DepositImpl deposit = getDeposit();
		
		if(deposit != null) {
			r.add(deposit);
			// The deposit gets a bare tag plus the Deposit money type, but unlike the lodging
			// money it is not tagged with the alternative or a bookkeeping account.
			r.tag(deposit);
			r.tag(deposit, Money.MoneyType.Deposit);
			r.tag(deposit, lspw.getForm());
			r.tag(deposit, lspw.getParent());
		}
		
		return r;
	}
	
	/**
	 * Returns the post's existing MoneyImpl. A new one is constructed only for a sub-post with at
	 * least one person whose action is not REMOVE, so null means no record exists and none is due.
	 */
	private MoneyImpl getMoney() {
		MoneyImpl money = lspw.getPost().getMoneyWithClass(MoneyImpl.class);

		if(money == null && lspw.getPersons() > 0 && !lspw.actionMatches(Revision.Action.REMOVE)) {
			money = EntityFactory.construct(MoneyImpl.class, lspw.getPost());
		}
		
		return money;
	}
	
	/**
	 * Works like getMoney, but a new deposit also needs a lodging alternative with a positive
	 * deposit, and the deposit must not be refunded.
	 */
	private DepositImpl getDeposit() {
		DepositImpl money = lspw.getPost().getMoneyWithClass(DepositImpl.class);
		
		if(money == null && lspw.getLodgingAlternative() != null && lspw.getPersons() > 0 && lspw.getLodgingAlternative().getDeposit() > 0 && !lspw.actionMatches(Revision.Action.REMOVE) && !lspw.isDepositRefunded()) {
			money = EntityFactory.construct(DepositImpl.class, lspw.getPost());
		}
		
		return money;
	}
	
	public void update() {
		update(lspw, getMoney(), getDeposit());
	}

	public static void update(LodgingSubPostWrapper lspw, MoneyImpl money, DepositImpl deposit) {
		// A team counts as removed only if its REMOVE is approved and the team is not manifested.
		boolean teamRemoved = lspw.getParent().statusMatches(Revision.Status.APPROVED, Revision.Action.REMOVE)
			&& !lspw.getParent().isManifested();
		
		boolean lodgingRemoved = lspw.actionMatches(Revision.Action.REMOVE) || lspw.getPersons() == 0;

		if(teamRemoved || lodgingRemoved) {
			if(money != null) {
				// A record that cannot be removed is kept at zero amount and zero count, still
				// carrying the VAT percentage and the per-person no-VAT limit times persons.
				if(money.canBeRemoved()) {
					money.remove();

				} else {
					LodgingAlternative la = lspw.getLodgingAlternative();
					
					if(la != null) {
						double noVatLimit = la.getNoVatLimit()*lspw.getPersons();
						int vatPercentage = la.getVatPercentage();
						
						money.setAmount(0, 0, vatPercentage, noVatLimit);
						
					} else {
						money.setAmount(0, 0, 0, 0);
					}
				}
			}

			if(deposit != null) {
				if(deposit.canBeRemoved()) {
					deposit.remove();

				} else {
					LodgingAlternative la = lspw.getLodgingAlternative();
					
					if(la != null) {
						double noVatLimit = la.getNoVatLimit()*lspw.getPersons();
						int vatPercentage = la.getVatPercentage();
						
						deposit.setAmount(0, 0, vatPercentage, noVatLimit);
						
					} else {
						deposit.setAmount(0, 0, 0, 0);
					}
				}
			}

		} else {
			LodgingAlternative la = lspw.getLodgingAlternative();
			// Example: 3 persons at price 200 give cost 600 and a no-VAT limit of three times the
			// per-person limit. A fixed price replaces the whole cost rather than the unit price,
			// and the count stays 3.
			double cost = la != null ? lspw.getPersons()*la.getPrice() : 0;
			double noVatLimit = la != null ? la.getNoVatLimit()*lspw.getPersons() : 0;
			int vatPercentage = la != null ? la.getVatPercentage() : 0;
			
			if(lspw.hasFixedPrice()) {
				cost = lspw.getFixedPrice();
			}
			
			money.setAmount(cost, lspw.getPersons(), vatPercentage, noVatLimit);

			if(deposit != null) {
				// The deposit is a flat amount with count 1 whatever the number of persons, and it
				// reuses the lodging VAT percentage with no no-VAT limit. A refunded or zero
				// deposit is removed or zeroed instead.
				cost = la != null ? la.getDeposit() : 0;

				if(lspw.isDepositRefunded()) {
					cost = 0;
				}

				if(cost > 0) {
					deposit.setAmount(cost, 1, vatPercentage, 0);

				} else {
					if(deposit.canBeRemoved()) {
						deposit.remove();

					} else {
						deposit.setAmount(0, 0, vatPercentage, noVatLimit);
					}
				}
			}
		}
		
		// Extras are updated after the lodging records in every case, including removal, each
		// through its own LodgingExtraMoneyWrapper.
		for(LodgingExtraSubPostWrapper lespw : lspw.getLodgingExtras()) {
			new LodgingExtraMoneyWrapper(lespw).update();
		}
	}
}
