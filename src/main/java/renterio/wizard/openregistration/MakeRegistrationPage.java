/*
 * Wizard page offering a link for making a test registration with the settings just made, plus a
 * radio button to skip it. leave and run always return true, so nothing here blocks progress.
 * createPage registers a CacheManager listener that reacts to organizer-taint keys by scheduling
 * refreshState through an ASyncRunnable. A dispose listener on the skip button unregisters that
 * listener once the page's controls are gone. init attaches the link's click handler, which passes
 * url to Program.launch. The page is hidden in test mode.
 */
package renterio.wizard.openregistration;

import common.cache.CacheKey;
import common.cache.CacheManager;
import common.cache.CacheManagerListener;
import common.cache.Taints;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;

import renterio.ColumnGrid;
import renterio.async.ASyncRunnable;
import renterio.util.GUI;
import renterio.wizard.IWizardPage;

/**
 * Visa länk till anmälan och gör i övrigt inget
 */
public class MakeRegistrationPage implements IWizardPage {
    
    private Hyperlink link;
    private Button skipButton;
    private NewOpenRegistrationWizard wizard;

    public MakeRegistrationPage(NewOpenRegistrationWizard wizard) {
        this.wizard = wizard;
    }

    @Override
    public Control createPage(Composite parent) {
        ColumnGrid cg = new ColumnGrid(parent, 0);
        
        CLabel label = cg.createControl(CLabel.class, SWT.CENTER, false);
        GUI.setLarge(label);
        label.setText(common.T.T("Testanmälan"));
        
        CLabel status = cg.createControl(CLabel.class, SWT.CENTER | SWT.WRAP, false);
        GUI.setMedium(status);
        status.setText("Om du vill kan du nu testa att genomföra en anmälan med inställningarna du gjort.\nKlicka i så fall på länken här:");
        
        ColumnGrid linkColumn = cg.createControl(ColumnGrid.class, 0, false);
        linkColumn.setMargin(50);
        linkColumn.setHorizontalMargin(120);
        
        this.link = linkColumn.createControl(Hyperlink.class, SWT.NONE, false);
        link.setText("Länk till testanmälan");
        GUI.makeLinky(link);
        GUI.setMedium(link);
        
        ColumnGrid buttonColumn = cg.createControl(ColumnGrid.class, 0, false);
        buttonColumn.setMargin(50);
        buttonColumn.setHorizontalMargin(120);
        
        this.skipButton = buttonColumn.createControl(Button.class, SWT.RADIO, false);
        this.skipButton.setText(common.T.T("Hoppa över testanmälan och fortsätt"));
        GUI.setMedium(this.skipButton);
        
        final CacheManagerListener cacheListener = new CacheManagerListener() {
            @Override public void reset() {}
            @Override
            public void handle(CacheKey key) {
                // Only organizer taints are handled; all other cache keys are ignored.
                if (key.taint == Taints.organizer) {
                    // If the page is already disposed, the listener unregisters itself instead of
                    // touching widgets, which covers a notification that arrives after disposal.
                    if (skipButton.isDisposed()) {
                        CacheManager.me().unregister(this);
                    } else {
                        new ASyncRunnable() {
                            @Override
                            public void run() {
                                refreshState();
                            }
                        };
                    }
                }
            }
        };

        // Unregistering on dispose stops CacheManager from keeping and calling a listener for a
        // page that no longer exists.
        this.skipButton.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                CacheManager.me().unregister(cacheListener);
            }
        });

        // Each createPage call registers a new listener at the external priority.
        CacheManager.me().register(cacheListener, CacheManager.CacheListenerPriorities.external);
        
        return cg;
    }
    
    private void refreshState() {
        
    }

    @Override
    public void init() {
        String url = "";
        
        this.link.addHyperlinkListener(new HyperlinkAdapter() {
            @Override
            public void linkActivated(HyperlinkEvent e) {
                // url is an effectively final local, which is what lets the anonymous listener
                // capture it.
                Program.launch(url);
            }
        });
    }

    @Override
    public boolean leave() {
        // Leaving requires no choice: neither the link nor skipButton is checked.
        return true;
    }

    @Override
    public boolean run() {
        return true;
    }

    @Override
    public boolean isHidden() {
        return this.wizard.isTestMode();
    }
}
