/*
 * Wizard chapter for the edition step. It adds the edition page and summarises the choice as two
 * labels: the cup's name and the edition name the wizard currently holds, which the page keeps in
 * step with its name field.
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

public class BasicEditionChapter extends WizardChapter {

  private CreateBasicEditionWizard wizard;

  public BasicEditionChapter(CreateBasicEditionWizard wizard) {
    this.wizard = wizard;
    appendPages(new BasicEditionPage(wizard));
  }

  @Override
  public Color getButtonColor() {
    return GUI.getSystemTriade()[0];
  }

  @Override
  public String getButtonLabel() {
    return T.T("Utgåva");
  }

  @Override
  public void createSummaryItems(ColumnGrid grid) {
    CLabel label = grid.createControl(CLabel.class, SWT.NONE, false);
    // Requires the wizard to hold a cup when the summary is built.
    label.setText(wizard.getCup().getNameString());

    label = grid.createControl(CLabel.class, SWT.NONE, false);
    label.setText(wizard.getName());
  }

  @Override
  public boolean hasSummary() {
    return true;
  }

}
