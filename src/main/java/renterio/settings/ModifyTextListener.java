/*
 * Text modify listener that turns the field's content into an integer of at least minvalue and
 * passes it on. Empty text counts as 0, and non-numeric text produces no call. Example: with
 * minvalue 1, clearing the field calls update("1").
 */
package renterio.settings;

import common.Util;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Text;

abstract class ModifyTextListener implements ModifyListener {

  private Text text;
  private int minvalue;

  public ModifyTextListener(Text text, int minvalue) {
    this.text = text;
    this.minvalue = minvalue;
  }

  @Override
  public void modifyText(ModifyEvent event) {
    String string = text.getText();
    if (string.equals("")) {
      string = "0";
    }
    Integer i = Util.toInteger(string);
    if (i == null) {
      return;
    }
    if (i < minvalue) {
      i = minvalue;
    }

    // Only the subclass's update sees the clamped value; the text widget itself keeps what the
    // user typed.
    update("" + i);
  }

  public abstract void update(String string);

}
