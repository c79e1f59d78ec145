/*
 * Runs a multi-chapter wizard in a JFace dialog. A header row shows one progress part per chapter,
 * a stacked body shows one page at a time, and the button bar also holds error and warning labels
 * and a progress bar. setWizard must be called before create, because create reads the wizard's
 * label, starts the wizard, loads its chapters into the viewer and shows the first page. Pages
 * change through Back and Next, through clicks on a chapter part, or through the wizard's showPage
 * event, and every route ends in setPage. Next runs the page's work on a background queue while
 * the UI thread keeps dispatching events; on the last page it takes one of three finish paths.
 */
package renterio.wizard;

import common.LocalTask;
import common.ProgressAdapter;
import common.ProgressListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

import renterio.SyncRunnable;
import renterio.awt.CustomComponent;
import renterio.awt.SelectionListener;
import renterio.dialog.ProgressDialog_New;
import renterio.main.ProgressComponent;
import renterio.main.ProgressViewer;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.StandardLabelProvider;
import renterio.util.GUI;

public class WizardDialog extends Dialog {

	/**
	 * Casts every viewer element to IWizardChapter, so the viewer input must hold only chapters,
	 * as create arranges with wizard.getChapters().
	 */
	private class ProgressLabelProvider extends StandardLabelProvider {

		@Override
		public String getText(Object element) {
			return ((IWizardChapter) element).getButtonLabel();
		}
		@Override
		public Color getBackground(Object element) {
			return ((IWizardChapter) element).getButtonColor();
		}
	}

	/**
	 * Set to true only when finish or Cancel closes the dialog, so close() calls wizard.cancel
	 * just when the window is closed by any other route.
	 */
	private boolean closed = false;

	private Button cancel;
	private Button next;
	private Button back;

	private ProgressViewer viewer;

	private IWizard wizard;
	private IWizardPage page;

	/**
	 * The control of the page on screen; setPage keeps it so it can dispose it once the next
	 * page's control is on top.
	 */
	private Control pageControl;

	private Composite body;
	private StackLayout bodyLayout;
	private CLabel label;

	private Color white;

	private Label error;
	private CLabel warning;
	private Image error_icon;
	private Image warning_icon;
	private ProgressBar bar;
	/**
	 * Default size applied in create; setSize changes it only if called before create.
	 */
	private int width = 800;
	private int height = 700;

	private WizardSidebarShell sidebar;

	/**
	 * Starts as an adapter and is replaced by the listener of whichever finish task runs;
	 * FinishProgressListener reads this field on every call.
	 */
	private ProgressListener internalProgressListener = new common.ProgressAdapter();

	public WizardDialog(Shell shell) {
		super(shell);
		// Adds RESIZE to the default style, while the other constructor replaces the style
		// entirely.
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}
	public WizardDialog(Shell shell, int shell_style) {
		super(shell);
		setShellStyle(shell_style);
	}

	/**
	 * Also loads the white colour and the error and warning icons, which createButtonBarForReal
	 * needs later; JFace builds the dialog area before the button bar, so they are set in time.
	 */
	protected Control createHeader(Composite parent) {
		white = GUI.SWTColor(SWT.COLOR_WHITE);
		error_icon = parent.getDisplay().getSystemImage(SWT.ICON_ERROR);
		warning_icon = parent.getDisplay().getSystemImage(SWT.ICON_WARNING);
		GUI.disposer(parent, white);
		Composite header = new Composite(parent, SWT.NONE);
		header.setBackground(white);
		header.setLayout(new FormLayout());

		viewer = new ProgressViewer(header, SWT.NONE);
		viewer.setPartSize(95);
		viewer.setBackground(white);
		viewer.setContentProvider(new ListContentProvider());
		viewer.setLabelProvider(new ProgressLabelProvider(), null);
		viewer.addSelectionListener(new SelectionListener() {
			@Override public synchronized void select(final CustomComponent component, boolean selected) {
				// Only a selection raises a switch, and the switch is deferred with asyncExec so
				// it runs after the viewer has finished handling the click.
				if (selected) {
					// Save the current page since it will change after asynchexec
					final IWizardPage p = page;

					// The current page is given a chance to leave before turning to the new page.

					Display.getDefault().asyncExec(new Runnable() {
						@Override public void run() {
							// page is null while setPage or showPage calls viewer.setSelection, so
							// selections those methods make themselves end here without a page
							// change.
							if (p == null) return;
							// The body is hidden and frozen during the switch to avoid flicker,
							// and both are restored on either branch.
							body.setVisible(false);
							body.setRedraw(false);
							// The switch needs the current page to agree to leave, and Next to be
							// enabled or no next page to exist; for example, after showError
							// disables Next on a middle page, a chapter click puts that page back
							// instead.
							if(p.leave() && (next.isEnabled() || !wizard.hasNextPage())) {
								wizard.openChapter((IWizardChapter) ((ProgressComponent) component).getObject());
								setPage(wizard.getChapter().getPage());
							}
							// If the page denied their request, go back to current page
							else setPage(p);
							body.setRedraw(true);
							body.setVisible(true);
						}
					});
				}
			}
		});

		// Insets the chapter strip 24 px from the sides and 6 px from the top and bottom of the
		// header.
		FormData data = new FormData();
		data.bottom = new FormAttachment(100, -6);
		data.right = new FormAttachment(100, -24);
		data.left = new FormAttachment(0,24);
		data.top = new FormAttachment(0,6);
		viewer.setLayoutData(data);

		return header;
	}

	/**
	 * Must be called before create, which builds the sidebar only if this field is set.
	 */
	public WizardSidebarShell useSidebarShell() {
		sidebar = new WizardSidebarShell();
		return sidebar;
	}

	/**
	 * Stacks a header of fixed 80 px height at the top, a separator under it, and the body filling
	 * the rest down to 12 px above the bottom.
	 */
	@Override protected Control createDialogArea(Composite parent) {
		GridData gdata = new GridData(GridData.FILL_BOTH);
		Composite content = new Composite(parent, SWT.NONE);
		content.setLayout(new FormLayout());
		content.setLayoutData(gdata);

		// createHeader sets white, so the header background can only be set after this call.
		Control header = createHeader(content);
		header.setBackground(white);

		body = new Composite(content, SWT.NONE);
		bodyLayout = new StackLayout();
		body.setLayout(bodyLayout);

		Label separator = new Label(content, SWT.SEPARATOR | SWT.HORIZONTAL);

		FormData data = new FormData();
		data.left = new FormAttachment(0, 0);
		data.top = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, 0);
		data.height = 80;
		header.setLayoutData(data);

		data = new FormData();
		data.left = new FormAttachment(0, 0);
		// The body hangs from the separator, which in turn hangs from the header, so all three
		// stay in that vertical order on resize.
		data.top = new FormAttachment(separator, 0);
		data.right = new FormAttachment(100, 0);
		data.bottom = new FormAttachment(100, -12);
		body.setLayoutData(data);

		data = new FormData();
		data.left = new FormAttachment(0, 0);
		data.top = new FormAttachment(header, 0);
		data.right = new FormAttachment(100, 0);
		separator.setLayoutData(data);

		return content;
	}

	@Override
	public void create() {
		super.create();
		// The sidebar needs the shell, which exists only after super.create.
		if (sidebar != null) sidebar.createSidebarShell(getShell(), viewer);
		getShell().setLocation(30, 30);
		GUI.setShellSize(getShell(), width, height);
		getShell().setText(wizard.getLabel());
		// start runs before the chapters and the first page are read from the wizard.
		wizard.start();
		viewer.setInput(wizard.getChapters());
		viewer.refresh();
		// Unless setAllEnabled(true) was called, every chapter part starts disabled; setPage
		// enables each chapter as it is reached and never disables one, so visited chapters stay
		// clickable.
		if (!allEnabled) viewer.disableAll();
		setPage(wizard.getFirstPage());
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * Lets the superclass build the standard buttons inside the composite from
	 * createButtonBarForReal, so they share a row with the status area.
	 */
	@Override
	protected Control createButtonBar(Composite parent) {
		// The buttons are placed in a composite that also holds the
		// error and warning labels and the progress bar.
		super.createButtonBar(createButtonBarForReal(parent));
		return null;
	}

	/**
	 * Assumes the parent uses GridLayout, as the cast needs. The two columns put the status cell
	 * on the left and the superclass button bar on the right.
	 */
	protected Composite createButtonBarForReal(Composite parent) {
		((GridLayout) parent.getLayout()).verticalSpacing = 0;
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(data);
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.verticalSpacing = 0;
		layout.marginHeight = 0;
		layout.marginTop = 0;
		layout.marginBottom = 0;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		data = new GridData();
		data.horizontalIndent = 12;
		data.grabExcessHorizontalSpace = true;
		data.horizontalAlignment = GridData.FILL;
		data.verticalAlignment = GridData.CENTER;

		Composite c = new Composite(composite, SWT.NONE);
		c.setLayoutData(data);
		c.setLayout(new FormLayout());
		// The error and warning labels are given one shared FormData that fills the status cell,
		// so they overlap, and both start hidden.
		error = new Label(c, SWT.WRAP);
		error.setImage(error_icon);
		error.setVisible(false);
		warning = new CLabel(c, SWT.WRAP);
		warning.setImage(warning_icon);
		warning.setVisible(false);

		// Indeterminate and centred vertically (50% minus 8 px); it is shown only while background
		// work runs.
		bar = new ProgressBar(c, SWT.INDETERMINATE);
		FormData fd = new FormData();
		fd.top = new FormAttachment(0,0);
		fd.bottom = new FormAttachment(100,0);
		fd.right = new FormAttachment(100,0);
		fd.left = new FormAttachment(0,0);
		error.setLayoutData(fd);
		warning.setLayoutData(fd);
		fd = new FormData();
		fd.top = new FormAttachment(50,-8);
		fd.left = new FormAttachment(0,0);
		fd.right = new FormAttachment(100,0);
		bar.setLayoutData(fd);
		bar.setVisible(false);
		return composite;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// All three buttons are created with no default button.
		cancel = createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		back = createButton(parent, IDialogConstants.BACK_ID, IDialogConstants.BACK_LABEL, false);
		next = createButton(parent, IDialogConstants.NEXT_ID, IDialogConstants.NEXT_LABEL, false);
	}

	/**
	 * Defaults to false; setAllEnabled must be called before create to take effect.
	 */
	private boolean allEnabled;

	/**
	 * Routes the wizard's events into the dialog; must be called before create.
	 */
	public void setWizard(IWizard wizard) {
		this.wizard = wizard;
		wizard.addWizardListener(new WizardListener() {
			@Override
			public void showPage(IWizardChapter chapter, IWizardPage page) {
				// Clears page so the selection set on the next line is ignored by the viewer
				// listener.
				WizardDialog.this.page = null;
				viewer.setSelection(chapter);
				setPage(page);
			}

			@Override
			public void allowNext() {
			}

			@Override
			public void showError(final String message) {
				// syncExec lets page or finish code on a background thread call this and wait
				// until the UI is updated. A null message clears the error and re-enables Next;
				// any other message shows it and disables Next.
				Display.getDefault().syncExec(new Runnable() {
					@Override
					public void run() {
						if (message != null) {
							error.setVisible(true);
							error.setText(message);
							next.setEnabled(false);
						} else {
							error.setVisible(false);
							next.setEnabled(true);
						}
					}
				});
			}

			@Override
			public void showWarning(final String message) {
				// Unlike showError, a warning never changes whether Next is enabled.
				Display.getDefault().syncExec(new Runnable() {
					@Override
					public void run() {
						if (message != null) {
							warning.setVisible(true);
							warning.setText(message);
						} else {
							warning.setVisible(false);
						}		
					}
				});
			}
		});
	}

	/**
	 * Reads the current chapter from the wizard, so callers must move the wizard (openChapter,
	 * nextPage, previousPage) before calling this.
	 */
	protected synchronized void setPage(IWizardPage page) {
		// page stays null while the viewer selection changes, which keeps the chapter-click
		// listener from acting on it.
		this.page = null;
		viewer.setSelection(wizard.getChapter());
		viewer.setEnabled(wizard.getChapter(), true);
		this.page = page;
		// Each page change resets Next and hides the error and warning, so a page must report them
		// again through the wizard after it is built.
		next.setEnabled(true);
		warning.setVisible(false);
		error.setVisible(false);
		if (bodyLayout.topControl != null) bodyLayout.topControl.setVisible(false);
		body.setRedraw(false);
		// The page builds a fresh control on every visit, and init runs before that control is
		// brought to the top.
		Control newPage = page.createPage(body);
		page.init();
		body.layout();
		bodyLayout.topControl = newPage;
		body.layout();
		body.setRedraw(true);
		// The old control is disposed only after the new one is on top, so the body is never left
		// empty.
		if (pageControl != null) pageControl.dispose();
		pageControl = newPage;
		if (wizard.hasPreviousPage()) back.setEnabled(true);
		else back.setEnabled(false);
		// Next becomes Finish on the last page, which is the case buttonPressed handles as
		// finishing.
		if (wizard.hasNextPage()) next.setText(IDialogConstants.NEXT_LABEL);
		else next.setText(IDialogConstants.FINISH_LABEL);
		if (sidebar != null) {
			// Remove the sidebar under the finish page
			if (wizard.getChapter() instanceof FinishChapter) sidebar.showSidebar(false);
			else sidebar.showSidebar(true);
		}
	}

	/**
	 * Completion flag that a queued runnable sets and the UI thread polls in its nested event
	 * loop; result carries that runnable's return value.
	 */
	private boolean pageTurned;
	private boolean result; // Ugly but works
	/**
	 * Set when finish runs on a FinishProgressPage, so Retry can reopen it.
	 */
	private FinishProgressPage finishPage;

	@Override
	protected synchronized void buttonPressed(int button) {
		switch (button) {
		case IDialogConstants.BACK_ID:
			body.setVisible(false);
			body.setRedraw(false);
			// previousPage moves the wizard's chapter, which setPage then reads for the viewer
			// selection.
			setPage(wizard.previousPage());
			body.setRedraw(true);
			body.setVisible(true);
			break;
		// The Retry button exists only after a FinishProgressPage run has ended. The current
		// page's leave runs on the background queue; only if it agrees is the finish chapter
		// reopened and control passed on into the Next case to run the finish again.
		case IDialogConstants.RETRY_ID:
			pageTurned = false;
			GUI.rm.queue(GUI.PRIORITY_FAST, new Runnable() {
				@Override public void run() {
					if (page != null) result = page.leave();
					else result = true;
					pageTurned = true;
				}
			});
			// Pumps UI events while the queued task runs so the window stays responsive; the loop
			// ends once the task sets pageTurned.
			while (pageTurned == false)
				if (!getShell().getDisplay().readAndDispatch())
					getShell().getDisplay().sleep();
			pageTurned = false;
			// We fall through to Next
			if (!result) break;
			wizard.openChapter(finishPage.getChapter());
			setPage(finishPage);
		// Runs the page's work in the background with Next disabled and the bar shown. If run
		// returns false, the same page stays; if true, the dialog moves to the next page, or
		// finishes when there is none.
		case IDialogConstants.NEXT_ID:
			body.setVisible(false);
			body.setRedraw(false);
			next.setEnabled(false);
			pageTurned = false;
			bar.setVisible(true);
			GUI.rm.queue(GUI.PRIORITY_FAST, new Runnable() {
				@Override
				public void run() {
					result = page.run();
					pageTurned = true;
				}
			});
			while (pageTurned == false)
				if (!getShell().getDisplay().readAndDispatch())
					getShell().getDisplay().sleep();
			bar.setVisible(false);
			if (result == true) {
				if (!wizard.hasNextPage()) {
					// The wizard decides whether to use a separate progress dialog. Otherwise a
					// FinishProgressPage runs the finish inside the page, and any other page runs
					// it in the background behind the bar.
					boolean useDialog = wizard.setFinishProgressListener(new FinishProgressListener());
					if (useDialog) {
						// Stores the progress dialog's listener so that the FinishProgressListener
						// already given to the wizard forwards to it.
						ProgressDialog_New dialog = new ProgressDialog_New(new LocalTask() {
							@Override public void run(common.ProgressListener pl) {
								internalProgressListener = pl;
								wizard.finish();
							}
						});
						dialog.open();
						// The progress dialog's outcome replaces the page's result and so chooses
						// OK or CANCEL below.
						result = dialog.run();
					} else {
						// On this path the dialog stays open after finishing and Cancel is
						// relabelled Close; pressing it still takes the Cancel case.
						if (page instanceof FinishProgressPage) {
							finishPage = (FinishProgressPage) page;

							// Initialize and start the finish page
							body.setRedraw(true);
							body.setVisible(true);
							cancel.setText(IDialogConstants.CLOSE_LABEL);
							finishPage.run(new LocalTask() {

								@Override
								public void run(common.ProgressListener pl) {
									internalProgressListener = pl;
									// While finish runs, every enabled button in the bar and the
									// viewer are disabled; the list records which were enabled so
									// exactly those come back in finally, even if finish throws.
									final List<Control> enabled = new ArrayList<Control>();
									new SyncRunnable<Object>() {
										@Override
										public Object run() {
											for (Control c : cancel.getParent().getChildren()) {
												if (c.isEnabled()) enabled.add(c);
												c.setEnabled(false);
											}
											viewer.setEnabled(false);
											return null;
										}
									}.start();
									try {
										wizard.finish();
									} finally {
										new SyncRunnable<Object>() {
											@Override
											public Object run() {
												// Disposed controls are skipped because the dialog
												// may have closed while finish ran.
												for (Control c : enabled)
													if (!c.isDisposed()) c.setEnabled(true);
												if (!viewer.isDisposed()) {
													viewer.setEnabled(true);
													
													// Offer a retry button once the finish run has ended
													if (getButton(IDialogConstants.RETRY_ID) == null) {
														// Added only once, checked through getButton, and
														// the row is laid out again so the new button
														// appears.
														createButton(cancel.getParent(), IDialogConstants.RETRY_ID, IDialogConstants.RETRY_LABEL, false);
														cancel.getParent().getParent().layout();
													}
												}
												return null;
											}
										}.start();
									}
								}
							});
							// Returns without closing, and the body was already made visible
							// above.
							return;
						}
						pageTurned = false;
						bar.setVisible(true);
						GUI.rm.queue(GUI.PRIORITY_FAST, new Runnable() {
							@Override public void run() {
								result = wizard.finish();
								pageTurned = true;
							}
						});
						// The default display is used because the shell may already be gone when
						// the loop resumes.
						while (pageTurned == false)
							if (!Display.getDefault().readAndDispatch())
								Display.getDefault().sleep();
						// Stops if the dialog was disposed while the nested loop ran.
						if (bar.isDisposed()) return;
						bar.setVisible(false);
					}
					body.setRedraw(true);
					body.setVisible(true);
					// The return code follows the finish result: true gives OK, false gives
					// CANCEL.
					if (result) setReturnCode(OK);
					else setReturnCode(CANCEL);
					closed = true;
					close();
					return;
				}
				setPage(wizard.nextPage());
			}
			body.setRedraw(true);
			body.setVisible(true);
			break;
		// Cancels the wizard and marks closed so close() does not cancel it a second time.
		case IDialogConstants.CANCEL_ID:
			setReturnCode(CANCEL);
			wizard.cancel();
			viewer.dispose();
			setReturnCode(CANCEL);
			closed = true;
			close();
			break;
		}
	}

	/**
	 * Forwards each call to the field's value at the time of the call. The wizard therefore
	 * receives one fixed listener before any finish task starts, and reaches that task's listener
	 * once the task installs it.
	 */
	private class FinishProgressListener implements ProgressListener {
		@Override public void begin(String name, String description, int expectedLength) { internalProgressListener.begin(name, description, expectedLength); }
		@Override public void work(int length) { internalProgressListener.work(length); }
		@Override public void end(String optionalName) { internalProgressListener.end(optionalName); }
		@Override public void set(String name, String value) { internalProgressListener.set(name, value); }
		@Override public void set(String name, int value) { internalProgressListener.set(name, value); }
		@Override public void increase(String name, int value) { internalProgressListener.increase(name, value); }
		@Override public void message(String group, ProgressPriority priority, String message, Serializable value) { internalProgressListener.message(group, priority, message, value); }
		@Override public int confirm(String question, String ... choices) { return internalProgressListener.confirm(question, choices); }
	}

	/**
	 * Covers closes that skip finish and Cancel, such as the shell's close button, by cancelling
	 * the wizard first.
	 */
	@Override
	public boolean close() {
		if (!closed) wizard.cancel();
		return super.close();
	}

	/**
	 * Only read in create, so it must be set before the dialog is created.
	 */
	public void setAllEnabled(boolean b) {
		allEnabled = b;
	}
}
