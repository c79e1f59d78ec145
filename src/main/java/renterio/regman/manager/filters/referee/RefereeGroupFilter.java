/*
 * Lets the user type a group ID in a dialog, then accepts local referees whose post holds that
 * value in the ImportGroupId field. init opens GroupDialog, whose modify listener copies the text
 * field into the dialog's groupId on every edit. init takes that value once the dialog closes, and
 * accept and toString both read it.
 */
package renterio.regman.manager.filters.referee;

import common.T;
import common.Util;

import modules.regman.iface.LocalRefereeForm;
import modules.regman.wrap.referee.LocalRefereePostWrapper;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import renterio.InputGrid;
import renterio.regman.manager.filters.InteractiveFilter;
import renterio.regman.manager.filters.PostWrapperFilter;

/**
 * Filters by group ID
 */
public class RefereeGroupFilter extends PostWrapperFilter<LocalRefereePostWrapper> implements InteractiveFilter {

	private static final long serialVersionUID = 1863900378109029409L;

	/**
	 * Null until init runs; after init it holds the typed text, or the empty string if the field
	 * was never edited.
	 */
	private String groupId;

	@Override
	public boolean accept(LocalRefereePostWrapper lrpw) {
		return Util.equals(lrpw.getPost().getValue(LocalRefereeForm.LocalRefereeFields.ImportGroupId).get(), groupId);
	}

	@Override
	public void init() {
		GroupDialog dialog = new GroupDialog(null);
		// JFace dialogs block in open by default, so groupId receives the last typed text; the
		// return code is not checked.
		dialog.open();

		groupId = dialog.groupId;

	}

	@Override
	public String toString() {
		return T.T("Domare med grupp-ID X", groupId);
	}

	private class GroupDialog extends TitleAreaDialog {

		/**
		 * Starts as the empty string, which is what the filter receives if the field is never
		 * edited.
		 */
		public String groupId = "";

		public GroupDialog(Shell shell) {
			super(shell == null ? new Shell() : shell);
		}

		@Override
		protected Control createDialogArea(Composite parent) {

			GridData data = new GridData(GridData.FILL_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.VERTICAL_ALIGN_CENTER);
			InputGrid column = new InputGrid(parent, SWT.NONE);
			column.setLayoutData(data);

			Text text = column.createInputControl(T.T("Grupp-ID:"), Text.class, SWT.BORDER);

			text.addModifyListener(new ModifyListener() {

				@Override
				public void modifyText(ModifyEvent e) {
					// Each edit overwrites groupId with the whole field text, so the value always
					// matches what is shown in the field.
					groupId = text.getText();
				}

			});

			getShell().setText(T.T("Välj grupp-ID"));
			setTitle(T.T("Välj vilket grupp-ID du vill filtrera fram"));
			setMessage(T.T("Vilket grupp-ID vill du filtrera fram?"));

			return null;

		}

		@Override
		protected void createButtonsForButtonBar(Composite parent) {
			createButton(parent, OK, IDialogConstants.OK_LABEL, true);
		}

	}
}
