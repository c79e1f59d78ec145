/*
 * A table column with a pop-up menu that opens where its header is clicked; it implements the
 * IDropDownColumn operations by passing text, width, image, dispose and control listeners to the
 * wrapped TableColumn.
 */
package renterio;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.TableColumn;

public class DropDownTableColumn implements IDropDownColumn{
	private TableColumn tableColumn;
	private Menu dropDownMenu;
	
	public DropDownTableColumn(final TableViewer parent,int style){
		tableColumn = new TableColumn(parent.getTable(),style);
		dropDownMenu = new Menu(parent.getControl().getShell(),SWT.POP_UP);
		tableColumn.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				int width=0;
				TableColumn[] columns=parent.getTable().getColumns();
				// getColumnOrder gives column indices in on-screen order, so the sum covers only
				// columns displayed left of this one, even after the user drags columns.
				for(int tci:parent.getTable().getColumnOrder()){
					if(columns[tci].equals(tableColumn))
						break;
					width+=columns[tci].getWidth();
				}
				// Adding the header height puts the menu below the header; with visible columns of
				// width 100 and 60 before this one, e.x 0, e.y 0 and a header 20 high, the menu
				// opens at (160,20) in table coordinates.
				int height=parent.getTable().getHeaderHeight();
				// Writes the computed point to standard output on each click.
				System.out.format("%d:%d", e.x+width,e.y+height);
				
				Point pt = new Point (e.x+width, e.y+height);
				pt = parent.getControl().toDisplay (pt);
				dropDownMenu.setLocation(pt.x, pt.y);
				dropDownMenu.setVisible (true);
			}
		});
	}
	
	@Override
	public void addMenuListener(MenuListener listener){
		dropDownMenu.addMenuListener(listener);
	}
	
	@Override
	public void setText(String string){
		tableColumn.setText(string);
	}

	@Override
	public void setWidth(int width){
		tableColumn.setWidth(width);
	}

	@Override
	public void setImage(Image image){
		tableColumn.setImage(image);
	}

	@Override
	public void dispose(){
		tableColumn.dispose();
	}

	@Override
	public int getWidth() {
		return tableColumn.getWidth();
	}

	public TableColumn getTableColumn() {
		return tableColumn;
	}

	@Override
	public void addControlListener(ControlListener listener) {
		tableColumn.addControlListener(listener);
	}
}
