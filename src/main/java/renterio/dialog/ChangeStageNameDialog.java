/*
 * Dialog that renames a stage. The field's listener keeps the trimmed name and disables button 0
 * while the name is blank. init seeds the field with the stage's current name, which also fires
 * that listener. runTask stores the name on the stage and broadcasts a cache clear for the stage's
 * cup.
 */
package renterio.dialog;

import common.ProgressListener;
import common.T;
import common.cache.CacheKey;
import common.cache.CacheManager;
import common.cache.Taints;

import modules.cup.iface.Stage;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

import renterio.InputGrid;

public class ChangeStageNameDialog extends ActionTitleAreaDialog {
  Stage stage;
  private String name;
  private Text nameField;

  public ChangeStageNameDialog(Stage stage) {
    this.stage = stage;
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    createTopSeparator(parent);

    InputGrid grid = new InputGrid(parent, SWT.NONE);
    grid.setLayoutData(getBodyGridData());

    nameField = grid.createInputControl(T.T("Namn:"), Text.class, SWT.BORDER);
    nameField.addModifyListener(new ModifyListener() {
      @Override
      public void modifyText(ModifyEvent arg0) {
        name = nameField.getText().trim();
        if (name.equals("")) {
          setErrorMessage(T.T("Du måste skriva in ett namn!"));
          getButton(0).setEnabled(false);
        } else {
          setErrorMessage(null);
          getButton(0).setEnabled(true);
        }
      }
    });

    getShell().setText(T.T("Byt namn"));
    setTitle(T.T("Byt namn på stadiet"));
    setMessage(T.T("Byt namn på det valda stadiet"));

    return null;
  }

  @Override
  protected boolean doPrepare(int index) {
    if (index == 0)
      return true;
    return false;
  }

  @Override
  protected void init() {
    // setText triggers the modify listener, so name already holds the current name before any
    // edit.
    nameField.setText(stage.getName().get("name"));
  }

  @Override
  protected void runTask(ProgressListener pl, int index) {
    stage.setName(name);
    // The clear is keyed by the cup id and the persistant taint, so cached data for that cup is
    // dropped after the rename.
    CacheManager.me().broadcastClear(new CacheKey(stage.getCup().getId(), Taints.persistant));
  }
}
