/*
 * Base class for settings pages. Subclasses build controls in the constructor, receive the form
 * wrapper, form part and change listener through setters, then fill in values in init.
 */
package renterio.regman.form.settings;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

import renterio.ColumnGrid;
import renterio.regman.manager.SWTFormWrapper;

public abstract class FormPartSettings extends ColumnGrid{

    protected Listener listener;
    protected Enum formPart;
    protected SWTFormWrapper form;
    
    public FormPartSettings(Composite parent, int style){
        super(parent,style);
        
        removeMargins();
        
        // A placeholder so subclasses can call handleEvent before setListener without a
        // NullPointerException; it only prints a warning.
        listener = new Listener() {
			@Override
			public void handleEvent(Event event) {
				System.err.println("Unhandled setting event!");
			}
		};
    }

    public void setListener(Listener listener){
    	this.listener = listener;
    }
    
    public void setFormPart(Enum formPart){
        this.formPart = formPart;
    }
    
    public void setForm(SWTFormWrapper wrapper){
        this.form = wrapper;
    }

    /**
     * Called after setForm; subclasses that read form fail if it is still null.
     */
    public void init(){}
    
    public abstract String getShortDescription();
    
    public abstract String getLongDescription();
    
}
