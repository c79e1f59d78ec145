/*
 * Asks once whether every registration in posts should get an automatically generated confirmation
 * mail. doPrepare lets both the yes and no buttons through, but runTask sends mail only for yes,
 * one per post, reporting one progress unit each.
 */
package renterio.regman.manager.dialog;

import common.ProgressListener;
import common.T;

import java.util.List;

import modules.regman.wrap.PostWrapper;

import org.eclipse.swt.widgets.Composite;

import renterio.dialog.CheckableTitleAreaDialog;
import renterio.regman.manager.SWTFormWrapper;

/**
 * Fråga om flera bekräftelsemejl ska skickas och i så fall hur.
 */
public class SendConfirmationsDialog extends CheckableTitleAreaDialog {
	private List<PostWrapper> posts;
	private SWTFormWrapper formWrapper;

	public SendConfirmationsDialog(SWTFormWrapper formWrapper, List<PostWrapper> posts) {
		super("dialog.regman.confirm", "Fråga inte igen");
		this.formWrapper = formWrapper;
		this.posts = posts;
	}

	@Override
	protected boolean doPrepare(int i) {
		// Yes and no both proceed; cancel and any other id fall through to false.
		switch (i) {
			case 2: {
				return true;
			}

			case 3: {
				return true;
			}
		}

		return false;
	}

	@Override
	protected void init() {
		getShell().setText(T.T("Skicka bekräftelse-mejl"));
		setTitle(T.T("Bekräftelsemejl"));
		setMessage(T.T("Flera anmälningar har inte fått bekräftelsemejl än. "
				+ "Vill du skicka automatiskt generade bekräftelser? "
				+ "Specialskrivna måste skickas individuellt (Avbryt)."));
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, 2,
				T.T("Ja, skicka automatiskt"), true /* default */);
		createButton(parent, 3,
				T.T("Nej, skicka inga"), false /* not default */);
		createButton(parent, 1, T.T("Avbryt"),
				false /* not default */);
	}

	@Override
	protected void runTask(ProgressListener pl, int i) {
		if (i == 2) {
			// Total work equals the number of posts, matching one work(1) per sent mail; an empty
			// list begins and ends with no work.
			pl.begin(T.T("Skickar mejl"), T.T("Skickar bekräftelser till alla nya anmälningar"), posts.size());
			
			for(PostWrapper pw : posts) {
				formWrapper.sendConfirmationMessage(pw);
				pl.work(1);
			}
			
			pl.end(null);
		}
	}
}
