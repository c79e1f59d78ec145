/*
 * Turns a text field's content into a whole number no lower than a minimum and passes it, as a
 * string, to the subclass's update method.
 */
package renterio.wizard.beginresults.categories;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Text;

abstract class ModifyTextListener implements ModifyListener {
	private Text text;
	private int minvalue;

	public ModifyTextListener(Text text,int minvalue){
		this.text=text;
		this.minvalue=minvalue;
	}

	public void modifyText(ModifyEvent event) {
		String string=text.getText();
		// Empty text counts as 0 and is then raised to minvalue; with minvalue 1, both "" and "-3"
		// become "1". Non-numeric text makes parseInt throw NumberFormatException.
		if(string.equals("")){
			string="0";
		}
		int i=Integer.parseInt(string);
		if(i<minvalue){
			i=minvalue;
		}
		update(i+"");
	}	

	public abstract void update(String value);
}
