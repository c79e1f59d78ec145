/*
 * Renames a location, either back to its automatic name or to a name the user types. Two radio
 * buttons set the automatic flag and enable or disable the name field. A modify listener keeps
 * name trimmed and toggles the error message and the OK button. init reads and writes these
 * widgets, so it depends on createDialogArea having built them. It fills the field with the
 * current formatted name and, for arenas only, picks a radio button. runTask either stores an
 * empty name for automatic mode or writes the typed name when it differs from the formatted
 * current one.
 */
package renterio.dialog;

import common.ProgressListener;
import common.T;
import common.Util;

import modules.common.iface.Location;
import modules.schedule.iface.Arena;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.SelectionHandler;

/**
 *
 * Dialog för att ändra namn på en plats.
 *
 */
public class ChangeArenaNameDialog extends ActionTitleAreaDialog {

    Location location;
    /**
     * Trimmed text of the name field, updated on every edit. SWT's Text.setText fires Modify, so
     * init's setText already fills this with the current formatted name.
     */
    private String name;
    /**
     * Read by runTask: true clears the stored name, false writes the typed one.
     */
    private boolean automatic;
    private Text nameField;
    private SelectionHandler sh;
    private Button auto;
    private Button manual;
	
	public ChangeArenaNameDialog(SelectionHandler sh, Location location) {
		
		this.location = location;
		this.sh = sh;
	}

    @Override
    protected Control createDialogArea(Composite parent) {

		createTopSeparator(parent);

		ColumnGrid cg = new ColumnGrid(parent, SWT.NONE);
		
		// Radio button för att använda arenans automatiska namn
		auto = cg.createControl(Button.class, SWT.RADIO, false);
		auto.setText(T.T("Använd spelplatsens automatiska namn"));		
		auto.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				automatic = auto.getSelection();
				// SWT also sends this event to a radio button when it is deselected, so choosing
				// manual runs this check too. With an empty name, that disables OK until something
				// is typed, while choosing automatic always re-enables it.
				boolean valid = automatic || !Util.isNullOrEmpty(name);
				setErrorMessage(valid ? null : T.T("Du måste skriva" +
				    " in ett namn!"));
				getButton(IDialogConstants.OK_ID).setEnabled(valid);
				if(auto.getSelection())
					nameField.setEnabled(false);
				else
					nameField.setEnabled(true);				
			}
		});

		// Radio button för att skriva in ett eget namn
		manual = cg.createControl(Button.class, SWT.RADIO , false);
		manual.setText(T.T("Skriv in ett eget namn: "));
		manual.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				automatic = !manual.getSelection();
				if(manual.getSelection())
					nameField.setEnabled(true);
				else
					nameField.setEnabled(false);				
			}
			
		});
		
		// Inputfält för namn
		InputGrid grid  = cg.createControl(InputGrid.class, SWT.NONE, false);
		
		cg.setLayoutData(getBodyGridData());

		nameField = grid.createInputControl(T.T("Namn:"),
				    Text.class, SWT.BORDER);
		
		nameField.addModifyListener(new ModifyListener() {
		    public void modifyText(ModifyEvent event) {			
				name = nameField.getText().trim();
				
				// The check runs after trimming, so a name made only of spaces counts as empty and
				// keeps OK disabled.
				if (name.equals("")) {
					setErrorMessage(T.T("Du måste skriva" +
				    " in ett namn!"));
					getButton(IDialogConstants.OK_ID).setEnabled(false);
				} else {
					setErrorMessage(null);
					getButton(IDialogConstants.OK_ID).setEnabled(true);
				}
		    }
		});
						
		getShell().setText(T.T("Byt namn"));
		setTitle(T.T("Byt namn på plats"));
		setMessage(T.T("Byt namn på den valda platsen"));

		return null;
    }

    @Override
    protected boolean doPrepare(int step) {

		if(step == 0) return true;

		return false;
    }

    @Override
    protected void init() {
	// This is the same format pattern runTask uses, so the field starts with exactly the string
	// runTask later compares against.
	String format = this.sh.getCup().getFormats().format("<*'arena_simple'*>");
	nameField.setText(location.getName().format(format));
	// Only arenas set the radio buttons here. A non-empty own name string means a custom name is
	// in use. For other locations both buttons stay unselected and automatic stays false.
	if(location instanceof Arena) {
	Arena a = (Arena) location;
		if(!Util.isNullOrEmpty(a.getNameString())) {
			auto.setSelection(false);
			manual.setSelection(true);
			automatic = false;
			nameField.setEnabled(true);
		}
		else {
			auto.setSelection(true);
			manual.setSelection(false);
			automatic = true;
			nameField.setEnabled(false);
		}
		
	 }
    }

    @Override
    protected void runTask(ProgressListener pl, int step) {
	
    // Automatic mode is stored as an empty name.
    if(automatic) {
    	location.setName("");	  
    } else {
		String format = this.sh.getCup().getFormats().format("<*'arena_simple'*>");
		String oldName = location.getName().format(format);		
    	// Writes only on a real change. For example, leaving the prefilled text as it is leaves
    	// the location's name untouched.
    	if(!Util.equals(name, oldName)) {
    		location.setName(name);
    	}
    
    }
    }
}
