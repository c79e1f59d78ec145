/*
 * Shows two checkboxes inside an expandable group, and each checkbox is bound to a boolean setting
 * of the team sub-form of a club registration form. The constructor builds only the group and its
 * input grid. init needs the form to be set first: it reads both settings, adds the boxes with
 * their current values and wires them to write back. Each change is passed on through the
 * inherited listener so the owner can react.
 */
package renterio.regman.form.settings;

import java.util.ArrayList;
import java.util.List;

import common.T;

import modules.common.iface.Setting;
import modules.regman.impl.forms.club.RegClubFormImpl;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

import renterio.ExpandableGroup;
import renterio.InputGrid;
import renterio.RowGrid;

public class CategorySettings extends FormPartSettings {

    private List<Text> texts = new ArrayList<Text>();
	private InputGrid ig;
    
    public CategorySettings(Composite parent, int style){
        super(parent,style);
        
        ExpandableGroup group = createControl(ExpandableGroup.class, SWT.NONE, true);
        group.setText(T.T("Kategorikostnader:"));
        // ig is kept as a field because the checkboxes are added to it later in init, not here.
        ig = group.createBody(InputGrid.class, SWT.NONE);
    }
    
    @Override
    public void init(){
        
        // The cast assumes the wrapped form is a club form; any other form type throws
        // ClassCastException here.
        RegClubFormImpl<?> f = (RegClubFormImpl<?>)form.getForm();
		
    	final Setting setting = f.getTeamSubForm().shouldSendApprovalConfirmation();
        // Both checkboxes share this one row, so they appear side by side.
        RowGrid rg = new RowGrid(ig,SWT.NONE);
		
    	final Button confirmation = new Button(rg,SWT.CHECK);
    	 confirmation.setText(T.T("Skicka bekräftelse när man godkänner lag"));
    	 confirmation.setEnabled(true);
    	 confirmation.setSelection(setting.isTrue());
    	 confirmation.addSelectionListener(new SelectionAdapter(){
             @Override
 			public void widgetSelected(SelectionEvent event){
            	Button b = (Button)event.widget;
  				// The setting is written only when its stored value differs from the box, which
  				// skips a set call that would change nothing; the listener is notified either way.
  				if(setting.isTrue() != b.getSelection())
  					setting.set(b.getSelection());
         	   listener.handleEvent(null);
             }
         });
    	 
    	// This follows the same pattern as the confirmation box: the initial state comes from the
    	// setting, the setting is written on change, then the listener is notified.
    	final Setting singleTeamModeSetting = f.getTeamSubForm().singleTeamMode();
    	final Button singleTeamMode = new Button(rg, SWT.CHECK);
    	singleTeamMode.setText(T.T("Bara anmäl ett lag"));
    	singleTeamMode.setEnabled(true);
    	singleTeamMode.setSelection(singleTeamModeSetting.isTrue());
    	singleTeamMode.addSelectionListener(new SelectionAdapter() {

    		@Override
			public void widgetSelected(SelectionEvent event){
    			Button b = (Button)event.widget;
    			if(singleTeamModeSetting.isTrue() != b.getSelection())
    				singleTeamModeSetting.set(b.getSelection());
    			listener.handleEvent(null);
    		}
		});
    }

    
    @Override
    public String getLongDescription(){
        return T.T("Ställ in hur mycket det kostar att anmäla ett lag till en viss kategori.");
    }

    @Override
    public String getShortDescription(){
        return T.T("Här kan du ställa in anmälningsavgiften för att anmäla ett lag i en viss kategori.");
    }
}
