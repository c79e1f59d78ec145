package renterio.dialog;

import common.LocalTask;
import common.ProgressListener;
import common.T;

import java.io.Serializable;
import java.util.Stack;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

import renterio.ColumnGrid;
import renterio.async.ASyncRunnable;
import renterio.main.HeaderComposite;

/**
 * Shows progress for a LocalTask. The first begin() fills the title area and the top bar. Each
 * later begin() adds a bar nested under the innermost open one.
 */
public class ProgressDialog extends TitleAreaDialog {

	/**
	 * Open nested bars, innermost on top; work() and end() act on the top one. Only touched inside
	 * asyncExec runnables on the UI thread.
	 */
	private Stack<ExpandableProgress> bars = new Stack<ExpandableProgress>();
	private ProgressBar bar;
	private LocalTask task;
	private ColumnGrid column;
	/**
	 * Set by the cancel button. The next progress call from the task thread then throws
	 * ProgressDialogCancelledException, which stops the task.
	 */
	private boolean dead = false;
	/**
	 * True once the first begin() has been shown. That first call never pushes a bar, so its
	 * matching end() pops nothing.
	 */
	private boolean initiated = false;

	/**
	 * Open the progress dialog and run a local task. This method will wait and
	 * block until the task is finished.
	 * 
	 * @param task the task to run
	 */
	public static void run(LocalTask task) {
		ProgressDialog d = new ProgressDialog(task);
		// open() returns at once because blocking is off; run() then drives the event loop itself.
		d.open();
		d.run();
	}

	/**
	 * A multi-functional progress bar. Handles expanding into multiple processes.
	 */
	public static class ExpandableProgress extends HeaderComposite {
		private ColumnGrid grid = createBody(ColumnGrid.class, 0);
		private ProgressBar bar;

		/**
		 * Create a top-level expandable progress bar.
		 * @param parent the parent composite
		 * @param type either 0 for require specific length or SWT.INDETERMIINATE for no length specified
		 */
		public ExpandableProgress(Composite parent, int type) {
			super(parent, type | 1 | 0x800000);
			grid.removeMargins();
			bar = grid.createControl(ProgressBar.class, type, false);
			GridData data = new GridData(GridData.FILL_BOTH);
			// Bars take the shell width minus 32 pixels, e.g. a 600-pixel shell gives 568-pixel
			// bars.
			data.widthHint = getShell().getSize().x - 32; 
			bar.setLayoutData(data);
			grid.pack();
			layout();
		}

		/**
		 * Creates a sub progress bar for {@code this}.
		 * @param type either 0 for require specific length or SWT.INDETERMIINATE for no length specified
		 * @return the new expandable progress bar
		 */
		public ExpandableProgress createSubProcess(int type) {
			// The sub bar goes into this bar's body grid, so nesting on screen follows the nesting
			// of begin() calls.
			ExpandableProgress ep = grid.createControl(ExpandableProgress.class, type, true);
			grid.pack();
			layout();
			return ep;
		}

		/**
		 * Update the progress bar with the provided incremental work
		 * @param i work done since last call
		 */
		public void work(int i) {
			bar.setSelection(bar.getSelection() + i);
		}

		/**
		 * Start the progress bar with a specific name, description and expected length.
		 */
		public void begin(String name, String description, int expectedLength) {
			setHeaderText(name);
			bar.setToolTipText(description);
			// With zero or negative length the bar keeps its existing range.
			if(expectedLength > 0) {
				bar.setMaximum(expectedLength);
				bar.setMinimum(0);
			}
		}
	}

	/**
	 * The connection between {@link ProgressListener} and this {@link ProgressDialog}.
	 */
	private class PL implements ProgressListener {

		@Override
		public void begin(final String name, final String description,
				final int expectedLength) {
			// This throws on the task thread, not the UI thread, so cancelling only takes effect
			// at the task's next progress call.
			if(dead) throw new ProgressDialogCancelledException();
			// Widgets may only be touched on the UI thread. asyncExec queues the update, so the
			// task thread never waits for the UI.
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					if(!initiated && getShell() != null) {
						getShell().setText(T.T("Cup Manager jobbar..."));
						setTitle(name);
						setMessage(description);
						bar.setMinimum(0);
						bar.setMaximum(expectedLength);
						initiated = true;
					} else {
						if(column.isDisposed()) return;

						// An expected length of 0 gives an indeterminate bar; any other value
						// gives a range of 0 to expectedLength.
						int type = (expectedLength == 0 ? SWT.INDETERMINATE : 0);

						ExpandableProgress ep = null;
						if(bars.size() == 0) {
							ep = column.createControl(ExpandableProgress.class, type, true);
						} else {
							ep = bars.peek().createSubProcess(type);
						}
						column.pack();
						column.getParent().layout();

						ep.begin(name, description, expectedLength);

						bars.push(ep);
						Point p = getShell().getSize();
						// Grows the shell to fit the new bar but never shrinks it, and keeps its
						// width.
						getShell().setSize(p.x, Math.max(p.y, getShell().computeSize(p.x, -1, true).y));
					}
				}
			});
		}

		@Override
		public void work(final int length) {
			if(dead) throw new ProgressDialogCancelledException();
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					// With no nested bar open, work goes to the top bar.
					if(bars.size() == 0) {
						if(bar.isDisposed()) return;
						bar.setSelection(bar.getSelection() + length);
					} else {
						ExpandableProgress ep = bars.peek();
						if(ep.isDisposed()) return;
						ep.work(length);
					}
				}
			});
		}

		@Override
		public void end(String optionalName) {
			if(dead) throw new ProgressDialogCancelledException();
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					// An end() with no open nested bar is ignored.
					if(bars.size() != 0) {
						HeaderComposite eg = bars.pop();
						eg.dispose();
					}
				}
			});
		}

		/**
		 * Messages and variables are not shown, and confirm() always answers with choice 0.
		 */
		@Override
		public void message(String group, ProgressPriority priority, String message,
				Serializable object) {

		}

		@Override
		public void set(String name, String value) {

		}

		@Override
		public void set(String name, int value) {

		}

		@Override
		public void increase(String name, int value) {

		}

		@Override
		public int confirm(String question, String... choices) {
			return 0;
		}

	}

	/**
	 * Creates a new ProgressDialog with a {@link LocalTask} to run.
	 * 
	 * @param task the task to run
	 */
	public ProgressDialog(LocalTask task) {
		// A new Shell is used as parent, so the dialog does not depend on any other window.
		super(new Shell());
		setBlockOnOpen(false);
		this.task = task;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite contents = parent;
		((GridLayout) contents.getLayout()).verticalSpacing = 6;

		new Label(contents, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));


		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		ColumnGrid grid = new ColumnGrid(contents, 0);
		bar = grid.createControl(ProgressBar.class, 0, false);
		grid.setLayoutData(data);

		new Label(contents, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		column = new ColumnGrid(contents, 0);
		column.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		new Label(contents, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		return null;
	}

	public void create() {
		super.create();

		// Pack only decides the height; the width from before pack is kept.
		Point p = getShell().getSize();
		getShell().layout();
		getShell().pack();
		getShell().setSize(p.x, getShell().getSize().y);


	}

	public LocalTask getTask() {
		return task;
	}

	/**
	 * Run the task and wait until completion.
	 * @return true is successful, otherwise false
	 */
	public boolean run() {
		// The task runs on a worker thread while this thread pumps events, so run() must be called
		// on the UI thread.
		new Thread() {
			public void run() {
				task.start(new PL());

				// Wakes the display so the loop below rechecks isFinished() instead of sleeping
				// until some other event.
				new ASyncRunnable() { public void run() {
					if(getShell() == null || getShell().getDisplay() == null) return;
					getShell().getDisplay().wake();
				}};
			}
		}.start();


		Display display = getShell().getDisplay();
		while (!task.isFinished()) {
			try {
				// Exceptions from event dispatch are swallowed, so the loop runs until the task
				// finishes.
				if (!display.readAndDispatch()) display.sleep();
			} catch(Exception e) {
			}
		}
		close();

		return task.getResult();
	}

	/**
	 * Run the task asynchronously and call back to the listener when it is
	 * completed.
	 * @param pdl the listener to notify
	 */
	public void runAsync(final ProgressDialogListener pdl) {
		new Thread() {
			public void run() {
				task.start(new PL());

				new ASyncRunnable() { public void run() {
					pdl.taskFinished(task);
				}};
			}
		}.start();
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The only button uses the OK id with the cancel label, so pressing it goes to
		// okPressed().
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CANCEL_LABEL, true);
	}

	@Override
	protected void okPressed() {
		setErrorMessage(T.T("Uppgiften som körs avbryts så snabbt som möjligt. Var god vänta..."));
		getButton(IDialogConstants.OK_ID).setEnabled(false);
		// Cancelling does not close the dialog; run() closes it once the task reports finished.
		dead = true;
	}

	public static interface ProgressDialogListener {
		public void taskFinished(LocalTask task);
	}
}
