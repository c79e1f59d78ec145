/*
 * Lays out form rows on a three-column GridLayout. Most rows are a CLabel followed by a control
 * that fills the remaining columns. Controls and viewers are created reflectively through a public
 * (Composite, int) constructor, with this grid as the parent. The label lookups depend on a row's
 * label being the child just before its control. The background colour and mouse-track listener
 * set on the grid are stored and copied onto labels and buttons created later, and autopack, when
 * on, packs the grid after each addition.
 */
package renterio;

import common.Tuple;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.widgets.Hyperlink;

import renterio.util.GUI;

public class InputGrid extends Composite {

	private GridLayout layout;
	private Color bg;

	private MouseTrackListener mtl;
	private boolean autopack = false;

	/**
	 * This sentinel label makes a row skip its caption, so the control spans one more column.
	 */
	public static final String NO_LABEL = "NO LABEL";

	public InputGrid(Composite parent, int type) {
		super(parent, type);
		layout = new GridLayout();
		layout.numColumns = 3;
		layout.verticalSpacing = 6;
		layout.horizontalSpacing=6;
		setLayout(layout);
	}

	public void removeMargins() {
		layout.marginBottom = 0;
		layout.marginTop = 0;
		layout.marginLeft = 0;
		layout.marginRight = 0;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
	}
	public void removeSpacing() {
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
	}

	public <T extends Control> T createInputControl(String label, Class<T> control, int type) {
		// Redraw stays off while the row is built and is turned back on before returning.
		setRedraw(false);
		final CLabel l = new CLabel(this, label.contains("\n") ? SWT.WRAP : SWT.NONE);
		l.setText(label);
		l.setFont(getFont());
		// Here bg is the colour from the most recent setBackground, or null if none has been set
		// yet.
		l.setBackground(bg);
		l.setLayoutData( new GridData(GridData.VERTICAL_ALIGN_BEGINNING)); 
		if (mtl != null)
			l.addMouseTrackListener(mtl);
		// The label is created and then disposed, so the control takes all three columns, for
		// example span 3 rather than 2.
		if (label.equals(NO_LABEL))
			l.dispose();
		T c = create(control, type);
		if (c instanceof Hyperlink)
			((Hyperlink) c).setText("");
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		
		data.horizontalSpan=label.equals(NO_LABEL)  ? 3 : 2;
		// The label text is stored even when it is NO_LABEL.
		c.setData("label", label);
		c.setLayoutData(data);
		c.setFont(getFont());
		if (autopack)
			pack();
		// Disposing the control also disposes its label, so later rows stay in their columns;
		// disposing an already disposed label does nothing.
		c.addDisposeListener( new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				l.dispose();
			}
		});
		
		setRedraw(true);
		
		return c;
	}
	
	/**
	 * This protected factory lets a subclass supply its own nested grid type.
	 */
	protected InputGrid createInputGrid() {
		InputGrid ig = new InputGrid(this, SWT.NONE);
		return ig;
	}


	/**
	 * The nested grid spans the whole row and is indented 20 pixels.
	 */
	public InputGrid createIndentedInputGrid() {
		InputGrid ig = createInputGrid();
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 3;
		data.horizontalIndent = 20;
		ig.setLayoutData(data);
		if (autopack)
			pack();
		return ig;
	}

	/**
	 * Builds two rows: a CLabel that carries the caption text, then the input. With alignToControl
	 * both rows get an empty label and sit in columns two and three; otherwise both span the full
	 * width. The -10 indent pulls the input up toward its caption.
	 */
	public <T extends Control> T createVerticalInputControl(String label, Class<T> control, 
			int type, boolean alignToControl) {
		createInputControl(alignToControl ? "" : NO_LABEL, CLabel.class, SWT.NONE).setText(label);
		T c = createInputControl(alignToControl ? "" : NO_LABEL, control, type);
		((GridData) c.getLayoutData()).verticalIndent  = -10;
		return c;
	}
	
	/**
	 * Each row has three cells: a label, a control spanning one column, and a trailing button.
	 * With NO_LABEL no label is created and the control spans two columns.
	 */
	public <T extends Control> Tuple<T, Button> createButtonInputControl(String label, Class<T> control, int type) {
		setRedraw(false);
		if (!label.equals(NO_LABEL)) {
			CLabel l = new CLabel(this, SWT.NONE);
			l.setText(label);
			l.setFont(getFont());
			l.setBackground(bg);
			l.setLayoutData( new GridData());
			if (mtl != null)
				l.addMouseTrackListener(mtl);
			
		} 
		
		T c = create(control, type);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = label.equals(NO_LABEL) ? 2 : 1;
		c.setData("label", label);
		c.setLayoutData(data);
		c.setFont(getFont());
		Button b = new Button(this, SWT.NONE);
		if (mtl != null)
			b.addMouseTrackListener(mtl);
		if (autopack)
			pack();
		
		setRedraw(true);
		
		return new Tuple<T, Button>(c, b);
	}

	/**
	 * Works like createInputControl but for a JFace viewer, so layout data, font and the dispose
	 * hook go on the viewer's control. No "label" data is stored.
	 */
	public <T extends Viewer> T createInputViewer(String label, Class<T> control, int type) {
		setRedraw(false);
		final CLabel l = new CLabel(this, 
				label.contains("\n") ? SWT.WRAP : SWT.NONE); 
			l.setText(label);
			l.setFont(getFont());
			l.setBackground(bg);
			l.setLayoutData( new GridData());
			if (mtl != null)
				l.addMouseTrackListener(mtl);
			
		if (label.equals(NO_LABEL))
			l.dispose();

		
		T c = create(control, type);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = label.equals(NO_LABEL)  ? 3 : 2;
		c.getControl().setLayoutData(data);
		c.getControl().setFont(getFont());
		if (autopack)
			pack();
		
		c.getControl().addDisposeListener( new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				l.dispose();
			}
		});
		setRedraw(true);
		
		return c;
	}

	/**
	 * This is the viewer counterpart of createButtonInputControl.
	 */
	public <T extends Viewer> Tuple<T, Button> createBInputViewer(String label, Class<T> control, int type) {
		setRedraw(false);
		if (!label.equals(NO_LABEL)) {
			final CLabel l = new CLabel(this, SWT.NONE);
			l.setText(label);
			l.setFont(getFont());
			l.setBackground(bg);
			l.setLayoutData( new GridData());
			if (mtl != null)
				l.addMouseTrackListener(mtl);

		}
		
		T c = create(control, type);
		GridData data = new GridData(GridData.FILL_HORIZONTAL );
		data.horizontalSpan = label.equals(NO_LABEL)  ? 2 : 1;
		c.getControl().setLayoutData(data);
		c.getControl().setFont(getFont());
		Button b = new Button(this, SWT.NONE);
		if (mtl != null)
			b.addMouseTrackListener(mtl);
		if (autopack)
			pack();
		
		setRedraw(true);
		
		return new Tuple<T, Button>(c, b);
	}

	/**
	 * The control must be preceded by its CLabel, which means it was created with a real label.
	 */
	public void setLabel(Control control, String label) {
		for (int i = 0; i < getChildren().length; i++) {
			if (getChildren()[i].equals(control)) {
				((CLabel) getChildren()[i-1]).setText(label);
				return;
			}
		}
		if (autopack)
			pack();
	}

	/**
	 * Returns null when the control is not a child of this grid.
	 */
	public String getLabel(Control control) {
		for (int i = 0; i < getChildren().length; i++) {
			if (getChildren()[i].equals(control)) {
				return ((CLabel) getChildren()[i-1]).getText();
			}
		}
		return null;
	}

	
	public CLabel getLabelControl(Control control) {
		for (int i = 0; i < getChildren().length; i++) {
			if (getChildren()[i].equals(control)) {
				return (CLabel) getChildren()[i-1];
			}
		}
		return null;
	}


	/**
	 * Any reflection failure prints the stack trace and returns null.
	 */
	protected <T> T create(Class<T> control, int type) {
		try {
			Constructor<T> ct = control.getConstructor(
					new Class[] { Composite.class, int.class });
			return ct.newInstance(new Object[] {this, type });
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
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
	 * The colour is applied to existing children and kept in bg for labels created afterwards.
	 */
	@Override
	public void setBackground(Color color) {
		super.setBackground(color);
		for (Control c : getChildren()) {
			c.setBackground(color);
		}
		this.bg = color;
	}

	/**
	 * Disposes every child; the dispose listeners then dispose any labels already gone.
	 */
	public void clear() {
		if (isDisposed())
			return;
		for (Control c : getChildren()) {
			c.dispose();
		}
	}
	/**
	 * Only the most recently added listener is remembered for later labels and buttons.
	 */
	@Override
	public void addMouseTrackListener(MouseTrackListener listener) {
		this.mtl = listener;
		super.addMouseTrackListener(listener);
	}

	/**
	 * Only the vertical spacing changes.
	 */
	public void setSpacing( int spacing) {
		layout.verticalSpacing = spacing;
	}

	/**
	 * Adds an empty full-width row that is 6 pixels tall.
	 */
	public void createSpacing() {
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 3;
		data.heightHint = 6;
		new CLabel(this, SWT.NONE).setLayoutData(data);
	}
	
	/**
	 * Adds a 1-pixel, full-width row used as a dividing line.
	 */
	public void createSeparator() {
		GridData data = new GridData();
		data.horizontalSpan = 3;
		data.grabExcessHorizontalSpace = true;
		data.horizontalAlignment = SWT.FILL;
		data.heightHint = 1;
		CLabel label = new CLabel(this, SWT.NONE);
		label.setLayoutData(data);
		GUI.setBackground(label, GUI.SWTColor(GUI.RGB_GRAY_LIGHT));
		label.setBackground(bg);
	}
	
	/**
	 * Adds the same 1-pixel full-width row as createSeparator, without the grey colouring.
	 */
	public void createSpace() {
		GridData data = new GridData();
		data.horizontalSpan = 3;
		data.grabExcessHorizontalSpace = true;
		data.horizontalAlignment = SWT.FILL;
		data.heightHint = 1;
		CLabel label = new CLabel(this, SWT.NONE);
		label.setLayoutData(data);
		label.setBackground(bg);
	}

	public void setMargins(int left, int top, int right, int bottom) {
		layout.marginLeft = left;
		layout.marginTop = top;
		layout.marginRight = right;
		layout.marginBottom = bottom ;
	}

	public void setBoldLabel(Control control) {
		for (int i = 0; i < getChildren().length; i++) {
			if (getChildren()[i].equals(control)) {
				GUI.setBold(getChildren()[i-1]);
				layout();
				return;
			}
		}
		if (autopack)
			pack();
	

	}
	
	/**
	 * The label is aligned to the end of its own cell, next to the control.
	 */
	public void setRightalignedLabel(Control control) {
		for (int i = 0; i < getChildren().length; i++) {
			if (getChildren()[i].equals(control)) {
				((GridData) getChildren()[i-1].getLayoutData()).horizontalAlignment =
					SWT.END;
				layout();
				return;
			}
		}
		if (autopack)
			pack();
	

	}


	/**
	 * Adds a row of two grey labels, with the name in column one and inputName spanning columns
	 * two and three; there is no input control, so the label lookups do not apply.
	 */
	public void createTitle(final String name, final String inputName) {
		CLabel l = new CLabel(this, SWT.NONE);
		l.setText(name);
		l.setFont(getFont());
		l.setBackground(bg);
		l.setLayoutData( new GridData( GridData.VERTICAL_ALIGN_BEGINNING));
		
		GUI.setGray(l);
		
		CLabel c = new CLabel(this, SWT.NONE);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan=2;
		c.setLayoutData(data);
		c.setFont(getFont());
		c.setText(inputName);
		GUI.setGray(c);
		c.setBackground(bg);

		if (autopack)
			pack();
	}

	/**
	 * The setting affects only rows and changes made after this call.
	 */
	public void setPack(boolean b) {
		autopack = b;
	}



}
