/*
 * Input grid that pairs each created input control with a small "(?)" hyperlink, hidden by
 * default. It records the pair in a map so callers can fetch the link for a control, attach help
 * to it and show it. Horizontal inputs put the control and its link side by side in a margin-free
 * RowGrid. Vertical inputs put the label and the link in a row above the control. Nested grids
 * made through createInputGrid share the same map, so links registered in a child grid can be
 * looked up from the parent.
 */
package renterio.settings;

import common.Tuple;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.widgets.Hyperlink;

import renterio.InputGrid;
import renterio.RowGrid;
import renterio.util.GUI;

public class InputGridWithHelp extends InputGrid {

  /**
   * Keys are the input controls themselves, or a viewer's underlying control, so lookups must use
   * that exact control instance.
   */
  private Map<Control, Hyperlink> helpButtons = new HashMap<Control, Hyperlink>();

  public InputGridWithHelp(Composite parent, int type) {
    super(parent, type);
  }

  @Override
  public <T extends Control> T createInputControl(String label, Class<T> control, int type) {
    // The outer grid's label cell is filled by the base class, while the RowGrid holds the real
    // control followed by its help link.
    RowGrid rg = super.createInputControl(label, RowGrid.class, 0);
    rg.removeMargins();
    rg.setSpacing(0);
    rg.setPack(false);

    //createcontrol!
    T c = rg.createControl(control, type, fillHorizontalSpace(control, type) );

    Hyperlink hb = rg.createControl(Hyperlink.class, 0, false);
    setHelpStyle(hb);
    hb.setVisible(false);

    helpButtons.put(c, hb);
    return c;
  }

  @Override
  public <T extends Control> T createVerticalInputControl(String label, Class<T> control, int type, boolean alignToControl) {
    Hyperlink hb = null;
    // The "NO LABEL" marker suppresses the label row, so such controls get no help link and no map
    // entry.
    if (!"NO LABEL".equals(label)) {
      RowGrid rg = super.createInputControl(alignToControl? "" : "NO LABEL", RowGrid.class, 0);
      rg.removeMargins();
      rg.setSpacing(0);
      rg.setPack(false);

      rg.createControl(CLabel.class, type, false).setText(label);

      hb = rg.createControl(Hyperlink.class, 0, false);
      this.setHelpStyle(hb);
      ((GridData)hb.getLayoutData()).verticalIndent = 2;
      hb.setVisible(false);
    }

    //createcontrol!
    T c = super.createInputControl(alignToControl? "" : "NO LABEL", control, type);
    ((GridData)c.getLayoutData()).verticalIndent = -10;

    if (hb != null) {
      helpButtons.put(c, hb);
    }
    return c;
  }

  //Buttons do not fill the horizontal space
  private boolean fillHorizontalSpace(Class<?> clazz, int type) {
    if (clazz == Button.class) {
      return false;      
    } else {
      return true;
    }
  }

  @Override
  public <T extends Control> Tuple<T, Button> createButtonInputControl(String label, Class<T> control, int type) {
    return super.createButtonInputControl(label, control, type);
  }

  @Override
  public <T extends Viewer> T createInputViewer(String label, Class<T> control, int type) {
    RowGrid rg = super.createInputControl(label, RowGrid.class, 0);
    rg.removeMargins();
    rg.setSpacing(0);
    rg.setPack(false);

    T c = rg.createViewer(control, type, fillHorizontalSpace(control, type));

    Hyperlink hb = rg.createControl(Hyperlink.class, 0, false);
    this.setHelpStyle(hb);
    ((GridData)hb.getLayoutData()).verticalIndent = 2;
    hb.setVisible(false);

    // The map is keyed by the viewer's SWT control, not by the viewer, to match
    // getHelpButtonForControl.
    helpButtons.put(c.getControl(), hb);

    return c;
  }

  @Override
  public <T extends Viewer> Tuple<T, Button> createBInputViewer(String label, Class<T> control, int type) {
    return super.createBInputViewer(label, control, type);
  }

  public Hyperlink getHelpButtonForControl(Control c) {
    return helpButtons.get(c);
  }

  private void setHelpStyle(Hyperlink link) {
    GUI.setSmall(link);
    link.setText("(?)");
    link.setForeground(GUI.SWTColor(new RGB(130, 130, 130)));
    link.setCursor(GUI.getCursor(SWT.CURSOR_HELP));
    ((GridData)link.getLayoutData()).horizontalIndent = 3;
    ((GridData)link.getLayoutData()).verticalIndent = 2;
  }

  @Override
  protected InputGrid createInputGrid() {
    InputGridWithHelp ig = new InputGridWithHelp(this, 0);
    // Shares, not copies, the map so help links created in the child grid are visible to this
    // grid.
    ig.helpButtons = helpButtons;

    return ig;
  }

  public void bindHelp(InputGrid inputGrid) {
    // Adopts the other grid's map from here on; the argument must be an InputGridWithHelp or the
    // cast fails.
    this.helpButtons = ((InputGridWithHelp)inputGrid).helpButtons;
  }

  @Override
  public String getLabel(Control control) {
    // The label is taken from the sibling just before the control. A plain CLabel gives its text
    // directly. A RowGrid is expected to have a CLabel as its first child, as the label row built
    // by createVerticalInputControl does.
    for(int i = 0; i < getChildren().length; i++)
      if(getChildren()[i].equals(control)) {
        Control c = getChildren()[i-1];
        if (c instanceof CLabel)
          return ((CLabel)c).getText();
        if (c instanceof RowGrid)
          return ((CLabel)((RowGrid)c).getChildren()[0]).getText();
      }
    return null;
  }
}
