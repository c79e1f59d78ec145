/*
 * Builds the common frame of the application's main window: a white header strip, a horizontal
 * separator under it and a body filling the rest, all placed with a FormLayout on the shell's
 * content area. Subclasses supply the header controls, the body controls and the shell title
 * through the three abstract methods, which createContents calls once while it builds the frame.
 * StackSelector is a helper that changes which composite a StackLayout shows when a button becomes
 * selected.
 */
package renterio;

import org.eclipse.jface.window.ApplicationWindow;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

public abstract class AbstractMainWindow extends ApplicationWindow {
	
	static public class StackSelector implements SelectionListener {
		private Composite composite;
		private StackLayout layout;
		private Composite parent;

		public StackSelector(Composite parent, Composite composite, StackLayout layout) {
			this.layout = layout;
			this.composite = composite;
			this.parent = parent;
		}

		public void widgetDefaultSelected(SelectionEvent event) {}

		/**
		 * Acts only when the button ends up selected, so the deselection event a radio button
		 * fires when another one is picked does not change the page; the parent must be laid out
		 * again for the new topControl to appear.
		 */
		public void widgetSelected(SelectionEvent event) {
			if(((Button) event.widget).getSelection()) {
				layout.topControl = composite;
				parent.layout();
			}
		}
	}

	
	/**
	 * The window is parented on whichever shell is active on the default display when it is
	 * constructed.
	 */
	public AbstractMainWindow() {
		super(Display.getDefault().getActiveShell());
	}
	
	protected abstract Control createHeaderContents(Composite parent);
	protected abstract Control createBodyContents(Composite parent);
	protected abstract String getShellText();
	
	protected Control createContents(Composite parent) {
		// Disposes the separator label inherited from ApplicationWindow, because this method
		// places its own separator below the header.
		seperator1.dispose();
		//Create header
		Composite header = new Composite(parent, SWT.NONE);
		{
			GridLayout layout = new GridLayout();
			layout.numColumns = 2;
			layout.makeColumnsEqualWidth = true;
			layout.marginLeft = 12;
			layout.marginBottom = 12;
			layout.marginRight = 12;
			layout.marginTop = 12;
			header.setLayout(layout);
			header.setBackground(new Color(parent.getDisplay(), new RGB(255, 255, 255)));
		}
		//Create body
		Composite body = new Composite(parent, SWT.NONE);
		{
			GridLayout layout = new GridLayout();
			layout.numColumns = 1;
			layout.makeColumnsEqualWidth = true;
			layout.marginLeft = 12;
			layout.marginBottom = 12;
			layout.marginRight = 12;
			layout.marginTop = 12;
			body.setLayout(layout);
		}
		//Create components
		createBodyContents(body);
		// Body contents are built before the header's; the control returned for the header gets
		// the same white background as its composite.
		Control browser = createHeaderContents(header);
		browser.setBackground(new Color(parent.getDisplay(), new RGB(255, 255, 255)));
		Label label = new Label(parent, SWT.HORIZONTAL | SWT.SEPARATOR);

		//Create layout
		FormLayout shellLayout = new FormLayout();
		parent.setLayout(shellLayout);
		FormData data = new FormData();
		data.left = new FormAttachment(0, 0);
		data.top = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, 0);
		header.setLayoutData(data);

		data = new FormData();
		data.left = new FormAttachment(0, 0);
		// The body hangs from the separator, and the separator hangs from the header (below), so
		// the header keeps its preferred height and the body takes all remaining space down to the
		// bottom edge.
		data.top = new FormAttachment(label, 0);
		data.right = new FormAttachment(100, 0);
		data.bottom = new FormAttachment(100, 0);
		body.setLayoutData(data);

		data = new FormData();
		data.left = new FormAttachment(0, 0);
		data.top = new FormAttachment(header, 0);
		data.right = new FormAttachment(100, 0);
		label.setLayoutData(data);

		//Refresh
		parent.layout();
		// After packing, the shell is maximized and titled with the text the subclass gives.
		parent.pack();
		getShell().setMaximized(true);
		getShell().setText(getShellText());
		return null;
	}
	
}
