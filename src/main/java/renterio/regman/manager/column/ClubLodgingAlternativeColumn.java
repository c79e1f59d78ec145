/*
 * Counts booked persons per lodging alternative for a club registration and shows the alternatives
 * as one joined text. Aggregate, a CountMap keyed by LodgingAlternative, is built once per row and
 * also serves as the running total across rows in aggregate.
 */
package renterio.regman.manager.column;

import common.CountMap;
import common.Util;

import java.util.List;

import modules.regman.collection.PostCollection;
import modules.regman.iface.LodgingAlternative;
import modules.regman.iface.Post;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.LodgingSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

import renterio.filter.MultiFilter;

public class ClubLodgingAlternativeColumn extends Column<ClubLodgingAlternativeColumn.Aggregate> {

	public static class Aggregate extends CountMap<LodgingAlternative> {
		
		@Override
		public String toString() {
			// Formats each alternative by "<'name'>" and passes the resulting array to
			// common.T.and.
			return common.T.and(Util.joinToStringArray(this, "<'name'>"));
		}
	}

	@Override
	public String getTitle() {
		return common.T.T("Bokade deltagaravg.");
	}

	@Override
	public String getFormat() {
		return "";
	}

	private Aggregate getAggregate(Object object) {
		RegClubPostWrapper rcpw = (RegClubPostWrapper)((Post)object).wrap();
		Aggregate lodgings = new Aggregate();
		boolean hasLodging = false;
		// A registration that is not manifested yields an empty aggregate.
		if (rcpw.isManifested()) {
			for (TeamSubPostWrapper tspw : rcpw.getTeams().without("removed")) {
				PostCollection<LodgingSubPostWrapper> lspws = tspw.getLodgings().without("removed");
				if (lspws.isEmpty()) {
					// A team with no non-removed lodging rows adds its guessed alternative with
					// count 0, so the alternative is listed but adds no persons.
					LodgingAlternative la = tspw.getLodgingAlternativeGuess();
					if (la != null && !lodgings.containsKey(la)) {
						lodgings.put(la, 0);
					}
					continue;
				}
				for (LodgingSubPostWrapper lspw : lspws) {
					LodgingAlternative la = lspw.getLodgingAlternative();
					if (!lodgings.containsKey(la)) {
						lodgings.put(la, 0);
					}
					// Adds the row's persons times the alternative's persons; a row with 3 and an
					// alternative with 4 add 12. Unlike the guess branch, this path does not allow
					// a null alternative.
					lodgings.put(la, lodgings.get(la)+lspw.getPersons()*la.getPersons());
				}
			}
		}
		return lodgings;
	}
	
	@Override
	public Object getObject(Object object) {
		Aggregate a = getAggregate(object);
		return a.toString();
	}
	
	@Override
	public Aggregate aggregate(Object object, Aggregate aggregate,
			boolean invertFilters, List<MultiFilter<?>> filters) {
		// The first row starts a new aggregate; each later row is merged with addAll into the
		// passed instance, which is then returned. The filters are not used.
		if (aggregate == null)
			return getAggregate(object);
		aggregate.addAll(getAggregate(object));
		return aggregate;
	}
}
