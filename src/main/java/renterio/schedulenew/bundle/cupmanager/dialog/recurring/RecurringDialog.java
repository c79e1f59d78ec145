/*
 * Builds a dialog with two side-by-side columns and a single OK button. The left column holds a
 * bordered tip box above a labelled tree viewer of events, 450 high. The right column holds a
 * ScheduleViewer, 250 high, whose control gets two SimpleSchedule children; only the first is kept
 * in the schedule field. The local grid variable is reassigned to each nested column in turn, so
 * every createControl call targets whichever column was assigned last.
 */
package renterio.schedulenew.bundle.cupmanager.dialog.recurring;

import common.T;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import renterio.ColumnGrid;
import renterio.RowGrid;
import renterio.schedulenew.ScheduleViewer;
import renterio.schedulenew.SimpleSchedule;
import renterio.schedulenew.control.Schedule;
import renterio.wizard.TipControl;

public class RecurringDialog extends TitleAreaDialog {
	
	private TreeViewer viewer;
	private ScheduleViewer daySchedule;
	private Schedule schedule;

	public RecurringDialog(Shell shell) {
		super(shell);
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		GridData data = new GridData(GridData.FILL_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.VERTICAL_ALIGN_BEGINNING);
		RowGrid row = new RowGrid(parent,0);
		row.setLayoutData(data);
		
		
		ColumnGrid grid = row.createControl(ColumnGrid.class, 0, false,200);
		TipControl tip = grid.createControl(TipControl.class,SWT.BORDER,false);
		tip.setText(T.T("Hej hej\n\n\n\n\n\n "));

		// From here on, grid refers to the nested column that takes the remaining vertical space,
		// not the outer 200-wide column.
		grid = grid.createControl(ColumnGrid.class, 0, true);
		grid.removeSpacing();
		Label label = grid.createControl(Label.class, SWT.CENTER | SWT.BORDER, false);
		label.setText(T.T("Händelser:"));
		
		viewer = grid.createViewer(TreeViewer.class, SWT.BORDER,true,450);
		
		grid = row.createControl(ColumnGrid.class, 0, false);
		daySchedule = grid.createViewer(ScheduleViewer.class,0,true,250);
		// Only this first schedule is stored; the second one, created on the next line, is
		// reachable only through the viewer's control.
		schedule = (Schedule)daySchedule.getControl().createControl(SimpleSchedule.class, 0, true);
		daySchedule.getControl().createControl(SimpleSchedule.class, 0, true);
		Label empty = new Label(parent,SWT.HORIZONTAL | SWT.SEPARATOR);
		empty.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		getShell().setText(T.T("Återkommande händelser"));
		setTitle(T.T("Hantera återkommande händelser"));
		setMessage(T.T("Hantera alla återkommande händelser"));
		
		return row;
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
	}
	
	
}
