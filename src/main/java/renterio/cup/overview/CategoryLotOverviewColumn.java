/*
 * Base for the columns of a category overview row: each reports a compact and a full width, and
 * fills itself from a category.
 */
package renterio.cup.overview;

import modules.cup.iface.LocalCategory;

import org.eclipse.swt.widgets.Composite;

public abstract class CategoryLotOverviewColumn extends Composite {
	public CategoryLotOverviewColumn(Composite parent, int style) {
		super(parent, style);
	}

	public abstract int calculateSmallWidth();
	public abstract int calculateLargeWidth();

	public abstract void setCategory(LocalCategory category);

}
