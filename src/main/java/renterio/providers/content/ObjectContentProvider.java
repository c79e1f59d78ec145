/*
 * Shows the viewer input itself as the single element, so a null input gives one null row.
 */
package renterio.providers.content;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class ObjectContentProvider implements IStructuredContentProvider {

	@Override
	public Object[] getElements(Object input) {
		return new Object[] {input};
	}

	@Override
	public void dispose() {
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

}
