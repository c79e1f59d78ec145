/*
 * Checks the text of a field on every change and passes on a cleaned number. The value goes to the
 * subclass's update method.
 */
package renterio.wizard.beginscheduling.categories;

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
	
	/**
	 * Example with minvalue 1: an empty field becomes 0 and is raised to 1, giving update("1").
	 * Text that is not a number, or too large for an int, is ignored and update is not called.
	 */
	public void modifyText(ModifyEvent event) {
		String input = text.getText();
		if(input.equals("")) 
			input = "0";
		int number;
		try {
			number = Integer.parseInt(input);
		} catch (NumberFormatException e) {
			return;
		}
		if(number < minvalue)
			number = minvalue;
		update(""+number);
	}
	
	public abstract void update(String value);
	
}
