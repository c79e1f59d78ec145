/*
 * Shows a yellow group titled "Tips!" around a wrapping label whose text always ends with a
 * newline and a space.
 */
package renterio.wizard;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import renterio.Group;
import renterio.util.GUI;

public class TipControl extends Group {
  private Label label;
  private Color yellow;
  
  public TipControl(Composite parent, int type) { 
    super(parent, type);
    super.setText(common.T.T("Tips!"));
    label = createBody(Label.class, SWT.WRAP);
    label.setText("\n ");

    yellow = GUI.SWTColor(GUI.RGB_YELLOW);
    
    setBackground(yellow);
    GUI.disposer(this, yellow);
  }
  
  @Override
  public void setText(String text) {
    if (text == null)
      text = "\n ";
    
    // Null becomes the bare suffix, "Save" gets the suffix appended, and text already ending in it
    // is kept as it is.
    if (!text.endsWith("\n "))
      text += "\n ";
    
    label.setText(text);
  }
  
  public void setTitle(String title) {
    // setText is overridden to fill the body, so the group title has to go through super.
    super.setText(title);
  }
}
