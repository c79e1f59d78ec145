package modules.regman.wrap.economy;

import modules.EntityFactory;
import modules.regman.iface.Revision;
import modules.regman.iface.TransportAlternative;
import modules.regman.impl.economy.MoneyImpl;
import modules.regman.impl.economy.Price;
import modules.regman.impl.economy.Receipt;
import modules.regman.wrap.team.TeamArrivalSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

/**
 * Keeps the transport charges of a team's arrival post in step with it: one money per direction,
 * told apart by the money's context (the direction's name), and builds the receipt for them.
 */
public class TransportMoneyWrapper {

	/**
	 * The receipt pivot of a transport money. RoundTrip is charged with the return journey price
	 * when both legs use the same alternative.
	 */
	public enum TransportDirections {
		Arrival, Departure, RoundTrip
	}

	private TeamArrivalSubPostWrapper taspw;

	public TransportMoneyWrapper(TeamArrivalSubPostWrapper taspw) {
		this.taspw = taspw;
	}

	public Receipt getReceipt() {
		return getReceipt(true);
	}

	public Receipt getReceipt(boolean discounts) {
		Receipt r;

		if(discounts) {
			r = new Receipt(taspw.getForm());

		} else {
			r = new Receipt();
		}

		for(TransportDirections direction : TransportDirections.values()) {
			MoneyImpl money = getMoney(direction, false);

			if(money != null) {
				r.add(money);
				r.tag(money, direction);
				r.tag(money, taspw.getForm());
				r.tag(money, taspw.getParent());
			}
		}

		return r;
	}

	private MoneyImpl getMoney(TransportDirections direction, boolean create) {
		MoneyImpl money = (MoneyImpl) MoneyImpl.findPostMoneyWithContext.getEntity(taspw.getPost().getId(), direction.name(), taspw.getPost().getFormId());

		if(money == null && create) {
			money = EntityFactory.construct(MoneyImpl.class, taspw.getPost());
			money.setContext(direction.name());
		}

		return money;
	}

	public void update() {
		TeamSubPostWrapper tspw = taspw.getParent();

		boolean teamRemoved = tspw.statusMatches(Revision.Status.APPROVED, Revision.Action.REMOVE)
			&& !tspw.isManifested();

		boolean transportRemoved = taspw.actionMatches(Revision.Action.REMOVE) || !taspw.isTransportActive();

		TransportAlternative arrival = null;
		TransportAlternative departure = null;
		int arrivals = 0;
		int departures = 0;
		int roundTrips = 0;

		if(!teamRemoved && !transportRemoved) {
			if(taspw.isArrivalActive()) {
				arrival = taspw.getArrivalTransportAlternative();
				arrivals = arrival == null ? 0 : taspw.getArrivalPersons();
			}

			if(taspw.isDepartureActive()) {
				departure = taspw.getDepartureTransportAlternative();
				departures = departure == null ? 0 : taspw.getDeparturePersons();
			}

			// Persons travelling both ways with the same alternative pay the return journey price;
			// the rest of each leg pays the single journey price.
			if(arrival != null && departure != null && arrival.getId() == departure.getId() && arrival.hasReturnJourneyPrice()) {
				roundTrips = Math.min(arrivals, departures);
				arrivals -= roundTrips;
				departures -= roundTrips;
			}
		}

		set(TransportDirections.RoundTrip, roundTrips, roundTrips > 0 ? arrival.getReturnJourneyPrice() : null);
		set(TransportDirections.Arrival, arrivals, arrival != null && arrival.hasSingleJourneyPrice() ? arrival.getArrivalJourneyPrice() : null);
		set(TransportDirections.Departure, departures, departure != null && departure.hasSingleJourneyPrice() ? departure.getDepartureJourneyPrice() : null);
	}

	/**
	 * Charges persons times the price, e.g. 12 persons at 150 give 1800. Without persons or price
	 * the money is removed, or set to zero when an invoice or order holds it.
	 */
	private void set(TransportDirections direction, int persons, Price price) {
		if(persons > 0 && price != null) {
			MoneyImpl money = getMoney(direction, true);
			money.setAmount(persons*price.amount, persons, price.vatPercentage, persons*price.noVatLimit);

		} else {
			MoneyImpl money = getMoney(direction, false);

			if(money != null) {
				if(money.canBeRemoved()) {
					money.remove();

				} else {
					money.setAmount(0, 0, money.getVatPercentage(), 0);
				}
			}
		}
	}
}
