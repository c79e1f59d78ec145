/*
 * Runs a LocalTask on a background thread while a ProgressComposite shows its progress, receiving
 * the task's listener calls and calling back here to change the title, message, error text and
 * shell height. The dialog area must exist before run or runAsync, because both use pc, so open
 * comes first; it does not block here. run pumps SWT events on the calling thread until the task
 * finishes. It then closes the dialog, or keeps it open in an OK state if the composite gathered
 * messages, variables or an error. The button bar sits in a StackLayout so the composite can swap
 * the ordinary buttons out.
 */
package renterio.dialog;

import common.LocalTask;
import common.ProgressListener;
import common.T;

import java.io.Serializable;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import renterio.ProgressComposite;
import renterio.async.ASyncRunnable;

public class ProgressDialog_New extends TitleAreaDialog {

	private LocalTask task;
	private ProgressComposite pc;
	private ProgressDialogListener listener;

	public static void run(LocalTask task) {
		ProgressDialog_New d = new ProgressDialog_New(task);
		d.open();
		d.run();
	}

	/**
	 * Keeps the width and only lets the height grow. A 600x300 shell with a preferred height of
	 * 420 becomes 600x420, while a preferred height of 250 leaves it at 300.
	 */
	private void refreshLayout() {
		Point p = getShell().getSize();
		getShell().setRedraw(true);
		getShell().setSize(p.x, Math.max(p.y, getShell().computeSize(p.x, -1, true).y));
	}

	/**
	 * Painting is suspended around the title area update so the change shows in one repaint.
	 */
	@Override
	public void setMessage(String message) {
		getShell().setRedraw(false);
		super.setMessage(message);
		getShell().setRedraw(true);
	}

	public ProgressDialog_New(LocalTask task) {
		super(new Shell());
		setBlockOnOpen(false);
		this.task = task;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// pc must be created here because createButtonBar, which JFace calls after the dialog
		// area, hands it the button stack.
		pc = new ProgressComposite(parent, 0);
		pc.setProgressCompositeListener(new ProgressComposite.ProgressCompositeListener() {

			@Override
			public void setTitle(String shellTitle, String title) {
				getShell().setText(shellTitle);
				ProgressDialog_New.this.setTitle(title);
			}

			@Override
			public void setMessage(String message) {
				ProgressDialog_New.this.setMessage(message);
			}

			@Override
			public void setErrorMessage(String message) {
				ProgressDialog_New.this.setErrorMessage(message);
			}

			@Override
			public void setDescription(String description) {
				// Calls the inherited setMessage directly, skipping this class's redraw
				// suspension.
				ProgressDialog_New.super.setMessage(description);
			}

			@Override
			public void refreshLayout() { ProgressDialog_New.this.refreshLayout(); }

			// Forwarded only while a listener is set by setListener or runAsync.
			@Override
			public void handleVariable(String name, String value) {
				if(listener != null) listener.handleVariable(ProgressDialog_New.this, name, value);
			}

			@Override
			public void handleMessage(String group, ProgressListener.ProgressPriority priority,
					String message, Serializable value) {
				if(listener != null) listener.handleMessage(ProgressDialog_New.this, group, priority, message, value);
			}
		});

		new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		return null;
	}

	public void create() {
		super.create();
		getShell().layout();
		getShell().pack();
		// Packs to the natural height, then fixes the width at 600 pixels.
		getShell().setSize(600, getShell().getSize().y);
	}

	public LocalTask getTask() {
		return task;
	}

	/**
	 * Run the task and wait until completion.
	 * @return true is successful, otherwise false
	 */
	public boolean run() {
		new Thread() {
			public void run() {
				task.start(pc.getProgressListener());

				// Once start returns, any exception the task recorded is shown as the error
				// message.
				if(task.getException() != null) {
					pc.setErrorMessage(task.getException().getMessage());
				}

				// Wakes the display so the sleeping loop below re-checks isFinished.
				new ASyncRunnable() { public void run() {
					if(getShell() == null || getShell().getDisplay() == null) return;
					getShell().getDisplay().wake();
				}};
			}
		}.start();


		while (!task.isFinished()) {
			// The shell is gone once the dialog has been closed, for example by okPressed, so the
			// loop stops with the current result.
			if(this.getShell() == null)
				return task.getResult();
			if (!getShell().getDisplay().readAndDispatch()) getShell().getDisplay().sleep();
		}

		// With nothing collected the dialog closes itself. Otherwise the listener is told and the
		// dialog stays open in its OK state so the output can be read.
		if(pc.messages.isEmpty() && pc.variables.isEmpty() && pc.errorMessage == null) {
			close();
		} else {
			if(listener != null) listener.taskFinished(this, task);
			pc.showOkState();
		}
		return task.getResult();
	}

	/**
	 * Run the task asynchronously and call back to the listener when it is
	 * completed.
	 * @param pdl the listener to notify
	 */
	public void runAsync(final ProgressDialogListener pdl) {
		// Setting the listener makes the composite's variable and message callbacks reach pdl too.
		// After the task the dialog is switched to its OK state, not closed.
		setListener(pdl);
		new Thread() {
			public void run() {
				task.start(pc.getProgressListener());

				new ASyncRunnable() { public void run() {
					pc.showOkState();
					pdl.taskFinished(ProgressDialog_New.this, task);
				}};
			}
		}.start();
	}

	public void setListener(ProgressDialogListener listener) {
		this.listener = listener;
	}

	private StackLayout buttonBarStack;
	private Composite buttonBarStackComposite;
	private Control ordinaryButtons;
	/**
	 * Wraps the standard button bar in a composite whose StackLayout shows the ordinary buttons on
	 * top. pc gets the stack and the OK button so it can put another control in their place.
	 */
	protected Control createButtonBar(Composite parent) {
		buttonBarStackComposite = new Composite(parent, 0);
		buttonBarStackComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		buttonBarStack = new StackLayout();
		buttonBarStack.marginHeight = 0;
		buttonBarStack.marginWidth = 0;
		ordinaryButtons = super.createButtonBar(buttonBarStackComposite);
		buttonBarStack.topControl = ordinaryButtons;
		buttonBarStackComposite.setLayout(buttonBarStack);
		pc.setButtonBarStack(buttonBarStackComposite, buttonBarStack);
		pc.setButtons(getButton(IDialogConstants.OK_ID), ordinaryButtons);
		return buttonBarStackComposite;
	}

	private Composite buttonBar;
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		buttonBar = parent;
		createButton(parent, IDialogConstants.OK_ID, T.T("Avbryt"), true);
	}

	/**
	 * Needs the bar from createButtonsForButtonBar. The new button is moved before the OK button
	 * in the bar's child order, which decides where the layout places it.
	 */
	public Button createButton(int id, String label) {
		Button b = createButton(buttonBar, id, label, false);
		buttonBar.getParent().layout();
		b.moveAbove(getButton(IDialogConstants.OK_ID));
		return b;
	}

	@Override
	protected void okPressed() {
		setErrorMessage(T.T("Uppgiften som körs avbryts så snabbt som möjligt. Var god vänta..."));
		getButton(IDialogConstants.OK_ID).setEnabled(false);
		// When the task has already finished, for example in the kept-open OK state, the button
		// simply closes the dialog.
		pc.setDead(true);

		if(task.isFinished()) close();
	}

	/**
	 * taskFinished comes when run keeps the dialog open, and at the end of runAsync. The other two
	 * receive the composite's forwarded messages and variables.
	 */
	public static interface ProgressDialogListener {
		public void taskFinished(ProgressDialog_New dialog, LocalTask task);

		public void handleMessage(ProgressDialog_New dialog, String group, ProgressListener.ProgressPriority priority, String message, Serializable object);
		public void handleVariable(ProgressDialog_New dialog, String name, String value);
	}

	public static void main(String[] args) {
		// Demo task that runs through two rounds of nested begin and end calls, named values,
		// messages and a confirm question.
		ProgressDialog_New pd = new ProgressDialog_New(new LocalTask() {
			private void sleep() {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void run(ProgressListener pl) {
				int j = 0;
				pl.begin("Task1", "Task 1 description", 4);
				for(int i = 0; i < 2; i++) {
					sleep();
					pl.message("Group 1", ProgressListener.ProgressPriority.Warning, "Message from Group 1\nHejsan", 100);
					pl.begin("(1) Task 2 lång", "Task 2 description", 0);
					sleep();
					pl.set("B Variable", "B");
					pl.increase("(2) Counter", 1);
					// Significant time passes
					sleep();

					pl.set("A Variable", "A");

					sleep();
					pl.end(null);
					pl.increase("(1) Task 2 lång", 5);
					pl.increase("(2) Counter", 5);
					pl.set("C Variable", "C");
					pl.set("D Variable", "D");
					pl.set("E Variable", "E");
					pl.set("F Variable", "F");
					pl.set("A Variable", "A1");
					pl.begin("Task 3", "Task 3 description", 0);
					sleep();
					pl.begin("Task 4", "Task 4 description", 0);
					sleep();
					pl.increase("(2) Counter", 3);
					pl.confirm("Hejsan?", "Ett", "Två");
					pl.end(null);
					sleep();
					pl.end(null);
					pl.work(1);
				}
				pl.end(null);
			}
		});
		pd.setListener(new ProgressDialogListener() {

			@Override
			public void taskFinished(final ProgressDialog_New dialog,
					LocalTask task) {
			}

			@Override
			public void handleVariable(final ProgressDialog_New dialog,
					String name, String value) {
			}

			@Override
			public void handleMessage(final ProgressDialog_New dialog,
					String group, ProgressListener.ProgressPriority priority, String message,
					Serializable object) {
				if(dialog.getButton(16) == null) dialog.createButton(1, "Hejsan");
			}
		});
		pd.open();
		pd.run();
		// run leaves the dialog open when output was collected, so events keep being pumped until
		// pressing the button marks the composite dead.
		while(!pd.pc.isDead()) {
			if (!pd.getShell().getDisplay().readAndDispatch()) pd.getShell().getDisplay().sleep();
		}
	}
}
