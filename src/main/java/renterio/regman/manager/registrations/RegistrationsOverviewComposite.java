/*
 * Shows a web page in an embedded SWT browser that fills the composite. The URL comes from the
 * club registration form for the selection handler's current edition and sub-cup. refresh does
 * nothing until setSelectionHandler has been called. reload re-fetches the page, and openInBrowser
 * passes the same URL to the desktop's default browser.
 */
package renterio.regman.manager.registrations;

import common.context.Context;
import common.log.Logga;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;

import modules.common.iface.Language;
import modules.common.impl.LanguageImpl;
import modules.regman.iface.RegClubForm;
import modules.regman.impl.forms.club.RegClubFormImpl;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

import renterio.ColumnGrid;
import renterio.SelectionHandler;
import renterio.util.GUI;

public class RegistrationsOverviewComposite extends Composite {

    private Browser   browser;
    private SelectionHandler sh;

    public RegistrationsOverviewComposite(Composite parent, int style) {
        super (parent, style);
        setLayout(new FillLayout());

        ColumnGrid cg = new ColumnGrid(this, SWT.NONE);
        cg.removeMargins();

        // Hidden until a page has finished loading
        browser = GUI.createBrowser(cg, SWT.NONE, true);
        browser.setVisible(false);
        // The browser becomes visible after its first completed load and nothing here hides it
        // again, so later loads draw over the page already shown.
        browser.addProgressListener(new ProgressListener() {
            @Override public void changed(ProgressEvent event) {}
            @Override public void completed(ProgressEvent event) {
                browser.setVisible(true);
            }
        });
    }

    public void setSelectionHandler(SelectionHandler sh) {
        this.sh = sh;
    }

    public void refresh() {
        // Without a handler there is no edition or sub-cup to look up.
        if (sh == null) return;

        // Falls back to Swedish when the context supplies no language.
        Language lang = Context.getContext().getLanguage().or(LanguageImpl.svenska());
        RegClubForm<?> form = RegClubFormImpl.getForm(sh.getEdition(), sh.getSubCup());
        // When no form exists for this edition and sub-cup, the browser keeps showing whatever it
        // had before.
        if (form != null)
            GUI.setBrowserUrl(browser, form.getStatisticsUrl(lang));
    }

    public void reload() {
        browser.refresh();
    }

    public void openInBrowser() {
        try {
            // Uses the URL the embedded browser currently holds, so links followed inside it carry
            // over; an IOException is logged, not thrown.
            Desktop.getDesktop().browse(URI.create(browser.getUrl()));
        } catch (IOException e1) {
            Logga.Crash(e1);
        }
    }
}
