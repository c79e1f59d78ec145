/*
 * Shows a dialog for editing a registration form's multilingual arrival-information text.
 * createDialogArea wraps the form's stored text in a MemoryTextImpl and shows it in a language
 * text area, so the edits go to that object. runTask writes each language of the edited text back
 * into the form's real text and then marks the form approved. Both methods reach the text through
 * EntityDescriptionWrapper with the ArrivalInformation context.
 */
package renterio.dialog;

import common.ProgressListener;
import common.T;

import modules.common.iface.Language;
import modules.common.iface.Text;
import modules.common.impl.EntityDescriptionWrapper;
import modules.common.impl.MemoryTextImpl;
import modules.regman.iface.RegClubForm;
import modules.regman.iface.Revision;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

import renterio.LangTextArea;
import renterio.RowGrid;

public class EditArrivalInformationTextDialog extends ActionTitleAreaDialog {

  private RegClubForm<?> form;
  private MemoryTextImpl text;

  public EditArrivalInformationTextDialog(RegClubForm<?> regClubForm) {
    // The parent is the active shell of the current display, so the dialog must be built on the UI
    // thread, where Display.getCurrent is not null.
    super(Display.getCurrent().getActiveShell());
    this.form = regClubForm;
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
    getShell().setText(T.T("Anmälan - Ankomstinformation"));
    setTitle(T.T("Instruktioner för ankomstinformation"));
    setMessage(T.T("Denna text kommer att visas för lagen när de ska mata in ankomstinformation"));
  }

  @Override
  protected void runTask(ProgressListener progressListener, int step) {
    EntityDescriptionWrapper edw = new EntityDescriptionWrapper(form);
    Text realText =
        edw.getText(EntityDescriptionWrapper.EntityDescriptionContext.ArrivalInformation);
    // Only the languages present in the edited text are written; other languages in the stored
    // text are left as they were.
    for (Language lang : text.getLanguages()) {
      String t = text.get(lang);
      realText.set(lang, t);
    }
    // The form is marked approved after the text change.
    form.setStatus(Revision.Status.APPROVED);
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    createTopSeparator(parent);

    RowGrid body = new RowGrid(parent, SWT.NONE);
    GridData data = getBodyGridData();
    // Gives the text area a fixed height of 150 pixels.
    data.heightHint = 150;
    body.setLayoutData(data);

    EntityDescriptionWrapper edw = new EntityDescriptionWrapper(form);
    text =
        new MemoryTextImpl(edw
            .getText(EntityDescriptionWrapper.EntityDescriptionContext.ArrivalInformation));

    LangTextArea area = body.createControl(LangTextArea.class, SWT.NONE, true);
    area.setText(text);

    return body;
  }

}
