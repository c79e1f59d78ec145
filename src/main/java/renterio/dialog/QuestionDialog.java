/*
 * Dialog that asks a question with one button per label and returns the index of the pressed
 * button. openQuestion builds and opens it on the UI thread through syncExec, so the caller waits
 * until it closes and then gets the code stored in a static field.
 */
package renterio.dialog;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class QuestionDialog extends TitleAreaDialog {
	private String title;
	private String question;
	private String[] labels;
	private Composite composite;

	private QuestionDialog(Shell shell, String ... labels) {
		super(shell);
		this.labels = labels;
	}

	/**
	 * Title and message are set after super.create, once the title area exists. The height is
	 * fixed at 200 and the width is computed for that height.
	 */
	public final void create() {
		super.create();
		setMessage(question);
		setTitle(title);

		getShell().setSize(getShell().computeSize(-1, 200));
	}

	protected Control createDialogArea(Composite parent) {
		composite = new Composite(parent, 0);

		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.verticalSpacing = 0;
		layout.horizontalSpacing = 0;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		composite.setFont(parent.getFont());

		Label titleBarSeparator = new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL);
		titleBarSeparator.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		return composite;
	}

	private static int response;
	/**
	 * syncExec blocks the calling thread until the runnable, including the open dialog, has
	 * finished. The shared response field carries the code out of the runnable.
	 */
	public static int openQuestion(final String title, final String question, final String ... labels) {
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				QuestionDialog md = new QuestionDialog(Display.getCurrent().getActiveShell(), labels);
				md.setText(title, question);
				response = md.open();
			}
		});
		return response;
	}

	private void setText(String title, String question) {
		this.title = title;
		this.question = question;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Each label becomes a button whose id is its index, and the first is the default. Three
		// labels give ids 0, 1 and 2.
		for(int i = 0; i < labels.length; i++) {
			createButton(parent, i, labels[i], i == 0);
		}
	}

	@Override
	protected void buttonPressed(int buttonId) {
		// Returns the button id itself as the code, instead of JFace's OK or Cancel handling.
		setReturnCode(buttonId);
		close();
	}

	@Override
	protected void handleShellCloseEvent() {
		// Closing without a button returns the number of buttons, which matches no button index.
		setReturnCode(labels.length);
		close();
	}
}
