/*
 * Shows a category's short name as a large, bold, gray hyperlink, and reports the measured text
 * width plus 20 pixels as both its compact and its full width.
 */
package renterio.cup.overview.column;

import modules.cup.iface.LocalCategory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.Hyperlink;

import renterio.cup.overview.CategoryLotOverviewColumn;
import renterio.util.GUI;

public class NameColumn extends CategoryLotOverviewColumn {

	private Hyperlink label;
	/**
	 * Stays 0 until setCategory measures the label, so both widths are 20 before then.
	 */
	private int labelWidth = 0;

	public NameColumn(Composite parent, int style) {
		super(parent, style);
		this.setLayout(new GridLayout(1, false));
		
		label = new Hyperlink(this, SWT.NONE);
		label.setText("---");
		GridData data = new GridData();
		data.grabExcessHorizontalSpace = true;
		data.horizontalAlignment = SWT.FILL;
		data.horizontalIndent = 5;
		label.setLayoutData(data);
		
		GUI.setXXLarge(label);
		GUI.setGray(label);
		GUI.setBold(label);
		GUI.highlight(label);
		
		GUI.highlight(this);		
	}

	@Override
	public int calculateSmallWidth() {
		return labelWidth + 20;
	}

	@Override
	public int calculateLargeWidth() {
		return labelWidth + 20;
	}

	@Override
	public void setCategory(LocalCategory category) {
		label.setText(category.getShortName());
		// The -1 hints (SWT.DEFAULT) give the label's preferred width for the new text.
		labelWidth = label.computeSize(-1, -1).x;
	}

	public void addHyperlinkListener(IHyperlinkListener listener) {
		label.addHyperlinkListener(listener);
	}
}
