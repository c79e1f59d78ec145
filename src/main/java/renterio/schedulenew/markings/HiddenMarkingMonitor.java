/*
 * Marks matches that have a row in cash.hidden with a warning bullet. The shared query joins
 * matches through rounds and divisions to the edition and to cash.hidden. createMarking asks it
 * whether a row exists for the match and the edition.
 */
package renterio.schedulenew.markings;

import db.Filter;
import db.Query;

import modules.cup.iface.Edition;
import modules.cup.iface.Match;

public class HiddenMarkingMonitor extends MarkingMonitor<Match> {

	@Filter("id=%d")
	private static final Query getHidden = new Query(
			  HiddenMarkingMonitor.class, 1,
			  "SELECT m.id FROM cm.matches AS m," +
					"\t\t\t\t  cm.rounds AS r," +
					"\t\t\t\t  cm.divisions AS d," +
					"\t\t\t\t  cash.hidden as h" +
					"\t\t WHERE m.roundId = r.id AND " +
					"\t\t\t   r.divisionId = d.id AND" +
					"\t\t\t   d.editionId = %d AND" +
					"\t\t\t   m.id = h.entityId");
	private Edition edition;

	public HiddenMarkingMonitor(Edition edition) {
		this.edition = edition;
	}

	@Override
	protected Marking createMarking(final Match object) {
		if (getHidden.exist(object, edition))
			return new Marking(object) {
				@Override
				public String getImage() {
					return "images/silk/warning_bullet.png";
				}
			};
		return Marking.None;
	}

}
