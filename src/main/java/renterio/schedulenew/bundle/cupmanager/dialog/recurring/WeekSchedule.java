/*
 * A RowGrid subclass that adds nothing and passes its parent and style straight through.
 */
package renterio.schedulenew.bundle.cupmanager.dialog.recurring;

import org.eclipse.swt.widgets.Composite;

import renterio.RowGrid;

public class WeekSchedule extends RowGrid {
	
	public WeekSchedule(Composite parent, int type) {
		super(parent, type);
		
	}

}
