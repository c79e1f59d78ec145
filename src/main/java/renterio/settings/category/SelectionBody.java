/*
 * SelectionBody shows the items of one base name: a top row with the name and a "Tillbaka..." link
 * back to cc.mb, a ChoiceGrid, and a bottom row whose "Annat klassnamn..." link opens cc.ab with
 * the current items. Its labels are created inside addMouseTrackListener, so that call must come
 * before setCategoryControl and setGrid, which use back and name; a second call would add a second
 * set of labels. setGrid stores the items and bases, and setVisible reuses them to refresh the
 * grid each time the body is shown.
 */
package renterio.settings.category;

import common.T;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

import renterio.ColumnGrid;
import renterio.RowGrid;
import renterio.util.GUI;

public class SelectionBody extends ColumnGrid {
	/**
	 * These colors are handed to GUI.disposer together with this composite in the constructor.
	 */
	private Color white = GUI.SWTColor(SWT.COLOR_WHITE);
	private Color fg = GUI.SWTColor(SWT.COLOR_TITLE_BACKGROUND), gray = GUI.SWTColor(SWT.COLOR_DARK_GRAY);
	private RowGrid menu;
	private RowGrid menu2;
	private MouseTrackListener mtl;
	private CLabel name;
	private ChoiceGrid grid;
	private CategoryControl cc;
	private List<Item> items;
	private String longBase;
	private String shortBase;
	private CLabel back;
	
	public SelectionBody(Composite parent, int type) {
		super(parent, type);
		
		removeMargins();
		removeSpacing();
		
		GUI.disposer(this, white, fg, gray);
		
		menu = createControl(RowGrid.class, SWT.NONE, false);
		menu.setBackground(white);
		
		grid = createControl(ChoiceGrid.class, SWT.NONE, true);
		
		menu2 = createControl(RowGrid.class, SWT.NONE, false);
		menu2.setBackground(white);
		menu2.removeMargins();
		menu2.removeSpacing();
	
		setBackground(white);
	}
	
	@Override
	public void addMouseTrackListener(MouseTrackListener listener) {
		super.addMouseTrackListener(listener);
		mtl = listener;
		menu.addMouseTrackListener(mtl);
		menu2.addMouseTrackListener(mtl);
		
		// The name label starts with a placeholder text; setGrid replaces it with the long base.
		name = menu.createControl(CLabel.class, SWT.NONE, true);
		name.setForeground(gray);
		name.setBackground(white);
		name.setText(T.T("Namn"));
		name.addMouseTrackListener(mtl);

		grid.addMouseTrackListener(mtl);
		
		back = menu.createControl(CLabel.class, SWT.NONE, false);
		back.setBackground(white);
		back.setForeground(gray);
		back.setText(T.T("Tillbaka..."));
		back.addMouseTrackListener(mtl);
		back.addMouseTrackListener(new HooverAdapter(fg, gray));
		back.setCursor(Display.getCurrent().getSystemCursor(SWT.CURSOR_HAND));
		back.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				cc.stack.topControl = cc.mb;
				cc.body.layout();
			}			
		});
		
		// Hidden filler placed before the "Annat klassnamn..." label in the bottom row.
		menu2.createControl(CLabel.class, SWT.NONE, true).setVisible(false);
		
		CLabel label = menu2.createControl(CLabel.class, SWT.NONE, false);
		label.setBackground(white);
		label.setForeground(gray);
		label.setText(T.T("Annat klassnamn..."));
		label.addMouseTrackListener(mtl);
		label.addMouseTrackListener(new HooverAdapter(fg, gray));
		label.setCursor(Display.getCurrent().getSystemCursor(SWT.CURSOR_HAND));
		label.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				cc.stack.topControl = cc.ab;
				cc.body.layout();
				// cc.sb is passed in both source positions, together with the stored items and
				// bases from the last setGrid.
				cc.ab.setSource(cc.sb, cc.sb, items, longBase, shortBase);
			}
		});
	}
	
	/**
	 * Hides both menu rows when hover is off, leaving only the grid in view.
	 */
	public void setHoover(boolean hoover) {
		grid.setHoover(hoover);
		menu.setVisible(hoover);
		menu2.setVisible(hoover);
	}
	
	/**
	 * When allowBack is set, back is always shown. Otherwise back is hidden as soon as any item is
	 * selected. For example, items [a unselected, b selected] hide it, and an empty list keeps it
	 * visible.
	 */
	public void setGrid(String longBase, String shortBase, List<Item> items) {
		if(cc.allowBack) {
			back.setVisible(true);
		} else {
			back.setVisible(true);
			for(Item i : items) {
				if(i.isSelected()) back.setVisible(false);
			}
		}
		
		name.setText(longBase);
		grid.showGrid(items);
		
		// Stored for setVisible and for the "Annat klassnamn..." link.
		this.items = items;
		this.longBase = longBase;
		this.shortBase = shortBase;
		layout();
	}
	
	@Override
	public void setVisible(boolean visible) {
		if(items != null && visible) {
			// An empty long base, as MainBody passes for "Annat...", is replaced by the first
			// item's bases. For "Girls 14" with age 14, the new base is "Girls". This branch needs
			// at least one item in the list.
			if(longBase.equals("")) {
				setGrid(items.get(0).getLongBase(), items.get(0).getShortBase(), items);
			} else {
				grid.showGrid(items);
			}
			
			layout();
		}
		
		super.setVisible(visible);
	}

	/**
	 * Overrides whatever back visibility setGrid chose earlier, using only cc.allowBack.
	 */
	public void setCategoryControl(CategoryControl cc) {
		this.cc = cc;
		grid.showMenu(cc.showMenu);
		grid.setSelectionListener(cc.listener);
		
		if(cc.allowBack) {
			back.setVisible(true);
		} else {
			back.setVisible(false);
		}
	}
}
