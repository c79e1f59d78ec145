/*
 * Shows a dialog that edits a local referee form's contract text and whether the contract part is
 * included in the form. init loads the contract text into the area and reads the form's parts to
 * set the checkbox and the area's enabled state. Toggling the checkbox updates `includeContract`
 * and enables or disables the area. runTask inserts the contract part or removes it from the
 * form's parts list, then marks the form approved.
 */
package renterio.dialog;

import common.ProgressListener;
import common.T;

import java.util.List;

import modules.common.impl.EntityDescriptionWrapper;
import modules.regman.iface.LocalRefereeForm;
import modules.regman.iface.Revision;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

import renterio.ColumnGrid;
import renterio.LangTextArea;

public class EditRefereeContractDialog extends ActionTitleAreaDialog {

  private LangTextArea area;
  private LocalRefereeForm form;
  private boolean includeContract;
  private Button includeContractButton;

  public EditRefereeContractDialog(LocalRefereeForm form) {
    // Uses the current display's active shell, so construction must happen on the UI thread.
    super(Display.getCurrent().getActiveShell());
    this.form = form;
  }

  @Override
  protected boolean doPrepare(int step) {
    if (step == 0)
      return true;
    else
      return false;
  }

  @Override
  protected void init() {
    EntityDescriptionWrapper edw = new EntityDescriptionWrapper(form);
    area.setText(edw
        .getText(EntityDescriptionWrapper.EntityDescriptionContext.RefereeFormContract));

    // The starting state comes from whether the form's parts already contain the contract part.
    includeContract =
        form.getFormParts().contains(LocalRefereeForm.RefereeFormParts.RefereeContractPart);
    area.setEnabled(includeContract);
    includeContractButton.setSelection(includeContract);

    getShell().setText(T.T("Domare - Avtalstext"));
    setTitle(T.T("Ange avtalstext"));
    setMessage(T.T("Skriv en text som domarna måste acceptera innan de kan anmäla sig."));
  }

  @Override
  protected void runTask(ProgressListener progressListener, int step) {
    if (includeContract) {
      // This changes the list returned by getFormParts in place.
      List<Enum> parts = form.getFormParts();
      if (!parts.contains(LocalRefereeForm.RefereeFormParts.RefereeContractPart))
        parts.add(1, LocalRefereeForm.RefereeFormParts.RefereeContractPart);
    } else {
      // Does nothing when the part is absent.
      form.getFormParts().remove(LocalRefereeForm.RefereeFormParts.RefereeContractPart);
    }
    form.setStatus(Revision.Status.APPROVED);
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    createTopSeparator(parent);

    ColumnGrid body = new ColumnGrid(parent, SWT.NONE);
    body.setLayoutData(getBodyGridData());

    ColumnGrid cg = body.createControl(ColumnGrid.class, SWT.NONE, true);
    cg.setMargin(12);
    includeContractButton = cg.createControl(Button.class, SWT.CHECK, false);
    includeContractButton.setText(T.T("Domare måste acceptera avtal innan de kan anmäla sig"));
    includeContractButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // The area is enabled only while the checkbox is ticked, the same state init sets up.
        if (includeContractButton.getSelection())
          area.setEnabled(true);
        else
          area.setEnabled(false);
        includeContract = includeContractButton.getSelection();
      }
    });

    area = body.createControl(LangTextArea.class, SWT.NONE, true, 250);
    return body;
  }

}
