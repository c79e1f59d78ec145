/*
 * A hyperlink that opens a pop-up menu below its centre on mouse press; the hyperlink's own
 * activation handler does nothing. Font, foreground, text and enabled state are passed to the
 * link, and getMenu exposes the drop-down menu so callers can fill it directly or through
 * createMenuItem, createSubMenu and createSeparator.
 */
package renterio;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;

import renterio.util.GUI;

public class DropDownHyperlink extends Composite{
	private Menu dropDownMenu;
	private Hyperlink button;
	
	private class SelectionListenerImpl extends HyperlinkAdapter{
		@Override
		public void linkActivated(HyperlinkEvent e) {
		}
		
	}
	
	/**
	 * Opening on mouseDown, not on link activation, shows the menu as soon as the link is pressed.
	 */
	private class MouseListenerImpl extends MouseAdapter{
		@Override
		public void mouseDown(MouseEvent arg0) {
			showMenu();
		}
	}
	
	public DropDownHyperlink(Composite parent,int type){
		super(parent,SWT.NONE);
		dropDownMenu = new Menu(getShell(),SWT.POP_UP);
		
		setLayout(new FillLayout());
		button =new Hyperlink(this,type);
		// With this style bit set, the fill layout is replaced by a one-column grid that centres
		// the link horizontally.
		if((type&0x1000000)==0x1000000){
			setLayout(GUI.removeMargings(new GridLayout(1,true)));
			button.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_CENTER));
		}
		button.setText("");
		button.addHyperlinkListener(new SelectionListenerImpl());
		GUI.makeLinky(button);
		button.setUnderlined(true);
		button.addMouseListener(new MouseListenerImpl());
		
	}

	public void showMenu() {
		Rectangle rect = button.getBounds ();
		// Takes the point at the middle of the link's bottom edge; the menu is then placed 65
		// pixels left of it, so a link centred at display x 300 opens its menu at x 235.
		Point pt = new Point (rect.x + rect.width/2, rect.y + rect.height);
		pt = toDisplay (pt);
		dropDownMenu.setLocation(pt.x - 75 + 10, pt.y);
		dropDownMenu.setVisible (true);
	}
	
	public MenuItem createMenuItem(int type,String name){
		MenuItem item=new MenuItem(dropDownMenu,type);
		item.setText(name);
		return item;
	}
	
	/**
	 * Adds a cascade item to the drop-down menu and returns the new submenu, so items created in
	 * it appear one level deep.
	 */
	public Menu createSubMenu(String name){
		Menu menu=new Menu(dropDownMenu);
		MenuItem item=createMenuItem(SWT.CASCADE, name);
		item.setMenu(menu);
		return menu;
	}
	
	@Override
	public void setFont(Font font) {
		// Only the link takes the font and colour; the composite itself keeps its own.
		button.setFont(font);
	}
	@Override
	public void setForeground(Color color) {
		button.setForeground(color);
	}
	
	public void createSeparator(){
		new MenuItem(dropDownMenu, SWT.SEPARATOR);
	}
	
	public void setText(String string){
		// Redraw is switched off while the text changes and the composite re-lays out, so the new
		// width shows in one paint.
		setRedraw(false);
		button.setText(string);
		layout();
		setRedraw(true);
	}
	
	public void addMenuListener(MenuListener listener){
		dropDownMenu.addMenuListener(listener);
	}

	public void clearMenu(){
		for(MenuItem m:dropDownMenu.getItems())
			m.dispose();
	}

	@Override
	public Menu getMenu() {
		return dropDownMenu;
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		button.setEnabled(enabled);
	}

	public Hyperlink getButton() {
		return button;
	}	
}
