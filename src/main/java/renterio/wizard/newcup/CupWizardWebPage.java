/*
 * Wizard page that lets the user choose how a new cup gets its website: either a site created from
 * a code under the current environment's website domain, or embedding into an existing external
 * site. It then writes that choice into the cup template of the wizard's super model. createPage
 * builds two radio buttons, each with an indented text field. Every radio selection or text edit
 * updates the matching field, after which refreshUI enables only the field for the chosen strategy
 * and validate pushes the current error message, or null, to the wizard. run copies the collected
 * values into the template when the page is left.
 */
package renterio.wizard.newcup;

import common.T;
import common.context.Context;

import modules.cup.iface.Cup;
import modules.web.website.iface.WebSite;
import modules.web.website.impl.WebSiteImpl;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.RowGrid;
import renterio.settings.dialog.models.CupModel;
import renterio.util.GUI;
import renterio.wizard.IWizardPage;
import renterio.wizard.organizer.WizardWithSuperModel;

public class CupWizardWebPage implements IWizardPage {
    
    /**
     * A null websiteStrategy means neither option has been picked yet, which getErrorMessage
     * reports as an error.
     */
    private enum WebsiteStrategy { cups, own; };
    
    private WizardWithSuperModel wizard;
    
    /**
     * Stays null until a radio button is selected; refreshUI, getErrorMessage and run all branch
     * on it.
     */
    protected WebsiteStrategy websiteStrategy;
    /**
     * Holds the latest text of websiteCodeText even when the other strategy is chosen; run reads
     * it only under the cups strategy.
     */
    private String websiteCode;
    private String embedWebsite;
    
    private Text websiteCodeText;
    private Text embedWebsiteText;
    
    public CupWizardWebPage(WizardWithSuperModel wizard) {
        this.wizard = wizard;
    }

    @Override
    public Control createPage(Composite parent) {
        
        ColumnGrid body = new ColumnGrid(parent, SWT.NONE);
        
        // Title
        CLabel title = body.createControl(CLabel.class, SWT.NONE, false);
        title.setText(T.T("Hur vill de ha sin hemsida?"));
        GUI.setLarge(title);

        // Main content
        InputGrid ig = body.createControl(InputGrid.class, SWT.NONE, false);
        // Replaces ig with an indented grid inside it, so both radio options sit one level in from
        // the title.
        ig = ig.createIndentedInputGrid();
        
        // Website option 1
        {
            Button cupsRadio = ig.createInputControl("NO LABEL", Button.class, SWT.RADIO);
            cupsRadio.setText(T.T("Cup Manager-hemsida"));
            GUI.setLarge( cupsRadio );
            cupsRadio.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    // SWT also fires a selection event on the radio that becomes deselected, so
                    // the strategy is set only when this button ends up selected.
                    if (cupsRadio.getSelection())
                        websiteStrategy = WebsiteStrategy.cups;
                    refreshUI();
                    validate();
                }
            });


            // A nested grid puts the address field and its hint indented under the radio button.
            InputGrid cups_iig = ig.createIndentedInputGrid();

            RowGrid code_rg = cups_iig.createInputControl(T.T("Hemsideadress:"), RowGrid.class, 0);
            websiteCodeText = code_rg.createControl(Text.class, SWT.BORDER, false);
            // The label shows the domain suffix, so a code such as "mycup" reads as mycup followed
            // by "." and the environment's websiteDomain.
            code_rg.createControl(CLabel.class, 0, false).setText("." + 
                Context.getContext().getCurrentEnvironment().websiteDomain()); 
            cups_iig.createInputControl("NO LABEL", CLabel.class, 2).setText(
                    T.T("Om de vill ha en egen domän till hemsidan kan du fixa det sen. "));
            
            websiteCodeText.addModifyListener(new ModifyListener() {
                @Override
                public void modifyText(ModifyEvent e) {
                    // The raw text is stored untrimmed; whitespace-only input is caught later by
                    // the isBlank check.
                    websiteCode = websiteCodeText.getText();
                    refreshUI();
                    validate();
                }
            });
            
        }
        
        // Website option 2
        {
            Button ownRadio = ig.createInputControl("NO LABEL", Button.class, SWT.RADIO);
            ownRadio.setText(T.T("Egen hemsida"));
            GUI.setLarge( ownRadio );
            ownRadio.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    if (ownRadio.getSelection())
                        websiteStrategy = WebsiteStrategy.own;
                    refreshUI();
                    validate();
                }
            });

            
            InputGrid own_iig = ig.createIndentedInputGrid();


            embedWebsiteText = own_iig.createInputControl(T.T("Deras hemsideadress:"), Text.class, SWT.BORDER);
            own_iig.createInputControl("NO LABEL", CLabel.class, 2).setText(
                    T.T("Detta skapar en Copper-task till Kim att fixa inbäddningen. "));
            
            embedWebsiteText.addModifyListener(new ModifyListener() {
                
                @Override
                public void modifyText(ModifyEvent e) {
                    embedWebsite = embedWebsiteText.getText();
                    refreshUI();
                    validate();
                }
            });
            
        }
        
        // On first build websiteStrategy is null, so both text fields start disabled and validate
        // sets the "choose" error before anything is picked.
        refreshUI();
        
        validate();
        
        return body;
    }

    
    private void refreshUI() {
        // With a null strategy both calls receive false, so both fields are disabled.
        setCupsEnabled(websiteStrategy != null && websiteStrategy == WebsiteStrategy.cups);
        setOwnEnabled(websiteStrategy != null && websiteStrategy == WebsiteStrategy.own);
    }
    

    private void setCupsEnabled(boolean enabled) {
        websiteCodeText.setEnabled(enabled);
    }

    private void setOwnEnabled(boolean enabled) {
        embedWebsiteText.setEnabled(enabled);
    }
    
    
    private void validate() {
        // A null message clears the wizard's error; this runs after every change, so the message
        // always reflects the current input.
        wizard.setErrorMessage(getErrorMessage());
    }
    
    
    /**
     * Checks in order: no strategy, then the chosen strategy's field. For cups, a non-blank code
     * is looked up with WebSiteImpl.getByCode, and any existing site means the address is taken;
     * this lookup runs on every keystroke in the code field.
     */
    private String getErrorMessage() {
        
        if (websiteStrategy == null) {
            return T.T("Välj hur de vill ha sin hemsida");
        } else if (websiteStrategy == WebsiteStrategy.cups) {
            if ( StringUtils.isBlank(websiteCode) ) {
                return "Ange en hemsidekod";
            } else {
                WebSite existing = WebSiteImpl.getByCode( websiteCode );
                if ( existing != null ) {
                    return "Den hemsideadressen är upptagen!";
                }
            }
        } else if (websiteStrategy == WebsiteStrategy.own) {
            if (StringUtils.isBlank(embedWebsite)) {
                return "Skriv in deras hemsideadress";
            }
        }
        
        // Null signals that the page is valid.
        return null;
    }
    

    @Override
    public boolean run() {
        // Model
        CupModel.CupTemplate ct = wizard.getSupermodel().builtModel( CupModel.class ).getOnlyTemplate();
        
        // Only the branch for the chosen strategy writes fields; with a null strategy nothing is
        // set and run still returns true.
        if (websiteStrategy == WebsiteStrategy.cups) {
            ct.website_code = websiteCode;
            ct.doCreateWebsite = true;
            // linkTo records which target the cup links to: the created website here, and the
            // external site in the other branch.
            ct.linkTo = Cup.LinkTo.WebSite;
        } else if (websiteStrategy == WebsiteStrategy.own) {
            ct.site_hostname = embedWebsite;
            ct.doOrderEmbedding = true;
            ct.linkTo = Cup.LinkTo.Site;
        }
        
        return true;
    }

    @Override
    public void init() {
    }

    @Override
    public boolean leave() {
        // Leaving the page commits the current selection to the template each time it is left.
        return run();
    }

    public void refresh() {
    }

    @Override
    public boolean isHidden() {
        return false;
    }

}
