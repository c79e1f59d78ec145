/*
 * Wraps one conference as a warning about a tied group: the conference supplies its local category
 * and is itself returned as the division, and no match is attached.
 */
package renterio.result.warnings;

import modules.cup.iface.Category;
import modules.cup.iface.Conference;
import modules.cup.iface.Division;

public class TiedGroupWarning extends ResultWarning {

	private Conference conference;

	public TiedGroupWarning(Conference conference) {
		this.conference = conference;
	}
	
	@Override public String getDescription() {
		return common.T.T("Oavgjord grupp!");
	}

	@Override public Category getCategory() {
		return conference.getLocalCategory();
	}

	@Override public Division getDivision() {
		return conference;
	}

	@Override public Object getMatch() {
		return "";
	}

}
