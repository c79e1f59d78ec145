/*
 * MainBody builds a three-row column: a menu row with one clickable label per map key plus an
 * "Annat..." label, a ChoiceGrid, and a bottom row holding a hidden filler label. Hovering a key
 * label previews that key's items in the grid, and leaving it clears the grid. Clicking a key
 * hands its base name and items to cc.sb and raises it in cc.stack. "Annat..." raises cc.ab with a
 * new empty list instead. show attaches the stored mtl to every label, and the click handlers read
 * cc, so addMouseTrackListener and setCategoryControl are expected to run before show and before
 * any click.
 */
package renterio.settings.category;

import common.T;
import common.Tuple;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

import renterio.ColumnGrid;
import renterio.RowGrid;
import renterio.util.GUI;

public class MainBody extends ColumnGrid {
	private RowGrid menu;
	private ChoiceGrid grid;
	private MouseTrackListener mtl;
	private Color white, fg, gray;
	private CategoryControl cc;
	private RowGrid menu2;
	
	/**
	 * Replaced on each click, either with the clicked key's own list (the same list object, not a
	 * copy) or with the new empty list from "Annat...".
	 */
	public List<Item> selection = new ArrayList<Item>();
	
	public MainBody(Composite parent, int style) {
		super(parent, style);
		
		white = GUI.SWTColor(SWT.COLOR_WHITE);
		fg = GUI.SWTColor(SWT.COLOR_TITLE_BACKGROUND);
		gray = GUI.SWTColor(SWT.COLOR_GRAY);
		
		removeMargins();
		removeSpacing();
		
		GUI.disposer(this, white, fg, gray);
		
		setBackground(white);
		
		menu = createControl(RowGrid.class, SWT.NONE, false);
		menu.setBackground(white);
		
		grid = createControl(ChoiceGrid.class, SWT.NONE, true);
		
		menu2 = createControl(RowGrid.class, SWT.NONE, false);
		menu2.setBackground(white);
		menu2.removeMargins();
		menu2.removeSpacing();
		// This hidden label is the only child of menu2, so the bottom row takes up layout space
		// but shows nothing.
		CLabel dummy = menu2.createControl(CLabel.class, 0, true);
		dummy.setVisible(false);
	}
	
	public void show(final Map<String, Tuple<String, List<Item>>> initialItems) {
		// Disposes the labels from an earlier show, so calling show again rebuilds the menu
		// instead of adding more labels.
		for(Control c : menu.getChildren()) c.dispose();
		
		grid.showGrid(new ArrayList<Item>());
		
		// Each key adds a clickable label and then a "|" separator label. The "Annat..." label
		// after the loop closes the row.
		for(final String s : initialItems.keySet()) { 
			CLabel label = menu.createControl(CLabel.class, SWT.NONE, true);
			label.addMouseTrackListener(mtl);
			label.addMouseTrackListener(new HooverAdapter(fg, gray));
			label.setText(s);
			label.setBackground(white);
			label.setForeground(gray);
			label.setCursor(Display.getCurrent().getSystemCursor(SWT.CURSOR_HAND));
			
			label.addMouseTrackListener(new MouseTrackAdapter() {
				@Override
				public void mouseEnter(MouseEvent arg0) {
					grid.showGrid(initialItems.get(s).getSecond());
					grid.setHoover(true);
				}
				
				@Override
				public void mouseExit(MouseEvent arg0) {
					grid.showGrid(new ArrayList<Item>());
				}
			});
			
			label.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseUp(MouseEvent e) {
					// The key is passed as the long base and the tuple's first element as the
					// short base; SelectionBody shows the long base in its name label.
					cc.sb.setGrid(s, initialItems.get(s).getFirst(), initialItems.get(s).getSecond());
					selection = initialItems.get(s).getSecond();
					
					// With exactly one item and cc.allowBack set, the item is selected immediately
					// and the selection listener is fired with a null event, so the user does not
					// have to pick it in cc.sb.
					if(selection.size() == 1 && cc.allowBack) {
						selection.get(0).setSelected(true);
						cc.listener.widgetSelected(null);
					}
					
					cc.stack.topControl = cc.sb;
					cc.body.layout();
				}
			});
			
			CLabel tmp = menu.createControl(CLabel.class, SWT.NONE, false);
			tmp.addMouseTrackListener(mtl);
			tmp.setText("|");
			tmp.setBackground(white);
			tmp.setForeground(gray);
		}
		
		CLabel label = menu.createControl(CLabel.class, SWT.NONE, true);
		label.addMouseTrackListener(new HooverAdapter(fg, gray));
		label.addMouseTrackListener(mtl);
		label.setText(T.T("Annat..."));
		label.setBackground(white);
		label.setForeground(gray);
		label.setCursor(Display.getCurrent().getSystemCursor(SWT.CURSOR_HAND));
		label.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				cc.stack.topControl = cc.ab;
				cc.body.layout();
				
				// One new list is shared by selection, cc.sb and cc.ab, so items that cc.ab adds
				// to it are seen by the other two.
				List<Item> items = new ArrayList<Item>();
				selection = items;
				cc.sb.setGrid("", "", items);
				// The empty bases make SelectionBody.setVisible take its bases from the first item
				// once the list has entries.
				cc.ab.setSource(cc.sb, cc.mb, items, "", "");
			}			
		});
	}
	
	@Override
	public void addMouseTrackListener(MouseTrackListener listener) {
		super.addMouseTrackListener(listener);
		mtl = listener;
		menu.addMouseTrackListener(mtl);
		grid.addMouseTrackListener(mtl);
		menu2.addMouseTrackListener(mtl);
	}

	/**
	 * Must run before any label is clicked, because the click handlers read cc.sb, cc.ab, cc.stack
	 * and cc.listener.
	 */
	public void setCategoryControl(CategoryControl cc) {
		this.cc = cc;
		grid.setSelectionListener(cc.listener);
	}
}
