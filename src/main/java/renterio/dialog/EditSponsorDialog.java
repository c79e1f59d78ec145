/*
 * Shows a dialog that edits a sponsor's name, link and image, or removes the sponsor from an
 * entity. OK runs step 0, which saves the fields; the custom button with id 7 runs the removal
 * through SponsoredEntityWrapper. Modify listeners copy each text field into a string field and
 * call validate, which enables OK only while a name is present. The browse button picks the image
 * filename from the sponsor's file folder.
 */
package renterio.dialog;

import common.ProgressListener;
import common.T;
import common.Tuple;
import common.ftp.FileManager;
import common.ftp.FilePath;

import java.io.IOException;
import java.util.List;

import modules.common.iface.Entity;
import modules.common.iface.Sponsor;
import modules.common.impl.SponsoredEntityWrapper;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

import renterio.ColumnGrid;
import renterio.ExpandableGroup;
import renterio.InputGrid;
import renterio.RowGrid;
import renterio.util.GUI;

/**
 * Dialog for editing or removing a sponsor
 */
public class EditSponsorDialog extends ActionTitleAreaDialog {

  private Text nameText;
  private Text urlText;
  private Text imageUrlText;
  /**
   * These start as "" so validate can call equals before any edit.
   */
  private String name = "";
  private String url = "";
  private String imageFilename = "";
  private Canvas imageCanvas;

  private Sponsor sponsor;
  private Entity entity;

  public EditSponsorDialog(Sponsor sponsor, Entity entity) {
    this.sponsor = sponsor;
    this.entity = entity;
  }

  @Override
  protected boolean doPrepare(int step) {
    // Only step 0 (OK) and 7 (the remove button's id) are prepared.
    if (step != 0 && step != 7)
      return false;
    else
      return true;
  }

  @Override
  protected void init() {
    getShell().setText(T.T("Redigera sponsor"));
    setTitle(T.T("Redigera sponsor"));
    setMessage(T.T("Redigera X", sponsor.getName().format("<'name'>")));

    // In SWT, setText fires the modify listeners, so these calls fill `name` and `url` and run
    // validate.
    nameText.setText(sponsor.getName().get("name"));
    urlText.setText(sponsor.getName().get("link"));

    // Runs after the setText calls, so OK stays disabled until the user edits a field, even when
    // validate has just enabled it.
    getButton(IDialogConstants.OK_ID).setEnabled(false);
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    createTopSeparator(parent);

    RowGrid body = new RowGrid(parent, SWT.NONE);
    body.setLayoutData(getBodyGridData());

    ColumnGrid grid = body.createControl(ColumnGrid.class, SWT.NONE, false, 300);

    ExpandableGroup group = grid.createControl(ExpandableGroup.class, SWT.NONE, false);
    group.setText(T.T("Namn på sponsorn"));
    InputGrid ig = group.createBody(InputGrid.class, SWT.NONE);

    nameText = ig.createInputControl(T.T("Namn:"), Text.class, SWT.BORDER);
    nameText.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent event) {
        name = nameText.getText();
        validate();
      }
    });

    group = grid.createControl(ExpandableGroup.class, SWT.NONE, false, 200);
    group.setText(T.T("Bild och länkadress"));
    ig = group.createBody(InputGrid.class, SWT.NONE);
    urlText = ig.createInputControl(T.T("Hemsida:"), Text.class, SWT.BORDER);
    urlText.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent event) {
        url = urlText.getText();
        validate();
      }
    });

    Tuple<Text, Button> tb = ig.createButtonInputControl(T.T("Bild:"), Text.class, SWT.BORDER);
    imageUrlText = tb.getFirst();
    // Disabled, so the image name can only come from the browse button.
    imageUrlText.setEnabled(false);
    tb.getSecond().setText(T.T("Bläddra..."));
    tb.getSecond().addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        try {
          FilePath sponsorPath = new FilePath(sponsor);
          UploadImagesDialog dialog =
              new UploadImagesDialog(getShell(), sponsorPath, SWT.OPEN);
          dialog.open();
          // If nothing was picked, the first file in the sponsor's folder is used, if there is
          // one. An IOException is printed and leaves the image unchanged.
          FilePath path = dialog.getSelection();
          if (path == null) {
            List<FilePath> paths = FileManager.me().getChildren(sponsorPath);
            if (!paths.isEmpty())
              path = paths.get(0);
          }
          if (path != null) {
            imageUrlText.setText(path.getFilename());
            imageFilename = path.getFilename();
          }
        } catch (IOException e1) {
          e1.printStackTrace();
        }
      }
    });

    grid = body.createControl(ColumnGrid.class, SWT.NONE, false, 200);
    grid.removeSpacing();
    grid.removeMargins();

    CLabel l = grid.createControl(CLabel.class, SWT.BORDER | SWT.CENTER, false);
    l.setText(T.T("Bild:"));

    imageCanvas = grid.createControl(Canvas.class, SWT.BORDER, false, 200);

    GUI.highlight(imageCanvas);

    body.layout();
    return body;
  }

  /**
   * The URL is checked first and the name check overrides its message. Example: both empty shows
   * the name error with OK disabled; only the URL empty shows the warning with OK still enabled.
   */
  public void validate() {
    boolean enabled = true;
    String errorMessage = null;

    if (url.equals("")) {
      errorMessage = T.T("Sponsorn borde kanske ha en hemside-adress?");
    }

    if (name.equals("")) {
      errorMessage = T.T("Sponsorn måste ha ett namn!");
      enabled = false;
    }

    getButton(IDialogConstants.OK_ID).setEnabled(enabled);
    setErrorMessage(errorMessage);
  }

  @Override
  protected void runTask(ProgressListener progressListener, int step) {
    // Step 0 saves; the other prepared step, 7, removes the sponsor.
    if (step == 0) {
      sponsor.setName(name);
      sponsor.setLink(url);
      // Only replace the image when a new one was picked
      if (imageFilename != null && !imageFilename.isEmpty())
        sponsor.setImageName(imageFilename);
    } else {
      new SponsoredEntityWrapper(entity).removeSponsor(sponsor);
    }
  }

  @Override
  protected void createButtonsForButtonBar(Composite parent) {
    // Id 7 must match the step that doPrepare accepts; the button is not the default button.
    createButton(parent, 7, T.T("Ta bort"), false);
    createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
    createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
  }
}
