/*
 * Lets the user choose which overdue invoices get a reminder, then sends reminders for the chosen
 * ones. createDialogArea builds two day-threshold spinners, a checkbox table of the overdue list
 * that hides invoices below either threshold, and a read-only count field. Every check change or
 * spinner change re-reads the checked rows into checkedInvoices. runTask later passes that shared
 * array, with the progress listener, to InvoiceUtil.sendReminders, so the send covers whatever was
 * checked and visible at the last change.
 */
package renterio.regman.manager.dialog;

import common.ProgressListener;
import common.T;
import common.Util;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import modules.regman.iface.Invoice;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.club.RegClubPostWrapper;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.SelectionHandler;
import renterio.dialog.ActionTitleAreaDialog;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.NameableTableLabelProvider;
import renterio.regman.manager.invoices.InvoiceUtil;

public class InvoiceReminderDialog extends ActionTitleAreaDialog {
    
    /**
     * Invoices given by the caller; this whole list is the table input, and the filter narrows
     * what is shown of it.
     */
    private List<Invoice> overdue;
    private SelectionHandler sh;
    /**
     * Snapshot of the table's checked rows, refreshed by each listener below and read by runTask;
     * it is only assigned inside createDialogArea.
     */
    private Object[] checkedInvoices;
    
    public InvoiceReminderDialog(SelectionHandler sh,
            List<Invoice> overdue) {
        this.overdue = overdue;
        this.sh = sh;
    }
    
    @Override
    protected Control createDialogArea(Composite parent) {
        createTopSeparator(parent);
        
        ColumnGrid grid = new ColumnGrid(parent, SWT.NONE);
        grid.setLayoutData(getBodyGridData());
        
        { // Settings
            InputGrid ig = grid.createControl(InputGrid.class, SWT.NONE, false);
            final Spinner overdueSpinner = ig.createInputControl(T.T(
                    "Antal dagar f\u00f6rsenade"),
                    Spinner.class, SWT.BORDER);    
            // The thresholds start at 1 day overdue and 7 days since the last reminder, and each
            // has a ceiling of 1000 days.
            overdueSpinner.setMaximum(1000);
            overdueSpinner.setSelection(1);
            final Spinner lastReminder = ig.createInputControl(T.T(
                    "Antal dagar sedan senaste p\u00e5minnelse"),
                    Spinner.class, SWT.BORDER);
            lastReminder.setSelection(7);
            lastReminder.setMaximum(1000);
            
            // Viewer
            final CheckboxTableViewer tableViewer = grid.createViewer(
                        CheckboxTableViewer.class,
                        SWT.FULL_SELECTION | SWT.BORDER,
                        true);
            tableViewer.setContentProvider(new ListContentProvider());
            // An invoice stays visible only when it is at least as overdue as the first spinner
            // and its last reminder is at least as old as the second. With 1 and 7, an invoice 3
            // days overdue and last sent 10 days ago is shown, while one last sent 5 days ago is
            // hidden. The spinners are read on each evaluation, so a refresh is enough to apply
            // new values.
            tableViewer.addFilter(new ViewerFilter() {
                @Override
                public boolean select(Viewer viewer, Object parentElement,
                        Object element) {
                    Invoice i = (Invoice) element;
                    int lastSentDays = Util.getDiffDays(i.getLastSent(), 
                                                        new Date());
                    int overdueDays = i.getOverDueDays();
                    return overdueSpinner.getSelection() <= overdueDays &&
                        lastReminder.getSelection() <= lastSentDays; 
                }
            });
            
            { // Statuses
                ig = grid.createControl(InputGrid.class, SWT.NONE, false);
                final Text text = ig.createInputControl("Antal ikryssade fakturor:",
                        Text.class, SWT.BORDER | SWT.READ_ONLY);
                
                // The input is set after the filter is added, so setAllChecked checks only the
                // rows that pass the starting thresholds, and the first count reflects them.
                tableViewer.setInput(overdue);
                tableViewer.setAllChecked(true);
                checkedInvoices = tableViewer.getCheckedElements();
                text.setText(checkedInvoices.length + "");
                
                // Keeps the count and checkedInvoices in step with manual checking.
                tableViewer.addCheckStateListener(new ICheckStateListener() {
                    @Override
                    public void checkStateChanged(CheckStateChangedEvent event) {
                        checkedInvoices = tableViewer.getCheckedElements();
                        text.setText(checkedInvoices.length + "");
                    }
                });
                // A threshold change re-filters the table and then re-reads the checked rows,
                // because rows hidden by the filter have no table item and are no longer returned
                // as checked.
                overdueSpinner.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        tableViewer.refresh();
                        checkedInvoices = tableViewer.getCheckedElements();
                        text.setText(checkedInvoices.length + "");
                    }
                });
                // Same refresh as the overdue spinner, here for the reminder-age threshold.
                lastReminder.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        tableViewer.refresh();
                        checkedInvoices = tableViewer.getCheckedElements();
                        text.setText(checkedInvoices.length + "");
                    }
                });
            }
                        
            TableColumn column = new TableColumn(tableViewer.getTable(), SWT.NONE);
            column.setText(T.T("Nr"));
            column.setWidth(60);
            
            column = new TableColumn(tableViewer.getTable(), SWT.NONE);
            column.setText(T.T("Anm\u00e4lan"));
            column.setWidth(160);
            
            column = new TableColumn(tableViewer.getTable(), SWT.RIGHT);
            column.setText(T.T("Summa"));
            column.setWidth(80);
            
            column = new TableColumn(tableViewer.getTable(), SWT.RIGHT);
            column.setText(T.T(""));
            column.setWidth(120);
            
            column = new TableColumn(tableViewer.getTable(), SWT.NONE);
            column.setText(T.T("Kontaktperson"));
            column.setWidth(120);
            
            tableViewer.getTable().setHeaderVisible(true);
            // Column text is chosen by index below, matching the five columns created above.
            tableViewer.setLabelProvider(new NameableTableLabelProvider(tableViewer, sh, 
                        "", "", "", "", "") {
                @Override
                protected Object getObject(Object object, int column) {
                    Invoice i = (Invoice) object;
                    if (column == 0) {
                        return i.getInvoiceNr();
                    } else if (column == 1) {
                        // Shows the root post's name followed by its registration number in
                        // parentheses.
                        PostWrapper pw = i.getRootPostWrapper();
                        return pw.getName().format("<'name'> (<'registrationNumber'>)");
                    } else if (column == 2) {
                        return T.moneyNoSymbol(i.getToPay(), 
                                               i.getCurrency().getJavaCurrency());
                    } else if (column == 3) {
                        // The overdue day count is passed to the translated pattern as its
                        // argument.
                        return T.T("X dag(ar):X f\u00f6rsenad", 
                                   i.getOverDueDays());
                    } else if (column == 4) {
                        PostWrapper pw = i.getRootPostWrapper();
                        // Only club posts carry a contact name; other post types fall through to
                        // the final return.
                        if (pw instanceof RegClubPostWrapper) {
                            RegClubPostWrapper rcpw = (RegClubPostWrapper) pw;
                            return rcpw.getContactName();
                        }                        
                    } 
                    // For unhandled columns, and for non-club posts in column 4, the invoice
                    // object itself is returned and its display is left to the base label
                    // provider.
                    return object;
                }
            });
        }    
        
        return grid;
    }

    /**
     * Only index 0 is accepted; every other index returns false.
     */
    @Override
    protected boolean doPrepare(int i) {
        return i == 0;
    }

    @Override
    protected void init() {
        getShell().setText(T.T("Skicka p\u00e5minnelser till f\u00f6rsenade fakturor"));
        setTitle(T.T("Skicka p\u00e5minnelser till f\u00f6rsenade fakturor"));
        setMessage(T.T("V\u00e4lj ut vilka fakturor du vill skicka p\u00e5minnelser till"));
        validate();
    }
    
    /**
     * Leaves the dialog's message and button state untouched; init still calls it.
     */
    protected void validate() {
        // Nothing needs to be validated
    }

    @Override
    protected void runTask(ProgressListener pl, int i) {
        // checkedInvoices is the snapshot from the last check or spinner change, and its elements
        // are cast to invoices before sending; when nothing is checked the list is empty.
        List<Invoice> selected = Util.<Object, Invoice>convertList(
                Arrays.asList(checkedInvoices));
        InvoiceUtil.sendReminders(selected, pl);
    }

}
