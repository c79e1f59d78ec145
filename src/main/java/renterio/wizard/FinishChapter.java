/*
 * Builds the closing chapter of a wizard. Its single page shows a large title, then a summary
 * block from every chapter of the owning wizard that reports one. The chapter button uses the
 * colour passed in and has the same title as its label.
 */
package renterio.wizard;

import common.T;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import renterio.ColumnGrid;
import renterio.util.GUI;

public class FinishChapter extends WizardChapter {

  IWizard wizard;
  
  private class FinishPage implements IWizardPage {

    @Override
    public Control createPage(Composite parent) {
      ColumnGrid grid = new ColumnGrid(parent, 0);
      grid.setHorizontalMargin(150);
      
      CLabel label = grid.createControl(CLabel.class, SWT.CENTER, false);
      GUI.setLarge(label);
      label.setText(T.T("Slutf\u00f6r"));
      
      // This chapter is in the list too, but it inherits hasSummary() returning false, so only
      // other chapters add blocks.
      for (IWizardChapter chapter : wizard.getChapters()) {
        if (chapter.hasSummary())
          chapter.createSummary(grid);
      }
      return grid;
    }

    @Override
    public void init() { }

    @Override
    public boolean leave() {
      return true;
    }

    @Override
    public boolean run() {
      return true;
    }

    @Override
    public boolean isHidden() {
      return false;
    }
  }
  
  private Color color;
  
  public FinishChapter(IWizard wizard, Color color) {
    this.color = color;
    this.wizard = wizard;
    appendPages(new FinishPage());
  }
  
  public IWizard getWizard() {
    return wizard;
  }
  
  @Override
  public Color getButtonColor() {
    return color;
  }
  
  @Override
  public String getButtonLabel() {
    return T.T("Slutf\u00f6r");
  }
}
