/*
 * A read-only text field holding a URL, next to a globe button that opens the URL through SWT's
 * Program.launch.
 */
package renterio;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class LinkText extends RowGrid {
	private Text text;

	public LinkText(Composite parent, int type) {
		super(parent, SWT.NONE);

		removeMargins();

		final ImageButton button = createControl(ImageButton.class, SWT.NONE, false);
		button.setImage("images/silk/world.png");
		button.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Launches whatever the field holds at click time.
				Program.launch(LinkText.this.text.getText());
			}
		});
		button.setToolTipText(common.T.T("Open webpage"));

		text = createControl(Text.class, SWT.READ_ONLY | type, true);
		text.setEditable(false);
	}

	public void setText(String url) {
		text.setText(url);
	}
}
