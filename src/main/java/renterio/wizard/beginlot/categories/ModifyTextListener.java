/*
 * Turns each edit of a text field into a whole-number string and passes it to the subclass's
 * update. Empty text counts as 0, and values below minvalue are raised to minvalue.
 */
package renterio.wizard.beginlot.categories;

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
		if(string.equals(""))
			string = "0";
		int i = Integer.parseInt(string);
		// Example: with minvalue 1, empty text becomes "0", parses to 0, is raised to 1, and
		// update receives "1".
		if(i < minvalue)
			i = minvalue;
		update(""+i);
	}
	
	public abstract void update(String value);
	
	
}
