/*
 * Wizard chapter for the association step. The constructor adds the single association search
 * page, and the summary reports whichever entry that page stored in the shared wizard, or a fixed
 * no-discount text when none was picked.
 */
package renterio.wizard.newedition.basic;

import common.T;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Color;

import renterio.ColumnGrid;
import renterio.util.GUI;
import renterio.wizard.WizardChapter;
import renterio.wizard.newedition.CreateBasicEditionWizard;

public class BasicAssociationChapter extends WizardChapter {

  private CreateBasicEditionWizard wizard;

  public BasicAssociationChapter(CreateBasicEditionWizard wizard) {
    this.wizard = wizard;
    appendPages(new BasicAssociationPage(wizard));
  }

  @Override
  public Color getButtonColor() {
    return GUI.getSystemTriade()[1];
  }

  @Override
  public String getButtonLabel() {
    return T.T("Förening");
  }

  @Override
  public void createSummaryItems(ColumnGrid grid) {
    CLabel label = grid.createControl(CLabel.class, SWT.NONE, false);
    // The page's selection listener writes into this same wizard object, so the summary shows the
    // last row clicked.
    if (wizard.getAssociation() != null) {
      label.setText(wizard.getAssociation().name);
    } else {
      label.setText("Ingen föreningsrabatt");
    }
  }

  @Override
  public boolean hasSummary() {
    return true;
  }

}
