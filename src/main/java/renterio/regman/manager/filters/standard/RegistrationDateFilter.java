/*
 * Keeps teams registered before or after a day the user picks in a calendar dialog. init opens the
 * dialog, which starts at the current moment and follows each calendar change. It then turns the
 * picked day into a cutoff with Util.cleanSmallTimes, moving one day forward first in the after
 * case. acceptTeam compares the team post's registration date strictly with that cutoff. toString
 * shows the cutoff as yyyy/MM/dd, or an empty label before init has set it.
 */
package renterio.regman.manager.filters.standard;

import common.T;
import common.Util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import modules.regman.wrap.team.TeamSubPostWrapper;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.datepicker.SWTCalendar;
import renterio.datepicker.SWTCalendarEvent;
import renterio.datepicker.SWTCalendarListener;
import renterio.regman.manager.filters.InteractiveFilter;
import renterio.regman.manager.filters.PostWrapperTeamFilter;

public class RegistrationDateFilter extends PostWrapperTeamFilter implements InteractiveFilter {
    private boolean beforeDate;
    /**
     * Cutoff set only by init; null until then.
     */
    private Date date;

    public RegistrationDateFilter(boolean beforeDate){
        this.beforeDate = beforeDate;
    }

    @Override
    public boolean acceptTeam(TeamSubPostWrapper tspw) {
        if(beforeDate){
            // Both comparisons are strict, so a registration exactly at the cutoff matches neither
            // direction.
            return tspw.getPost().getRegistrationDate().before(date);
        } else {
            return tspw.getPost().getRegistrationDate().after(date);
        }
    }

    @Override
    public String toString() {
        if(date == null) {
            return "";
        }

        // In the after case init has moved the cutoff one day forward, so the label shows the day
        // after the one picked.
        String dateString = new SimpleDateFormat("yyyy/MM/dd").format(date);

        return beforeDate ?
                T.T("Lag anmälda före X", dateString) :
                T.T("Lag anmälda efter X", dateString);
    }

    @Override
    public void init() {
        DateDialog dialog = new DateDialog(null);

        dialog.open();

        if(beforeDate){
            Util.cleanSmallTimes(dialog.date);
        } else {
            // Picking the 10th sets the cutoff to the 11th before Util.cleanSmallTimes runs, so
            // the picked day itself falls before the cutoff.
            dialog.date.add(Calendar.DAY_OF_YEAR, 1);
            Util.cleanSmallTimes(dialog.date);
        }

        // The Calendar was modified in place above; only now is it turned into a Date.
        this.date = dialog.date.getTime();
    }

    private class DateDialog extends TitleAreaDialog {
        /**
         * Starts at the current moment, so pressing OK without touching the calendar uses today.
         * Each calendar change replaces it with the event's calendar.
         */
        public Calendar date;

        public DateDialog(Shell shell){
            // With no parent shell given, a new top-level Shell is created as the dialog's parent.
            super(shell != null ? shell : new Shell());

            this.date = Util.createFromDate(new Date());
        }

        @Override
        protected Control createDialogArea(Composite parent) {
            GridData data = new GridData(GridData.FILL_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.VERTICAL_ALIGN_BEGINNING);

            ColumnGrid column = new ColumnGrid(parent, SWT.NONE);
            column.setLayoutData(data);

            InputGrid input = column.createControl(InputGrid.class, SWT.NONE, false);

            SWTCalendar dateSelector = input.createInputControl(
                    T.T("Välj datum:"),
                    SWTCalendar.class,
                    SWT.NONE
            );

            dateSelector.addSWTCalendarListener(new SWTCalendarListener() {
                @Override
                public void dateChanged(SWTCalendarEvent event) {
                    // Keeps a reference to the event's Calendar, which init later changes in
                    // place.
                    date = event.getCalendar();
                }
            });

            getShell().setText(T.T("Vilket datum?"));
            setTitle(T.T("Vilket datum?"));
            setMessage(T.T("Vilket datum vill du använda?"));

            return null;
        }

        @Override
        protected void createButtonsForButtonBar(Composite parent) {
            // Only an OK button is offered.
            createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        }
    }
}
