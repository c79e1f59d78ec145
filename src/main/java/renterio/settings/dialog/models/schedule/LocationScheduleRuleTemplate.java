/*
 * Edits a location schedule rule, which says either that all matches are played on the chosen
 * arenas or that a minimum and/or maximum number of matches are. In the rule data, -1 means a
 * limit is unset. The constructor turns that into the useMin and useMax flags, and manifest turns
 * a cleared flag back into -1. Manifest then writes only the fields the model reports as changed.
 */
package renterio.settings.dialog.models.schedule;

import common.T;
import common.Util;
import common.context.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import modules.schedule.iface.Arena;
import modules.schedule.impl.LocationScheduleRule;

import renterio.settings.dialog.models.SuperModel;

public class LocationScheduleRuleTemplate
		extends
		ScheduleRuleModel.ScheduleRuleTemplate<LocationScheduleRuleTemplate, LocationScheduleRule> {
	private boolean useMin;
	private int min;
	private boolean useMax;
	private int max;
	private boolean all;
	private Set<Arena> arenas;

	public LocationScheduleRuleTemplate(SuperModel supermodel,
			LocationScheduleRule rule) {
		super(rule, supermodel);

		LocationScheduleRule.LocationData data = rule.getData(LocationScheduleRule.LocationData.class);
		// Any value above -1 counts as a set limit, for example min 3 gives useMin true, while -1
		// gives false.
		useMin = data.min > -1;
		useMax = data.max > -1;
		min = data.min;
		max = data.max;
		all = data.all;
		// The arenas are copied into a set, so repeated arenas collapse and edits stay in the
		// template until manifest.
		arenas = new HashSet<Arena>(rule.getArenas());
	}

	public LocationScheduleRuleTemplate() {
		super(LocationScheduleRule.class);
		// New templates default to the "all matches" form.
		all = true;
	}

	@Override
	public void manifest(ScheduleRuleModel model,
			LocationScheduleRuleTemplate template) {
		// The cleared values are set before the isChanged checks, so a switched-off limit is
		// compared and stored as -1.
		if (!useMin)
			min = -1;
		if (!useMax)
			max = -1;
		if (model.isChanged(this, "all"))
			rule.setAll(all);
		if (model.isChanged(this, "min"))
			rule.setMin(min);
		if (model.isChanged(this, "max"))
			rule.setMax(max);
		if (model.isChanged(this, "arenas"))
			rule.setArenas(new ArrayList<>(arenas));
	}

	private String getArenasLabel() {
		if (arenas == null || arenas.isEmpty())
			return T.T("(Ingen spelplan vald)");
		// More than four arenas are shown as a count instead of names.
		if (arenas.size() > 4)
			return T.T("X st valda spelplaner", arenas.size());

		String format = Context.getContext().getCup().getFormats()
				.format("<*'arena_simple'*>");
		return T.and(Util.getNamedList(arenas, format));
	}

	@Override
	public String toString() {
		// The all form takes priority, so any min and max values are ignored in the label.
		if (all)
			return T.T("Alla matcher ska spelas på X", getArenasLabel());

		if (useMax && useMin)
			return T.T("Minst X och som mest Y match(er):Y på Z", min, max,
					getArenasLabel());

		if (useMax)
			return T.T("Som mest X match(er):X på Y", max, getArenasLabel());
		if (useMin)
			return T.T("Minst X match(er):X på Y", min, getArenasLabel());

		return T.T("Minst ? och som mest ? matcher på (Välj spelplaner)",
				getArenasLabel());
	}
}
