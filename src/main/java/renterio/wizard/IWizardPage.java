/*
 * Defines one wizard page: build its control, initialise it, approve leaving, run, and report
 * whether navigation should skip it.
 */
package renterio.wizard;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public interface IWizardPage {

  /* Abstract methods */
  
  public Control createPage(Composite parent);
  public void init();
  public boolean leave();
  public boolean run();
  
  public boolean isHidden();
}
