/*
 * Base for modal title-area dialogs whose confirmed button press is turned into a deferred
 * LocalTask that runs in a progress dialog. create() builds the widgets, then calls the subclass
 * init(). A button press calls prepare(), which captures the button id in a new task and asks
 * doPrepare() whether it counts as OK or CANCEL. getAction() ties these steps into a TransAction:
 * open the dialog, and only on OK run the task and report its result.
 */
package renterio.dialog;

import common.LocalTask;
import common.ProgressListener;

import db.TransAction;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import renterio.SelectionHandler;

public abstract class ActionTitleAreaDialog extends TitleAreaDialog {
	
	protected Label topSeparator;
	protected LocalTask task;
	private boolean small;
	
	public ActionTitleAreaDialog(final Shell shell) {
		super(shell);
	}
	
	public ActionTitleAreaDialog() {
		this(Display.getCurrent().getActiveShell());
	}
	
	@Override
	public final void create() {
		super.create();
		
		// small is set only by this class's createDialogArea, so a subclass that overrides it
		// without calling super keeps its natural height.
		if(small)
			getShell().setSize(getShell().getSize().x, 150);
		
		// init() runs after super.create(), so subclasses can already reach the shell and the OK
		// and Cancel buttons.
		init();
	}
	
	public boolean prepare(final int i) {
		// The task is only built here. It is run later by getAction(), and it calls runTask with
		// the id of whichever button was pressed.
		task = new LocalTask() {
			@Override
            public void run(final ProgressListener pl) {
				runTask(pl, i);
			}
		};
		
		return doPrepare(i);
	}
	
	protected abstract boolean doPrepare(int i);
	protected abstract void init();
	protected abstract void runTask(ProgressListener pl, int i);
	
	@Override
    public void setMessage(final String newMessage) {
		setMessage(newMessage, IMessageProvider.INFORMATION);
	}
	
	public void createTopSeparator(final Composite parent) {
		topSeparator = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
		topSeparator.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	}
	
	/**
	 * The button bar is placed inside the separator-plus-composite from createButtonBarForReal, so
	 * it sits right-aligned under a horizontal line. The method returns null rather than the bar.
	 */
	@Override
	protected Control createButtonBar(Composite parent) {
		super.createButtonBar(createButtonBarForReal(parent));
		return null;
	}
	
	public static GridData getBodyGridData() {
		return new GridData(GridData.VERTICAL_ALIGN_CENTER | GridData.FILL_HORIZONTAL | GridData.GRAB_VERTICAL);
	}
	
	/**
	 * Precondition: parent must use a GridLayout, or the cast throws ClassCastException.
	 */
	protected Composite createButtonBarForReal(final Composite parent) {
		((GridLayout)parent.getLayout()).verticalSpacing = 0;
		
		final GridData gdSep = new GridData(GridData.FILL_HORIZONTAL);
		new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(gdSep);
		
		final Composite composite = new Composite(parent, SWT.NONE);
		
		final GridLayout layout = new GridLayout(2, false);
		composite.setLayout(layout);
		
		final GridData data = new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.GRAB_HORIZONTAL);
		composite.setLayoutData(data);
		return composite;
	}
	
	@Override
	protected Control createDialogArea(final Composite parent) {
		small = true;
		return super.createDialogArea(parent);
	}
	
	@Override
	protected void buttonPressed(final int i) {
		// The return code comes from doPrepare, not from the button pressed: a subclass returning
		// false for OK leaves the dialog with CANCEL.
		if(prepare(i))
			setReturnCode(OK);
		else
			setReturnCode(CANCEL);
		
		if(shouldClose(i))
			close();
	}
	
	public LocalTask getTask() {
		return task;
	}
	
	/**
	 * Override to keep the dialog open after some buttons. The return code is set even when the
	 * dialog stays open.
	 */
	protected boolean shouldClose(final int i) {
		return true;
	}
	
	public TransAction getAction(final SelectionHandler sh) {
		return new TransAction(sh) {
			@Override
			public boolean fire() {
				// A dialog closed with any code other than OK makes fire() return false without
				// running the task.
				if(ActionTitleAreaDialog.this.open() != ActionTitleAreaDialog.OK)
					return false;
				
				final ProgressDialog_New pd = new ProgressDialog_New(ActionTitleAreaDialog.this.getTask());
				pd.open();
				pd.run();
				
				// The result is read from the same task instance that prepare() built during the
				// last button press.
				return ActionTitleAreaDialog.this.getTask().getResult();
			}
		};
	}
}
