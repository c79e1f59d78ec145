/*
 * Shows the invoices of one club post as rows under a fixed column header, with buttons to cancel,
 * view and mail each invoice. The constructor builds the header and an empty body with an
 * eleven-column grid. setPost stores the post and viewer, then calls refresh. refresh clears the
 * body, loads the post's invoices through InvoiceImpl.byRootPost and builds one row per invoice.
 * Each row adds exactly SPAN controls, so the grid starts a new line for every invoice.
 */
package renterio.regman.manager.tabs.club;

import common.T;
import common.Util;

import db.TransAction;

import java.util.Calendar;
import java.util.List;

import modules.regman.iface.Invoice;
import modules.regman.iface.Invoice.InvoiceStatus;
import modules.regman.impl.InvoiceImpl;
import modules.regman.invoice.InvoiceFactory;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.club.RegClubPostWrapper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import renterio.ImageButton;
import renterio.SyncRunnable;
import renterio.dialog.QuestionDialog;
import renterio.main.HeaderComposite;
import renterio.regman.manager.invoices.InvoiceUtil;
import renterio.regman.manager.viewers.PostViewer;
import renterio.util.GUI;

public class InvoicesTable extends HeaderComposite {
    /**
     * Must equal the number of controls createInvoiceRow adds per invoice: number, date, due date,
     * info, status, two amounts, three buttons and the reference label, eleven in all. A mismatch
     * would shift every later row across columns.
     */
    private static final int SPAN=11;

    private Composite      body;
    private PostViewer<?>  viewer;
    /**
     * Set by setPost. Its currency formats the amount cells, so rows can only be built after a
     * post is set.
     */
    private RegClubPostWrapper post;

    public InvoicesTable(Composite parent, int style) {
        super(parent, style | 0x2000000 | 0x1000000);
        createHeader();

        body = createBody(Composite.class, 0);

        // Columns are not of equal width, so each cell's widthHint decides how wide its column is.
        GridLayout layout = new GridLayout(SPAN, false);
        GUI.removeMargings(layout);
        body.setLayout(layout);
    }

    private void createFooter() {
    }

    private void createHeader() {
        setHeaderText(T.T("Fakturor:"));
        // The 100 wide label over the first column matches the 100 widthHint of the invoice number
        // cell. The widths below follow the row cells in order: 85, 85, 130, 75, 75, 75.
        setHeaderLabelWidth(100);
        CLabel label = createHeaderControl(CLabel.class, SWT.CENTER, false, 85);
        GUI.setBold(label);
        label.setText(T.T("Datum"));

        label = createHeaderControl(CLabel.class, SWT.CENTER, false, 85);
        GUI.setBold(label);
        label.setText(T.T("Förfallodatum"));

        // Left without text; it sits over the info column that setInvoiceInfoText fills.
        label = createHeaderControl(CLabel.class, SWT.CENTER, false, 130);
        GUI.setBold(label);

        label = createHeaderControl(CLabel.class, SWT.CENTER, false, 75);
        GUI.setBold(label);
        label.setText(T.T("Status:"));

        label = createHeaderControl(CLabel.class, SWT.CENTER, false, 75);
        GUI.setBold(label);
        label.setText(T.T("Belopp:"));

        label = createHeaderControl(CLabel.class, SWT.CENTER, false, 75);
        GUI.setBold(label);
        label.setText(T.T("Inbetalt:"));

        // Takes no width and passes true, unlike the sized labels above. It covers the columns
        // after the amounts.
        createHeaderControl(CLabel.class, SWT.CENTER, true);

        refreshHeaderBackground();
    }

    private void clear() {
        // Disposes only the body's rows; the header built in the constructor stays.
        for (Control c: body.getChildren()) {
            c.dispose();
        }
    }


    /**
     * Only an active, unpaid invoice gets text: the days left until, or past, its due date. Both
     * dates are cut to whole days by Util.cleanSmallTimes before comparing. The count is the
     * millisecond gap divided by 86,400,000 and truncated. A due date three days before today
     * gives 3 in the overdue text in dark red; one two days ahead gives 2 left in dark gray. A
     * paid active invoice gets empty black text, and any other status gets empty dark gray text.
     */
    private static void setInvoiceInfoText(Invoice invoice, CLabel label) {
        String text = "";
        RGB    color = GUI.RGB_BLACK;

        if (invoice.getStatus() == InvoiceStatus.ACTIVE) {
            if (!invoice.isPayed()) {
                Calendar dueDate = Util.createFromDate(invoice.getDueDate());
                Util.cleanSmallTimes(dueDate);
                Calendar today = Calendar.getInstance();
                Util.cleanSmallTimes(today);
                if (dueDate.equals(today)) {
                    text = T.T("Förfallodatum idag");
                }
                else if (today.after(dueDate)) {
                    text = T.T("X dag(ar):X försenad!",
                               (int)((today.getTimeInMillis() - dueDate.getTimeInMillis()) / ( 24*60*60*1000)));
                    color = GUI.RGB_RED_BLACK;
                }
                else {
                    text = T.T("X dag(ar):X kvar",
                               (int)((dueDate.getTimeInMillis() - today.getTimeInMillis()) / ( 24*60*60*1000)));
                    color = GUI.RGB_GRAY_DARK;
                }
            }
        }
        else {
            color = GUI.RGB_GRAY_DARK;
        }

        label.setText(text);
        label.setForeground(GUI.SWTColor(color));
    }

    /**
     * Cancelled wins over every payment check. Otherwise, nothing paid against a nonzero amount
     * shows sent or not sent, and any other difference between paid and to pay shows partly paid.
     * Equal amounts show paid. Example: to pay 0 and paid 0 fails the first test because to pay is
     * zero, and fails the second because they are equal, so it shows Betald. Paid above to pay
     * also counts as Delvis betald.
     */
    private static void setInvoiceStatus(Invoice invoice, CLabel label) {
        String text = "";
        RGB    color = GUI.RGB_BLACK;

        if (invoice.getStatus() == InvoiceStatus.CANCELLED) {
            text = T.T("Makulerad");
            color = GUI.RGB_GRAY_DARK;
        }
        else {
            if (invoice.getPayed() == 0.0d && invoice.getToPay() != 0.0d) {
                if (invoice.isSent()) {
                    text  = T.T("Skickad");
                    color = GUI.RGB_BLACK;
                }
                else {
                    text = T.T("Inte skickad");
                    color = GUI.RGB_BLACK;
                }
            }
            else if (invoice.getPayed() != invoice.getToPay()) {
                text  = T.T("Delvis betald");
                color = GUI.RGB_RED_BLACK;
            }
            else {
                text = T.T("Betald");
                color = GUI.RGB_GREEN_BLACK;
            }
        }

        label.setText(text);
        label.setForeground(GUI.SWTColor(color));
    }

    private void createInvoiceRow(Invoice invoice) {
        // Dark gray for cancelled invoices, black otherwise. The info and status cells set their
        // own colors instead.
        Color color = GUI.SWTColor(GUI.RGB_BLACK);
        if (invoice.getStatus() == InvoiceStatus.CANCELLED) {
            color = GUI.SWTColor(GUI.RGB_GRAY_DARK);
        }

        GridData data;
        CLabel   label;

        data = new GridData(); data.widthHint = 100;
        label = new CLabel(body, SWT.NONE);
        label.setText(invoice.getInvoiceNr() + "");
        label.setLayoutData(data);
        label.setForeground(color);

        data = new GridData(); data.widthHint = 85;
        label = new CLabel(body, SWT.CENTER);
        label.setText(T.date_12jul2015(invoice.getDate()));
        label.setLayoutData(data);
        label.setForeground(color);

        // Reuses the 85 wide GridData of the date cell.
        label = new CLabel(body, SWT.CENTER);
        label.setText(T.date_12jul2015(invoice.getDueDate()));
        label.setLayoutData(data);
        label.setForeground(color);

        data = new GridData(); data.widthHint = 130;
        label = new CLabel(body, SWT.CENTER);
        setInvoiceInfoText(invoice, label);
        label.setLayoutData(data);

        data = new GridData(); data.widthHint = 75;
        label = new CLabel(body, SWT.CENTER);
        setInvoiceStatus(invoice, label);
        label.setLayoutData(data);

        // Shares the 75 wide GridData with the status cell, as does the paid cell below. Amounts
        // are formatted without a symbol in the post's currency.
        label = new CLabel(body, SWT.RIGHT);
        label.setText(T.moneyNoSymbol(invoice.getToPay(), post.getJavaCurrency()));
        label.setLayoutData(data);
        label.setForeground(color);

        label = new CLabel(body, SWT.RIGHT);
        label.setText(T.moneyNoSymbol(invoice.getPayed(), post.getJavaCurrency()));
        label.setLayoutData(data);
        label.setForeground(color);

        data = new GridData(); data.horizontalIndent = 24;
        ImageButton button = new ImageButton(body, SWT.NONE);
        button.setImageSync("images/silk/delete.png");
        button.setToolTipText(T.T("Makulera faktura"));
        // The action runs through a TransAction built from viewer.formWrapper.sh when the row is
        // created, so viewer must already be set. fire returns true only when the invoice was
        // cancelled.
        button.addSelectionListener(new TransAction(viewer.formWrapper.sh) {
            @Override
            public boolean fire() {
        // Repeats the disable conditions set below, so a cancelled invoice or one with any payment
        // is never cancelled here.
        if (invoice.getStatus() == InvoiceStatus.CANCELLED) {
            return false;
        }

                if (invoice.getPayed() != 0.0d) {
                    return false;
                }

                int answer =
                    QuestionDialog.openQuestion(T.T("Makulera faktura?"),
                             T.T("Bekräfta att du vill makulera fakturan."),
                             T.T("Makulera fakturan och skicka mail"),
                             T.T("Makulera fakturan men skicka inte mail"),
                             T.T("Avbryt"));
                // Answer 0 is the first choice (cancel and mail) and 1 the second (cancel without
                // mail). Any other answer changes nothing and returns false.
                if (answer == 0) {
                    invoice.setStatus(InvoiceStatus.CANCELLED);
                    InvoiceFactory.mailInvoiceCancelNotice(invoice);
                    // Asks the viewer to refresh after the status change.
                    viewer.refresh();
                    return true;
                }
                else if (answer == 1) {
                    invoice.setStatus(InvoiceStatus.CANCELLED);
                    viewer.refresh();
                    return true;
                }
                else {
                    return false;
                }
            }
        }.getSelectionAction());
        button.setLayoutData(data);

        // Cancelling is blocked for cancelled invoices and for any with a payment recorded.
        if (invoice.getStatus() == InvoiceStatus.CANCELLED) {
            button.setEnabled(false);
        }
        else if (invoice.getPayed() != 0.0d) {
            button.setEnabled(false);
        }

        button = new ImageButton(body, SWT.NONE);
        button.setImageSync("images/silk/eye.png");
        button.setToolTipText(T.T("Visa faktura"));
        button.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                InvoiceUtil.show(invoice);
            }
        });

        button = new ImageButton(body, SWT.NONE);
        button.setImageSync("images/silk/email.png");
        button.setToolTipText(T.T("Maila faktura"));
        button.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Mails the invoice, then asks the viewer to refresh, as the cancel action does.
                InvoiceFactory.mailInvoice(invoice);
                viewer.refresh();
            }
        });

        // Last of the eleven cells: the reference fills and grabs the leftover width, shown in
        // gray and indented like the cancel button.
        label = new CLabel(body, 0);
        label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        label.setForeground(GUI.SWTColor(GUI.RGB_GRAY));
        label.setText(invoice.getReference());
        ((GridData)label.getLayoutData()).horizontalIndent = 24;
    }

    public void setPost(PostWrapper post, PostViewer<?> viewer) {
        // A null post is ignored and the previous rows stay. Any other post must be a
        // RegClubPostWrapper, or the cast throws ClassCastException. viewer is stored before
        // refresh because the row buttons use it.
        if (post == null) return;
        this.viewer = viewer;
        this.post = (RegClubPostWrapper)post;
        refresh();
    }

    /**
     * Runs as two SyncRunnable steps. The first stops redrawing and disposes the old rows. The
     * invoice query runs between the two steps. The second builds one row per invoice, lays out
     * the body, calls fixLayout and turns redrawing back on. setRedraw(false) and setRedraw(true)
     * must stay paired, or the composite would stop painting.
     */
    private void refresh() {
        new SyncRunnable<Object>() {
            public Object run() {
                setRedraw(false);
                clear();
                return null;
            }
        }.start();

        // Fetched anew on each refresh, so cancelled or mailed invoices show their new state once
        // this runs again.
        List<Invoice> invoices = InvoiceImpl.byRootPost(post);
        new SyncRunnable<Object>() {
            public Object run() {
                for (Invoice invoice: invoices) {
                    createInvoiceRow(invoice);
                }

                createFooter();
                body.layout();
                fixLayout();
                setRedraw(true);
                return null;
            }
        }.start();
    }
}
