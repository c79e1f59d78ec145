package renterio.wizard;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import renterio.ColumnGrid;
import renterio.Group;
import renterio.RowGrid;

/**
 * <p>
 * A WizardPage is a base class of generic wizard pages, and ensures uniform
 * appearance.
 * </p>
 */
public abstract class WizardPage implements IWizardPage {

	protected int tipwidth = 300;

	/**
	 * Lays the page out as a row: the scrollable group with the page body, then a tip column
	 * tipwidth wide.
	 */
	@Override public Control createPage(Composite parent) {
		RowGrid rg = new RowGrid(parent, SWT.NONE);
		final ScrolledComposite sc = rg.createControl(ScrolledComposite.class, SWT.V_SCROLL, true);
		sc.setExpandHorizontal(true);
		sc.setExpandVertical(true);
		Group g = new Group(sc, SWT.NONE);
		sc.setContent(g);
		g.setText(getLabel());
		createControl(g);
		// The minimum width grows as the tip shrinks. With tipwidth 300 it is 350, and with 200 it
		// is 450.
		sc.setMinSize(g.computeSize(350 + (300 - tipwidth), -1));
		TipControl t = rg.createControl(ColumnGrid.class, SWT.NONE, false, tipwidth).createControl(TipControl.class, SWT.BORDER, false);
		t.setText(getTipText());
		return rg;
	}

	/**
	 * <p>
	 * Return the tip text, which is shown along the right side of the page.
	 * </p>
	 */
	public abstract String getTipText();

	/**
	 * <p>
	 * Return the label of a page, which is shown in a group box when it is used.
	 * </p>
	 */
	public abstract String getLabel();

	/**
	 * <p>
	 * Create the control body of the page.
	 * </p>
	 */
	public abstract Control createControl(Group parent);

}
