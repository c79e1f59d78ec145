/*
 * Shows either a URL or a literal HTML string in an embedded browser inside a JFace title-area
 * dialog that has one Close button. The constructor stores the URL, title and message. Calling
 * loadHTML clears the URL, so createDialogArea renders the HTML text instead. The browser is given
 * a preferred size of 600 by 300, and the title is shown in both the shell and the title area.
 */
package renterio.dialog;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import renterio.ColumnGrid;
import renterio.util.GUI;

public class BrowserDialog extends TitleAreaDialog {

    private Browser browser;
    private String url;
    private String title;
    private String message;
    private String html;

    public BrowserDialog(Shell shell,
			 String url, String title, String message) {

	super(shell);

	this.url = url;
	this.title = title;
	this.message = message;
    }

    /**
     * The choice between URL and HTML is made only inside createDialogArea, so this must be called
     * before the area is built. Setting url to null is what makes the HTML branch win.
     */
    public void loadHTML(String html) {
	this.url = null;
	this.html = html;
    }

    @Override
    protected Control createDialogArea(Composite parent) {

	Label separator = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
	separator.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

	ColumnGrid grid = new ColumnGrid(parent, SWT.NONE);
	grid.removeMargins();
	grid.removeSpacing();

	browser = GUI.createBrowser(grid, SWT.NONE);

	if(url != null)
	    GUI.setBrowserUrl(browser, url);
	else
	    browser.setText(html);

	// The hints fix the browser's preferred size, and grabbing excess horizontal space lets it
	// widen with the dialog.
	GridData gd = new GridData();
	gd.grabExcessHorizontalSpace = true;
	gd.widthHint  = 600;
	gd.heightHint = 300;

	browser.setLayoutData(gd);

	getShell().setText(title);
	setTitle(title);
	setMessage(message);

	return null;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {

	// Only one button exists: it carries the OK id but shows the Close label.
	createButton(parent, IDialogConstants.OK_ID,
		     IDialogConstants.CLOSE_LABEL, false);
    }

} // BrowserDialog
