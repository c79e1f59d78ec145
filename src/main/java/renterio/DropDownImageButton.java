/*
 * Attaches pop-up menus to image buttons, either as a composite that owns one button and one menu
 * or through static helpers usable on any ImageButton. Selecting the button opens the menu just
 * below it and stores the display point in the button's "menuPoint" data, which show reuses to
 * reopen the menu in the same place. addPersistantMenuListener reopens the menu after a check item
 * is toggled, so several checks can be changed in one visit.
 */
package renterio;

import java.lang.reflect.Field;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import renterio.util.GUI;

public class DropDownImageButton extends Composite{
	private Menu dropDownMenu;
	private ImageButton button;
	
	/**
	 * Static and holding its own references, so the static createMenuFor can use it without a
	 * DropDownImageButton.
	 */
	private static class SelectionListenerImpl extends SelectionAdapter{
		private ImageButton button;
		private Menu dropDownMenu;
		public SelectionListenerImpl(ImageButton button, Menu dropDownMenu) {
			this.button=button;
			this.dropDownMenu=dropDownMenu;
		}
		@Override
		public void widgetSelected(SelectionEvent e){
			Rectangle rect = button.getBounds ();
			Point pt = new Point (rect.x, rect.y + rect.height);
			// Bounds are relative to the button's parent, so the point is converted from that
			// parent's coordinates.
			pt = button.getParent().toDisplay (pt);
			dropDownMenu.setLocation(pt.x-3, pt.y+3);
			dropDownMenu.setVisible (true);
			button.setData("menuPoint", pt);
		}
	}
	/**
	 * Creates a pop-up menu on the button's shell and wires the button to open it; the caller
	 * fills and owns the returned menu.
	 */
	public static Menu createMenuFor(ImageButton button){
		Menu dropDownMenu = new Menu(button.getShell(),SWT.POP_UP);
		button.addSelectionListener(new SelectionListenerImpl(button, dropDownMenu));
		return dropDownMenu;
	}
	
	public static void addPersistantMenuListener(final ImageButton button,final Menu menu,final MenuListener menuListener){
		menu.addMenuListener(new MenuListener() {
			@Override
			public void menuShown(MenuEvent e) {
				menuListener.menuShown(e);
				// On every showing, each check item gets a listener that reopens the menu after it
				// is chosen.
				for(MenuItem mi:menu.getItems()){
					if((mi.getStyle()&SWT.CHECK)!=0)
						mi.addSelectionListener(new SelectionAdapter() {
							@Override
							public void widgetSelected(SelectionEvent e) {
								// On Windows the menu is reopened at once; elsewhere the reopening
								// is queued with asyncExec to run after the current event has been
								// handled.
								if(GUI.isWindows())
									show(button, menu);
								else
									Display.getDefault().asyncExec(new Runnable() {
										@Override
										public void run() {
											show(button, menu);
										}
									});
							}
						});
				}
			}
			@Override
			public void menuHidden(MenuEvent e) {
				// reset the menu's stored location so it is placed anew next time
				try {
					Field field=Menu.class.getDeclaredField("hasLocation");
					field.setAccessible(true);
					field.set(menu, false);
				} catch (Exception exception) {exception.printStackTrace();}
				// The wrapped listener is told the menu was hidden even when the reflection step
				// throws.
				menuListener.menuHidden(e);
			}
		});
	}
	
	/**
	 * Uses the point stored by the last button click; when none is stored, it is computed from the
	 * button's lower-left corner, so the menu can be shown before any click.
	 */
	public static void show(ImageButton button,Menu dropDownMenu){
		Rectangle rect = button.getBounds ();
		Point pt=(Point) button.getData("menuPoint");
		if(pt==null){
			pt = new Point (rect.x, rect.y + rect.height);
			pt = button.getParent().toDisplay (pt);
		}
		dropDownMenu.setLocation(pt.x-3, pt.y+3);
		dropDownMenu.setVisible (true);
	}
	
	public DropDownImageButton(Composite parent,int type){
		super(parent,SWT.NONE);
		dropDownMenu = new Menu(getShell(),SWT.POP_UP);
		
		setLayout(new FillLayout());
		button =new ImageButton(this,type);		
		button.addSelectionListener(new SelectionListenerImpl(button, dropDownMenu));
	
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
		// The button shows an image, so the text becomes its tooltip.
		button.setToolTipText(string);
	}
	
	public void addMenuListener(MenuListener listener){
		dropDownMenu.addMenuListener(listener);
	}

	public void clearMenu(){
		for(MenuItem m:dropDownMenu.getItems())
			m.dispose();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		button.setEnabled(enabled);
	}

	public void setImage(String fileName) {
		button.setImage(fileName);
	}
}
