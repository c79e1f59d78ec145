/*
 * Pairs a tree column with a pop-up menu that opens under the column header when the header is
 * clicked. The constructor creates both widgets on the viewer's tree and shell and wires the click
 * handler. The other methods forward to the column, except addMenuListener, which attaches to the
 * menu so callers can react as it shows or hides.
 */
package renterio;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.TreeColumn;

public class DropDownTreeColumn implements IDropDownColumn {
	private TreeColumn tableColumn;
	private Menu dropDownMenu;
	
	public DropDownTreeColumn(final TreeViewer parent, int style) {
		tableColumn = new TreeColumn(parent.getTree(), style);
		this.dropDownMenu = new Menu(parent.getControl().getShell(), SWT.POP_UP);
		
		this.tableColumn.addSelectionListener(new SelectionAdapter() {
			@Override public void widgetSelected(SelectionEvent e) {
				int width = 0;
				// Sum the widths of the columns left of this one to place the menu under it
				for (TreeColumn tc : parent.getTree().getColumns()) {					
					if(tc.equals(tableColumn)) break;
					width += tc.getWidth();
				}
				// The summed widths move the event's x under this column. For example, preceding
				// widths 120 and 80 with e.x 0 give x 200. toDisplay then turns that tree-relative
				// point into the screen coordinates Menu.setLocation expects.
				Point pt = new Point(e.x + width, e.y);
				pt = parent.getControl().toDisplay(pt);
				dropDownMenu.setLocation(pt.x, pt.y);
				dropDownMenu.setVisible(true);
			}
		});
	}
	
	@Override public void addMenuListener(MenuListener listener) {
		dropDownMenu.addMenuListener(listener);
	}
	
	@Override public void setText(String text) {
		this.tableColumn.setText(text);
	}
	
	@Override public void setWidth(int width) {
		this.tableColumn.setWidth(width);
	}
	
	@Override public void setImage(Image image) {
		this.tableColumn.setImage(image);
	}
	
	@Override public void dispose() {
		this.tableColumn.dispose();
	}
	
	@Override public int getWidth() { 
		return this.tableColumn.getWidth(); 
	}
	
	@Override public void addControlListener(ControlListener listener) {
		this.tableColumn.addControlListener(listener);		
	}
	
	public TreeColumn getTreeColumn() {
		return this.tableColumn;
	}
}
