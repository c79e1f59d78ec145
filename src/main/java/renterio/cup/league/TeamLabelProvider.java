/*
 * Supplies the text and foreground colour for the team rows of one LeagueControl. Text is cached
 * per element and reused while a drag runs; colour is taken from the control.
 */
package renterio.cup.league;

import db.Filter;
import db.Query;

import java.util.HashMap;
import java.util.Map;

import modules.cup.iface.TeamSlot;

import org.eclipse.swt.graphics.Color;

import renterio.SelectionHandler;
import renterio.providers.label.NameableLabelProvider;

public class TeamLabelProvider extends NameableLabelProvider {

	private LeagueControl control;
	/**
	 * Last text computed for each element, keyed by the element itself.
	 */
	private Map<Object, String> labels = new HashMap<Object, String>();

	@Filter("teamId=%d")
	private static final Query query01 = new Query(TeamLabelProvider.class, 1,
			"SELECT count(*), cm.rel_teamTimes.teamId \n\tFROM cm.rel_teamTimes, \n\t\tcm.leagues, \n\t\tcm.timeAlternatives \n\tWHERE cm.leagues.timeAlternativeId = cm.timeAlternatives.id \n\t\tAND cm.timeAlternatives.weekTime = cm.rel_teamTimes.weekTime \n\t\tAND cm.leagues.id = %d \n\tGROUP BY cm.rel_teamTimes.teamId\n");

	public TeamLabelProvider(String format, LeagueControl control, SelectionHandler sh,
			Labels labels) {
		super(format, control.getViewer(), sh, labels);
		this.control = control;
	}

	public TeamLabelProvider(String format, LeagueControl control, SelectionHandler sh) {
		super(format, control.getViewer(), sh);
		this.control = control;
	}

	@Override
	public String getText(Object element) {
		// During a drag, cached text is returned without recomputing; otherwise the text is
		// rebuilt and the cache overwritten.
		if (control.duringDrag() && labels.containsKey(element)) {
			return labels.get(element);
		}
		String text = super.getText(element);
		labels.put(element, text);
		return text;
	}

	@Override
	public Color getForeground(Object element) {
		// Every element is cast to TeamSlot.
		TeamSlot team_target = (TeamSlot) element;
		return control.getColor(team_target);
	}

}
