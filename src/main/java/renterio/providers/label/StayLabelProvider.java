/*
 * Labels lodging stays as day/month ranges; for a selection it shows one span from first to last
 * stay, with fixed texts for none and for all.
 */
package renterio.providers.label;

import common.Util;

import java.util.Collections;
import java.util.List;

import modules.cup.iface.EditionDay;
import modules.lodging.iface.Stay;

public class StayLabelProvider extends CheckboxComboLabelProvider {

	private String noneString; 
	
	public StayLabelProvider(String always, String never) {
		super(new InternalLabelProvider());
		noneString = never;
		// allString is inherited and holds the text passed as always.
		allString = always;
	}
	
	protected String getSomeString(List<Object> selected) {
		if (selected.isEmpty()) {
			return noneString;
		}
		List<Stay> stays = Util.convertList(selected);
		return getLabel(stays);
	}
	
	private static class InternalLabelProvider extends StandardLabelProvider {
		public String getText(Object object) {
			Stay stay = (Stay) object;
			return getLabel(stay);
		}
	}

	public static String getLabel(Stay stay) {
		return stay.getFromDay().getDay() + "/" + stay.getFromDay().getMonth() + " - " + 
				stay.getToDay().getDay() + "/" + stay.getToDay().getMonth();
	}

	/**
	 * Sorts the caller's list in place by Stay's natural order, then spans from the first stay's
	 * from day to the last one's to day; e.g. 3/7-5/7 and 6/7-9/7 give "3/7 - 9/7". The list must
	 * not be empty.
	 */
	public static String getLabel(List<Stay> stays) {
		Collections.sort(stays);
		EditionDay from = stays.get(0).getFromDay();
		EditionDay to = stays.get(stays.size()-1).getToDay();
		return from.getDay() + "/" + from.getMonth() + " - " + to.getDay() + "/" + to.getMonth();
	}

}
