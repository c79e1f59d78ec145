/*
 * Shows a GDPR panel with the cup's edition count, the number of editions with overdue data, the
 * next planned erasure date, and a link for planning the next erasure. setSelectionHandler stores
 * the handler and starts an AsyncTask. In the task's runTask phase, refresh reads the three
 * figures into fields. In its updateGUI phase, refreshGUI rebuilds the body from those fields. The
 * link opens the erasure dialog, runs its task on OK and calls setSelectionHandler again, which
 * reloads the figures.
 */
package renterio.main.overview;

import static common.T.T;

import common.ProgressAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;

import modules.cup.editionerasure.EditionErasure;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;

import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.SelectionHandler;
import renterio.async.AsyncTask;
import renterio.dialog.EditionErasureDialog;
import renterio.main.HeaderComposite;
import renterio.util.GUI;

public class GDPROverviewControl extends HeaderComposite {

    /**
     * Assigned in setSelectionHandler. refresh and the erasure link both read it, so it must be
     * set before either runs.
     */
    private SelectionHandler sh;
    private ColumnGrid       body;
    private int numberOfEditions;
    private int numberOfEditionsWithStaleData;
    private Date nextPlannedErasure;

    public GDPROverviewControl( Composite parent, int style ) {
        super(parent, style);

        setHeaderText("GDPR - Personal data");
        setHeaderImage("images/silk/asterisk.png");

        body = createBody(ColumnGrid.class, 0);
    }

    public void setSelectionHandler(SelectionHandler sh) {
        this.sh = sh;

        new AsyncTask() {
            @Override
            protected void updateGUI() {
                refreshGUI();
            }

            @Override
            protected void runTask() {
                refresh();
            }
        }.start();
    }

    private void refresh() {
        // The three fields are the only state passed from refresh to refreshGUI. refreshGUI shows
        // exactly what was read here.
        numberOfEditions = sh.getCup().getEditions().size();
        numberOfEditionsWithStaleData = EditionErasure.getOverdueEditions(sh.getCup()).size();
        nextPlannedErasure = EditionErasure.getNextPlannedErasure(sh.getCup());
    }

    private void refreshGUI() {

        // The body is cleared first so that each refresh replaces the grid instead of adding a
        // second one.
        body.clear();

        InputGrid ig = body.createControl(InputGrid.class, 0, false);

        String t = T("Number of editions");
        CLabel x = ig.createInputControl(t,
                CLabel.class, 0);

        x.setText("" + numberOfEditions);

        t = T("Editions with old data");
        x = ig.createInputControl(t, CLabel.class, 0);
        x.setText("" + numberOfEditionsWithStaleData);

        t = T("Next planned erasure");
        String nextErasureText = T("No erasure planned");

        // A null date from getNextPlannedErasure keeps the "No erasure planned" text.
        if (nextPlannedErasure != null) {
            // The pattern gives the year, a two-digit day and the short month name, in that order,
            // using the default locale.
            nextErasureText = new SimpleDateFormat("yyyy dd MMM").format( nextPlannedErasure );
        }

        x = ig.createInputControl(t, CLabel.class, 0);
        x.setText(nextErasureText);

        // An empty label puts the link in the value column, under the date.
        Hyperlink link = ig.createInputControl("", Hyperlink.class, 0);
        GUI.makeLinky(link);
        link.setText(T("Plan next erasure here..."));

        link.addHyperlinkListener(new HyperlinkAdapter() {
            @Override
            public void linkActivated(HyperlinkEvent e) {
                EditionErasureDialog eed = new EditionErasureDialog();
                if (eed.open() == Window.OK) {
                    // The dialog's task is run directly here with a ProgressAdapter, and it must
                    // finish before the panel reloads.
                    eed.getTask().run(new ProgressAdapter());
                    // Calling setSelectionHandler again with the same handler restarts the async
                    // load, so the counts and the date reflect the erasure.
                    setSelectionHandler(sh);
                }
            }
        });

        // The body and its two ancestor levels are laid out so that the rebuilt grid's new size
        // reaches the surrounding overview.
        body.pack();
        body.layout();
        body.getParent().layout();
        body.getParent().getParent().layout();
    }
}
