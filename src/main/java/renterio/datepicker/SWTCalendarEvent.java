/*
 * Wraps an SWT Event as a typed calendar event. It copies the event's doit flag and carries an
 * extra boolean state. The event's data field is read back as the Calendar the event refers to.
 */
package renterio.datepicker;

import java.util.Calendar;

import org.eclipse.swt.events.TypedEvent;
import org.eclipse.swt.widgets.Event;

public class SWTCalendarEvent extends TypedEvent{
	static final long serialVersionUID = -4525931268845275613L;
	public boolean doit;
	
	public boolean state;
	
	public SWTCalendarEvent(Event e, boolean state){
		super(e);
		this.doit = e.doit;
		this.state = state;
	}
	
	public SWTCalendarEvent(Event e){
		super(e);
		this.doit = e.doit;
		this.state = false;
	}
	
	/**
	 * The cast assumes whoever fired the event stored a Calendar in data; any other non-null type
	 * throws ClassCastException.
	 */
	public Calendar getCalendar(){
		return (Calendar)data;
	}
}
