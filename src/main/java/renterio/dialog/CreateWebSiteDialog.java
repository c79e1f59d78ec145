/*
 * Shows a dialog that collects a site code and an optional domain, then creates a web site for the
 * given cup on behalf of the current context user. The code field gets a VerifyRegexListener with
 * the pattern of lowercase letters, digits and hyphens. Its modify listener keeps OK disabled and
 * shows an error while the trimmed code is empty. createButtonBar disables OK up front, because
 * nothing has been typed when the dialog opens. runTask passes the stored trimmed values.
 */
package renterio.dialog;

import common.ProgressListener;
import common.T;
import common.context.Context;

import modules.cup.iface.Cup;
import modules.web.website.impl.WebSiteImpl;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

import renterio.InputGrid;
import renterio.verifiers.VerifyRegexListener;

/**
 * Dialog for creating new web sites of a cup
 */
public class CreateWebSiteDialog extends ActionTitleAreaDialog {

  /**
   * Trimmed code; it stays null until the field is first edited, and OK can only be enabled
   * through that edit.
   */
  private String code;
  private Text codeField;
  private String domain;
  private Text domainField;
  private Cup cup;

  public CreateWebSiteDialog(Cup cup) {
    this.cup = cup;
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    createTopSeparator(parent);

    InputGrid grid = new InputGrid(parent, SWT.NONE);
    grid.setLayoutData(getBodyGridData());

    // The label is formatted with the current environment's website domain in place of X.
    codeField = grid.createInputControl(T
        .T("Kod (kod.X):", Cup.Environment.getCurrent().websiteDomain()), Text.class, SWT.BORDER);
    codeField.addVerifyListener(new VerifyRegexListener("[a-z0-9\\-]*"));
    codeField.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent event) {
        code = codeField.getText().trim();
        // The text is trimmed first, so input of spaces alone counts as empty and keeps OK
        // disabled.
        if (code.equals("")) {
          setErrorMessage(T.T("Du måste skriva in ett hostname!"));
          getButton(IDialogConstants.OK_ID).setEnabled(false);
        } else {
          setErrorMessage(null);
          getButton(IDialogConstants.OK_ID).setEnabled(true);
        }
      }
    });

    domainField = grid.createInputControl(T.T("Domän (valfri):"), Text.class, SWT.BORDER);
    domainField.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent event) {
        domain = domainField.getText().trim();
      }
    });

    // Titles are set here because init does nothing in this dialog.
    getShell().setText(T.T("Skapa website"));
    setTitle(T.T("Skapa website"));
    setMessage(T.T(
        "Ange kod och domänen för sidan. Sen kan man komma åt sidan via [kod].X",
        Cup.Environment.getCurrent().websiteDomain()));

    return null;
  }

  @Override
  protected Control createButtonBar(Composite parent) {
    Control buttonBar = super.createButtonBar(parent);
    // OK stays disabled until a code has been entered.
    getButton(IDialogConstants.OK_ID).setEnabled(false);
    return buttonBar;
  }

  @Override
  protected boolean doPrepare(int step) {
    // Step 0 is the only prepared action.
    if (step == 0)
      return true;
    else
      return false;
  }

  @Override
  protected void init() {
  }

  @Override
  protected void runTask(ProgressListener progressListener, int step) {
    // `domain` is null if the domain field was never edited.
    WebSiteImpl.createWebSite(cup, domain, code, Context.getContext().getUser());
  }

}
