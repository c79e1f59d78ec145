/*
 * Lets the user tick edition days in a dialog, then accepts local referees who appear among the
 * referees of any ticked day. The days offered come from the list passed to the constructor. init
 * opens DaysDialog, whose check listener keeps its list equal to the ticked rows, and copies that
 * list into days once the dialog closes. accept and toString then read that list.
 */
package renterio.regman.manager.filters.referee;

import common.T;
import common.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import modules.cup.iface.EditionDay;
import modules.referee.iface.Referee;
import modules.referee.impl.RefereeImpl;
import modules.regman.wrap.referee.LocalRefereePostWrapper;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import renterio.ColumnGrid;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.regman.manager.filters.InteractiveFilter;
import renterio.regman.manager.filters.PostWrapperFilter;

/**
 * Filters for users who have matches assigned on certain days
 */
public class RefereeAssignedDaysFilter extends PostWrapperFilter<LocalRefereePostWrapper> implements InteractiveFilter {

	/**
	 * Null until init runs; accept loops over it, so init has to be called before filtering, while
	 * toString shows a placeholder label for the null case.
	 */
	private List<EditionDay> days;
	private List<EditionDay> allDays;

	public RefereeAssignedDaysFilter(List<EditionDay> allDays) {
		this.allDays = allDays;
	}

	@Override
	public boolean accept(LocalRefereePostWrapper lrpw) {
		Referee ref = lrpw.getReferee();
		// The first day whose referee set contains the referee ends the search. With days d1 and
		// d2 and the referee only on d2, d1 fails and d2 returns true. getRefereesPerDay is called
		// again for each referee tested.
		for (EditionDay day : days) {
			if (RefereeImpl.getRefereesPerDay(day).contains(ref)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		if (days == null) {
			return T.T("Domare med matcher [vissa dagar]");
		}
		return T.T("Domare med matcher den X", Util.join(days, "<'day'>/<'month'>", ", ", T.T(" eller ")));
	}

	@Override
	public void init() {

		DaysDialog dialog = new DaysDialog(null);
		// JFace dialogs block in open by default, so days receives the final ticked set; the
		// return code is not checked, so the selection applies however the dialog closes.
		dialog.open();

		days = dialog.days;

	}

	private class DaysDialog extends TitleAreaDialog {

		/**
		 * Starts empty, so closing the dialog without ticking anything leaves no days, and accept
		 * then rejects every referee.
		 */
		public List<EditionDay> days = new ArrayList<>();

		public DaysDialog(Shell shell) {
			super(shell == null ? new Shell() : shell);
		}

		@Override
		protected Control createDialogArea(Composite parent) {

			GridData data = new GridData(GridData.FILL_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.VERTICAL_ALIGN_BEGINNING);
			ColumnGrid column = new ColumnGrid(parent, SWT.NONE);
			column.setLayoutData(data);

			CheckboxTableViewer viewer = column.createViewer(CheckboxTableViewer.class, SWT.BORDER, true);

			viewer.setContentProvider(new ListContentProvider());
			viewer.setLabelProvider(new NameableLabelProvider("<'day'>/<'month'>", viewer));

			viewer.addCheckStateListener(new ICheckStateListener() {

				@Override
				public void checkStateChanged(CheckStateChangedEvent event) {
					// Each check change replaces the list with all currently ticked days, so it
					// always mirrors the table.
					days = Util.convertList(Arrays.asList(viewer.getCheckedElements()));
				}

			});

			viewer.setInput(allDays);

			getShell().setText(T.T("Vilka dagar?"));
			setTitle(T.T("Vilka dagar?"));
			setMessage(T.T("Vilka dagar ska domarna filtreras för?"));

			return null;

		}

		@Override
		protected void createButtonsForButtonBar(Composite parent) {
			createButton(parent, OK, IDialogConstants.OK_LABEL, true);
		}

	}

}
