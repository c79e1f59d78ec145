/*
 * Stores dates as comma-separated epoch milliseconds; a part that is not numeric reads back as a
 * null entry.
 */
package common;

import java.util.Date;

import modules.common.iface.Setting;

public class DateCommaSet extends CommaSet<Date> {

	public DateCommaSet(Setting setting) {
		super(setting);
	}
	
	public DateCommaSet(String value) {
		super(value);
	}

	@Override
	protected Date parse(String s) {
		if(!Util.isNumeric(s)) return null;
		return new Date(Long.parseLong(s));
	}

	@Override
	protected String serialize(Date t) {
		return t.getTime()+"";
	}

}
