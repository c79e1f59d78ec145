package renterio.providers.content;

import db.DataSet;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Gives one Map (column name to value) per row of a DataSet input. Any other input gives no
 * elements.
 */
public class DataSetContentProvider implements IStructuredContentProvider {

	@Override
	public Object[] getElements(Object input) {
		if (!(input instanceof DataSet))
			return new Object[0];
		DataSet ds = (DataSet) input;
		ds.reset();
		Object[] rows = ds.pull().toArray();
		// The row pointer is put back at the start for the next reader.
		ds.reset();
		return rows;
	}

	@Override
	public void dispose() {
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}
}
