/*
 * Title-area dialog that shows an SWTCalendar and exposes the chosen date after OK is pressed.
 * Callers can preset the shown date with setCalendar and a lower bound with setFirstDate. Both
 * must be set before the dialog is created, because the dialog area reads them while it is built.
 * The bound is checked once in create and again on each calendar date change. Any earlier date
 * shows an error and disables OK.
 */
package renterio.datepicker;

import common.T;

import java.util.Calendar;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class SelectDateDialog extends TitleAreaDialog{
	
	private SWTCalendar calendar;
	private Calendar cal;
	private Calendar firstDate;
	
	public SelectDateDialog(Shell shell){
		super(shell);
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		super.createDialogArea(parent);
		
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.VERTICAL_ALIGN_BEGINNING);
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(gridData);
		composite.setLayout(new FormLayout());
		
		FormData formData = new FormData();
		formData.top = new FormAttachment(0,12);
		formData.left = new FormAttachment(0,12);
		formData.bottom = new FormAttachment(100,-12);
		
		calendar = new SWTCalendar(composite, SWT.NONE);
		calendar.setLayoutData(formData);
		// cal is applied only here, so setCalendar affects the shown date only if it is called
		// before the dialog area is built.
		if (cal != null)
			calendar.setCalendar(cal);
		
		calendar.addSWTCalendarListener(new SWTCalendarListener(){
			public void dateChanged(SWTCalendarEvent e){
				// Without a lower bound there is nothing to check, so date changes are ignored.
				if(firstDate!=null)
					valiDate();
			}
		});
		
		Label lbl = new Label(parent, SWT.SEPARATOR|SWT.HORIZONTAL);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		lbl.setLayoutData(gd);
		getShell().setText(T.T("Välj datum"));
		setTitle(T.T("Välj ett datum"));
		setMessage(T.T("Välj ett datum att visa"));
		
		return null;

	}
	
	public void setCalendar(Calendar cal){
		this.cal=cal;
	}
	
	public void setFirstDate(Calendar cal){
		this.firstDate=cal;
	}
	
	public void create() {
 		super.create();
 		// Validation runs after super.create because valiDate needs the OK button, and that button
 		// exists only once the button bar has been built.
 		valiDate();
 	}
	
	protected void okPressed(){
		// The picked date is copied into cal before super.okPressed closes the dialog. getCalendar
		// then returns it, or returns the preset value (possibly null) if OK was never pressed.
		cal=calendar.getCalendar();
		super.okPressed();
	}
	
	private void valiDate(){
    	if(firstDate!=null){
    		
        	// Only dates strictly earlier than firstDate are rejected. An equal instant passes,
        	// since before returns false for equal times.
        	if(calendar.getCalendar().before(firstDate)){
	    		setErrorMessage(T.T("Du måste välja ett datum efter turneringsstart"));
	    		this.getButton(OK).setEnabled(false);
	    	}
	    	else{
	    		setErrorMessage(null);
	    		getButton(OK).setEnabled(true);    
	    	}
    	}
	}
	
	public Calendar getCalendar(){
		return cal;
	}
}
