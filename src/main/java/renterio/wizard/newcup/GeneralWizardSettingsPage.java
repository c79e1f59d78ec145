/*
 * Wizard page that hosts a SettingsComposite showing the given settings holders for a super model,
 * with an optional centred title. createPage builds the composite and registers any extra sidebar
 * holders added beforehand. init then sizes the composite, creates its sidebar shell with a
 * validator tied to the wizard, and shows the holders, so init relies on createPage having set sc.
 * Leaving the page commits through the composite unless the sidebar shell reports locked managers.
 */
package renterio.wizard.newcup;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import renterio.ColumnGrid;
import renterio.settings.SettingsComposite;
import renterio.settings.WizardSidebarShellValidator;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.sidebar.SidebarSettingsHolder;
import renterio.util.GUI;
import renterio.wizard.IWizardPage;
import renterio.wizard.organizer.WizardWithSuperModel;

public class GeneralWizardSettingsPage implements IWizardPage {

    private WizardWithSuperModel wizard;
    private SettingsComposite sc;
    private SuperModel sm;
    private SettingsHolder[] holders;
    private String title = null;
    
    private List<SidebarSettingsHolder> extraSidebarSettingsHolders =  new ArrayList<SidebarSettingsHolder>();
    
    public GeneralWizardSettingsPage(WizardWithSuperModel wizard, SuperModel sm,
            SettingsHolder... holders) {
        this.wizard = wizard;
        this.sm = sm;
        this.holders = holders;
    }


    public GeneralWizardSettingsPage(WizardWithSuperModel wizard, SuperModel sm, String title,
            SettingsHolder... holders) {
        this.wizard = wizard;
        this.sm = sm;
        this.holders = holders;
        this.title = title;
    }
    
    
    /**
     * Fluent setter that affects the page only when called before createPage, because the title
     * label is created there.
     */
    public GeneralWizardSettingsPage title(String title) {
        this.title = title;
        return this;
    }
    
    
    /**
     * Holders added after createPage are not passed on to the composite.
     */
    public void addSidebarSettingsHolder(SidebarSettingsHolder ssh) {
        extraSidebarSettingsHolders.add(ssh);
    }
    
    

    @Override
    public Control createPage(Composite parent) {
        
        ColumnGrid body = new ColumnGrid(parent, SWT.NONE);
        
        // Title
        if (title != null) {
            CLabel label = body.createControl(CLabel.class, SWT.CENTER, false);
            GUI.setLarge(label);
            label.setText(title);
        }
        
        sc = body.createControl(SettingsComposite.class, SWT.NONE, true);
        // Extra holders are registered here, before init calls createSidebarShell and show.
        for (SidebarSettingsHolder ssh : extraSidebarSettingsHolders) {
            sc.addSidebarSettingsHolder(ssh);
        }
        
        return body;
    }
    

    @Override
    public boolean run() {
        
        // A locked manager blocks leaving; returning false keeps the wizard on this page and skips
        // sc.leave.
        if ( sc.getSidebarShell().hasLockedManagers() )
            return false;
        
        sc.leave();
        
        return true;
    }
    
    
    @Override
    public void init() {
        sc.setSize(500, 500);
        sc.createSidebarShell(sm, sc.getShell(), null, new WizardSidebarShellValidator(wizard));
        sc.show(sm, holders);
        sc.layout();
    }
    
    @Override
    public boolean leave() {
        return run();
    }

    public void refresh() {
    }

    @Override
    public boolean isHidden() {
        return false;
    }

    
}
