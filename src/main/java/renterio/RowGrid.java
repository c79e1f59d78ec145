/*
 * Lays out controls in a single row by keeping one GridLayout whose column count grows by one for
 * every control or viewer added. Each create method first increments numColumns and reapplies the
 * layout. It then builds the widget reflectively through create, with this composite as parent,
 * and attaches GridData. When setPack(true) was called, the width-hint and viewer variants also
 * pack the composite. Every setter changes the same layout object, so changes show on the next
 * layout pass.
 */
package renterio;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.widgets.Hyperlink;

/**
 * This widget is a simplified grid, restricted to one row. Call createControl to 
 * add controls. Each added control gets a new column, so the grid grows from left to right.
 * @see #createControl(Class, int, boolean)
 *
 */
public class RowGrid extends Composite {
	/**
	 * numColumns tracks how many columns were added here: each create call increments it,
	 * removeControl decrements it and clear resets it.
	 */
	protected GridLayout layout;
	private boolean shouldPack = false;
	int layoutCount;
	public RowGrid(Composite parent, int type) {
		super(parent, type);
		layout = new GridLayout();
		// Only the per-side margins are zeroed; marginWidth and marginHeight keep GridLayout's
		// default of 5 pixels until removeMargins or removeVerticalMargins clears them.
		layout.marginBottom = 0;
		layout.marginLeft = 0;
		layout.marginRight = 0;
		layout.marginTop = 0;
		setLayout(layout);
	}
	
	public void setPack(boolean pack) {
		shouldPack = pack;
	}

	public void setMargin(int margin)
	{
		layout.marginBottom = margin;
		layout.marginLeft = margin;
		layout.marginRight = margin;
		layout.marginTop = margin;
	}
	
	public void setMarginRight(int margin) {
		layout.marginRight = margin;
		// marginWidth is added on top of marginLeft and marginRight, so it is zeroed here;
		// marginRight 3 then gives a right inset of 3 rather than 5 + 3 = 8.
		layout.marginWidth = 0;
		setLayout(layout);
	}
	
	public void setHorizontalMargin(int margin) {
		layout.marginRight = margin;
		layout.marginLeft = margin;
		layout.marginWidth = 0;
		setLayout(layout);
	}
	
	public void removeSpacing() {
		layout.horizontalSpacing = 0;
		setLayout(layout);
	}
	
	public void removeMargins() {
		layout.marginBottom = 0;
		layout.marginTop = 0;
		layout.marginLeft = 0;
		layout.marginRight = 0;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		setLayout(layout);
	}
	
	public void removeVerticalMargins() {
		layout.marginBottom = 0;
		layout.marginTop = 0;
		layout.marginHeight = 0;
		setLayout(layout);
	}
	
	public void setEqualWidth() {
		layout.makeColumnsEqualWidth = true;
		setLayout(layout);
	}
	
	/**
	 * Adds a control to the layout in a new column.
	 * @param <T>
	 * @param control
	 * @param type
	 * @param grabHorizontal
	 * @return the control created
	 */
	public <T extends Control> T createControl(Class<T> control, int type, boolean grabHorizontal) {
		// The column is added before the child exists, so the new control lands in its own column
		// instead of wrapping to a second row.
		layout.numColumns++;
		setLayout(layout);
		T c = create(control, type);
		
		// FILL_HORIZONTAL includes grabbing of spare width, so with grabHorizontal true the
		// control takes the row's leftover space; FILL_VERTICAL stretches it to the row height.
		c.setLayoutData(new GridData(GridData.FILL_VERTICAL | (grabHorizontal ? GridData.FILL_HORIZONTAL : 0)));
		return c;
	}
	
	/**
	 * Adds a control to the layout in a new column.
	 * @param <T>
	 * @param control
	 * @param type
	 * @param grabHorizontal
	 * @param widthHint
	 * @return the control created
	 */
	public <T extends Control> T createControl(Class<T> control, int type, boolean grabHorizontal, int widthHint) {
		layout.numColumns++;
		setLayout(layout);
		T c = create(control, type);
		GridData d = new GridData(GridData.FILL_VERTICAL | (grabHorizontal ? GridData.FILL_HORIZONTAL : 0));
		// widthHint sets the preferred width, e.g. 120 makes the column ask for 120 pixels; with
		// grabHorizontal the control can still widen beyond it.
		d.widthHint = widthHint;
		c.setLayoutData(d);
		// pack resizes the row to its preferred size, then layout repositions the children inside
		// that new size.
		if(shouldPack) {
			pack();
			this.layout();
		}
		return c;
	}
	
	public <T extends Viewer> T createViewer(Class<T> control, int type, boolean grabHorizontal)
	{
		layout.numColumns++;
		setLayout(layout);
		T c = create(control, type);
		// Viewer controls are centred vertically rather than filled, while still grabbing extra
		// vertical space.
		c.getControl().setLayoutData(new GridData(GridData.VERTICAL_ALIGN_CENTER | GridData.GRAB_VERTICAL | (grabHorizontal ? GridData.FILL_HORIZONTAL : 0)));
		if(shouldPack)
			pack();
		return c;
	}
	
	public <T extends Viewer> T createViewer(Class<T> control, int type, boolean grabHorizontal, int widthHint) {
		layout.numColumns++;
		setLayout(layout);
		T c = create(control, type);
		GridData d = new GridData(GridData.FILL_VERTICAL | (grabHorizontal ? GridData.FILL_HORIZONTAL : 0));
		d.widthHint = widthHint;
		c.getControl().setLayoutData(d);
		if(shouldPack) {
			pack();
		}
		return c;
	}
	
	public void removeControl(Control c) {
		c.dispose();
		// The count drops by one for whatever control is passed, so it matches the remaining
		// columns when c was added through this class.
		layout.numColumns--;
		setLayout(layout);
		if(shouldPack) {
			pack();
		}
	}
	
	/**
	 * Returns null after printing the stack trace when no matching public constructor exists or
	 * construction fails; InvocationTargetException wraps whatever the widget's own constructor
	 * threw.
	 */
	private <T> T create(Class<T> control, int type){
		Constructor<T> ct;
		try {
			// getConstructor finds only public constructors whose parameter types match exactly.
			ct = control.getConstructor(Composite.class, int.class);
		} catch (SecurityException e) {
			e.printStackTrace();
			return null;
		} catch (NoSuchMethodException e) {
			try {
				// Fallback for widgets whose constructor takes this grid's runtime class, e.g. a
				// (SearchFilterControl, int) constructor when called from a SearchFilterControl.
				ct = control.getConstructor(getClass(), int.class);
			} catch (SecurityException e1) {
				e1.printStackTrace();
				return null;
			} catch (NoSuchMethodException e1) {
				e1.printStackTrace();
				return null;
			}
		}
		try {
			T c =  ct.newInstance(this, type);
			if(c instanceof Hyperlink)
				((Hyperlink) c).setText("");
			return c;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Colours only this composite and leaves children untouched, which lets a subclass override
	 * setBackground with its own child loop.
	 */
	public void setRowBackground(Color color) {
		super.setBackground(color);
	}
	
	@Override
	public void setBackground(Color color) {
		super.setBackground(color);
		for(Control c : getChildren()) {
			// Combo children keep their own background; every other child gets the row colour.
			if(!(c instanceof Combo))
				c.setBackground(color);
		}
	}

	public void setSimilarWidth() {
		layout.makeColumnsEqualWidth = true;
		pack();
		layout();
	}

	public void clear() {
		// Resetting the count lets later create calls start again from one column.
		layout.numColumns = 0;
		for(Control c : getChildren()) {
			c.dispose();
		}
	}

	public void setSpacing(int edge) {
		layout.horizontalSpacing = edge;
	}

	public void setMarginTop(int margin) {
		layout.marginTop = margin;
	}

	public void setMarginBottom(int margin) {
		layout.marginBottom = margin;
	}
	
	@Override
	public void layout() {
		super.layout();
	}
	
	@Override
	public void pack() {
		super.pack();
	}
}
