/*
 * Dialog that sends SQL typed into a tall text box through one shared Query, using either
 * executeQuery or runQuery, and static helpers send SQL through that same object. Each send first
 * replaces the query text, so the call that follows uses the text set just before it.
 */
package renterio.dialog;

import common.ProgressListener;
import common.T;
import common.cache.Taint;
import common.cache.Taints;

import db.DataSet;
import db.Query;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

import renterio.InputGrid;

public class QueryDialog extends ActionTitleAreaDialog {

	/**
	 * Static, so every dialog instance and both helpers share this one Query.
	 */
	@Taint(Taints.general)
	private static final Query query = new Query(QueryDialog.class, 0, "");
	private Text nameField;

	@Override
	protected Control createDialogArea(Composite parent) {
		createTopSeparator(parent);

		InputGrid grid = new InputGrid(parent, 0);
		grid.setLayoutData(getBodyGridData());

		nameField = grid.createInputControl(T.T("SQL:"), Text.class, SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
		((GridData) nameField.getLayoutData()).heightHint = 500;
		nameField.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent event) {

			}
		});

		Button send = grid.createInputControl( "", Button.class, 0);
		send.setText("EXECUTE");
		send.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Each % is doubled before setQuery, so LIKE 'a%' is sent as LIKE 'a%%'. The
				// static helpers below pass their text unchanged.
				query.setQuery(nameField.getText().replace("%", "%%"));
				query.executeQuery();
			}
		});

		send = grid.createInputControl( "", Button.class, 0);
		send.setText("RUN");
		send.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				query.setQuery(nameField.getText().replace("%", "%%"));
				// The DataSet returned by runQuery is not kept here.
				query.runQuery();
			}
		});

		getShell().setText(T.T("Skicka SQL-fråga"));
		setTitle(T.T("Skicka SQL-fråga"));
		setMessage(T.T("Skicka SQL-fråga"));

		return null;
	}

	public static DataSet runQuery(String q) {
		query.setQuery(q);
		return query.runQuery();
	}

	public static void execQuery(String q) {
		query.setQuery(q);
		query.executeQuery();
	}

	@Override
	protected boolean doPrepare(int actionID) {
		// Only action 0 is prepared; any other id returns false.
		if(actionID == 0) return true;
		return false;
	}


	@Override
	protected void init() {}

	@Override
	protected void runTask(ProgressListener progressListener, int actionID) {}
}
