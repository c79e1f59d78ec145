/*
 * Wizard page that asks whether teams from certain clubs may register for free and, if so, lets
 * the user edit a 100% association-register discount in the wizard's SuperModel. The two radio
 * buttons add or remove that discount template in the DiscountFactoryModel. getTemplate finds the
 * template again by matching an AssociationRegisterDiscountFactoryTemplate that is percentual with
 * amount 100. showSettings embeds a SettingsComposite in the bottom grid for picking the clubs.
 * init syncs the radios and the editor with the model, and leave lets the user on only once a
 * radio is selected.
 */
package renterio.wizard.openregistration;

import java.util.Collections;
import java.util.List;

import modules.common.CommonAssociationRegister;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

import renterio.ColumnGrid;
import renterio.SyncRunnable;
import renterio.settings.SettingsComposite;
import renterio.settings.WizardSidebarShellValidator;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.holders.regman.discounts.AssociationRegisterFullDiscountsSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.discounts.AssociationRegisterDiscountFactoryTemplate;
import renterio.settings.dialog.models.regman.discounts.DiscountFactoryModel;
import renterio.util.GUI;
import renterio.wizard.IWizardPage;

public class AssociationDiscountPage implements IWizardPage {

    private CLabel status;
    private NewOpenRegistrationWizard wizard;
    private Button noButton;
    private Button yesButton;
    /**
     * Club editor for the free template; it stays null until showSettings first runs.
     */
    private SettingsComposite sc;
    /**
     * Bottom container that showSettings fills. It is created in createPage, so it exists before
     * init or a button can call showSettings.
     */
    private ColumnGrid scc;

    public AssociationDiscountPage(NewOpenRegistrationWizard wizard) {
        this.wizard = wizard;
    }

    @Override
    public Control createPage(Composite parent) {
        ColumnGrid cg = new ColumnGrid(parent, 0);
        CLabel label = cg.createControl(CLabel.class, SWT.CENTER, false);
        GUI.setLarge(label);
        label.setText(common.T.T("Association discount"));

        this.status = cg.createControl(CLabel.class, SWT.CENTER | SWT.WRAP, false);
        this.status.setText(common.T.T("Cup Manager can let teams from certain clubs register for free (100% discount).\nEg. the organizing club"));
        GUI.setMedium(this.status);

        ColumnGrid buttonColumn = cg.createControl(ColumnGrid.class, 0, false);
        buttonColumn.setMargin(10);
        buttonColumn.setHorizontalMargin(120);
        
        this.noButton = buttonColumn.createControl(Button.class, SWT.RADIO, false);
        this.noButton.setText(common.T.T("No clubs can register for free"));
        this.noButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Removes only the template getTemplate matches; other discount templates in the
                // model are left untouched.
                AssociationRegisterDiscountFactoryTemplate t = getTemplate();
                if (t != null) {
                    DiscountFactoryModel dfm = wizard.getSupermodel().builtModel(DiscountFactoryModel.class);
                    dfm.removeObject(t);
                }
                
                // sc is null if yes was never chosen and init found no template, hence the check;
                // disposing it removes the club editor from the page.
                if (sc != null) {
                    sc.dispose();
                }
                
                wizard.setErrorMessage(null);
            }
        });
        GUI.setMedium(this.noButton);
        
        Label l = buttonColumn.createControl(Label.class, SWT.WRAP, false);
        l.setText(common.T.T("You can add other types of discounts in the settings dialog later"));
        GUI.setGray(l);
        
        this.yesButton = buttonColumn.createControl(Button.class, SWT.RADIO, false);
        this.yesButton.setText(common.T.T("The clubs that are selected below can register for free"));
        this.yesButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // A template is created only when no matching one exists, so choosing yes again
                // adds neither a duplicate template nor a second editor.
                if (getTemplate() == null) {
                    DiscountFactoryModel dfm = wizard.getSupermodel().builtModel(DiscountFactoryModel.class);
                    AssociationRegisterDiscountFactoryTemplate t = dfm.create(AssociationRegisterDiscountFactoryTemplate.class);
                    // Amount 100 and percentual are exactly the two fields getTemplate matches on,
                    // so this template is found again later.
                    t.amount = 100;
                    t.percentual = true;
                    showSettings(t);
                }
                
                wizard.setErrorMessage(null);
            }
        });
        GUI.setMedium(this.yesButton);
        
        l = buttonColumn.createControl(Label.class, SWT.WRAP, false);
        l.setText(common.T.T("Search for the clubs you want to give a discount to in the list below.\nYou can update the discount later on in the settings dialog"));
        GUI.setGray(l);

        this.scc = cg.createControl(ColumnGrid.class, 0, true);
        scc.setHorizontalMargin(50);
        
        return cg;
    }
    
    private AssociationRegisterDiscountFactoryTemplate getTemplate() {
        DiscountFactoryModel dfm = wizard.getSupermodel().builtModel(DiscountFactoryModel.class);
        // Templates from getCurrent(true) are scanned in order and the first match wins. For
        // example, a percentual template with amount 50, or a fixed amount of 100, is skipped.
        for (DiscountFactoryModel.DiscountFactoryTemplate t : dfm.getCurrent(true)) {
            if (t instanceof AssociationRegisterDiscountFactoryTemplate) {
                AssociationRegisterDiscountFactoryTemplate ardft = (AssociationRegisterDiscountFactoryTemplate) t;
                if (ardft.percentual && ardft.amount == 100) {
                    return (AssociationRegisterDiscountFactoryTemplate) t;
                }
            }
        }
        return null;
    }
    
    protected void showSettings(AssociationRegisterDiscountFactoryTemplate t) {
        SuperModel sm = this.wizard.getSupermodel();
        AssociationRegisterFullDiscountsSettingsHolder holder =
                new AssociationRegisterFullDiscountsSettingsHolder(sm);
        
        // Each call creates a new SettingsComposite inside scc.
        this.sc = this.scc.createControl(SettingsComposite.class, 0, true);
        sc.createSidebarShell(sm, sc.getShell(), null, new WizardSidebarShellValidator(this.wizard));
        sc.show(sm, true, new SettingsHolder[] { holder });
        // The template is selected in the holder after sc.show has been given that holder, so the
        // editor works on this template.
        holder.setSelectedTemplates(Collections.singletonList(t));
        
        // The parent and scc are laid out again so the newly added composite gets space.
        this.scc.getParent().layout();
        this.scc.layout();
    }

    @Override
    public void init() {
        AssociationRegisterDiscountFactoryTemplate t = getTemplate();
        
        // Exactly one radio ends up selected, depending on whether the model already holds the
        // free template.
        this.yesButton.setSelection(t != null);
        this.noButton.setSelection(t == null);
        
        if (t != null) {
            showSettings(t);
        }
    }

    @Override
    public boolean leave() {
        // The radio states are read inside a SyncRunnable, and start returns the Boolean that run
        // produced. Leaving is refused until one radio is chosen.
        return new SyncRunnable<Boolean>() {
            @Override
            public Boolean run() {
                return (yesButton.getSelection() || noButton.getSelection());
            }
        }.start();
    }

    @Override
    public boolean run() {
        // Finishing applies the same check as leaving.
        return leave();
    }

    @Override
    public boolean isHidden() {
        SuperModel sm = wizard.getSupermodel();
        // The page is hidden when the cup's nation id is missing from the register's nation ids
        // for the tournament. For example, ids [1, 3] with cup nation 2 hide the page.
        List<Integer> nationIds = CommonAssociationRegister.getNationIds(sm.getTournament());
        return !nationIds.contains(this.wizard.getCup().getNation().getId());
    }
}
