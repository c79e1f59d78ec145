/*
 * Callback interface with one method that receives date-change events.
 */
package renterio.datepicker;

import org.eclipse.swt.internal.SWTEventListener;

public interface SWTCalendarListener extends SWTEventListener {
	public void dateChanged(SWTCalendarEvent e);
}
