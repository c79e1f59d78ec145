/*
 * Wizard page that, when the registration form already holds test registrations, asks whether to
 * clear them or keep them before registration opens for real. The two radio buttons write the
 * choice to the wizard through setClearTestRegistrations and clear the wizard's error message.
 * init fills in the number of test registrations and, if there are any test payments, their count
 * and total. leave allows moving on only after one radio is selected. The page is hidden in test
 * mode or when the form has no test registrations.
 */
package renterio.wizard.openregistration;

import common.context.Context;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import renterio.ColumnGrid;
import renterio.SyncRunnable;
import renterio.util.GUI;
import renterio.wizard.IWizardPage;

public class ClearRegistrationsPage implements IWizardPage {

    private CLabel status;
    private Button clearButton;
    private Button keepButton;
    private NewOpenRegistrationWizard wizard;
    /**
     * This label is empty unless init finds test payments.
     */
    private CLabel paymentStatus;

    public ClearRegistrationsPage(NewOpenRegistrationWizard wizard) {
        this.wizard = wizard;
    }

    @Override
    public Control createPage(Composite parent) {
        ColumnGrid cg = new ColumnGrid(parent, 0);
        CLabel label = cg.createControl(CLabel.class, SWT.CENTER, false);
        GUI.setLarge(label);
        label.setText(common.T.T("Öppna anmälan"));

        this.status = cg.createControl(CLabel.class, SWT.CENTER | SWT.WRAP, false);
        GUI.setMedium(this.status);
        
        this.paymentStatus = cg.createControl(CLabel.class, SWT.CENTER | SWT.WRAP, false);

        ColumnGrid buttonColumn = cg.createControl(ColumnGrid.class, 0, false);
        buttonColumn.setMargin(50);
        buttonColumn.setHorizontalMargin(120);
        
        this.clearButton = buttonColumn.createControl(Button.class, SWT.RADIO, false);
        this.clearButton.setText("Rensa alla testanmälningar innan anmälan öppnas");
        this.clearButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                wizard.setClearTestRegistrations(true);
                wizard.setErrorMessage(null);
            }
        });
        GUI.setMedium(this.clearButton);
        
        CLabel l = buttonColumn.createControl(CLabel.class, SWT.WRAP, false);
        l.setText(common.T.T("Anmälningarna kommer fortfarande gå att hitta bland turneringens\nandra borttagna anmälningarna.\nAlla ev. inbetalningar och fakturor till testanmälningarna kommer\ntas bort för säkerhets skull"));
        GUI.setGray(l);
        
        this.keepButton = buttonColumn.createControl(Button.class, SWT.RADIO, false);
        this.keepButton.setText("Låt anmälningarna stanna kvar");
        this.keepButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                wizard.setClearTestRegistrations(false);
                wizard.setErrorMessage(null);
            }
        });
        GUI.setMedium(this.keepButton);
        
        l = buttonColumn.createControl(CLabel.class, SWT.WRAP, false);
        l.setText(common.T.T("Anmälningarna kommer också omvandlas från testanmälningar\ntill riktiga anmälningar, men alla ev. inbetalningar och fakturor\ntill testanmälningarna kommer att raderas för säkerhets skull"));
        GUI.setGray(l);

        return cg;
    }

    @Override
    public void init() {
        // The count passed for X fills the number in the text, and the (a|b):X parts are
        // alternatives chosen by that same count.
        this.status.setText(common.T.T("Ni har redan X anmälning(ar):X som anmälts i testläge!\nVill du rensa eller behålla (den|dem):X nu när du öppnar anmälan på riktigt?", this.wizard.getTestRegistrations().size()));
        
        // The payment notice is set only when there are payments; with zero payments the label
        // keeps whatever text it already had.
        if (this.wizard.getTestPayments().size() > 0) {
            // X is the number of test payments and Y is their total, formatted by moneyNice in the
            // current cup's default currency.
            this.paymentStatus.setText(common.T.T("Obs! Ni har X (inbetalning på Y|inbetalningar (totalt Y)):X som registrerats till (en testanmmälan|testanmälningar):X.\nAlla testinbetalningar kommer att tas bort oavsett om\ndu väljer att rensa anmälningarna eller inte.", this.wizard.getTestPayments().size(), common.T.moneyNice(this.wizard.getTestPaymentAmount(), Context.getContext().getCup().getDefaultCurrency().getJavaCurrency())));
        }
    }

    @Override
    public boolean leave() {
        // Returns true only once clear or keep is selected; this page preselects neither of them.
        return new SyncRunnable<Boolean>() {
            @Override
            public Boolean run() {
                return (clearButton.getSelection() || keepButton.getSelection());
            }
        }.start();
    }

    @Override
    public boolean run() {
        // Finishing repeats the leave check.
        return leave();
    }

    @Override
    public boolean isHidden() {
        // The page is shown only outside test mode and when the form has test registrations.
        return this.wizard.isTestMode() || !this.wizard.formHasTestRegistrations();
    }
}
