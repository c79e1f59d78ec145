package renterio.datepicker;

import org.eclipse.swt.widgets.Composite;

import renterio.datepicker.days.SWTDaysCalendar;

/**
 * A calendar for choosing one date: the days calendar without marked days.
 */
public class SWTCalendar extends SWTDaysCalendar {

	public SWTCalendar(Composite parent, int style) {
		super(parent, style);
	}
}
