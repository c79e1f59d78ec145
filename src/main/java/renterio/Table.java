package renterio;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import renterio.util.GUI;

/**
 * A table of controls in a grid: a header row of labels, then one row per object that
 * constructRow builds from controls created in this composite. Each header sets the width, the
 * GridData style and the column span of its column; initLayout then sets up the grid.
 */
public abstract class Table<T> extends Composite {
	private int columns;

	public Table(Composite parent, int style) {
		super(parent, style);
	}

	/**
	 * Creates the controls of one row, in column order, in the given parent.
	 */
	protected abstract void constructRow(Composite parent, T object);

	public void addHeader(String text, int width, int gridDataStyle, int span) {
		CLabel label = new CLabel(this, SWT.NONE);
		label.setText(text);
		FontData[] fontData = label.getFont().getFontData();
		fontData[0].setStyle(SWT.BOLD);
		label.setFont(GUI.createFont(fontData));
		GridData data = new GridData(gridDataStyle);
		data.widthHint = width;
		data.horizontalSpan = span;
		label.setLayoutData(data);
		columns += span;
	}

	public void initLayout() {
		setLayout(new GridLayout(columns, false));
	}

	public void addRow(T object) {
		constructRow(this, object);
		relayout();
	}

	/**
	 * Lets the control fill the width of its cell.
	 */
	public void fill(Control control) {
		control.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		relayout();
	}

	/**
	 * Lets the control fill the given number of cells.
	 */
	public void grab(Control control, int span) {
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = span;
		control.setLayoutData(data);
		relayout();
	}

	private void relayout() {
		layout();
		getParent().layout();
	}
}
