package renterio;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.widgets.Hyperlink;

import renterio.util.GUI;

/**
 * <pre>
 * A composite with a RowLayout that can have buttons added to it and they'll be layed out
 * according to you width.
 * </pre>
 *
 */
public class ButtonGrid extends Composite {

	/** The layout */
	protected RowLayout layout;

	/** The row where everything is but floating right ones. */
	protected Composite row;

	/** The right floating menu */
	protected RowGrid floatRight;

	/** Indicates if the layout should be pacted everytime we add something */
	private boolean shouldPack = true;

	/** The form layout */
	private FormLayout floatLayout;

	/**
	 * Constructor.
	 */
	public ButtonGrid(Composite parent, int style) {
		// The style applies only to this outer composite; the inner row and float panel are always
		// created with SWT.NONE.
		super(parent, style);

		row = new Composite(this, SWT.NONE);
		layout = new RowLayout();
		layout.marginBottom = 0;
		layout.marginLeft = 0;
		layout.marginRight = 0;
		layout.marginTop = 0;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.wrap = true;
		layout.spacing = 4;
		row.setLayout(layout);

		// Must exist before the row's FormData, because the row's right edge is attached to this
		// panel.
		floatRight = new RowGrid(this, SWT.NONE);
		floatRight.removeMargins();
		floatRight.setMarginTop(2);


		floatLayout = new FormLayout();
		GUI.removeMargings(floatLayout);
		this.setLayout(floatLayout);

		FormData data = new FormData();
		data.left = new FormAttachment(0, 0);
		data.top = new FormAttachment(0, 0);
		// The row ends 10 pixels left of the float panel, so wrapped buttons never run under it.
		data.right = new FormAttachment(floatRight, -10);

		row.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(0, 0);
		// Pinned to the top-right corner at its preferred size.
		data.right = new FormAttachment(100, 0);

		floatRight.setLayoutData(data);
	}

	public RowGrid getFloat() {
		return floatRight;
	}

	public void setPack(boolean pack) {
		this.shouldPack = pack;
	}

	public void setMargin(int margin) {
		floatLayout.marginBottom = margin;
		floatLayout.marginLeft = margin;
		floatLayout.marginRight = margin;
		floatLayout.marginTop = margin;
	}

	public void setMarginRight(int margin) {
		floatLayout.marginRight = margin;
		floatLayout.marginWidth = 0;
		row.setLayout(layout);
	}

	public void setHorizontalMargin(int margin) {
		floatLayout.marginRight = margin;
		floatLayout.marginWidth = 0;
		row.setLayout(layout);
	}

	public void removeSpacing() {
		layout.spacing = 0;
		row.setLayout(layout);
	}

	public void removeMargins() {
		floatLayout.marginBottom = 0;
		floatLayout.marginTop = 0;
		floatLayout.marginLeft = 0;
		floatLayout.marginRight = 0;
		floatLayout.marginHeight = 0;
		floatLayout.marginWidth = 0;
		row.setLayout(layout);
	}

	public void setEqualWidth() {
		layout.justify = true;
		row.setLayout(layout);
	}

	public <T extends Control> T createControl(Class<T> control, int type, boolean grabHorizontal) {
		T c = create(control, type);
		// Controls are at least 20 pixels high; a preferred height of 14 gives 20, and 26 stays
		// 26. Width -1 keeps the default width.
		int prefferedY = c.computeSize(-1, -1).y;
		RowData data = new RowData(-1, Math.max(20, prefferedY));
		c.setLayoutData(data);
		return c;
	}


	/**
	 * Creates a specific control with setting a width hint.
	 * @param control The class to create.
	 * @param type The type.
	 * @param grabHorizontal Not used.
	 * @param widthHint The width hint.
	 * @return The created control.
	 */
	public <T extends Control> T createControl(Class<T> control, int type, boolean grabHorizontal, int widthHint ) {
		// Unlike the overload without a width hint, this one packs and lays out again when packing
		// is on.
		T c = create(control, type);
		int prefferedY = c.computeSize(-1, -1).y;
		RowData data = new RowData(-1, Math.max(20, prefferedY));
		data.width = widthHint;
		c.setLayoutData(data);
		if ( shouldPack ) {
			pack();
			layout();
		}
		return c;
	}

	public <T extends Viewer> T createViewer(Class<T> control, int type, boolean grabHorizontal) {
		T c = create(control, type);
		c.getControl().setLayoutData(new RowData(-1, 20));
		if ( shouldPack )
			pack();
		return c;
	}

	public <T extends Viewer> T createViewer(Class<T> control, int type, boolean grabHorizontal, int widthHint) {
		T c = create(control, type);
		RowData d = new RowData(-1, 20);
		d.width = widthHint;
		c.getControl().setLayoutData(d);
		if ( shouldPack )
			pack();
		return c;
	}

	/**
	 * Removes a control from the panel.
	 * @param c The control to remove.
	 */
	public void removeControl(Control c) {
		c.dispose();
		if ( shouldPack )
			pack();
	}

	/** Use reflection to create the specific class with the specific style. */
	private <T> T create(Class<T> control, int type) {
		Constructor<T> ct = null;
		// Tried first: a public constructor taking (Composite, int).
		try {ct = control.getConstructor(Composite.class, Integer.TYPE);}
		catch(SecurityException e) { e.printStackTrace(); return null; }
		catch(NoSuchMethodException e){
			// Fall back to a constructor taking this class as parent type
			try {ct = control.getConstructor(this.getClass(), Integer.TYPE);}
			catch(SecurityException e2) { e2.printStackTrace(); return null; }
			catch(NoSuchMethodException e2){ e2.printStackTrace(); return null; }
		}

		try {
			T c = ct.newInstance(row, type);
			if ( c instanceof Hyperlink )
				((Hyperlink)c).setText("");
			return c;
		}
		catch(IllegalArgumentException e) { e.printStackTrace(); }
		catch(InstantiationException e){ e.printStackTrace(); }
		catch(IllegalAccessException e) { e.printStackTrace(); }
		catch(InvocationTargetException e){ e.printStackTrace(); }

		return null;
	}

	/**
	 * @see org.eclipse.swt.widgets.Control#setBackground(org.eclipse.swt.graphics.Color)
	 */
	public void setRowBackground(Color color) {
		super.setBackground(color);
	}

	/**
	 * Set the background of this composite, the row, its children except combos and the floating one.
	 */
	@Override
	public void setBackground(Color color) {
		super.setBackground(color);
		row.setBackground(color);
		// Combos keep their own background.
		for ( Control c : row.getChildren() ) {
			if ( !(c instanceof Combo ) )
				c.setBackground(color);
		}
		floatRight.setBackground(color);
	}

	public void setSimilarWidth() {
		layout.justify = true;
		this.pack();
		this.layout();
	}

	/**
	 * Disposes only the row's children. The float panel is left as it is, and nothing is packed
	 * again.
	 */
	public void clear() {
		for (Control c : row.getChildren()) {
			c.dispose();
		}
	}

	/**
	 * Takes effect on the next layout of the row; no layout is triggered here.
	 */
	public void setSpacing(int edge) {
		layout.spacing = edge;
	}

	public void setMarginTop(int i) {
		this.floatLayout.marginTop = i;
	}

	public void setMarginBottom(int i) {
		this.floatLayout.marginBottom = i;
	}

	public void createSeparator() {
		CLabel separator = createControl(CLabel.class, SWT.NONE, false);
		GUI.setGray(separator);
		separator.setText(" | ");
	}

	@Override
	public void setFont(Font font) {
		// The direct children are the row and the float panel, so this loop does not reach the
		// buttons inside the row.
		for (Control c : getChildren()) {
			c.setFont(font);
		}
		super.setFont(font);
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Only the direct children are toggled; this composite's own enabled state is never
		// changed.
		for (Control c : getChildren()) {
			c.setEnabled(enabled);
		}
	}
}
