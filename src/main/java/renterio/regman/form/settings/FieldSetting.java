/*
 * A group of radio buttons, one per enum value, that edits an EnumSetting. addField adds a button
 * and a label for each value. setSettings then binds the setting and listener and selects the
 * button for the stored value. Clicking a button clears the others, stores its value and notifies
 * the listener.
 */
package renterio.regman.form.settings;

import java.util.LinkedHashMap;
import java.util.Map;

import modules.common.iface.EnumSetting;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Listener;

import renterio.ColumnGrid;
import renterio.Group;
import renterio.RowGrid;

public class FieldSetting<T extends Enum> extends Group {

    /**
     * Insertion order is kept, so the first field added is the fallback selection.
     */
    private Map<T,Button> buttons = new LinkedHashMap<T,Button>();
    private ColumnGrid grid = createBody(ColumnGrid.class, SWT.NONE);
    private EnumSetting<T> setting;
    private Listener listener;
    
    public FieldSetting(Composite parent, int type) {
        super(parent, type);
    }
    
    public void addField(String label, T value){
        // Each button sits in its own row composite, so SWT does not group the radios itself; the
        // selection listener clears the others by hand.
        RowGrid rg = grid.createControl(RowGrid.class, SWT.NONE,false);
        
        Button b = rg.createControl(Button.class, SWT.RADIO, false);
        SelectionListener listener = new SelectionListener(value); 
        b.addSelectionListener(listener);
        buttons.put(value, b);
            
        CLabel l = rg.createControl(CLabel.class, SWT.WRAP,false);
        l.setText(label);
    }

    public void setSettings(Class<T> c, EnumSetting<T> setting, Listener listener){
        this.setting = setting;
        this.listener = listener;
        T selectedValue;
        // The stored value must have been added as a field, or get returns null. With no stored
        // value, the first button is selected but the setting itself is not written. At least one
        // field must exist, or next throws NoSuchElementException.
        if((selectedValue = setting.getEnum())!=null)
            buttons.get(selectedValue).setSelection(true);
        else
            buttons.values().iterator().next().setSelection(true);
    }
    
    private class SelectionListener extends SelectionAdapter{
        private T value;
        public SelectionListener(T value){this.value = value;}
        @Override
        public void widgetSelected(SelectionEvent e)
        {
            Button button = (Button)e.widget;
            // SWT also fires this for the radio that loses selection, but only the newly selected
            // one acts. setSettings must have run first, since setting and listener are used here.
            if(button.getSelection()){
                for(Button b : buttons.values())
                    if(!b.equals(button))
                        b.setSelection(false);
                
                setting.set(value);
                listener.handleEvent(null);
            }
        }
    }
}
