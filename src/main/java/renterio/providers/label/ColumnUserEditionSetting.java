/*
 * Stores column class names, the main column first and then the others, and matches real Column
 * objects against them by class name. hasColumns reports whether any real column matches.
 * getFirstColumn returns the match for the earliest stored name, and getExtraColumn returns the
 * remaining matches in stored order.
 */
package renterio.providers.label;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import modules.common.iface.User;
import modules.common.iface.UserEditionSetting;
import modules.cup.iface.Edition;

import renterio.regman.manager.column.Column;

public class ColumnUserEditionSetting implements UserEditionSetting {

	private List<String> columnClasses = new ArrayList<String>();

	public ColumnUserEditionSetting() {

	}

	@SuppressWarnings("unchecked")
	public ColumnUserEditionSetting(Column c, List<Column> columns) {
		columnClasses.add(c.getClass().getName());
		for (Column c2 : columns) {
			columnClasses.add(c2.getClass().getName());
		}
	}

	public UserEditionSetting clone(Edition from, Edition to) {
		// Returns the same instance, so both editions share one settings object.
		return this;
	}

	public void defaultSettings(User user, Edition edition) {
	
	}
	public boolean hasColumns(Collection<Column> realColumns) {
		List<String> list = new ArrayList<String>();
		for (Column c : realColumns) {
			if (c != null)
				list.add(c.getClass().getName());
		}
		list.retainAll(columnClasses);
		return !list.isEmpty();
	}

	public Column< ? > getFirstColumn(Collection<Column> columns) {
		// LinkedHashSet drops repeated class names and keeps the order in which each first
		// appeared.
		for (String s : new LinkedHashSet<String>(columnClasses)) {
			for (Column c : columns) {
				if (c != null && c.getClass().getName().equals(s))
					return c;
			}
		}
		return null;
	}

	public List<Column> getExtraColumn(Collection<Column> columns) {
		List<Column> extra = new ArrayList<Column>();
		for (String s : new LinkedHashSet<String>(columnClasses)) {
			for (Column c : columns) {
				if (c != null && c.getClass().getName().equals(s)) {
					extra.add(c);
					break;
				}
			}
		}
		if (extra.isEmpty())
			return extra;
		// Drops the first match, which is the column getFirstColumn returns, so only the extra
		// columns remain.
		return extra.subList(1, extra.size());
	}

}
