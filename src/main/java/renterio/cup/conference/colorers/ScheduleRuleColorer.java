/*
 * Colors club teams by the set of schedule rules that affect them in the selected edition and
 * sub-cup.
 */
package renterio.cup.conference.colorers;

import com.google.common.base.Predicate;

import common.T;
import common.Util;

import java.util.List;

import modules.cup.iface.BaseTeam;
import modules.cup.iface.Conference;
import modules.cup.iface.Team;
import modules.schedule.impl.ScheduleRuleImpl;

import org.eclipse.swt.graphics.Color;

import renterio.SelectionHandler;
import renterio.cup.LotPart;
import renterio.util.GUI;

public class ScheduleRuleColorer extends ConferenceColorer {

	private SelectionHandler sh;

	public ScheduleRuleColorer(LotPart pp, SelectionHandler sh) {
		super(pp);
		this.sh = sh;
	}

	@Override
	public Color getColor(final BaseTeam team, Conference conference) {

		if (team instanceof Team) {
			// The rules are fetched again on every call, once for each team colored.
			List<ScheduleRuleImpl> rules = ScheduleRuleImpl.getRules(sh.getEdition(), sh.getSubCup());

			List<ScheduleRuleImpl> used = Util.filter(rules, new Predicate<ScheduleRuleImpl>() {
				@Override
				public boolean apply(ScheduleRuleImpl input) {
					return input.affectsTeam((Team)team);
				}
			});

			// The names of the matching rules are joined with ", " in list order to form the key.
			// Only teams affected by exactly the same rules, for example "A, B", share a color.
			String label = Util.join(Util.convertList(used, new Util.Converter<ScheduleRuleImpl, String>() {
				@Override
				public String convert(ScheduleRuleImpl s) {
					return s.getNameString();
				}
			}), ", ");

			// Teams with no matching rule, and objects that are not Team, are painted white rather
			// than left uncolored.
			if (Util.isNullOrEmpty(label)) return GUI.SWTColor(GUI.RGB_WHITE);

			return getColor(label);
		}

		return GUI.SWTColor(GUI.RGB_WHITE);
	}

	@Override
	public String getLabel() {
		return T.T("Schemaregler");
	}
}
