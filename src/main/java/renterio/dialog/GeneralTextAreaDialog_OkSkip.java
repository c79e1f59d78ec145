/*
 * Abstract dialog that collects free text in a text area and offers OK, an optional Skip, and
 * Cancel. Every edit is copied into a String field so the text can still be read once the widgets
 * are gone. doPrepare accepts only OK or Skip, and Skip discards the text. run opens the dialog
 * and, on OK, runs the subclass's task.
 */
package renterio.dialog;

import common.ProgressAdapter;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;

import renterio.ColumnGrid;

public abstract class GeneralTextAreaDialog_OkSkip extends ActionTitleAreaDialog{

	private String dialogTitle;
	private String instructions;

	private Text textArea;
	private String text = "";
	private boolean maySkip = true;

	public GeneralTextAreaDialog_OkSkip(String dialogTitle, String instructions) {
		// Display.getCurrent() returns null on non-UI threads, so this constructor must be called
		// on the display thread.
		super(Display.getCurrent().getActiveShell());
		this.dialogTitle = dialogTitle;
		this.instructions = instructions;
	}

	/**
	 * Must be called before the button bar is built, because the Skip button is created or left
	 * out at that time.
	 */
	public GeneralTextAreaDialog_OkSkip noSkip(){
		maySkip = false;
		return this;
	}

	@Override
	protected boolean doPrepare(int i) {

		if(i == IDialogConstants.SKIP_ID){
			// Choosing Skip clears any typed input, so getText reports nothing after a skip.
			text = "";
		}

		return i == IDialogConstants.OK_ID || i == IDialogConstants.SKIP_ID;
	}

	@Override
	protected void init() {
		getShell().setText(dialogTitle);
		setTitle(dialogTitle);
		setMessage(instructions);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		if(maySkip)
			createButton(parent, IDialogConstants.SKIP_ID, IDialogConstants.SKIP_LABEL, false);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	public String getText(){
		return text;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		createTopSeparator(parent);

		/*
		 * Create main contents.
		 */
		ColumnGrid body = new ColumnGrid(parent, SWT.NONE);
		body.setLayoutData(getBodyGridData());

		/*
		 * Create body.
		 */
		ColumnGrid cg = body.createControl(ColumnGrid.class, SWT.None, true);
		cg.setMargin(12);

		textArea = body.createControl(Text.class, SWT.BORDER | SWT.V_SCROLL | SWT.WRAP, true, 250);
		textArea.addModifyListener(new ModifyListener(){
			@Override
			public void modifyText(ModifyEvent e) {
				// The field mirrors the widget on every edit, which keeps getText working after
				// the dialog has been disposed.
				text = textArea.getText();
			}});


		return body;
	}

	public void run() {
		// The task runs only when open returns OK_ID, and it is given a ProgressAdapter as its
		// progress object.
		if(this.open() == IDialogConstants.OK_ID)
			getTask().run(new ProgressAdapter());
	}

}
