/*
 * Base for task parameter dialogs built on a JFace title-area dialog. It frames the subclass body
 * between a top separator and a separator above a right-aligned button row, and it holds the
 * parameters object the caller injects before open.
 */
package renterio.tasks;

import java.io.Serializable;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

public abstract class UserTaskDialog<Parameters extends Serializable> extends TitleAreaDialog {
	protected Label topSeparator;
	protected Parameters parameters;

	public UserTaskDialog() {
		// The parent shell comes from Display.getCurrent(), which is null off the UI thread, so
		// this must be constructed on that thread.
		super(Display.getCurrent().getActiveShell());
	}

	public void createTopSeparator(Composite parent) {
		topSeparator= new Label(parent, SWT.HORIZONTAL | SWT.SEPARATOR);
		topSeparator.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	}

	public void setParameters(Parameters parameters) {
		this.parameters = parameters;
	}

	@Override
	protected Control createButtonBar(Composite parent) {
		// The default buttons are placed inside the composite built below rather than directly in
		// parent, and null is returned instead of that composite.
		super.createButtonBar(createButtonBarForReal(parent));
		return null;
	}
	
	public static GridData getBodyGridData() {
		return new GridData(GridData.FILL_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.VERTICAL_ALIGN_CENTER);
	}
	protected Composite createButtonBarForReal(Composite parent) {
		((GridLayout) parent.getLayout()).verticalSpacing = 0;
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		Label label = new Label(parent, SWT.HORIZONTAL | SWT.SEPARATOR);
		label.setLayoutData(data);
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.GRAB_HORIZONTAL));
		return composite;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		createTopSeparator(parent);
		
		Control body = doCreateDialogArea(parent);
		body.setLayoutData(getBodyGridData());
		
		return body;
	}
	
	protected abstract Control doCreateDialogArea(Composite parent);
}
