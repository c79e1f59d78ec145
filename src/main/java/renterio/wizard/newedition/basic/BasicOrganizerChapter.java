/*
 * Organizer chapter. It adds the organizer page and summarises the step as one label holding the
 * name of the organisation the wizard stores.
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

public class BasicOrganizerChapter extends WizardChapter {

  private CreateBasicEditionWizard wizard;

  public BasicOrganizerChapter(CreateBasicEditionWizard wizard) {
    this.wizard = wizard;
    appendPages(new BasicOrganizerPage(wizard));
  }

  @Override
  public Color getButtonColor() {
    return GUI.getSystemTriade()[1];
  }

  @Override
  public String getButtonLabel() {
    return T.T("Organisatör");
  }

  @Override
  public void createSummaryItems(ColumnGrid grid) {
    CLabel label = grid.createControl(CLabel.class, SWT.NONE, false);
    // The wizard must hold an organisation before the summary is drawn; unlike the association
    // chapter, there is no fallback text for null.
    label.setText(wizard.getOrganisation().name);
  }

  @Override
  public boolean hasSummary() {
    return true;
  }

}
