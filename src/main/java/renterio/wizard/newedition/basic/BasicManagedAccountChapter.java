/*
 * Payment-account chapter. Its summary shows the account picked on the page, or, when none was
 * picked, the payment settings already stored for the wizard's organizer in the chosen mode.
 */
package renterio.wizard.newedition.basic;

import common.T;
import common.stripe.StripeManager;
import common.stripe.StripeMode;

import modules.cup.iface.Organizer;
import modules.regman.iface.economy.OrganizerStripeSettings;
import modules.regman.impl.economy.OrganizerStripeSettingsImpl;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Color;

import renterio.ColumnGrid;
import renterio.util.GUI;
import renterio.wizard.WizardChapter;
import renterio.wizard.newedition.CreateBasicEditionWizard;

public class BasicManagedAccountChapter extends WizardChapter {

  private CreateBasicEditionWizard wizard;

  public BasicManagedAccountChapter(CreateBasicEditionWizard wizard) {
    this.wizard = wizard;
    appendPages(new BasicManagedAccountPage(wizard));
  }

  @Override
  public Color getButtonColor() {
    return GUI.getSystemTriade()[1];
  }

  @Override
  public String getButtonLabel() {
    return T.T("Stripe");
  }

  @Override
  public void createSummaryItems(ColumnGrid grid) {
    // The mode is fixed to live here, and this one value drives both the settings lookup and the
    // test suffix.
    StripeMode stripeMode = StripeMode.live;
    // A picked account takes priority. The stored settings are looked up only when the page left
    // the account empty, for example after the create-new box was ticked.
    if (wizard.getManagedAccount() != null) {
      CLabel label = grid.createControl(CLabel.class, SWT.NONE, false);
      label.setText(
          wizard.getManagedAccount().name + (stripeMode == StripeMode.test ? " [TEST]" : ""));
    } else {
      Organizer organizer = wizard.getOrganizer();
      // With no organizer, or no saved settings for it, no label is added and the summary stays
      // blank.
      if (organizer != null) {
        OrganizerStripeSettings oss = OrganizerStripeSettingsImpl.byOrganizer(organizer,
            stripeMode);
        if (oss != null) {
          CLabel label = grid.createControl(CLabel.class, SWT.NONE, false);
          label.setText(
              oss.getManagedAccountId() + (stripeMode == StripeMode.test ? " [TEST]" : ""));

          label = grid.createControl(CLabel.class, SWT.NONE, false);
          label.setText("OWNER:" + oss.getStripeOwner());

          label = grid.createControl(CLabel.class, SWT.NONE, false);
          // The balance is requested in the cup's default currency, so the figure is the available
          // amount in that currency for the stored account id.
          label.setText("AMOUNT:" + StripeManager.me().getBalance(oss.getManagedAccountId())
              .availableAmount(wizard.getCup().getDefaultCurrency()));
        }
      }
    }
  }

  @Override
  public boolean hasSummary() {
    return true;
  }

}
