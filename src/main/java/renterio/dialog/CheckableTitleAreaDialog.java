/*
 * Adds a "don't show again" checkbox to the action dialog and remembers the chosen button id in a
 * per-user setting. When the setting holds a value and prepare accepts it, open shows no window
 * and getTask hands back a task that runs runTask with the stored id. Otherwise the dialog opens
 * normally. buttonPressed saves or clears the remembered id on each press.
 */
package renterio.dialog;

import common.LocalTask;
import common.ProgressListener;
import common.T;
import common.context.Context;

import modules.common.iface.Setting;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * ActionTitleAreaDialog with a checkbox "Don't show again". If the box is
 * checked the setting referred to in the constructor will be stored
 * and nothing happens next time if the check box is selected (nothing is not 
 * the same as 0).
 */
public abstract class CheckableTitleAreaDialog extends ActionTitleAreaDialog {

	private Setting setting;
	private Button toggle;
	private LocalTask task;
	
	public CheckableTitleAreaDialog(Shell shell, String registrySettingId, String toggleString) {
		super(shell);
		// The setting is fetched from the current user by registrySettingId.
		setting = Context.getContext().getUser().getSetting(registrySettingId);
	}

	public CheckableTitleAreaDialog(String registrySettingId, String toggleString) {
		setting = Context.getContext().getUser().getSetting(registrySettingId);
	}
	
	@Override
	public int open() {
		// An empty value means no remembered choice; a stored 0 still counts, so prepare(0) runs
		// and, if accepted, the window is skipped.
		if(!setting.get().equals("") && prepare(setting.getInt())) {
			task = new LocalTask() {
				@Override
				public void run(ProgressListener p) {
					runTask(p, setting.getInt());
				}
				
			};
			// OK is returned whichever button was remembered; the real mode reaches runTask
			// through the task.
			return Window.OK;
		}
		return super.open();
	}

	@Override
	public LocalTask getTask() {
		// task is set only when open skipped the window; otherwise the superclass task is used.
		return task == null? super.getTask() : task;
	}

	@Override
	protected Composite createButtonBarForReal(Composite parent)
	{
		((GridLayout)parent.getLayout()).verticalSpacing = 0;
		
		// add a separator
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		new Label(parent,SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(data);
		
		Composite composite = new Composite(parent,SWT.NONE);
		composite.setLayout(new GridLayout(2,false));
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		data = new GridData();
		data.horizontalIndent = 12;
		data.grabExcessHorizontalSpace = true;
		data.verticalAlignment = GridData.CENTER;
		// The checkbox's grabExcessHorizontalSpace lets its column take the spare width of the
		// two-column bar.
		toggle = new Button(composite,SWT.CHECK);
		toggle.setLayoutData(data);
		toggle.setText(T.T("Visa inte igen"));

		return composite;
	}
	
	@Override
	protected void buttonPressed(int buttonId)
	{
		// When checked, the pressed id is saved before the superclass handles the press. When
		// unchecked, the setting is cleared to "", so an earlier remembered choice is forgotten.
		if(toggle.getSelection())
			setting.set(buttonId);
		else setting.set("");
		super.buttonPressed(buttonId);
	}
}
