/*
 * Edition page with two radio buttons, one for a brand-new edition and one for reusing the latest
 * edition, plus a name field. Each control writes back into the shared wizard's use-last-edition
 * flag and name. The name field's modify listener copies every text change into wizard.setName,
 * including text set by the radio handlers. createControl must run before init, which fills the
 * field from the wizard.
 */
package renterio.wizard.newedition.basic;

import common.T;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

import renterio.ColumnGrid;
import renterio.Group;
import renterio.InputGrid;
import renterio.wizard.WizardPage;
import renterio.wizard.newedition.CreateBasicEditionWizard;

public class BasicEditionPage extends WizardPage {

  private CreateBasicEditionWizard wizard;

  private Button newEdition;

  private Button oldEdition;

  private Text name;

  public BasicEditionPage(CreateBasicEditionWizard wizard) {
    this.wizard = wizard;
  }

  @Override
  public void init() {
    // name is created in createControl, so calling init before it would reach a null field.
    name.setText(wizard.getName());
  }

  @Override
  public boolean leave() {
    return run();
  }

  @Override
  public boolean run() {
    return true;
  }

  @Override
  public String getTipText() {
    return T.T("");
  }

  @Override
  public String getLabel() {
    return T.T("Skapa en ny utgåva");
  }

  @Override
  public Control createControl(Group g) {
    ColumnGrid cg = g.createBody(ColumnGrid.class, SWT.NONE);

    ColumnGrid radioColumn = cg.createControl(ColumnGrid.class, SWT.NONE, false);
    newEdition = radioColumn.createControl(Button.class, SWT.RADIO, false);
    newEdition.setText(T.T("Skapa en helt ny utgåva"));
    newEdition.setSelection(true);
    newEdition.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // SWT radio buttons report both selecting and deselecting, so the flag is taken from the
        // current state instead of assuming this button was just chosen.
        wizard.setUseLastEdition(!newEdition.getSelection());
        // Clearing the name and then reading it back lets the wizard decide what the field shows.
        // setText then fires the modify listener, which passes that text back to setName.
        wizard.setName(null);
        name.setText(wizard.getName());
      }
    });

    oldEdition = radioColumn.createControl(Button.class, SWT.RADIO, false);
    oldEdition
        .setText(T.T("Använd den senaste utgåvan (X)", wizard.getLatestEdition().getNameString()));
    oldEdition.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        if (oldEdition.getSelection()) {
          name.setText(wizard.getLatestEdition().getNameString());
          wizard.setName(wizard.getLatestEdition().getNameString());
        }
        wizard.setUseLastEdition(oldEdition.getSelection());
      }
    });

    InputGrid ig = cg.createControl(InputGrid.class, SWT.NONE, false);
    name = ig.createInputControl(T.T("Namn på utgåvan"), Text.class, SWT.BORDER);
    name.addModifyListener(new ModifyListener() {
      @Override
      public void modifyText(ModifyEvent e) {
        wizard.setName(name.getText());
      }
    });
    return cg;
  }

  @Override
  public boolean isHidden() {
    return false;
  }

}
