/*
 * Widget that shows one Status as an image button beside a wrapping label, and on click hands the
 * redirector to that status.
 */
package renterio.main.status;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import renterio.ImageButton;
import renterio.Redirector;
import renterio.RowGrid;

public class StatusControl extends RowGrid {

	private ImageButton button = createControl(ImageButton.class, 0, false);
	private Label label = createControl(Label.class, SWT.WRAP, true);
	
	private Redirector redirector;
	
	public StatusControl(Composite parent, int type) {
		super(parent, type);
	}
	
	public void setRedirector(Redirector redirector) {
		this.redirector = redirector;
	}

	public void setStatus(final Status status) {
		
		// A null message is printed to standard error but is still passed on to the label.
		if (status.getMessage() == null)
			System.err.println(status);
		
		button.setToolTipText(status.getToolTip());
		button.setImage(status.getImage());
		label.setText(status.getMessage());
		
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				// The redirector is read at click time, so setRedirector may be called before or
				// after setStatus. Without a redirector, clicks do nothing.
				if (redirector != null)
					status.redirect(redirector);
			}
		});
	}

}
