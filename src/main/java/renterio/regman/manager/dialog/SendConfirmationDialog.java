/*
 * Asks whether to send a confirmation mail for one registration, and how. The four buttons stand
 * for automatic sending, a custom message, sending nothing, and cancel. doPrepare decides which
 * choices go on to runTask; for the custom choice it first opens a SendMessageDialog prefilled
 * from the form wrapper and keeps it in a field, so runTask can start its task afterwards.
 */
package renterio.regman.manager.dialog;

import common.ProgressAdapter;
import common.ProgressListener;
import common.T;
import common.Tuple;

import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.RootPostWrapper;

import org.eclipse.swt.widgets.Composite;

import renterio.dialog.CheckableTitleAreaDialog;
import renterio.main.dialog.SendMessageDialog;
import renterio.regman.manager.SWTFormWrapper;

/**
 * Fråga om man ska skicka ett bekräftelse-mail för en anmälan som saknar det.
 */
public class SendConfirmationDialog extends CheckableTitleAreaDialog {
	private PostWrapper post;
	private SendMessageDialog dialog;
	private SWTFormWrapper formWrapper;

	public SendConfirmationDialog(SWTFormWrapper formWrapper, PostWrapper post) {
		super("dialog.regman.confirmOne", "Fråga inte igen");
		this.formWrapper = formWrapper;
		this.post = post;
	}

	@Override
	protected boolean doPrepare(int i) {
		switch (i) {
			case 2:
			// Automatic sending and sending nothing both proceed; runTask acts only on the
			// automatic choice.
			case 7: {
				return true;
			}

			case 3: {
				// The custom choice requires post to be a RootPostWrapper, since the cast throws
				// otherwise, and proceeds only if the message dialog closes with OK.
				dialog = new SendMessageDialog(null, formWrapper.sh);
				dialog.setReceiver((RootPostWrapper) post);
				dialog.setSituation(formWrapper.getMessageSituation());
				dialog.setTags(formWrapper.getMessageTags(post));
				dialog.setFormWrapper(formWrapper);
				Tuple<String, String> content = formWrapper
						.getConfirmationMessage(post);
				dialog.setMessageText(content);
				return dialog.open() == OK;
			}
		}
		return false;
	}

	@Override
	protected void init() {
		getShell().setText(T.T("Skicka bekräftelse-mejl"));
		setTitle(T.T("Bekräftelsemejl"));
		setMessage(post.getName().get("name")
				+ " har inte fått något bekäftelsemejl än. "
				+ "Vill du skicka ett bekräftelsemejl?\n"
				+ "Det är möjligt att skriva ett specialskrivet vid behov.");
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, 2, T.T("Skicka automatiskt"),
				true /* default */);
		createButton(parent, 3,
				T.T("Skicka specialskrivet"), false /* not default */);
		createButton(parent, 7,
				T.T("Skicka inget"), false /* not default */);
		createButton(parent, 1, T.T("Avbryt"),
				false /* not default */);
	}

	@Override
	protected void runTask(ProgressListener pl, int i) {
		if (i == 2) {
			formWrapper.sendConfirmationMessage(post);
		} else if (i == 3) {
			// Relies on the dialog stored by doPrepare for the same button; its task is started
			// with a new ProgressAdapter rather than pl.
			dialog.getTask().start(new ProgressAdapter());
		}
	}
}
