/*
 * Image button with a help icon that, when selected, opens its URI in the system browser through
 * java.awt.Desktop. It does nothing while no URL has been set.
 */
package renterio;

import common.T;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;

/**
 * This button open a webbrowser showing the url passed
 */
public class HelpButton extends ImageButton{
	private URI uri;
	public HelpButton(Composite parent) {
		this(parent, null);
	}
	/**
	 * The style argument is ignored; the button is always created with SWT.NONE and no URL.
	 */
	public HelpButton(Composite parent, int style) {
		this(parent,null);
	}
	public HelpButton(Composite parent,String url) {
		this(parent, url, T.T("Se hjälp om detta"));
	}
	public HelpButton(Composite parent, String url, String toolTip) {
		super(parent, SWT.NONE);
		setToolTipText(toolTip);
		setImage("images/silk/help.png");
		setUrl(url);
		addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (uri==null) return;
				try {
					Desktop.getDesktop().browse(uri);
				} catch (IOException e1) {
					// A browse failure is only printed, and the button stays usable.
					e1.printStackTrace();
				}
			};
		});
	}
	public void setUrl(String url){
		// A null URL keeps the previous URI; a malformed one makes URI.create throw
		// IllegalArgumentException.
		if (url!=null){
			uri=URI.create(url);
		}
	}
}
