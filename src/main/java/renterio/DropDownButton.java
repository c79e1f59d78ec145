/*
 * A push button inside a FillLayout composite that, when selected, opens its pop-up menu just
 * below the button's lower-left corner; callers fill the menu with createMenuItem and
 * createSeparator and can empty it with clearMenu.
 */
package renterio;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class DropDownButton extends Composite{
	protected Menu dropDownMenu;
	private Button button;
	
	private class SelectionListenerImpl extends SelectionAdapter{
		@Override
		public void widgetSelected(SelectionEvent e){
			// The button's bounds are relative to this composite, so toDisplay is called on the
			// composite; a button at (0,0) that is 24 high opens the menu 24 pixels below the
			// composite's display origin.
			Rectangle rect = button.getBounds ();
			Point pt = new Point (rect.x, rect.y + rect.height);
			pt = toDisplay (pt);
			dropDownMenu.setLocation(pt.x, pt.y);
			dropDownMenu.setVisible (true);
		}
	}
	
	public DropDownButton(Composite parent,int type){
		super(parent,SWT.NONE);
		dropDownMenu = new Menu(getShell(),SWT.POP_UP);
		
		setLayout(new FillLayout());
		button =new Button(this,type);		
		button.addSelectionListener(new SelectionListenerImpl());
	
	}
	
	public MenuItem createMenuItem(int type,String name){
		MenuItem item=new MenuItem(dropDownMenu,type);
		item.setText(name);
		return item;
	}
	
	public void createSeparator(){
		new MenuItem(dropDownMenu, SWT.SEPARATOR);
	}
	
	public void setText(String string){
		button.setText(string);
	}
	
	public void addMenuListener(MenuListener listener){
		dropDownMenu.addMenuListener(listener);
	}

	public void clearMenu(){
		// Disposing each item empties the menu but keeps it, so it can be refilled.
		for(MenuItem m:dropDownMenu.getItems())
			m.dispose();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		button.setEnabled(enabled);
	}

	public void setImage(Image image) {
		button.setImage(image);
	}
}
